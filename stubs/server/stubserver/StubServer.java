/*
 * Stand-in for the app's backend (the *.action JSON endpoints under app_metadata_baseuri and
 * app_forum_baseuri), which can't be had. It keeps its state in memory and answers in the reply
 * envelope the app parses: {"RESULT_CODE":"0","MSG":...,"RESULT":...} on success and
 * {"RESULT_CODE":"1","ERROR_CODE":"<code>","MSG":...} on failure.
 * Run alone: see README.md. Tests start it in-process with StubServer.start(port).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class StubServer {

    /** The port the manifest's meta-data names. */
    public static final int DEFAULT_PORT = 18080;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** An endpoint: reads the request's JSON body and returns the RESULT, or throws ApiError. */
    public interface Endpoint {
        Object handle(JsonObject request) throws ApiError;
    }

    /** An endpoint that serves a file (an image) by GET instead of a JSON envelope. */
    public interface FileEndpoint extends Endpoint {
        byte[] bytes();

        String contentType();
    }

    /** A refused request, answered with ERROR_CODE and MSG. */
    public static class ApiError extends Exception {
        final int mCode;

        public ApiError(int code, String message) {
            super(message);
            mCode = code;
        }
    }

    private final HttpServer mServer;
    private final Map<String, Endpoint> mEndpoints = new HashMap<String, Endpoint>();
    private final Gson mGson = new Gson();
    public final Store store = new Store();

    private StubServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        new AccountApi(store).register(mEndpoints);
        new UserApi(store).register(mEndpoints);
        new OrderApi(store).register(mEndpoints);
        new ForumApi(store).register(mEndpoints, mServer);
        new ChatApi(store).register(mEndpoints);
        HttpHandler root = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        };
        mServer.createContext("/", root);
        // The forum's image server claims /imagesrv/: the endpoints under it are still served here.
        for (String path : mEndpoints.keySet()) {
            if (path.startsWith("/imagesrv/")) {
                mServer.createContext(path, root);
            }
        }
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.mServer.start();
        return server;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Endpoint endpoint = mEndpoints.get(path);
        byte[] reply;
        int status = 200;
        String contentType = "application/json;charset=utf-8";
        if (endpoint instanceof FileEndpoint) {
            // A file the server serves (an image): its bytes as they are.
            reply = ((FileEndpoint) endpoint).bytes();
            contentType = ((FileEndpoint) endpoint).contentType();
        } else if (endpoint == null) {
            status = 404;
            reply = "not found".getBytes(UTF8);
            log(path + " -> 404");
        } else {
            JsonObject envelope = new JsonObject();
            try {
                JsonObject request = parseRequest(exchange);
                Object result = endpoint.handle(request);
                if (result instanceof Raw) {
                    send(exchange, 200, ((Raw) result).mType, ((Raw) result).mBytes);
                    log(path + " -> " + ((Raw) result).mType);
                    return;
                }
                envelope.addProperty("RESULT_CODE", "0");
                envelope.addProperty("MSG", "success");
                if (result instanceof Page) {
                    ((Page) result).fill(envelope, mGson);
                } else if (result != null) {
                    envelope.add("RESULT", toJson(result));
                }
            } catch (ApiError e) {
                envelope.addProperty("RESULT_CODE", "1");
                envelope.addProperty("ERROR_CODE", String.valueOf(e.mCode));
                envelope.addProperty("MSG", e.getMessage());
            }
            reply = envelope.toString().getBytes(UTF8);
            log(path + " -> " + envelope);
        }
        send(exchange, status, contentType, reply);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    /** A reply sent as it is, without the envelope: a page, an image, a file. */
    public static class Raw {
        final String mType;
        final byte[] mBytes;

        public Raw(String type, byte[] bytes) {
            mType = type;
            mBytes = bytes;
        }
    }

    private JsonElement toJson(Object result) {
        if (result instanceof JsonElement) {
            return (JsonElement) result;
        }
        if (result instanceof String || result instanceof Number || result instanceof Boolean) {
            // Primitive results are sent quoted, as the app's primitive parser reads them.
            return mGson.toJsonTree(String.valueOf(result));
        }
        return mGson.toJsonTree(result);
    }

    private static JsonObject parseRequest(HttpExchange exchange) throws IOException {
        JsonObject request = new JsonObject();
        addPairs(request, exchange.getRequestURI().getRawQuery());
        byte[] bytes = readAll(exchange.getRequestBody());
        String body = new String(bytes, UTF8);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            addParts(request, bytes, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        } else if (body.trim().startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : new JsonParser().parse(body).getAsJsonObject().entrySet()) {
                request.add(e.getKey(), e.getValue());
            }
        } else {
            // A form post (loopj's RequestParams) carries its parameters as a query string.
            addPairs(request, body.trim());
        }
        return request;
    }

    private static void addPairs(JsonObject request, String pairs) throws IOException {
        if (pairs != null && pairs.length() > 0) {
            for (String pair : pairs.split("&")) {
                String[] kv = pair.split("=", 2);
                request.addProperty(java.net.URLDecoder.decode(kv[0], "UTF-8"),
                        kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
    }

    /** The parts of a multipart form: text parts as they are, file parts in base64. */
    private static void addParts(JsonObject request, byte[] body, String boundary) {
        Charset latin1 = Charset.forName("ISO-8859-1");
        String text = new String(body, latin1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
                continue;
            }
            String value = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            if (part.substring(0, headerEnd).contains("filename=")) {
                request.addProperty(name.group(1), java.util.Base64.getEncoder().encodeToString(value.getBytes(latin1)));
            } else {
                request.addProperty(name.group(1), new String(value.getBytes(latin1), UTF8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void log(String line) {
        System.out.println("[stub-server] " + line);
    }

    /** A page of a list result: RESULT plus PAGE, PAGESIZE, TOTAL_PAGES and TOTAL_RECORDS. */
    public static class Page {
        final java.util.List<?> mItems;
        final int mPage;
        final int mPageSize;
        final int mTotal;

        public Page(java.util.List<?> all, int page, int pageSize) {
            mPage = Math.max(page, 1);
            mPageSize = pageSize > 0 ? pageSize : 20;
            mTotal = all.size();
            int from = Math.min((mPage - 1) * mPageSize, mTotal);
            mItems = all.subList(from, Math.min(from + mPageSize, mTotal));
        }

        void fill(JsonObject envelope, Gson gson) {
            envelope.add("RESULT", gson.toJsonTree(mItems));
            envelope.addProperty("PAGE", mPage);
            envelope.addProperty("PAGESIZE", mPageSize);
            // An empty list is one page that holds nothing, as the app's paging expects.
            envelope.addProperty("TOTAL_PAGES", Math.max(1, (mTotal + mPageSize - 1) / mPageSize));
            envelope.addProperty("TOTAL_RECORDS", mTotal);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        log("listening on 127.0.0.1:" + port);
    }
}
