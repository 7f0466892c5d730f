/*
 * Stand-in for the app's booking and member services, which can't be had here (not the real
 * servers). JDK only: java stubs/Server.java, from the project's root. It answers every host in
 * stubs/hosts on 127.0.0.1:443 (HTTPS) and :80 (HTTP), loads its data from stubs/data.txt, keeps
 * in memory what the calls store (bookings, ratings, sent codes, verified members, passwords) and
 * computes every answer from those. The calls are listed in ../shared/API.md.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {
    static final Path DIR = Path.of("stubs");
    static final Path TLS = DIR.resolve("tls");
    static final String[] MEMBER_FIELDS = {"memberid", "email", "fname", "mname", "sname", "mob", "currentorg", "dob"};

    /** The data file's records by kind, each a list of its fields. */
    static final Map<String, List<String[]>> data = new HashMap<>();
    static final Map<String, String> passwords = new HashMap<>(), codes = new HashMap<>();
    static final Set<String> verified = new HashSet<>();
    /** Stored bookings by id, in the order they were made; a rated one has a "rating" entry. */
    static final Map<String, Map<String, String>> bookings = new LinkedHashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(DIR.resolve("data.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] f = line.split("\\|", -1);
                data.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
            }
        }
        for (String[] m : records("member")) {
            if (!m[9].isEmpty()) passwords.put(m[1], m[9]);
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : List.of(https, http)) {
            server.createContext("/", Server::handle);
            server.start();
        }
        System.out.println("stub server ready");
    }

    static SSLContext sslContext() throws Exception {
        File store = TLS.resolve("server.p12").toFile();
        if (!store.exists()) {
            Files.createDirectories(TLS);
            String san = "SAN=" + Files.readAllLines(DIR.resolve("hosts")).stream().filter(l -> !l.isBlank())
                    .map(l -> "dns:" + l.trim().split("\\s+")[1]).collect(Collectors.joining(","));
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stub-server", "-ext", san, "-keystore", store.getPath(), "-storetype", "PKCS12",
                    "-storepass", "changeit", "-keypass", "changeit");
            keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", store.getPath(), "-storepass", "changeit",
                    "-file", TLS.resolve("server.pem").toString());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", TLS.resolve("server.pem").toString(),
                    "-keystore", TLS.resolve("truststore.p12").toString(), "-storetype", "PKCS12", "-storepass", "changeit");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + command);
        }
    }

    static synchronized void handle(HttpExchange exchange) {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> in = fields(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/json")) {
                Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
                while (m.find()) in.put(m.group(1).toLowerCase(), m.group(2).replaceAll("\\\\(.)", "$1"));
            } else {
                in.putAll(fields(body));
            }
            String path = exchange.getRequestURI().getPath().toLowerCase();
            String answer = null;
            if (path.endsWith("register.php")) {
                answer = member(in);
            } else if (path.startsWith("/test/rest/api/onlinebooking/")) {
                answer = booking(path.substring(path.lastIndexOf('/') + 1), in);
            }
            byte[] out = (answer == null ? "{\"Message\":\"Not found\"}" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length);
            exchange.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Query or form fields, names in lower case. */
    static Map<String, String> fields(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8).toLowerCase(),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    static String member(Map<String, String> in) {
        String id = in.get("memberid");
        String[] member = find("member", 1, id);
        if (in.containsKey("register")) {
            if (member == null) return result(false, "No member with membership id " + id);
            String code = String.format("%04d", random.nextInt(10000));
            codes.put(id, code);
            verified.remove(id);
            System.out.println("SMS to " + member[6] + ": " + code);
            return result(true, "A verification code has been sent to " + member[6]);
        } else if (in.containsKey("verify")) {
            if (id == null || in.get("codes") == null || !in.get("codes").equals(codes.get(id))) {
                return result(false, "The code is not valid");
            }
            codes.remove(id);
            verified.add(id);
            return result(true, "Code verified, set your password");
        } else if (in.containsKey("resetpassword")) {
            String password = in.get("password");
            if (!verified.remove(id) || password == null || password.isEmpty()) {
                return result(false, "Verify the code sent to your phone first");
            }
            passwords.put(id, password);
            return result(true, "Your password has been set, you can login now");
        } else if (in.containsKey("login")) {
            if (member == null || !passwords.containsKey(id) || !passwords.get(id).equals(in.get("password"))) {
                return result(false, "Wrong membership id or password");
            }
            StringBuilder json = new StringBuilder("{\"success\":true,\"message\":\"Welcome\"");
            for (int i = 0; i < MEMBER_FIELDS.length; i++) {
                json.append(",").append(quote(MEMBER_FIELDS[i])).append(":").append(quote(member[i + 1]));
            }
            return json.append("}").toString();
        }
        return result(false, "Unknown request");
    }

    static String booking(String call, Map<String, String> in) {
        switch (call) {
            case "getfacilities":
                return list("facilities", "facility", -1, null, "Id", 1, "Name", 2);
            case "getfacilityspecialization":
                return list("specialization", "specialization", 1, in.get("facilitycode"), "specid", 2, "name", 3);
            case "getdoctorsbyspecializationid":
                return list("doctors", "doctor", 1, in.get("specializationid"), "id", 2, "FullName", 3);
            case "getservicecategory":
                return list("PackageCategory", "category", -1, null, "ItemTypeID", 1, "TypeName", 2);
            case "getpackageitemsbyitemtypeid":
                return list("BenefitsPackage", "item", 1, in.get("itemtypeid"), "ItemCode", 2, "ItemName", 3);
            case "getissuableservice":
                return issuable(in.get("itemcode"), in.get("facilitycode"));
            case "booking":
                return book(in);
            case "getrateinfo":
                return rateInfo(in.get("cardno"));
            case "rateservice":
                return rate(in);
            default:
                return null;
        }
    }

    static String book(Map<String, String> in) {
        if (find("member", 1, in.get("cardno")) == null) return message("Booking refused: unknown card number");
        if (find("facility", 1, in.get("facilitycode")) == null) return message("Booking refused: unknown facility");
        String id = String.valueOf(bookings.size() + 1);
        Map<String, String> booking = new HashMap<>(in);
        bookings.put(id, booking);
        return message("Success, your booking number is " + id);
    }

    static String rateInfo(String cardNo) {
        List<String> pending = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : bookings.entrySet()) {
            Map<String, String> b = e.getValue();
            if (b.get("cardno").equals(cardNo) && !b.containsKey("rating")) {
                String timeFrom = b.getOrDefault("timefrom", "");
                pending.add(object("BookingId", e.getKey(), "FullName", find("facility", 1, b.get("facilitycode"))[2],
                        "AttendDate", timeFrom.contains("T") ? timeFrom.substring(0, timeFrom.indexOf('T')) : timeFrom));
            }
        }
        return "{\"RateInfo\":[" + String.join(",", pending) + "]}";
    }

    static String rate(Map<String, String> in) {
        Map<String, String> booking = bookings.get(in.get("bookingid"));
        if (booking == null || booking.containsKey("rating")) return message("Booking not found or already rated");
        booking.put("rating", in.get("ratevalue"));
        booking.put("ratedby", in.get("memberid"));
        return message("Success, thank you for rating your visit");
    }

    static String issuable(String itemCode, String facilityCode) {
        String[] item = find("item", 2, itemCode), facility = find("facility", 1, facilityCode);
        String itemName = item == null ? itemCode : item[3], facilityName = facility == null ? facilityCode : facility[2];
        boolean issued = false;
        for (String[] f : records("issues")) {
            issued |= f[1].equals(facilityCode) && f[2].equals(itemCode);
        }
        String sentence = issued
                ? "Huduma " + itemName + " inatolewa katika kituo " + facilityName + ", na mwanachama anaweza kuipata."
                : "Huduma " + itemName + " haitolewi katika kituo " + facilityName + ".";
        return "{\"Message\":[" + object("Message", sentence) + "]}";
    }

    /** The records of a kind whose field keyField equals key (all of them for keyField -1), as a JSON list. */
    static String list(String name, String kind, int keyField, String key, String nameA, int fieldA, String nameB, int fieldB) {
        List<String> items = new ArrayList<>();
        for (String[] f : records(kind)) {
            if (keyField < 0 || f[keyField].equals(key)) items.add(object(nameA, f[fieldA], nameB, f[fieldB]));
        }
        return "{" + quote(name) + ":[" + String.join(",", items) + "]}";
    }

    static List<String[]> records(String kind) {
        return data.getOrDefault(kind, List.of());
    }

    static String[] find(String kind, int field, String value) {
        for (String[] f : records(kind)) {
            if (f[field].equals(value)) return f;
        }
        return null;
    }

    static String result(boolean success, String message) {
        return "{\"success\":" + success + ",\"message\":" + quote(message) + "}";
    }

    static String message(String message) {
        return object("Message", message);
    }

    static String object(String... keysAndValues) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            parts.add(quote(keysAndValues[i]) + ":" + quote(keysAndValues[i + 1]));
        }
        return "{" + String.join(",", parts) + "}";
    }

    static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
