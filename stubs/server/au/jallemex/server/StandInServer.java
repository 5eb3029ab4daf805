/*
 * Stand-in for the app's backend server, which is not part of the project. A small HTTP server on
 * loopback that keeps its data in memory, loaded at start from stubs/server/data.json, stores what
 * the app sends and answers from what it holds, in the JSON shapes that au.jallemex.app.api parses.
 */
package au.jallemex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each request is parsed into a Call from its query string and then either its urlencoded or
 * multipart body; the Call's access_token picks the account, and Backend.dispatch answers it, both
 * while holding the lock on backend. The result's type decides the reply: an Answer goes out as
 * is, JSON or a String as a 200, anything else as a 404, and a thrown exception as a 500 with its
 * text. The public lookups used from outside take the same lock and hand back copies.
 */
public class StandInServer {

    /** One request: its path, its form/query fields and, for multipart bodies, its files. */
    static class Call {
        String path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        /** The account whose access_token came with the request, or null. */
        JsonObject account;

        String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        int getInt(String name) {
            try {
                return (int) Double.parseDouble(get(name).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        boolean getFlag(String name) {
            String value = get(name).trim();
            return value.equals("1") || value.equalsIgnoreCase("true");
        }
    }

    /** An answer with its own HTTP status and content type. */
    static class Answer {
        final int status;
        final String contentType;
        final byte[] body;
        String location;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** Sends the browser on to another address, relative to the one it asked for. */
        static Answer redirect(String location) {
            Answer answer = new Answer(302, "text/plain", new byte[0]);
            answer.location = location;
            return answer;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Backend backend;

    private StandInServer(int port, Path dataFile) throws IOException {
        backend = new Backend(dataFile);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StandInServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("jallemex.data", "stubs/server/data.json")));
    }

    public static StandInServer start(int port, Path dataFile) throws IOException {
        return new StandInServer(port, dataFile);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** A copy of the booking as the server holds it (customer included), or null. */
    public JsonObject booking(int id) {
        synchronized (backend) {
            JsonObject booking = backend.findBooking(id);
            return booking == null ? null : backend.bookingView(booking);
        }
    }

    /** A copy of the visit (an entry of a booking's bookingMultipleDays), or null. */
    public JsonObject visit(int id) {
        synchronized (backend) {
            JsonObject visit = backend.findVisit(id);
            return visit == null ? null : visit.deepCopy();
        }
    }

    public boolean checkPassword(String email, String password) {
        synchronized (backend) {
            JsonObject account = backend.findAccount(email);
            return account != null && account.get("password").getAsString().equals(password);
        }
    }

    /** The password-reset code last sent to this e-mail, or null. */
    public String verificationCode(String email) {
        synchronized (backend) {
            return backend.codeFor(email);
        }
    }

    /** What the server holds of a worker's unavailable times, SMS messages sent to customers, images, etc. */
    public JsonArray held(String email, String list) {
        synchronized (backend) {
            JsonObject account = backend.findAccount(email);
            return account == null || !account.has(list) ? null : account.getAsJsonArray(list).deepCopy();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Call call = read(exchange);
            Object result;
            synchronized (backend) {
                call.account = backend.findAccountByToken(call.params.get("access_token"));
                result = backend.dispatch(call);
            }
            if (result instanceof Answer) {
                answer = (Answer) result;
            } else if (result instanceof JsonElement) {
                answer = new Answer(200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
            } else if (result instanceof String) {
                answer = new Answer(200, "text/plain; charset=utf-8", ((String) result).getBytes(StandardCharsets.UTF_8));
            } else {
                answer = new Answer(404, "text/plain", ("no such path " + call.path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = new Answer(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        if (answer.location != null) {
            exchange.getResponseHeaders().set("Location", answer.location);
        }
        if (answer.body.length == 0) {
            exchange.sendResponseHeaders(answer.status, -1);
        } else {
            exchange.sendResponseHeaders(answer.status, answer.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body);
            }
        }
        exchange.close();
    }

    private static Call read(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, call.params);
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), call);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), call.params);
        }
        return call;
    }

    private static void parseForm(String text, Map<String, String> into) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Call call) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                String name = attribute(headers, "name");
                String fileName = attribute(headers, "filename");
                if (fileName != null) {
                    call.files.put(name, content);
                    call.fileNames.put(name, fileName);
                } else if (name != null) {
                    call.params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + name + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int from = at + name.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("jallemex.port", "8080"));
        Path data = Paths.get(args.length > 1 ? args[1] : System.getProperty("jallemex.data", "stubs/server/data.json"));
        StandInServer server = start(port, data);
        System.out.println("Backend stand-in on http://127.0.0.1:" + server.port() + "/ with " + data);
    }
}
