// Stand-in for the app's REST/SOAP/ownCloud servers, for tests and the README start command: the REST API (ApiClient).
package qrstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static qrstub.Store.*;

/** One method per ApiClient path; form fields as declared there, caller named by the UserID header. */
final class Rest {
    private final Store s;

    Rest(Store s) {
        this.s = s;
    }

    JsonElement handle(String op, Map<String, String> f, String userId) {
        String cid = f.get("countryid"), type = f.get("accounttype"), pageNo = f.get("pageNumber");
        switch (op) {
            case "CheckCondition": {
                JsonArray rows = project(s.filter("conditions", "countryId", cid, "accountType", type),
                        "result", "conditionURL", "imageScanURL");
                if (rows.size() == 0) {
                    JsonObject no = new JsonObject();
                    no.addProperty("result", "N");
                    no.addProperty("conditionURL", "");
                    no.addProperty("imageScanURL", "");
                    rows.add(no);
                }
                return rows;
            }
            case "GetFunctionByCountry":
                return project(s.filter("functions", "countryId", cid, "accountType", type),
                        "FunctionID", "FunctionName_TH", "FunctionName_EN", "LineAt_URL");
            case "LoginWithUsername": {
                JsonObject a = s.byUsername(f.get("username"));
                if (a == null || !str(a, "PASSWORD").equals(f.get("password")))
                    throw new StubServer.Fail(401, "Wrong username or password");
                return userJson(a);
            }
            case "GetMe":
                return userJson(s.caller(userId));
            case "GetChannelByCountry":
                return project(s.filter("channels", "countryId", cid), "id", "name");
            case "PromotionsByCountry":
                return page(project(s.filter("promotions", "countryId", cid, "accountType", type,
                        "channelId", f.get("channel"), "shopId", f.get("shopId")), "imageUrl", "url"), pageNo);
            case "NotificationsByCountry":
                return page(project(s.filter("notifications", "countryId", cid, "accountType", type,
                        "channelId", f.get("channelId"), "shopId", f.get("shopId")),
                        "id", "title", "description", "sendDate", "isZoom"), pageNo);
            case "GetAlertPopupCampaign":
                return project(s.filter("campaigns", "countryId", cid), "IsCampaign", "ImageURL", "RegisterType");
            case "GetSummryHistory":
                return rewards(s.caller(f.get("customerAccid")), f.get("lang"));
            case "FindQRCompanyById": {
                JsonArray out = new JsonArray();
                JsonObject shop = s.shop(num(f.get("id"), -1));
                if (shop != null) {
                    JsonObject loc = pick(shop, "lat", "lng");
                    loc.addProperty("name", str(shop, "companyName"));
                    out.add(loc);
                }
                return out;
            }
            case "GetListCompany":
                return companies(f.get("textSearch"), dbl(f.get("myLat")), dbl(f.get("myLong")), pageNo);
            case "GetAccountQRById": {
                JsonArray out = new JsonArray();
                JsonObject shop = s.shop(num(f.get("companyid"), -1));
                if (shop != null) out.add(s.company(shop));
                return out;
            }
            case "HistoryInDate": {
                JsonArray out = new JsonArray();
                for (StubServer.Scan x : s.scansOf(str(s.caller(userId), "USERID"), f.get("date"), null)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("qrCode", x.code);
                    o.addProperty("qrType", num(x.type, 0));
                    o.addProperty("scanDate", LocalDateTime.parse(x.date + "T" + x.time).atZone(ZoneId.systemDefault())
                            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
                    out.add(o);
                }
                return page(out, pageNo);
            }
            case "HistoryInSearchDate": {
                JsonArray out = new JsonArray();
                String caller = str(s.caller(userId), "USERID");
                for (StubServer.Scan x : s.scansOf(caller, f.get("date"), groupParam(f.get("group")))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("lineA", x.code);
                    o.addProperty("lineB", x.time);
                    o.addProperty("lineC", str(s.groupOf(x.type), "searchGroupName"));
                    out.add(o);
                }
                return page(out, pageNo);
            }
            case "HistoryGroup":
                return historyGroup(s.caller(userId), f.get("date"), groupParam(f.get("group")), pageNo);
            case "GetHistorySearch":
                return project(s.rows("groups"), "id", "searchGroupName");
            case "HistoryByDate":
                return historyByDate(s.caller(userId), pageNo);
            case "SaveShopForUser": {
                JsonObject a = s.accounts.get(f.get("userid"));
                if (a == null) return status(404, "Unknown user");
                s.records.add(record("shop", f));
                return status(200, "Saved " + f.get("numberqr") + " QR codes for " + f.get("shopname"));
            }
            case "InsertRecord":
                s.records.add(record("upload", f));
                return status(200, "Uploaded");
            case "ScanQR":
                return scan(s.caller(userId), f);
            case "StartZoom":
                return startZoom(f);
            case "EndZoom": {
                JsonObject r = s.reports.get(f.get("ReportID"));
                if (r == null || !str(r, "open").equals("Y")) return status(404, "No open zoom report " + f.get("ReportID"));
                r.addProperty("open", "N");
                r.addProperty("end", today() + " " + now());
                return status(200, "Zoom ended");
            }
            case "WidthDrawalAccount": {
                if (s.accounts.remove(f.get("customeraccid")) == null) return status(404, "Unknown user");
                return status(200, "Your account has been withdrawn");
            }
            case "ForgotPasswordSMS": {
                JsonObject shop = s.shop(num(f.get("companyid"), -1));
                if (shop == null) return status(404, "Unknown shop");
                String user = s.shopUsername(shop.get("companyID").getAsInt());
                if (user == null) return status(404, "This shop has no account yet");
                return status(200, "The password of " + user + " has been sent by SMS");
            }
            case "GetBookingTime": {
                String day = f.get("date") == null ? today() : f.get("date");
                s.bookingDay.put(String.valueOf(f.get("CustomerAccID")), day);
                JsonArray out = new JsonArray();
                for (JsonElement e : s.rows("bookingSlots"))
                    if (booked(day, e.getAsJsonObject().get("DurationID").getAsInt()) == null) out.add(e);
                return project(out, "DurationID", "DurationDesc");
            }
            case "InsertBookingTime":
                return book(f.get("CustomerAccID"), num(f.get("DurationID"), -1));
            case "GetMyZoomBooking": {
                JsonArray out = new JsonArray();
                for (JsonObject b : s.bookings)
                    if (str(b, "CustomerAccID").equals(f.get("CustomerAccID"))) out.add(pick(b, "BookingDate", "BookingTime"));
                return out;
            }
            default:
                throw new StubServer.Fail(404, "Unknown operation " + op);
        }
    }

    /** The app sends the text "null" (or nothing) when no group is chosen. */
    private static String groupParam(String g) {
        return g == null || g.isEmpty() || g.equals("null") ? null : g;
    }

    private static JsonObject record(String kind, Map<String, String> f) {
        JsonObject r = new JsonObject();
        r.addProperty("kind", kind);
        for (Map.Entry<String, String> e : f.entrySet()) r.addProperty(e.getKey(), e.getValue());
        r.addProperty("date", today() + " " + now());
        return r;
    }

    private JsonArray rewards(JsonObject account, String lang) {
        JsonArray out = new JsonArray();
        String user = str(account, "USERID");
        for (JsonElement e : s.rows("groups")) {
            JsonObject g = e.getAsJsonObject();
            JsonObject r = pick(g, "title", "description", "unit", "imageURL");
            if (lang != null && g.has("title_" + lang)) r.add("title", g.get("title_" + lang));
            r.addProperty("groupID", str(g, "id"));
            r.addProperty("total", String.valueOf(s.scansOf(user, null, str(g, "id")).size()));
            out.add(r);
        }
        return out;
    }

    private JsonArray companies(String text, double lat, double lng, String pageNo) {
        String q = text == null ? "" : text.trim().toLowerCase();
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : s.rows("shops")) {
            JsonObject shop = e.getAsJsonObject();
            if ((str(shop, "companyName") + " " + str(shop, "address")).toLowerCase().contains(q)) found.add(shop);
        }
        if (lat != 0 || lng != 0) found.sort((a, b) -> Double.compare(dist(a, lat, lng), dist(b, lat, lng)));
        JsonArray out = new JsonArray();
        for (JsonObject shop : found) out.add(s.company(shop));
        return page(out, pageNo);
    }

