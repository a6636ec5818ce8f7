/*
 * Stand-in for the app's server, which can't be had here: a small working replacement that answers
 * the app's POSTs to https://.../customData/ (actions login, test, import, import with
 * getData=download, logout) from a plain data file, keeps the uploaded jobs in memory and saves the
 * uploaded photos. Its key and certificate (for 127.0.0.1 and localhost) are made once, with the
 * JDK's keytool, in target/stub-server.p12; the tests trust that file.
 * JDK only, run as a single source file:
 *   java stubs/CustomDataServer.java [port] [data file] [upload folder] [lastVersion]
 * Port 0 takes a free port; the first line printed names the address.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CustomDataServer {
    static final String[] ACCOUNT = {"a_id", "a_name", "a_active"};
    static final String[] CITY = {"c_id", "c_name", "a_ref_id"};
    static final String[] STREET = {"s_id", "c_id", "s_name", "a_ref_id"};
    static final String[] ADDRESS = {"sa_id", "s_id", "sa_number", "sa_number2", "a_ref_id", "sa_sort"};

    static Map<String, String> passwords = new HashMap<>();
    static Map<String, String> tokens = new HashMap<>();
    static Map<String, List<Object>> data = new HashMap<>();
    static List<Object> jobs = new ArrayList<>();
    static String appName = "", updateUrl = "", lastVersion = "";
    static File uploads;
    static SecureRandom random = new SecureRandom();
    static final String KEY_STORE = "target/stub-server.p12", KEY_PASSWORD = "stubserver";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String dataFile = args.length > 1 ? args[1] : "stubs/data.txt";
        uploads = new File(args.length > 2 ? args[2] : "target/uploads");
        uploads.mkdirs();
        for (String table : new String[]{"account", "city", "street", "address"}) {
            data.put(table, new ArrayList<>());
        }

        // one record a line, fields separated by ';'
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.split(";", -1);
            switch (f[0]) {
                case "crew": passwords.put(f[1], f[2]); break;
                case "app_name": appName = f[1]; break;
                case "lastVersion": lastVersion = f[1]; break;
                case "update_url": updateUrl = f[1]; break;
                case "account": data.get(f[0]).add(row(ACCOUNT, f)); break;
                case "city": data.get(f[0]).add(row(CITY, f)); break;
                case "street": data.get(f[0]).add(row(STREET, f)); break;
                case "address": data.get(f[0]).add(row(ADDRESS, f)); break;
            }
        }
        if (args.length > 3) {
            lastVersion = args[3];
        }

        if (!new File(KEY_STORE).exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", KEY_STORE,
                    "-storepass", KEY_PASSWORD, "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "3650").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(KEY_STORE), KEY_PASSWORD.toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/customData/", CustomDataServer::handle);
        server.start();
        System.out.println("CustomData stub server on 127.0.0.1:" + server.getAddress().getPort());
    }

    static Map<String, Object> row(String[] columns, String[] fields) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < columns.length; i++) {
            row.put(columns[i], fields[i + 1]);
        }
        return row;
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (contentType.startsWith("multipart/form-data")) {
            parseMultipart(new String(body, StandardCharsets.ISO_8859_1), contentType.split("boundary=")[1], form, files);
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
        }

        String answer;
        synchronized (CustomDataServer.class) {
            answer = answer(form, files);
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static String answer(Map<String, String> form, Map<String, byte[]> files) throws IOException {
        String user = String.valueOf(form.get("user")).split("@")[0];
        String action = String.valueOf(form.get("action"));
        Map<String, Object> response = new LinkedHashMap<>();

        if (action.equals("login")) {
            if (!passwords.containsKey(user) || !passwords.get(user).equals(form.get("password"))) {
                return result(401, "Bad login or password", response);
            }
            tokens.put(user, randomHex());
            response.put("token", tokens.get(user));
            response.put("hash", randomHex());
            System.out.println("login " + user);
            return result(200, "OK", response);
        }
        if (tokens.get(user) == null || !tokens.get(user).equals(form.get("token"))) {
            return result(401, "Bad token", response);
        }
        switch (action) {
            case "test":
                return result(200, "OK", response);
            case "logout":
                tokens.remove(user);
                System.out.println("logout " + user);
                return result(200, "OK", response);
            case "import":
                if ("download".equals(form.get("getData"))) {
                    for (Map.Entry<String, byte[]> file : files.entrySet()) {
                        String fileName = form.get(file.getKey());
                        Files.write(new File(uploads, fileName).toPath(), file.getValue());
                        System.out.println("photo from " + user + ": " + fileName + " (" + file.getValue().length + " bytes, taken "
                                + form.get(file.getKey().replace("image", "imageDate")) + ")");
                    }
                    response.put("accounts", data.get("account"));
                    response.put("cities", data.get("city"));
                    response.put("streets", data.get("street"));
                    response.put("street_addresses", data.get("address"));
                    response.put("lastVersion", lastVersion);
                    response.put("update_url", updateUrl);
                    return result(200, "OK", response);
                }
                for (Object job : (List<?>) new Json(String.valueOf(form.get("export"))).value()) {
                    jobs.add(job);
                    System.out.println("job from " + user + ": " + toJson(job));
                }
                response.put("accounts", data.get("account").size());
                response.put("cities", data.get("city").size());
                response.put("streets", data.get("street").size());
                response.put("street_addresses", data.get("address").size());
                response.put("app_name", appName);
                return result(200, "OK", response);
        }
        return result(400, "Unknown action", response);
    }

    static String result(int code, String msg, Map<String, Object> response) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("msg", msg);
        result.put("response", response);
        return toJson(result);
    }

    static String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return String.format("%032x", new java.math.BigInteger(1, bytes));
    }

    /** Form fields go into form; a file part's content into files and its file name into form, both under the field's name. */
    static void parseMultipart(String body, String boundary, Map<String, String> form, Map<String, byte[]> files) {
        for (String part : body.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                form.put(name, new File(headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1")).getName());
            } else {
                form.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    static String toJson(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Map) {
            List<String> members = new ArrayList<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                members.add(toJson(e.getKey()) + ":" + toJson(e.getValue()));
            }
            return "{" + String.join(",", members) + "}";
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(toJson(item));
            }
            return "[" + String.join(",", items) + "]";
        }
        StringBuilder s = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            if (c == '"' || c == '\\') {
                s.append('\\').append(c);
            } else if (c < 0x20) {
                s.append(String.format("\\u%04x", (int) c));
            } else {
                s.append(c);
            }
        }
        return s.append('"').toString();
    }

    /** Reads the JSON that the app sends: arrays of strings, numbers and nulls. */
    static class Json {
        final String text;
        int pos = 0;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            char c = text.charAt(pos);
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                while (text.charAt(pos) != ']') {
                    list.add(value());
                    if (text.charAt(pos) == ',') {
                        pos++;
                    }
                }
                pos++;
                return list;
            }
            if (c == '"') {
                StringBuilder s = new StringBuilder();
                for (pos++; text.charAt(pos) != '"'; pos++) {
                    if (text.charAt(pos) == '\\') {
                        pos++;
                        char e = text.charAt(pos);
                        if (e == 'u') {
                            s.append((char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16));
                            pos += 4;
                        } else {
                            s.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                        }
                    } else {
                        s.append(text.charAt(pos));
                    }
                }
                pos++;
                return s.toString();
            }
            int start = pos;
            while (pos < text.length() && ",]".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String word = text.substring(start, pos).trim();
            return word.equals("null") ? null : word;
        }
    }
}
