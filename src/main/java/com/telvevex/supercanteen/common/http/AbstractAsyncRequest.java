/*
 * Runs one HTTP call per AsyncTask execution and turns the JSON reply into typed callbacks posted
 * to the Handler of the thread that built the object. sendRequest creates a transaction id and a
 * latch, then starts the task on a shared cached pool; doInBackground posts the actual loopj call
 * to that Handler and blocks on the latch for at most 30 seconds. The response handler checks its
 * transaction id, releases the latch and hands the body to a JsonRequestParser, which parses on
 * the same pool and reports through the notify methods. The pool, the HTTP client, the regex
 * matchers and the lazily built Gson are static and shared by every instance.
 */
package com.telvevex.supercanteen.common.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.internal.bind.ModifiedReflectiveTypeAdapterFactory;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.utils.HttpUtil;
import com.telvevex.supercanteen.common.utils.NetworkUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.common.utils.reflection.Reflector;
import com.telvevex.supercanteen.common.utils.reflection.invoker.FieldInvoker;
import com.telvevex.supercanteen.common.utils.reflection.invoker.MethodInvoker;

import java.io.UnsupportedEncodingException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 默认网络访问类，此类用于异步访问请求API，返回的类型有primitive类型、简单对象类型、复杂对象集合类型
 *
 * 返回JSON数据被转换为类型T，T有两个范围
 * 1.primitive类型，通过对应包装类的valueOf方法转换
 * 2.领域对象，优先由AbstractHttpRequest解析，否则直接由Gson转换
 *
 * 返回的JSON中，ERROR_CODE为错误码，MSG为消息，RESULT为结果，集合结果还可带有PAGE、PAGESIZE、TOTAL_PAGES
 *
 * @param <Param> doInBackground的参数类型
 * @param <Progress> onProgressUpdate的参数类型
 * @param <T> 返回值类型
 * @see AsyncTask
 * @see Gson
 */
