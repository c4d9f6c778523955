/*
 * Part of the stand-in backend (see StubServer): the forum's image server and page.
 * POST /imagesrv/addBatchTmpImgs.action takes a multipart form of image files (images_0.., with
 * fileKeys and filecount), keeps the bytes in memory and answers one UriMapping {FILE_KEY, URI}
 * per file; GET <URI> serves the image back. The URI ends in _<width>x<height>.action, as the
 * feed reads an image's size from it. GET /publish.html?userId=... is the plain publish form the
 * mootalk publish screen shows; its publishDynamic() posts to /forum/addForumTheme.action.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ForumImages {

    static final String UPLOAD_PATH = "/imagesrv/addBatchTmpImgs.action";
    static final String IMAGE_PATH = "/imagesrv/img/";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    /** An uploaded image: its bytes and MIME type. */
    static class Image {
        byte[] bytes;
        String type;
    }

    private final Map<String, Image> mImages = new LinkedHashMap<String, Image>();
    private int mNextImage = 1;

    void register(HttpServer server) {
        // Only the forum's own paths: the other /imagesrv/ endpoints (UserApi's) stay with StubServer.
        HttpHandler images = new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (UPLOAD_PATH.equals(path) && "POST".equals(exchange.getRequestMethod())) {
                    upload(exchange);
                    return;
                }
                Image image = get(path);
                if (image == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(UTF8));
                } else {
                    send(exchange, 200, image.type, image.bytes);
                }
            }
        };
        server.createContext(UPLOAD_PATH, images);
        server.createContext(IMAGE_PATH, images);
        server.createContext("/publish.html", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, "text/html;charset=utf-8", publishPage(userId(exchange)).getBytes(UTF8));
            }
        });
    }

    synchronized boolean has(String uri) {
        return uri != null && mImages.containsKey(uri);
    }

    synchronized Image get(String uri) {
        return mImages.get(uri);
    }

    private void upload(HttpExchange exchange) throws IOException {
        JsonObject envelope = new JsonObject();
        try {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
            Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
            parseMultipart(contentType, readAll(exchange.getRequestBody()), files, fields);
            List<String> keys = fields.get("fileKeys[]");
            if (keys == null) {
                keys = new ArrayList<String>(files.keySet());
            }
            if (keys.isEmpty() || !keys.containsAll(files.keySet()) || !files.keySet().containsAll(keys)) {
                throw new StubServer.ApiError(ForumApi.ERR_NO_IMAGE, "没有上传图片");
            }
            List<String> count = fields.get("filecount");
            if (count != null && !String.valueOf(keys.size()).equals(count.get(0))) {
                throw new StubServer.ApiError(ForumApi.ERR_NO_IMAGE, "图片数量不符");
            }
            JsonArray mappings = new JsonArray();
            List<Image> images = new ArrayList<Image>();
            List<String> names = new ArrayList<String>();
            for (String key : keys) {
                Image image = new Image();
                image.bytes = files.get(key);
                int[] size = readImage(image);
                if (size == null) {
                    throw new StubServer.ApiError(ForumApi.ERR_NO_IMAGE, "图片无效");
                }
                images.add(image);
                names.add("_" + size[0] + "x" + size[1] + ".action");
            }
            synchronized (this) {
                for (int i = 0; i < keys.size(); i++) {
                    String uri = IMAGE_PATH + (mNextImage++) + names.get(i);
                    mImages.put(uri, images.get(i));
                    JsonObject mapping = new JsonObject();
                    mapping.addProperty("FILE_KEY", keys.get(i));
                    mapping.addProperty("URI", uri);
                    mappings.add(mapping);
                }
            }
            envelope.addProperty("RESULT_CODE", "0");
            envelope.addProperty("MSG", "success");
            envelope.add("RESULT", mappings);
        } catch (StubServer.ApiError e) {
            envelope.addProperty("RESULT_CODE", "1");
            envelope.addProperty("ERROR_CODE", String.valueOf(e.mCode));
            envelope.addProperty("MSG", e.getMessage());
        }
        StubServer.log(UPLOAD_PATH + " -> " + envelope);
        send(exchange, 200, "application/json;charset=utf-8", envelope.toString().getBytes(UTF8));
    }

    /** The width and height of a JPEG, PNG or GIF, and its MIME type; null when it is none. */
    private static int[] readImage(Image image) {
        try {
            ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(image.bytes));
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                image.type = "image/" + reader.getFormatName().toLowerCase();
                return new int[] {reader.getWidth(0), reader.getHeight(0)};
            } finally {
                reader.dispose();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Splits a multipart/form-data body into its file parts and its text fields. */
    private static void parseMultipart(String contentType, byte[] body, Map<String, byte[]> files,
            Map<String, List<String>> fields) throws StubServer.ApiError {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            throw new StubServer.ApiError(ForumApi.ERR_NO_IMAGE, "没有上传图片");
        }
        String boundary = contentType.substring(at + "boundary=".length()).replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(LATIN1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(LATIN1), partStart);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, partStart, headerEnd - partStart, UTF8);
            byte[] content = new byte[Math.max(0, next - 2 - (headerEnd + 4))];
            System.arraycopy(body, headerEnd + 4, content, 0, content.length);
            String name = attribute(headers, "name");
            if (name != null) {
                if (attribute(headers, "filename") != null) {
                    files.put(name, content);
                } else {
                    if (!fields.containsKey(name)) {
                        fields.put(name, new ArrayList<String>());
                    }
                    fields.get(name).add(new String(content, UTF8));
                }
            }
            start = next;
        }
    }

    private static String attribute(String headers, String attribute) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("[; ]" + attribute + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String userId(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("userId=")) {
                    return URLDecoder.decode(pair.substring("userId=".length()), "UTF-8");
                }
            }
        }
        return "";
    }

    /** A plain form; publishDynamic() sends it as the publish screen of the app would. */
    static String publishPage(String userId) {
        String id = userId.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>发布动态</title></head><body>\n"
                + "<form id=\"publish\">\n"
                + "<input type=\"hidden\" name=\"USER_ID\" value=\"" + id + "\">\n"
                + "<textarea name=\"content\" maxlength=\"" + ForumApi.MAX_CONTENT + "\" placeholder=\"说点什么吧\"></textarea>\n"
                + "<p id=\"result\"></p>\n"
                + "</form>\n"
                + "<script>\n"
                + "function publishDynamic() {\n"
                + "  var form = document.getElementById('publish');\n"
                + "  var xhr = new XMLHttpRequest();\n"
                + "  xhr.open('POST', '/forum/addForumTheme.action');\n"
                + "  xhr.setRequestHeader('Content-Type', 'application/json');\n"
                + "  xhr.onload = function () {\n"
                + "    var reply = JSON.parse(xhr.responseText);\n"
                + "    document.getElementById('result').textContent = reply.RESULT_CODE == '0' ? '发布成功' : reply.MSG;\n"
                + "  };\n"
                + "  xhr.send(JSON.stringify({USER_ID: form.USER_ID.value, content: form.content.value,\n"
                + "      ANONYMOUS: false, SHOW_SCHOOL: true}));\n"
                + "}\n"
                + "</script>\n</body></html>\n";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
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
}
