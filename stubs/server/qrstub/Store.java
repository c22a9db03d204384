// Stand-in for the app's REST/SOAP/ownCloud servers, for tests and the README start command: in-memory state.
package qrstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Everything the server holds. All access happens while holding this object's lock. */
final class Store {
    static final String[] USER_TEXT_KEYS = {"APP_ID", "USERID", "USERNAME", "FIRSTNAME", "LASTNAME", "PASSWORD",
            "SHOPNAME", "REG_TYPE", "REG_ID", "MOBILE_NO", "EMAIL", "POSTCODE", "ADDRESS", "DISTRICT", "CITY", "STATE",
            "COUNTRY_ID", "ACCOUNT_TYPE", "FACEBOOK_ID", "GOOGLEPLUS_ID", "LINE_ID", "PUSHTOKEN", "PROFILE_PICTURE",
            "PAYMENT", "CHANNEL", "AccountType", "CHANNEL_NAME", "StepCamera_URL", "StepVideo_URL"};
    static final String[] USER_INT_KEYS = {"CompanyID", "COMPANY_ID", "CHANNEL_ID"};

    final JsonObject seed;
    final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    final List<StubServer.Scan> scans = new ArrayList<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final List<JsonObject> bookings = new ArrayList<>();
    final List<JsonObject> records = new ArrayList<>();
    final List<JsonObject> logs = new ArrayList<>();
    final Map<String, JsonArray> payments = new LinkedHashMap<>();
    final Map<String, JsonObject> reports = new LinkedHashMap<>();
    final Map<String, String> bookingDay = new LinkedHashMap<>();
    private int nextId = 2000;