    private static double dist(JsonObject shop, double lat, double lng) {
        return Math.hypot(dbl(str(shop, "lat")) - lat, dbl(str(shop, "lng")) - lng);
    }

    private JsonObject historyGroup(JsonObject account, String date, String groupId, String pageNo) {
        JsonArray groups = new JsonArray();
        for (JsonElement e : s.rows("groups")) {
            JsonObject g = e.getAsJsonObject();
            if (groupId != null && !str(g, "id").equals(groupId)) continue;
            TreeMap<String, Integer> perDay = new TreeMap<>((a, b) -> b.compareTo(a));
            for (StubServer.Scan x : s.scansOf(str(account, "USERID"), date, str(g, "id")))
                perDay.merge(x.date, 1, Integer::sum);
            JsonArray items = new JsonArray();
            for (Map.Entry<String, Integer> d : perDay.entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("colLeft", d.getKey());
                item.addProperty("colRight", String.valueOf(d.getValue()));
                items.add(item);
            }
            JsonObject ag = new JsonObject();
            ag.addProperty("title", str(g, "searchGroupName"));
            ag.addProperty("groupID", str(g, "id"));
            ag.add("items", items);
            groups.add(ag);
        }
        JsonObject out = new JsonObject();
        out.add("data", page(groups, pageNo));
        return out;
    }

