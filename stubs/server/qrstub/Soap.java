// Stand-in for the app's REST/SOAP/ownCloud servers, for tests and the README start command: the SOAP 1.1 service (namespace QR_Code).
package qrstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static qrstub.Store.*;

/**
 * Reads the method element of the SOAP Body (its child elements are string parameters) and answers
 * {@code <MResponse xmlns="QR_Code"><MResult>{"Result":"Y|N|R","Detail":"..."}</MResult></MResponse>}.
 */
final class Soap {
    private static final String[] PROFILE_KEYS = {"USERNAME", "FIRSTNAME", "LASTNAME", "SHOPNAME", "MOBILE_NO", "EMAIL",
            "POSTCODE", "ADDRESS", "DISTRICT", "CITY", "STATE", "REG_TYPE", "REG_ID", "LINE_ID", "PAYMENT", "PROFILE_PICTURE"};
    private static final String[] PAYMENT_KEYS = {"DocumentID", "BankID", "DocType", "RefNumber", "BankAccountName",
            "DocPath", "SetToPay"};

    private final Store s;

    Soap(Store s) {
        this.s = s;
    }

    String handle(byte[] body, int[] status) {
        String method;
        Map<String, String> p = new LinkedHashMap<>();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            Element call = firstElement(doc.getElementsByTagNameNS("*", "Body").item(0));
            method = call.getLocalName();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) p.put(n.getLocalName(), n.getTextContent());
        } catch (Exception e) {
            status[0] = 500;
            return fault("Bad SOAP request: " + e);
        }
        String json = call(method, p);
        if (json == null) {
            status[0] = 500;
            return fault("Unknown method " + method);
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body><" + method + "Response xmlns=\"QR_Code\"><" + method + "Result>" + xml(json) + "</"
                + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
    }

    private String call(String m, Map<String, String> p) {
        switch (m) {
            case "InsertNewUser":
            case "VerifyAccountJoinCampaign":
                return register(obj(p.get("JString")));
            case "FnUpdateUserProfile":
                return updateProfile(obj(p.get("JString")), parse(p.get("JPayment")));
            case "GetPaymentData": {
                if (!s.accounts.containsKey(p.get("USERID"))) return result("N", "Unknown user");
                return result("Y", s.paymentsOf(p.get("USERID")).toString());
            }
            case "GetBankList":
                return result("Y", project(s.filter("banks", "APPID", p.get("APPID")), "BankID", "BankNameTH", "BankNameEN").toString());
            case "GetOverseaJoinCountry":
                return result("Y", project(s.rows("countries"), "CountryID", "NAME_EN", "NAME_LOCAL").toString());
            case "GetOverseaState":
                return result("Y", project(s.filter("states", "CountryID", p.get("CountryID")), "CountryID", "NAME_EN", "NAME_LOCAL").toString());
            case "UpdatePassword": {
                JsonObject a = s.accounts.get(p.get("USERID"));
                if (a == null) return result("N", "Unknown user");
                String pw = p.get("PASSWORD") == null ? "" : p.get("PASSWORD");
                if (pw.isEmpty()) return result("R", "The password is empty");
                a.addProperty("PASSWORD", pw);
                return result("Y", "The password has been changed");
            }
            case "SaveQRProcess":
                return saveQr(parse(p.get("JString")), p.get("userid"));
            case "GetSummaryQRData":
                return summary(s.accounts.get(p.get("USERID")));
            case "SaveLog": {
                JsonObject log = obj(p.get("JString"));
                if (log == null) return result("R", "Bad JString");
                s.logs.add(log);
                return result("Y", "Saved");
            }
            default:
                return null;
        }
    }

    /** Creates an account from an Object_User JSON (a taken USERNAME answers N). */
    private String register(JsonObject u) {
        if (u == null) return result("R", "Bad JString");
        String name = str(u, "USERNAME").trim();
        if (name.isEmpty() || str(u, "PASSWORD").isEmpty()) return result("N", "A username and a password are required");
        if (s.byUsername(name) != null) return result("N", "The username " + name + " is already registered");
        String type = firstNonEmpty(str(u, "AccountType"), str(u, "ACCOUNT_TYPE"), "END");
        JsonObject shop = null;
        int companyId = num(str(u, "COMPANYID"), 0);
        if (companyId > 0) {
            shop = s.shop(companyId);
            if (shop == null) return result("N", "Unknown shop " + companyId);
            if (s.shopUsername(companyId) != null) return result("N", "This shop already has an account");
        } else if (type.equals("TRD") && !str(u, "SHOPNAME").isEmpty()) {
            shop = new JsonObject();
            shop.addProperty("companyID", s.newId());
            shop.addProperty("companyName", str(u, "SHOPNAME"));
            shop.addProperty("address", String.join(", ", nonEmpty(str(u, "ADDRESS"), str(u, "CITY"), str(u, "STATE"))));
            shop.addProperty("countryId", num(str(u, "COUNTRY_ID"), 66));
            shop.addProperty("lat", dbl(str(u, "LATITUDE")));
            shop.addProperty("lng", dbl(str(u, "LONGITUDE")));
            s.rows("shops").add(shop);
        }
        JsonObject a = s.newAccount(u, "");
        for (String k : new String[]{"LATITUDE", "LONGITUDE", "COMPANYID"}) a.remove(k);
        a.addProperty("USERNAME", name);
        a.addProperty("AccountType", type);
        a.addProperty("ACCOUNT_TYPE", type);
        a.addProperty("lat", dbl(str(u, "LATITUDE")));
        a.addProperty("lng", dbl(str(u, "LONGITUDE")));
        if (shop != null) {
            int id = shop.get("companyID").getAsInt();
            a.addProperty("CompanyID", id);
            a.addProperty("COMPANY_ID", id);
            if (str(a, "COUNTRY_ID").isEmpty()) a.addProperty("COUNTRY_ID", str(shop, "countryId"));
            if (str(a, "SHOPNAME").isEmpty()) a.addProperty("SHOPNAME", str(shop, "companyName"));
        }
        if (str(a, "COUNTRY_ID").isEmpty()) a.addProperty("COUNTRY_ID", "66");
        for (JsonElement c : s.filter("channels", "id", str(u, "CHANNEL"))) {
            a.addProperty("CHANNEL_ID", c.getAsJsonObject().get("id").getAsInt());
            a.addProperty("CHANNEL_NAME", str(c.getAsJsonObject(), "name"));
        }
        s.accounts.put(str(a, "USERID"), a);
        return result("Y", arr(objectUserRow(a)).toString());
    }

    private String updateProfile(JsonObject u, JsonElement pay) {
        if (u == null) return result("R", "Bad JString");
        JsonObject a = s.accounts.get(str(u, "USERID"));
        if (a == null) a = s.byUsername(str(u, "USERNAME"));
        if (a == null) return result("R", "Unknown user");
        JsonObject other = s.byUsername(str(u, "USERNAME"));
        if (other != null && other != a) return result("N", "The username " + str(u, "USERNAME") + " is already registered");
        for (JsonObject o : s.accounts.values())
            if (o != a && !str(u, "EMAIL").isEmpty() && str(o, "EMAIL").equalsIgnoreCase(str(u, "EMAIL")))
                return result("N", "The email " + str(u, "EMAIL") + " is already used by another account");
        for (String k : PROFILE_KEYS) if (u.has(k) && !(k.equals("USERNAME") && str(u, k).isEmpty())) a.addProperty(k, str(u, k));
        if (dbl(str(u, "LATITUDE")) != 0 || dbl(str(u, "LONGITUDE")) != 0) {
            a.addProperty("lat", dbl(str(u, "LATITUDE")));
            a.addProperty("lng", dbl(str(u, "LONGITUDE")));
        }
        if (pay != null && pay.isJsonArray()) {
            JsonArray rows = new JsonArray();
            for (JsonElement e : pay.getAsJsonArray()) {
                JsonObject row = new JsonObject();
                for (String k : PAYMENT_KEYS) row.addProperty(k, str(e.getAsJsonObject(), k));
                if (num(str(row, "DocumentID"), 0) <= 0) row.addProperty("DocumentID", String.valueOf(s.newId()));
                rows.add(row);
            }
            s.payments.put(str(a, "USERID"), rows);
        }
        return result("Y", arr(objectUserRow(a)).toString());
    }

    /** Records a batch of Object_QR; nothing is recorded when any code was seen before. */
    private String saveQr(JsonElement batch, String userId) {
        if (batch == null || !batch.isJsonArray()) return result("R", "Bad JString");
        List<String> codes = new ArrayList<>();
        for (JsonElement e : batch.getAsJsonArray()) {
            JsonObject q = e.getAsJsonObject();
            String code = str(q, "QRCODE");
            if (code.isEmpty()) return result("R", "A QR code is empty");
            if (s.recorded(code) || codes.contains(code)) return result("N", "QR code " + code + " has already been used");
            if (!s.accounts.containsKey(firstNonEmpty(str(q, "USERID"), userId))) return result("R", "Unknown user");
            codes.add(code);
        }
        JsonArray saved = new JsonArray();
        for (JsonElement e : batch.getAsJsonArray()) {
            JsonObject q = e.getAsJsonObject();
            String day = str(q, "SCANDATE").matches("\\d{4}-\\d{2}-\\d{2}.*") ? str(q, "SCANDATE").substring(0, 10) : today();
            StubServer.Scan x = s.record(str(q, "QRCODE"), firstNonEmpty(str(q, "QRTYPE"), str(q, "QRCODE")),
                    firstNonEmpty(str(q, "USERID"), userId), day, dbl(str(q, "LAT")), dbl(str(q, "LONG")));
            x.company = str(q, "COMPANY_ID");
            saved.add(pick(q, "QRCODE", "SID"));
            saved.get(saved.size() - 1).getAsJsonObject().addProperty("USERID", x.userId);
        }
        return result("Y", saved.toString());
    }

    private String summary(JsonObject a) {
        if (a == null) return result("N", "Unknown user");
        JsonArray out = new JsonArray();
        List<StubServer.Scan> mine = s.scansOf(str(a, "USERID"), null, null);
        for (JsonElement e : s.filter("summaryCampaigns", "countryId", str(a, "COUNTRY_ID"))) {
            JsonObject c = e.getAsJsonObject();
            int total = 0;
            String last = "";
            for (StubServer.Scan x : mine) {
                if (!matches(c, "qrType", x.type)) continue;
                total++;
                if ((x.date + " " + x.time).compareTo(last) > 0) last = x.date + " " + x.time;
            }
            JsonObject row = new JsonObject();
            for (String k : new String[]{"CampaignID", "CampaignName", "UnitQR", "URLDetail", "IsActive", "DisplaySummary"})
                row.addProperty(k, str(c, k));
            row.addProperty("TotalQR", String.valueOf(total));
            row.addProperty("SummaryQR", total + " " + str(c, "UnitQR"));
            row.addProperty("LastUpdate", last);
            out.add(row);
        }
        return result("Y", out.toString());
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static String result(String result, String detail) {
        JsonObject o = new JsonObject();
        o.addProperty("Result", result);
        o.addProperty("Detail", detail);
        return o.toString();
    }

    /** Lenient: also reads the app's single-quoted pseudo-JSON ({A:'x', B:'y'}). */
    private static JsonElement parse(String text) {
        try {
            return text == null || text.trim().isEmpty() ? null : JsonParser.parseString(text);
        } catch (Exception e) {
            return null;
        }
    }

    private static JsonObject obj(String text) {
        JsonElement e = parse(text);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static JsonArray arr(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private static List<String> nonEmpty(String... values) {
        List<String> out = new ArrayList<>();
        for (String v : values) if (!v.isEmpty()) out.add(v);
        return out;
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) return (Element) n;
        throw new IllegalArgumentException("empty SOAP Body");
    }

    private static String fault(String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + xml(message)
                + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