    Store(Path seedFile) throws Exception {
        seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : rows("accounts")) {
            JsonObject a = newAccount(e.getAsJsonObject(), str(e.getAsJsonObject(), "USERID"));
            accounts.put(str(a, "USERID"), a);
        }
        for (JsonElement e : rows("payments")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            String user = str(p, "USERID");
            p.remove("USERID");
            paymentsOf(user).add(p);
        }
        Gson gson = new Gson();
        for (JsonElement e : rows("scans")) scans.add(gson.fromJson(e, StubServer.Scan.class));
    }

    // ---- seed access -------------------------------------------------------------------------

    JsonArray rows(String key) {
        if (!seed.has(key)) seed.add(key, new JsonArray());
        return seed.getAsJsonArray(key);
    }

    /** Seed rows of {@code key} whose fields match the given key/value pairs (see {@link #matches}). */
    JsonArray filter(String key, String... pairs) {
        JsonArray out = new JsonArray();
        for (JsonElement e : rows(key)) {
            boolean ok = true;
            for (int i = 0; i < pairs.length; i += 2) ok &= matches(e.getAsJsonObject(), pairs[i], pairs[i + 1]);
            if (ok) out.add(e);
        }
        return out;
    }

    /** A row without the key matches anything; an array value matches any of its elements. */
    static boolean matches(JsonObject row, String key, String value) {
        if (value == null || !row.has(key) || row.get(key).isJsonNull()) return true;
        JsonElement v = row.get(key);
        if (v.isJsonArray()) {
            for (JsonElement x : v.getAsJsonArray()) if (x.getAsString().equalsIgnoreCase(value)) return true;
            return false;
        }
        return v.getAsString().equalsIgnoreCase(value);
    }

    static JsonObject pick(JsonObject row, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) if (row.has(k)) o.add(k, row.get(k));
        return o;
    }

    static JsonArray project(JsonArray rows, String... keys) {
        JsonArray out = new JsonArray();
        for (JsonElement e : rows) out.add(pick(e.getAsJsonObject(), keys));
        return out;
    }

    /** Page {@code pageNumber} (1-based, 20 a page) of the list; no page number gives the whole list. */
    static JsonArray page(JsonArray all, String pageNumber) {
        if (pageNumber == null || pageNumber.isEmpty()) return all;
        int from = (Math.max(1, num(pageNumber, 1)) - 1) * 20;
        JsonArray out = new JsonArray();
        for (int i = from; i < all.size() && i < from + 20; i++) out.add(all.get(i));
        return out;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int num(String s, int dflt) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    static double dbl(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static String firstNonEmpty(String... values) {
        for (String v : values) if (v != null && !v.isEmpty()) return v;
        return "";
    }

    static String today() {
        return LocalDate.now().toString();
    }

    static String now() {
        return LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    static JsonObject status(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    // ---- accounts ----------------------------------------------------------------------------

    /** A full User record: every User key present, then the given fields on top. */
    JsonObject newAccount(JsonObject src, String userId) {
        JsonObject a = new JsonObject();
        for (String k : USER_TEXT_KEYS) a.addProperty(k, "");
        for (String k : USER_INT_KEYS) a.addProperty(k, 0);
        a.addProperty("APP_ID", "3");
        a.addProperty("StepVideo_URL", StubServer.BASE + "/static/step-video.png");
        a.addProperty("StepCamera_URL", StubServer.BASE + "/static/step-camera.png");
        for (Map.Entry<String, JsonElement> e : src.entrySet()) a.add(e.getKey(), e.getValue());
        a.addProperty("USERID", userId.isEmpty() ? String.valueOf(nextId++) : userId);
        return a;
    }

    JsonObject byUsername(String username) {
        if (username == null || username.trim().isEmpty()) return null;
        for (JsonObject a : accounts.values()) if (str(a, "USERNAME").equalsIgnoreCase(username.trim())) return a;
        return null;
    }

    /** The account with this USERID, or an HTTP 401 failure. */
    JsonObject caller(String userId) {
        JsonObject a = userId == null ? null : accounts.get(userId.trim());
        if (a == null) throw new StubServer.Fail(401, "Unknown user");
        return a;
    }

    /** The User JSON the app reads (the password is not sent back). */
    static JsonObject userJson(JsonObject account) {
        JsonObject o = account.deepCopy();
        o.remove("PASSWORD");
        return o;
    }

    /** The keys Object_User.ParseStringToObject requires (plus a few it ignores). */
    static JsonObject objectUserRow(JsonObject a) {
        JsonObject o = pick(a, "USERID", "USERNAME", "FIRSTNAME", "LASTNAME", "SHOPNAME", "MOBILE_NO", "REG_TYPE",
                "REG_ID", "EMAIL", "POSTCODE", "ADDRESS", "DISTRICT", "CITY", "STATE", "PROFILE_PICTURE", "PAYMENT",
                "AccountType", "CHANNEL", "COUNTRY_ID", "ACCOUNT_TYPE");
        o.addProperty("LATITUDE", a.has("lat") && !a.get("lat").isJsonNull() ? a.get("lat").getAsDouble() : 0.0);
        o.addProperty("LONGITUDE", a.has("lng") && !a.get("lng").isJsonNull() ? a.get("lng").getAsDouble() : 0.0);
        o.addProperty("COMPANYID", str(a, "CompanyID"));
        return o;
    }

    JsonArray paymentsOf(String userId) {
        JsonArray p = payments.get(userId);
        if (p == null) payments.put(userId, p = new JsonArray());
        return p;
    }

    int newId() {
        return nextId++;
    }

    // ---- shops, groups, scans ----------------------------------------------------------------

    JsonObject shop(int companyId) {
        for (JsonElement e : rows("shops"))
            if (e.getAsJsonObject().get("companyID").getAsInt() == companyId) return e.getAsJsonObject();
        return null;
    }

    /** USERNAME of the account that belongs to this shop, or null. */
    String shopUsername(int companyId) {
        for (JsonObject a : accounts.values()) if (a.get("CompanyID").getAsInt() == companyId) return str(a, "USERNAME");
        return null;
    }

    /** A shop as the app's Company reads it. */
    JsonObject company(JsonObject shop) {
        JsonObject c = pick(shop, "companyID", "companyName", "address");
        String user = shopUsername(shop.get("companyID").getAsInt());
        if (user != null) c.addProperty("username", user);
        return c;
    }

    /** The history group a QR type belongs to (seeded groups carry a qrType), or null. */
    JsonObject groupOf(String qrType) {
        for (JsonElement e : rows("groups")) if (matches(e.getAsJsonObject(), "qrType", qrType)) return e.getAsJsonObject();
        return null;
    }

    boolean recorded(String code) {
        for (StubServer.Scan s : scans) if (s.code.equals(code)) return true;
        return false;
    }

    StubServer.Scan record(String code, String type, String userId, String date, double lat, double lng) {
        StubServer.Scan s = new StubServer.Scan();
        s.code = code;
        s.type = type.isEmpty() ? code.substring(0, 1) : type.substring(0, 1);
        s.userId = userId;
        s.date = date;
        s.time = now();
        s.lat = lat;
        s.lng = lng;
        scans.add(s);
        return s;
    }

    /** The user's scans, newest first, limited to a day and/or a group id when those are given. */
    List<StubServer.Scan> scansOf(String userId, String date, String groupId) {
        List<StubServer.Scan> out = new ArrayList<>();
        for (StubServer.Scan s : scans) {
            if (!s.userId.equals(userId) || (date != null && !date.isEmpty() && !s.date.equals(date))) continue;
            JsonObject g = groupOf(s.type);
            if (groupId != null && !(g != null && str(g, "id").equals(groupId))) continue;
            out.add(s);
        }
        out.sort((a, b) -> (b.date + b.time).compareTo(a.date + a.time));
        return out;
    }
}