    private JsonArray historyByDate(JsonObject account, String pageNo) {
        TreeMap<String, List<StubServer.Scan>> perDay = new TreeMap<>((a, b) -> b.compareTo(a));
        for (StubServer.Scan x : s.scansOf(str(account, "USERID"), null, null))
            perDay.computeIfAbsent(x.date, k -> new ArrayList<>()).add(x);
        JsonArray out = new JsonArray();
        for (Map.Entry<String, List<StubServer.Scan>> d : perDay.entrySet()) {
            List<String> names = new ArrayList<>();
            for (StubServer.Scan x : d.getValue()) {
                String n = str(s.groupOf(x.type), "searchGroupName");
                if (!names.contains(n)) names.add(n);
            }
            JsonObject o = new JsonObject();
            o.addProperty("date", d.getKey());
            o.addProperty("substance", "");
            o.addProperty("packSize", "");
            o.addProperty("count", d.getValue().size());
            o.addProperty("channel", str(account, "CHANNEL_NAME"));
            o.addProperty("HistoryGroup", String.join(", ", names));
            o.addProperty("ZoomTime", "");
            o.addProperty("Status", "Recorded");
            out.add(o);
        }
        return page(out, pageNo);
    }

    private JsonObject scan(JsonObject account, Map<String, String> f) {
        String code = f.get("code") == null ? "" : f.get("code").trim();
        if (code.isEmpty()) return status(400, "No QR code");
        if (s.recorded(code)) return status(409, "QR code " + code + " has already been used");
        String type = f.get("type") == null ? "" : f.get("type");
        s.record(code, type, str(account, "USERID"), today(), dbl(f.get("lat")), dbl(f.get("lng")));
        return status(200, "QR code added");
    }

    private JsonObject startZoom(Map<String, String> f) {
        JsonObject out = new JsonObject();
        for (JsonElement e : s.filter("zoomRooms", "countryId", f.get("CountryID"))) {
            String room = str(e.getAsJsonObject(), "ZoomID");
            boolean busy = false;
            for (JsonObject r : s.reports.values()) busy |= str(r, "ZoomID").equals(room) && str(r, "open").equals("Y");
            if (busy) continue;
            String reportId = String.valueOf(s.newId());
            JsonObject r = new JsonObject();
            r.addProperty("ZoomID", room);
            r.addProperty("ReportID", reportId);
            r.addProperty("CustomerAccID", f.get("CustomerAccID"));
            r.addProperty("open", "Y");
            r.addProperty("start", today() + " " + now());
            s.reports.put(reportId, r);
            out.addProperty("IsAvailable", "Y");
            out.addProperty("ZoomID", room);
            out.addProperty("ReportID", reportId);
            out.addProperty("CompanyName", str(s.accounts.get(f.get("CustomerAccID")), "SHOPNAME"));
            return out;
        }
        out.addProperty("IsAvailable", "N");
        out.addProperty("ZoomID", "");
        out.addProperty("ReportID", "");
        out.addProperty("CompanyName", "");
        return out;
    }

    private JsonObject booked(String day, int durationId) {
        for (JsonObject b : s.bookings)
            if (str(b, "BookingDate").equals(day) && b.get("DurationID").getAsInt() == durationId) return b;
        return null;
    }

    /** Books a slot on the day the user last asked GetBookingTime about (today if none). */
    private JsonObject book(String userId, int durationId) {
        if (userId == null || !s.accounts.containsKey(userId)) return status(404, "Unknown user");
        JsonObject slot = null;
        for (JsonElement e : s.rows("bookingSlots"))
            if (e.getAsJsonObject().get("DurationID").getAsInt() == durationId) slot = e.getAsJsonObject();
        if (slot == null) return status(404, "Unknown time slot " + durationId);
        String day = s.bookingDay.containsKey(userId) ? s.bookingDay.get(userId) : today();
        if (booked(day, durationId) != null) return status(409, "This time is already booked");
        JsonObject b = new JsonObject();
        b.addProperty("CustomerAccID", userId);
        b.addProperty("BookingDate", day);
        b.addProperty("DurationID", durationId);
        b.addProperty("BookingTime", str(slot, "DurationDesc"));
        s.bookings.add(b);
        return status(200, "Booked " + day + " " + str(slot, "DurationDesc"));
    }
}
