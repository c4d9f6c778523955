/*
 * Describes one request for AbstractAsyncRequest. Subclasses give the URI, method, body and
 * content type, and may override hooks that judge success, parse results and name result types.
 * The paging fields carry @Expose, so JSON subclasses send them with the body. Sending goes
 * through the handle, so setRequestHandle must be called before sendRequest or sendRequestDelayed.
 */
package com.telvevex.supercanteen.common.http;

import android.os.Handler;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.RequestParams;
import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.common.Constants;
import com.telvevex.supercanteen.common.RefreshMode;

import org.apache.http.Header;

import java.lang.reflect.Type;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 所有网络请求的基类，由AbstractAsyncRequest发送并解析结果
 *
 * @param <T> 返回值类型
 */
public abstract class AbstractHttpRequest<T> {

    /**
     * 匹配类似于："RESULT_CODE":"0"段落
     */
    private static final Pattern sResultCodePattern = Pattern.compile(
            "(?i)\"?RESULT_CODE\"?\\s*:\\s*\"?(\\-?\\d+)\"?");

    /**
     * Handle that actually sends the request; null until setRequestHandle is called.
     */
    private AbstractAsyncRequest<?, ?, T> mRequestHandle;

    @Expose @SerializedName(value = "PAGE")
    private int mCurrentPage;
    @Expose @SerializedName(value = "PAGE_SIZE")
    private int mPageSize;
    @Expose @SerializedName(value = "REFRESH_MODE")
    private RefreshMode mRefreshMode;
    @Expose @SerializedName(value = "MOST_RECENT_TIME")
    private String mMostRecentTime;
    @Expose @SerializedName(value = "LEAST_RECENT_TIME")
    private String mLeastRecentTime;

    /**
     * 请求的相对路径，如：/student/login.action
     */
    protected abstract String getRequestUri();

    protected String getBaseUri() {
        return AppMetadata.getApplicationMetaData(Constants.APP_METADATA_SERVER_BASE_URI);
    }

    protected String getHttpRequestMethod() {
        return "POST";
    }

    /**
     * Request body text, built by subclasses.
     */
    protected abstract String makeRequestParams();

    /**
     * Parameters for GET requests; null unless a subclass overrides this.
     */
    protected RequestParams makeGetRequestParams() {
        return null;
    }

    protected abstract String getContentType();

    /**
     * 服务端以RESULT_CODE为0表示成功
     */
    protected boolean isResultSuccess(int statusCode, String respBody, Header[] headers) {
        if (respBody == null) {
            return false;
        }
        // The first RESULT_CODE anywhere in the body decides, with the key in any case and quoted
        // or not: "result_code": "0" passes, RESULT_CODE:-1 fails, "00" fails, and a body with no
        // code fails.
        Matcher matcher = sResultCodePattern.matcher(respBody);
        return matcher.find() && "0".equals(matcher.group(1));
    }

    /**
     * 子类可自行解析领域对象，返回null时由Gson解析
     */
    protected T parseObject(String json, Type type) {
        return null;
    }

    protected List<T> parseObjectList(String json, Type type) {
        return null;
    }

    /**
     * All result type hooks return null by default, so a subclass overrides only the ones it uses.
     */
    protected Type primitiveResultType() {
        return null;
    }

    protected Type singleResultType() {
        return null;
    }

    protected Type complexResultType() {
        return null;
    }

    /**
     * Parser that AbstractAsyncRequest binds to the thread while a response is parsed; null by
     * default.
     */
    protected Object getBoundFieldParser() {
        return null;
    }

    public void setRequestHandle(AbstractAsyncRequest<?, ?, T> requestHandle) {
        mRequestHandle = requestHandle;
    }

    public void sendRequest() {
        // Throws NullPointerException when no handle has been set.
        mRequestHandle.sendRequest();
    }

    /**
     * 在当前线程上延迟发送请求
     */
    public void sendRequestDelayed(int delayMillis) {
        // new Handler() binds to the calling thread's looper, so the caller must be on a thread
        // with a looper; the send runs on that thread after delayMillis.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendRequest();
            }
        }, delayMillis);
    }

    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
    }

    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    public void setRefreshMode(RefreshMode refreshMode) {
        mRefreshMode = refreshMode;
    }

    public void setMostRecentTime(String mostRecentTime) {
        mMostRecentTime = mostRecentTime;
    }

    public void setLeastRecentTime(String leastRecentTime) {
        mLeastRecentTime = leastRecentTime;
    }
}
