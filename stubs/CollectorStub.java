/*
 * Stand-in for the collector server the SDK uploads to, which can't be had here. It is not the
 * real server: it takes the SDK's upload form at /APIPOOL/ on 127.0.0.1, decodes each batch for
 * real (Base64, then inflate when compress is 1, then JSON), keeps and prints it, and answers
 * {"return_code":0}; a request that fails a check gets {"return_code":1}.
 *
 * Run alone: java stubs/CollectorStub.java PORT   (the tests start it on a free port)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class CollectorStub {

    private final HttpServer server;
    private final BlockingQueue<String> batches = new LinkedBlockingQueue<>();

    public CollectorStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/APIPOOL/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        CollectorStub stub = new CollectorStub(Integer.parseInt(args[0]));
        System.out.println("CollectorStub listening on http://127.0.0.1:" + stub.port() + "/APIPOOL/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The JSON text of the next batch received, waiting up to the given time; null if none came.
     */
    public String nextBatch(long timeoutMillis) throws InterruptedException {
        return batches.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int returnCode = 0;
        try {
            String json = receive(exchange);
            batches.add(json);
            System.out.println("CollectorStub received: " + json);
        } catch (IllegalArgumentException | DataFormatException e) {
            returnCode = 1;
            System.out.println("CollectorStub refused: " + e.getMessage());
        }
        byte[] answer = ("{\"return_code\":" + returnCode + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String receive(HttpExchange exchange) throws IOException, DataFormatException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            throw new IllegalArgumentException("not a POST");
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (!"event_statis_srv.upload".equals(form.get("method"))) {
            throw new IllegalArgumentException("unknown method " + form.get("method"));
        }
        if (form.get("event") == null) {
            throw new IllegalArgumentException("no event");
        }
        byte[] event = Base64.getDecoder().decode(form.get("event"));
        if ("1".equals(form.get("compress"))) {
            event = inflate(event);
        }
        String json = new String(event, StandardCharsets.UTF_8);
        Object batch = new JsonReader(json).read();
        if (!(batch instanceof Map) || ((Map<?, ?>) batch).get("ak") == null) {
            throw new IllegalArgumentException("no ak");
        }
        if (!(((Map<?, ?>) batch).get("data") instanceof List)) {
            throw new IllegalArgumentException("no data array");
        }
        return json;
    }

    private static byte[] inflate(byte[] data) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!inflater.finished()) {
            int n = inflater.inflate(buf);
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                throw new DataFormatException("truncated deflate data");
            }
            out.write(buf, 0, n);
        }
        inflater.end();
        return out.toByteArray();
    }

    /**
     * Reads JSON text: objects become maps, arrays lists, numbers BigDecimals.
     */
    private static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object read() {
            Object value = value();
            skipSpace();
            if (i != s.length()) {
                throw error();
            }
            return value;
        }

        private Object value() {
            skipSpace();
            if (i >= s.length()) {
                throw error();
            }
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                if (!accept('}')) {
                    do {
                        skipSpace();
                        String key = string();
                        expect(':');
                        map.put(key, value());
                    } while (accept(','));
                    expect('}');
                }
                return map;
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                if (!accept(']')) {
                    do {
                        list.add(value());
                    } while (accept(','));
                    expect(']');
                }
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return "null".equals(word) ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-.0123456789eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            try {
                return new BigDecimal(s.substring(start, i));
            } catch (NumberFormatException e) {
                throw error();
            }
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return b.toString();
                }
                if (c != '\\' || i >= s.length()) {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'u':
                        if (i + 4 > s.length()) {
                            throw error();
                        }
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    default: b.append(e);
                }
            }
            throw error();
        }

        private void skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private boolean accept(char c) {
            skipSpace();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!accept(c)) {
                throw error();
            }
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + i);
        }
    }
}
