// Stand-in for the app's own server (the "nShow" API, its file server and the IM module's chat service),
// which cannot be had. It runs on the JDK's HttpServer, keeps its data in memory (see Api) and answers
// every request with the envelope the app parses: {"isSuccess","message","errorCode","data"}, data being
// a string (lists and objects serialized inside it). The app reaches it through the system property
// neishow.host = http://127.0.0.1:<port>.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ShowServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static HttpServer server;
    private static Api api;

    private ShowServer() {
    }

    /** Starts the server on 127.0.0.1 (port 0: a free one) and returns its port; a running server is kept. */
    public static synchronized int start(int port) {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            api = new Api();
            server.createContext("/", ShowServer::handle);
            server.start();
        }
        return server.getAddress().getPort();
    }

    /** Stops the server; its data goes with it. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("neishow.host=http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/down/")) {
            byte[] file = api.files.get(path.substring(6));
            String type = URLConnection.guessContentTypeFromName(path);
            send(ex, file == null ? 404 : 200, type == null ? "application/octet-stream" : type,
                    file == null ? new byte[0] : file);
            return;
        }
        Api.Req req = new Api.Req();
        parseForm(ex.getRequestURI().getRawQuery(), req.params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), req);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), req.params);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        try {
            Object data;
            synchronized (api) {
                data = api.call(path, req);
            }
            reply.put("isSuccess", true);
            reply.put("message", "");
            reply.put("errorCode", "");
            reply.put("data", data == null ? "" : data instanceof String ? data : GSON.toJson(data));
        } catch (RuntimeException e) {
            reply.put("isSuccess", false);
            reply.put("message", e instanceof Api.Fail ? e.getMessage() : "请求出错：" + e);
            reply.put("errorCode", e instanceof Api.Fail ? ((Api.Fail) e).code : "");
            reply.put("data", "");
        }
        send(ex, 200, "application/json;charset=UTF-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** Text parts go to req.params; the (one) file part to req.file and req.fileName. */
    private static void parseMultipart(byte[] body, String boundary, Api.Req req) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String mark = "--" + boundary;
        int i = text.indexOf(mark);
        while (i >= 0 && !text.startsWith("--", i + mark.length())) {
            int headEnd = text.indexOf("\r\n\r\n", i);
            int next = headEnd < 0 ? -1 : text.indexOf("\r\n" + mark, headEnd + 4);
            if (next < 0) {
                return;
            }
            String head = text.substring(i, headEnd);
            byte[] value = Arrays.copyOfRange(body, headEnd + 4, next);
            Matcher name = NAME.matcher(head);
            Matcher file = FILE_NAME.matcher(head);
            if (file.find()) {
                req.fileName = file.group(1);
                req.file = value;
            } else if (name.find()) {
                req.params.put(name.group(1), new String(value, StandardCharsets.UTF_8));
            }
            i = next + 2;
        }
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    static Map<String, String> params(String text) {
        Map<String, String> m = new HashMap<>();
        try {
            parseForm(text, m);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return m;
    }
}