public class AbstractAsyncRequest<Param, Progress, T> extends AsyncTask<Param, Progress, T> {
    /**
     * Upper bound for doInBackground's wait on the transaction latch: 30 * 1000 = 30000 ms; after
     * that the request is cancelled and notifyTimeout is posted.
     */
    private static final int REQUEST_TIMEOUT_MILLIS = 30 * 1000;
    /**
     * Sentinel held in mThreadTransaction when no transaction is active; cancel() resets to it so
     * a reply handler still carrying an old id fails transactionValid().
     */
    private static final String INVALID_TRANSACTION_ID = "invalid_transaction_id";
    /**
     * Gives each pool thread a distinct name suffix, starting at 0.
     */
    private static final AtomicInteger THREAD_FACTORY_COUNTER = new AtomicInteger(0);
    /**
     * 匹配结果为集合类的正则表达式
     */
    private static final Pattern sCollectionResultsPattern = Pattern.compile(
            "(?s)(?i)\"RESULT\"\\s*:\\s*\\[.*\\](?=(?:\\s*\\}\\s*$)|(?:\\s*,\\s*\"))");
    /**
     * 匹配单个对象类的正则表达式
     */
    private static final Pattern sSingleResultPattern = Pattern.compile(
            "(?s)(?i)\"RESULT\"\\s*:\\s*\\{.*\\}(?=(?:\\s*\\}\\s*$)|(?:\\s*,\\s*\"))");
    /**
     * 匹配需要在Json中进行转义的引号的正则表达式
     */
    private static final Pattern sEscapeQuotesFromJson = Pattern.compile(
            "(?<!(?:\"?:|\\\\))\"(?!\\s*,?(?:(?:\\s*\"?[^\"]+\"?:)|\\s*\\}))");
    /**
     * 匹配需要在HtmlToken中进行转义的引号的正则表达式
     */
    private static final Pattern sEscapeQuotesFromHtmlToken =
            Pattern.compile("(?:(?:(?<=(?:\\w=))\"(?=\\w+)))|(?:(?:(?<=(?:\\w))\"(?=\\s?\\w+=|\\>)))");
    /**
     * 匹配结果为集合类的Matcher
     */
    static final Matcher sCollectionResultsMatcher = sCollectionResultsPattern.matcher("");
    /**
     * 匹配单个对象的Matcher
     */
    static final Matcher sSingleObjectResultMatcher = sSingleResultPattern.matcher("");
    /**
     * 匹配类似于："MSG":"credential_invalid"段落
     */
    private static final Matcher sMessageMatcher = Pattern.compile("(?i)\"?MSG\"?\\s*:\\s*\"([^\"]+)\"")
            .matcher("");
    /**
     * 匹配类似于："ERROR_CODE":"104"段落
     */
    private static final Matcher sResultMatcher = Pattern.compile("(?i)\"?ERROR_CODE\"?\\s*:\\s*\"(\\-?\\d+)\"")
            .matcher("");
    /**
     * 匹配类似于："RESULT":"123"段落，结果不带"或,
     */
    private static final Matcher sSingleResultMatcher = Pattern.compile(
            "(?i)\"?RESULT\"?\\s*:\\s*\"?([^\",}]+)\"?")
            .matcher("");
    /**
     * Cached pool shared by AsyncTask execution in sendRequest, the loopj client once the static
     * block swaps it in, and the parse jobs of JsonRequestParser. Idle threads are reused, and as
     * daemons they do not keep the process alive.
     */
    private static final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "AbstractAsyncRequest-ParserThread-"
                    .concat(String.valueOf(THREAD_FACTORY_COUNTER.getAndIncrement())));
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * One client for all instances; its timeouts, default header and thread pool are configured
     * once in the static block below.
     */
    private static final AsyncHttpClient sClient = new AsyncHttpClient();
    /**
     * primitive类型与包装类的对应关系，如：int与Integer的对应关系，方法参数涉及到反射传参型时，需注意此映射
     */
    private static HashMap<Class<?>, Class<?>> sPrimitiveTypeMapping = new HashMap<Class<?>, Class<?>>(16);
    /*
     * 注册primitive类型的已知反射映射关系
     */
    static {
        // Both each primitive class and its wrapper map to the wrapper, and String maps to itself;
        // parsePrimitiveValue checks only key membership here, so a type missing from this table
        // is rejected as a PRIMITIVE result.
        sPrimitiveTypeMapping.put(Byte.class, Byte.class);
        sPrimitiveTypeMapping.put(byte.class, Byte.class);
        sPrimitiveTypeMapping.put(Character.class, Character.class);
        sPrimitiveTypeMapping.put(char.class, Character.class);
        sPrimitiveTypeMapping.put(Short.class, Short.class);
        sPrimitiveTypeMapping.put(short.class, Short.class);
        sPrimitiveTypeMapping.put(Integer.class, Integer.class);
        sPrimitiveTypeMapping.put(int.class, Integer.class);
        sPrimitiveTypeMapping.put(Long.class, Long.class);
        sPrimitiveTypeMapping.put(long.class, Long.class);
        sPrimitiveTypeMapping.put(Float.class, Float.class);
        sPrimitiveTypeMapping.put(float.class, Float.class);
        sPrimitiveTypeMapping.put(Double.class, Double.class);
        sPrimitiveTypeMapping.put(double.class, Double.class);
        sPrimitiveTypeMapping.put(Boolean.class, Boolean.class);
        sPrimitiveTypeMapping.put(boolean.class, Boolean.class);
        sPrimitiveTypeMapping.put(String.class, String.class);
    }
    /*
     * 设置默认asyncHttpClient
     */
    static {
        // Both client timeouts are set to 0 through HttpUtil; the bound this class enforces itself
        // is the latch wait in doInBackground.
        HttpUtil.setHttpConnectionTimeout(sClient, 0);
        HttpUtil.setHttpRequestTimeout(sClient, 0);
        sClient.addHeader("x-requested-with", "XMLHttpRequest");
        try {
            // Reads the client's private threadPool field by reflection so the previous pool can
            // be shut down once mExecutor replaces it; if the field is not found, the exception
            // comes before setThreadPool, so the client keeps its own pool.
            FieldInvoker fieldInvoker = Reflector.getFieldInvoker("threadPool", AsyncHttpClient.class,
                    ThreadPoolExecutor.class);
            ThreadPoolExecutor tpe = (ThreadPoolExecutor) fieldInvoker.invoke(sClient, null);
            // The cast holds because Executors.newCachedThreadPool returns a ThreadPoolExecutor.
            sClient.setThreadPool((ThreadPoolExecutor) mExecutor);
            // Done after setThreadPool, so the client already uses mExecutor when its previous
            // pool stops.
            tpe.shutdownNow();
        } catch (NoSuchFieldException e) {
        }
    }
    /**
     * Supplies method, URIs, params and content type, decides whether a reply counts as success,
     * and gets the first chance to parse results before Gson.
     */
    final AbstractHttpRequest<T> mRequest;
    /**
     * Weak so that a pending request does not keep an Activity alive; sendRequest, doInBackground
     * and parseSuccess recheck it and stop quietly once the Context is gone or unavailable.
     */
    final Reference<Context> mContextRef;
    /**
     * Built in the constructor and rebuilt by setRequestParserType; the response handler reads it
     * when a reply arrives, not when the request is sent.
     */
    private RequestParser mParser;
    /**
     * May stay null; each notify method and the timeout path check it before posting.
     */
    private HttpRequestCallback<T> mCallback;
    /**
     * Handle of the loopj call in flight; cancel() and sendRequest cancel it, and
     * transactionValid() rejects replies while it is unset or after it is cancelled.
     */
    private RequestHandle mHandle;
    /**
     * loopj 1.4.4 holds a response handler only weakly until its messages are handled: the current
     * one is kept here while doInBackground waits for its reply.
     */
    private TextHttpResponseHandler mResponseHandler;
    /**
     * JSON is the only constant, so the parser is always a JsonRequestParser.
     */
    private RequestParserType mParserType = RequestParserType.JSON;
    /**
     * Chooses which branch of parseSuccess runs; the default expects RESULT to be an array.
     */
    ParseType mParseType = ParseType.COLLECTION;
    /**
     * Id of the current transaction: set by sendRequest, read when the posted runnable builds the
     * response handler, compared by transactionValid() and reset by cancel().
     */
    private String mThreadTransaction = INVALID_TRANSACTION_ID;
    /**
     * One latch per transaction id, touched from the calling thread, the pool thread in
     * doInBackground and the thread delivering loopj replies, hence the concurrent map; whoever
     * removes an entry counts its latch down.
     */
    private ConcurrentHashMap<String, CountDownLatch> mTransactionLatchMap =
            new ConcurrentHashMap<String, CountDownLatch>();
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs this object; the loopj call and all callbacks except the offline error run there,
     * so construction needs a thread with a Looper, normally the UI thread.
     */
    private Handler mHandler = new Handler();

    public AbstractAsyncRequest(Context context, AbstractHttpRequest<T> request) {
        mContextRef = new WeakReference<Context>(context);
        mRequest = request;
        mParser = mParserType.getParser(this);
    }

    /**
     * 设置解析类型，即返回结果的类型
     */
    public final void setParseType(ParseType type) {
        // Read by parseSuccess on a pool thread when the reply is parsed, so it must be set before
        // the reply arrives; it picks the regex, the boundary characters and the callback used.
        mParseType = type;
    }

    public final void setHttpRequestCallback(HttpRequestCallback<T> callback) {
        this.mCallback = callback;
    }

    /**
     * 设置请求结果解析器类型，目前只有JSON
     * @param type 解析器类型
     */
    public final void setRequestParserType(RequestParserType type) {
        mParserType = type;
        mParser = type.getParser(this);
    }

    public final void cancel() {
        // The latch is taken out and the id invalidated before the handle is cancelled, so a reply
        // arriving meanwhile fails transactionValid(). Counting the latch down makes await return
        // true, so a waiting doInBackground sees no timeout and returns null with no callback.
        // AsyncTask's own cancelled state is not touched.
        CountDownLatch latch = mTransactionLatchMap.remove(mThreadTransaction);
        mThreadTransaction = INVALID_TRANSACTION_ID;
        if (mHandle != null) {
            mHandle.cancel(true);
        }
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * 真正触发访问服务端的方法
     */
    public final void sendRequest() {
        // Nothing is sent and no callback fires when the Context has been collected or is reported
        // unavailable.
        Context context = mContextRef.get();
        if (!UiUtil.isContextAvailable(context)) {
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(context) && mCallback != null) {
            // Reported directly on the calling thread with code 8000, not through mHandler.
            mCallback.notifyError(8000,
                    context.getString(R.string.network_unavailable));
            return;
        }
        // A previous call on this object is cancelled before a new transaction begins.
        if (mHandle != null) {
            mHandle.cancel(true);
        }
        // isCancelled() reflects AsyncTask.cancel(boolean), not this class's cancel().
        if (isCancelled()) {
            Log.d("AbstractAsyncRequest", "request cancelled");
            return;
        }
        // A fresh random id per call; handlers created for an earlier id are ignored by
        // transactionValid().
        mThreadTransaction = UUID.randomUUID().toString();
        // 后台线程通过此latch等待本次事务的响应或超时
        mTransactionLatchMap.put(mThreadTransaction, new CountDownLatch(1));
        // 通过反射调用executeOnExecutor，不支持此方法时退回execute
        try {
            // Runs the task on mExecutor with a null params array; AsyncTask lets an instance be
            // executed only once.
            MethodInvoker methodInvoker = Reflector.getMethodInvoker("executeOnExecutor",
                    AsyncTask.class, new Class<?>[]{Executor.class, Object[].class});
            methodInvoker.invoke(this, new Object[]{mExecutor, null});
        } catch (NoSuchMethodException e) {
            // The fallback runs the task on AsyncTask's default executor instead of mExecutor.
            super.execute((Param[]) null);
        }
    }

    /**
     * Removing before counting down means each latch is released at most once even when cancel()
     * and a reply race, since only one remove gets it.
     */
    private void releaseTransactionLatch(String transactionId) {
        CountDownLatch latch = mTransactionLatchMap.remove(transactionId);
        if (latch != null) {
            latch.countDown();
        }
    }

    @Override
    protected T doInBackground(Param... params) {
        // If the Context is gone by the time the pool thread starts, no request is sent and no
        // callback fires.
        final Context context = mContextRef.get();
        if (!UiUtil.isContextAvailable(context)) {
            return null;
        }

        // The loopj call is issued on mHandler's thread while this pool thread only waits; the
        // handler gets the transaction id current when the runnable runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only POST and GET are handled; any other method sends nothing, so the wait
                    // runs until it times out.
                    if ("POST".equals(mRequest.getHttpRequestMethod())) {
                        // POST sends makeRequestParams() as a UTF-8 string body with the request's
                        // content type, to the base URI joined with the request URI.
                        mHandle = sClient.post(context, UriUtil.formatUri(
                                mRequest.getBaseUri(), mRequest.getRequestUri()),
                                new StringEntity(mRequest.makeRequestParams(), "UTF-8"),
                                mRequest.getContentType(),
                                mResponseHandler = new TransactionaHttpResponseHandler(mThreadTransaction));
                    } else if ("GET".equals(mRequest.getHttpRequestMethod())) {
                        // GET builds its URL from the request URI alone and passes
                        // makeGetRequestParams() to loopj.
                        mHandle = sClient.get(context, UriUtil.formatUri(mRequest.getRequestUri()),
                                mRequest.makeGetRequestParams(), mResponseHandler = new TransactionaHttpResponseHandler(
                                        mThreadTransaction));
                    }
                } catch (UnsupportedEncodingException ex) {
                }
            }
        });
        // Looked up by the current id; if cancel() already removed it, there is no wait and no
        // timeout.
        CountDownLatch latch = mTransactionLatchMap.get(mThreadTransaction);
        boolean timeout = false;
        if (latch != null) {
            try {
                // await returns false only when 30000 ms pass without a countDown; an interrupt
                // leaves timeout false, so the task ends with no callback.
                timeout = !latch.await(REQUEST_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // 等待超时，取消请求并通知回调
        if (timeout) {
            // Cancelling first invalidates the transaction, so a reply arriving after the timeout
            // is dropped rather than parsed as well.
            cancel();
            final Context activityContext = mContextRef.get();
            if (activityContext != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.notifyTimeout();
                        }
                    }
                });
            }
        }
        // Results reach the caller only through mCallback, so the AsyncTask result carries
        // nothing.
        return null;
    }

    /**
     * Each notify method checks mCallback on the calling pool thread, then posts to mHandler's
     * thread, where callbacks run in the order they were posted.
     */
    final void notifyPrimitiveResultInUiThread(final String message, final T result) {
        if (mCallback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.notifyPrimitiveResult(message, result);
                }
            });
        }
    }

    final void notifySingleObjectInUiThread(T obj) {
        if (mCallback != null) {
            final T res = obj;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.notifySingleObject(res);
                }
            });
        }
    }

    final void notifySuccessInUiThread() {
        if (mCallback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.notifySuccess();
                }
            });
        }
    }

    final void notifyErrorInUiThread(final int errorCode, final String errorMessage) {
        if (mCallback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.notifyError(errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Page values are those parseResponse read, 0 when the reply lacks them.
     */
    final void notifyObjectListInUiThread(final int page, final int pageSize, final int totalPages, List<T> objs) {
        if (mCallback != null) {
            final List<T> res = objs;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.notifyObjectList(page, pageSize, totalPages, res);
                }
            });
        }
    }

    /**
     * 解析结果类型枚举
     */
    public enum ParseType {
        /**
         * Json串中的RESULT为集合对象类型(Json的数组)
         */
        COLLECTION,
        /**
         * Json串中的RESULT为单个对象类型(Json的对象)
         */
        SINGLE_OBJECT,
        /**
         * Json串中的RESULT为原生类型（如String及基本类型的包装类）
         */
        PRIMITIVE,
        /**
         * 不解析RESULT，仅通知成功
         */
        NONE}

    /**
     * 请求结果解析器类型，目前只有JSON
     */
    public enum RequestParserType {
        /**
         * Constant-specific body: each parser type supplies its own factory through the abstract
         * getParser below.
         */
        JSON {
            @Override
            <Param, Progress, T> RequestParser getParser(AbstractAsyncRequest<Param, Progress, T> request) {
                return new JsonRequestParser<Param, Progress, T>(request);
            }
        };

        abstract <Param, Progress, T> RequestParser getParser(AbstractAsyncRequest<Param, Progress, T> request);
    }

    /** 请求的回调，用于处理异步访问的通知，如：notifySuccess、notifyError、notifyTimeout等 */
    public interface HttpRequestCallback<T> {
        /**
         * 通知原生类型的回调通知
         * @param message 从服务端带回来的message
         * @param result 从服务端带回来的原生类型对象
         */
        void notifyPrimitiveResult(String message, T result);
        /**
         * 从服务端接收到单个Entity对象后的回调通知
         * @param obj 从服务端带回来的对象
         */
        void notifySingleObject(T obj);
        void notifySingleObject(int position, T obj);
        /**
         * 从服务端接收到对象集合后的回调通知
         * @param totalCount 从服务端带回来的总数
         * @param objs 从服务端带回来的对象集合
         */
        void notifyObjectList(int page, int pageSize, int totalPages, int totalCount, List<T> objs);
        /**
         * 从服务端接收到对象集合后的回调通知
         * @param objs 从服务端带回来的对象集合
         */
        void notifyObjectList(int page, int pageSize, int totalPages, List<T> objs);
        /**
         * 从服务端接收到成功代码后的回调通知
         */
        void notifySuccess();
        /**
         * 网络连接超时后，对应的UI线程回调通知
         */
        void notifyTimeout();
        /**
         * 服务器返回错误时的错误通知
         * @param errorCode 错误码
         * @param errorMessage 错误提示消息
         */
        void notifyError(int errorCode, String errorMessage);
    }

    /** 网络请求的解析器接口，用于多线程进行解析相关的操作 */
    private static interface RequestParser {
        <T> void parseSuccess(int statusCode, Header[] headers, String respBody);
        <T> void parseFailure(int statusCode, Header[] headers, String responseBody, Throwable error);
    }

    /** 针对json形式的解析 */
    static final class JsonRequestParser<Param, Progress, T> implements RequestParser {
        /**
         * Created on first need and, being static, shared by all parser instances.
         */
        private static Gson mGson;
        Reference<AbstractAsyncRequest<Param, Progress, T>> mRequestRef;

        private JsonRequestParser(AbstractAsyncRequest<Param, Progress, T> request) {
            // The request is held weakly. Once it has been collected, parsed results are dropped,
            // and parseFailure reports nothing; a reply being parsed holds it until it is delivered.
            mRequestRef = new WeakReference<AbstractAsyncRequest<Param, Progress, T>>(request);
        }

        /**
         * Finds the RESULT value and the paging fields. The shared matcher is locked while reset
         * and read, because a Matcher keeps state and several pool threads use it. A depth scan
         * from the first openBoundary keeps text up to its matching close, and the rest of the
         * reply supplies PAGE, TOTAL_PAGES and PAGESIZE. With no match, context.mResults stays
         * null.
         */
        static <T> void parseResponse(String resp, char openBoundary, char closeBoundary,
                                      Matcher matcher, ParseContext<T> context) throws JsonParseException {
            String results = "";
            int matchStart = 0;
            int matchEnd = 0;
            synchronized (matcher) {
                matcher.reset(resp);
                if (matcher.find()) {
                    matchStart = matcher.start();
                    matchEnd = matcher.end();
                    results = matcher.group();
                }
            }
            if (!TextUtils.isEmpty(results)) {
                results = results.concat(" ");
                int startIndex = results.indexOf(String.valueOf(openBoundary));
                if (startIndex >= 0) {
                    // deep counts open minus close boundaries outside quotes, and every quote
                    // character flips quoteBalanced. Example: in [{"a":"]"}] the quoted ']' is
                    // skipped and deep reaches 0 only at the last ']'.
                    int deep = 1;
                    boolean quoteBalanced = true;
                    for (int i = startIndex + 1, j = results.length(); i < j; ++i) {
                        char c = results.charAt(i);
                        if ("\"".equals(String.valueOf(c))) {
                            if (quoteBalanced) {
                                quoteBalanced = false;
                            } else {
                                quoteBalanced = true;
                            }
                        } else if (c == openBoundary && quoteBalanced) {
                            ++deep;
                        } else if (c == closeBoundary && quoteBalanced) {
                            --deep;
                        }
                        if (deep == 0) {
                            // 截取到结束边界字符（含）为止
                            results = results.substring(startIndex, i + 1);
                            // Rebuilds a JSON object from the text outside the match, then repairs
                            // commas. Example: {"ERROR_CODE":"0","RESULT":[1],"PAGE":2} becomes
                            // {"ERROR_CODE":"0",,"PAGE":2}, then {"ERROR_CODE":"0","PAGE":2}; with
                            // RESULT first {,"PAGE":2} becomes {"PAGE":2}; with RESULT last
                            // {"PAGE":2,} becomes {"PAGE":2}.
                            String otherInfo = resp.substring(0, matchStart).concat(resp.substring(matchEnd))
                                    .replaceAll("(?i)\"RESULT\":", "").replaceAll("\\s*,\\s*,\\s*", ",")
                                    .replaceAll("^\\s*\\{\\s*,", "\\{").replaceAll(",\\s*\\}\\s*$", "\\}");
                            try {
                                JSONObject json = new JSONObject(otherInfo);
                                if (json.has("PAGE")) {
                                    context.mPage = json.getInt("PAGE");
                                }
                                if (json.has("TOTAL_PAGES")) {
                                    context.mTotalPages = json.getInt("TOTAL_PAGES");
                                }
                                if (json.has("PAGESIZE")) {
                                    context.mPageSize = json.getInt("PAGESIZE");
                                }
                            } catch (JSONException ex) {
                                // Paging text that is not valid JSON becomes a JsonParseException,
                                // which parseSuccess reports as error -1.
                                throw new JsonParseException(otherInfo);
                            }
                            break;
                        }
                    }
                    // deep above 0 means no matching close boundary was found in the matched text.
                    if (deep != 0) {
                        throw new JsonParseException(results);
                    }
                    context.mResults = results;
                }
            }
        }

        @Override
        public void parseSuccess(final int statusCode, final Header[] headers, final String respBody) {
            // Dereferenced once on the delivering thread; the runnable then keeps this strong
            // reference while parsing on mExecutor.
            final AbstractAsyncRequest<Param, Progress, T> request = mRequestRef.get();
            mExecutor.execute(new Runnable(){
                @Override
                public void run() {
                    Context activityContext = null;
                    if (request != null) {
                        activityContext = request.mContextRef.get();
                    }
                    try {
                        if (UiUtil.isContextAvailable(activityContext)) {
                            AbstractHttpRequest<T> jsonRequest = request.mRequest;
                            // The request decides success from status, body and headers; on
                            // failure the body's ERROR_CODE and MSG go through parseFailure, the
                            // same path as a transport failure.
                            boolean resultSuccess = jsonRequest.isResultSuccess(statusCode, respBody, headers);
                            if (!resultSuccess) {
                                int errorCode = parseErrorCode(respBody);
                                // A missing or zero ERROR_CODE falls back to the HTTP status: no
                                // ERROR_CODE with status 200 reports 200.
                                errorCode = errorCode == 0 ? statusCode : errorCode;
                                parseFailure(errorCode, headers, parseMessage(respBody), null);
                                return;
                            }
                            // Binds the request's field parser to this pool thread for Gson's
                            // reflective adapter; the finally block clears it so the next job on
                            // the reused thread does not inherit it.
                            ModifiedReflectiveTypeAdapterFactory.setThreadBoundFieldParser(jsonRequest.getBoundFieldParser());
                            switch (request.mParseType) {
                                case COLLECTION:
                                    ParseContext<T> context = new ParseContext<T>();
                                    // COLLECTION extracts the RESULT array with [ and ] as
                                    // boundaries and reports paging values, which stay 0 when
                                    // absent.
                                    parseResponse(respBody, '[', ']', sCollectionResultsMatcher, context);
                                    List<T> result = parseObjectList(context.mResults, jsonRequest.complexResultType());
                                    request.notifyObjectListInUiThread(context.mPage, context.mPageSize, context.mTotalPages, result);
                                    break;
                                case SINGLE_OBJECT:
                                    ParseContext<T> subContext = new ParseContext<T>();
                                    parseResponse(respBody, '{', '}', sSingleObjectResultMatcher, subContext);
                                    T singleObj = parseObject(subContext.mResults, jsonRequest.singleResultType());
                                    request.notifySingleObjectInUiThread(singleObj);
                                    break;
                                case PRIMITIVE:
                                    // PRIMITIVE reads RESULT straight from the body without
                                    // parseResponse and passes MSG along.
                                    T primitiveResObj = parsePrimitiveValue(respBody, jsonRequest.primitiveResultType());
                                    String message = parseMessage(respBody);
                                    request.notifyPrimitiveResultInUiThread(message, primitiveResObj);
                                    break;
                                case NONE:
                                    // NONE only signals success; falling into default adds
                                    // nothing.
                                    request.notifySuccessInUiThread();
                                default:
                                    break;
                            }
                        }
                    } catch (JsonParseException e) {
                        // Parse and runtime errors, such as a NumberFormatException from an
                        // oversized ERROR_CODE or an IllegalArgumentException from
                        // parsePrimitiveValue, are reported as code -1 with a resource message.
                        e.printStackTrace();
                        // 从Resources中读取正确的字符串是安全的
                        request.notifyErrorInUiThread(-1, activityContext.getString(R.string.parse_response_error));
                    } catch (RuntimeException e) {
                        // catch null pointer exception or cast exception or others
                        e.printStackTrace();
                            // 从Resources中读取正确的字符串是安全的
                        request.notifyErrorInUiThread(-1, activityContext.getString(R.string.parse_response_error));
                    } finally {
                        ModifiedReflectiveTypeAdapterFactory.clearThreadBoundFieldParser();
                    }
                }
            });
        }

        @Override
        public void parseFailure(final int statusCode, final Header[] headers, final String responseBody,
                                 final Throwable error) {
            final AbstractAsyncRequest<Param, Progress, T> request = mRequestRef.get();
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (request != null) {
                        // HttpErrorHandler maps status, body, error and headers into the code and
                        // message that are posted.
                        HttpErrorHandler.ErrorContext errorContext = new HttpErrorHandler.ErrorContext();
                        HttpErrorHandler.handleError(statusCode, responseBody, error, headers, errorContext);
                        request.notifyErrorInUiThread(errorContext.getErrorCode(), errorContext.getErrorMessage());
                    }
                }
            });
        }

        /**
         * 从JSON中解析出错误码
         */
        final int parseErrorCode(String respBody) {
            // Only a quoted, optionally negative integer counts: "ERROR_CODE":"104" gives 104,
            // while an unquoted value or no field gives 0.
            int resultCode = 0;
            synchronized (sResultMatcher) {
                sResultMatcher.reset(respBody);
                if (sResultMatcher.find()) {
                    resultCode = Integer.valueOf(sResultMatcher.group(1));
                }
            }
            return resultCode;
        }

        /**
         * 从Json中解析message段落的内容
         */
        final String parseMessage(String respBody) {
            // Returns an empty string when no MSG is found; the value ends at the next quote, so
            // "MSG":"ok" gives ok.
            String result = "";
            synchronized (sMessageMatcher) {
                sMessageMatcher.reset(respBody);
                if (sMessageMatcher.find()) {
                    result = sMessageMatcher.group(1);
                }
            }
            return result;
        }

        /**
         * 从Json中解析出原生类型
         */
        final T parsePrimitiveValue(String respBody, Type primitiveResultType) {
            T result = null;
            if (primitiveResultType instanceof Class) {
                Class<?> primitiveClass = (Class<?>) primitiveResultType;
                // Only types in sPrimitiveTypeMapping are accepted; any other type throws. The
                // value is the first RESULT text up to a quote, comma or closing brace. For example,
                // "RESULT":"123" gives "123" and "RESULT":12, gives "12".
                if (sPrimitiveTypeMapping.containsKey(primitiveClass)) {
                    synchronized (sSingleResultMatcher) {
                        sSingleResultMatcher.reset(respBody);
                        if (sSingleResultMatcher.find()) {
                            String val = sSingleResultMatcher.group(1);
                            if (String.class == primitiveClass) {
                                result = (T) val;
                            } else {
                                try {
                                    // valueOf(String) is looked up on the requested class itself;
                                    // any failure, such as Integer with the text abc, is rethrown
                                    // as IllegalArgumentException, which parseSuccess reports as
                                    // error -1.
                                    Method valueOf = primitiveClass.getMethod("valueOf", String.class);
                                    valueOf.setAccessible(true);
                                    result = (T) valueOf.invoke(null, val);
                                } catch (NoSuchMethodException e) {
                                    e.printStackTrace();
                                    throw new IllegalArgumentException("返回值类型不匹配");
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                    throw new IllegalArgumentException("返回值类型不匹配");
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                    throw new IllegalArgumentException("返回值类型不匹配");
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                    throw new IllegalArgumentException("返回值类型不匹配");
                                }
                            }
                        }
                        // When RESULT is absent, null is returned instead of throwing.
                        return result;
                    }
                }
            }
            throw new IllegalArgumentException("返回值类型不匹配");
        }

        /**
         * Gson形式的反序列化结果对象，至多返回一个，或返回空
         * @param respBody 从网络返回的JSON
         * @param resultType RESULT段落对应的类型，由子类传过来
         * @return 反序列化好的对象，若respBody为空，返回空
         */
        final T parseObject(String respBody, Type resultType) {
            T obj = null;
            if (!TextUtils.isEmpty(respBody)) {
                // 领域对象优先在AbstractHttpRequest中parse
                AbstractAsyncRequest<Param, Progress, T> request = mRequestRef.get();
                if (request != null) {
                    // The request's own parser wins; Gson is used only when it returns null or the
                    // request has been collected.
                    obj = request.mRequest.parseObject(respBody, resultType);
                }
                if (obj == null) {
                    if (mGson == null) {
                        mGson = new GsonBuilder().create();
                    }
                    // Gson reads only the extracted RESULT text, not the whole reply, as
                    // resultType.
                    obj = mGson.fromJson(respBody, resultType);
                }
            }
            return obj;
        }

        /**
         * 默认用于解析集合类的反序列化方法，只有子类指定的Json串中存在集合的对象时才会使用
         * @param respBody 从网络返回的JSON
         * @param resultType RESULT段落对应的类型，由子类传过来
         * @return 反序列化好的对象，若respBody为空，返回空
         */
        final List<T> parseObjectList(String respBody, Type resultType) {
            List<T> result = null;
            if (!TextUtils.isEmpty(respBody)) {
                // 领域对象优先在AbstractHttpRequest中parse
                AbstractAsyncRequest<Param, Progress, T> request = mRequestRef.get();
                if (request != null) {
                    // Same order as parseObject: the request's parseObjectList first, Gson only on
                    // null.
                    result = request.mRequest.parseObjectList(respBody, resultType);
                }
                if (result == null) {
                    if (mGson == null) {
                        mGson = new GsonBuilder().create();
                    }
                    result = mGson.fromJson(respBody, resultType);
                }
            }
            return result;
        }
    }

    /** 用于解析json时的临时使用 */
    public static final class ParseContext<T> {
        /**
         * RESULT text cut out by parseResponse; null when nothing matched, which the parse methods
         * turn into a null result.
         */
        String mResults;
        /**
         * Paging values stay 0 unless the reply carries PAGE, PAGESIZE or TOTAL_PAGES.
         */
        public int mPage;
        public int mPageSize;
        public int mTotalPages;
        public List<T> mResultList;
    }

    /**
     * Holds the transaction id current when the call was issued; as an inner class it reads the
     * enclosing request's live mHandle, mThreadTransaction and mParser.
     */
    private final class TransactionaHttpResponseHandler extends TextHttpResponseHandler {
        private String mTransaction;

        private TransactionaHttpResponseHandler(String transaction) {
            mTransaction = transaction;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
            // The latch is released before parsing is handed to the pool, so doInBackground stops
            // waiting as soon as a valid reply arrives and parsing time does not count against the
            // 30000 ms.
            if (transactionValid()) {
                releaseTransactionLatch(mTransaction);
                mParser.parseFailure(statusCode, headers, responseBody, error);
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseBody) {
            if (transactionValid()) {
                releaseTransactionLatch(mTransaction);
                mParser.parseSuccess(statusCode, headers, responseBody);
            }
        }

        /**
         * Rejects replies from a cancelled handle or an earlier transaction, for example after a
         * later sendRequest replaced mThreadTransaction.
         */
        private boolean transactionValid() {
            return mHandle != null && !mHandle.isCancelled()
                    && mTransaction.equals(mThreadTransaction);
        }
    }
}
