/*
 * Stand-in for the travel company's REST service, which can't be had here. A small working
 * replacement built from the app's own calls (see README): plain JDK HTTP server on this machine's
 * loopback address, data from stubs/data.json and stubs/pics/, state kept in memory while it runs.
 * Run on its own: see README.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreedomRestService {
    public static final int DEFAULT_PORT = 8089;
    public static final String BASE = "/FreedomService/";

    private final JSONObject data;
    private final File pics;
    private final Map<Integer, String> authKeys = new HashMap<>();
    private final Map<Integer, String> uploadedPics = new HashMap<>();
    private HttpServer server;

    /** Reads the data file; tests may change the returned data before start(). */
    public static JSONObject readData(File dir) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8));
    }

    public FreedomRestService(JSONObject data, File dir) {
        this.data = data;
        this.pics = new File(dir, "pics");
    }

    public FreedomRestService start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "stubs");
        new FreedomRestService(readData(dir), dir).start(DEFAULT_PORT);
        System.out.println("Freedom REST stand-in on http://127.0.0.1:" + DEFAULT_PORT + BASE);
    }

    private static class Reply {
        final int status;
        final String body;
        Reply(int status, Object body) {
            this.status = status;
            this.body = body == null ? null : body.toString();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String[] p = ex.getRequestURI().getPath().substring(BASE.length()).split("/");
            JSONObject body = null;
            if ("POST".equals(ex.getRequestMethod())) {
                body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            synchronized (this) {
                r = route(p, body);
            }
        } catch (Exception e) {
            r = new Reply(400, null);
        }
        byte[] out = r.body == null ? new byte[0] : r.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply route(String[] p, JSONObject body) throws Exception {
        switch (p[0]) {
            case "Login":
                return login(body);
            case "LoginByPhone":
                return loginByPhone(body);
            case "CheckAppVersion":
                return checkVersion(Integer.parseInt(p[2]));
            case "SquarePic":
                return squarePic(p[1], p[2]);
            case "User":
                break;
            default:
                return new Reply(404, null);
        }
        int userId = Integer.parseInt(p[1]);
        if (!p[2].equals(authKeys.get(userId))) {
            return new Reply(401, null);
        }
        String call = p[3];
        if (call.equals("Bookings")) return new Reply(200, bookingsOf(userId));
        if (call.equals("ProfilePic")) {
            uploadedPics.put(userId, body.getString("ImageBase64String"));
            return new Reply(200, new JSONObject().put("UserID", userId));
        }
        if (call.equals("ProfilePicOtherUser")) return new Reply(200, profilePic(Integer.parseInt(p[4])));
        if (call.equals("Booking") && p[4].equals("Chat")) {
            return new Reply(200, storeChat(userId, body.getInt("BookingID"), body));
        }
        int bookingId = Integer.parseInt(p[4]);
        JSONObject booking = find("Bookings", "BookingID", bookingId);
        JSONObject own = participantOf(bookingId, userId);
        if (booking == null || (own == null && booking.getInt("BookedByUserID") != userId)) {
            return new Reply(404, null);
        }
        String what = p[5];
        switch (what) {
            case "Participants":
                if (p.length > 7) return new Reply(200, participationOf(Integer.parseInt(p[6])));
                return new Reply(200, participants(bookingId));
            case "Activities":
                return new Reply(200, activities(bookingId));
            case "Participation":
                return participation(booking, body);
            case "PaymentsDue":
                JSONArray all = new JSONArray();
                for (JSONObject pay : each("Payments")) {
                    if (pay.getInt("BookingID") == bookingId) all.put(payment(booking, pay));
                }
                return new Reply(200, all);
            case "PaymentDue":
                for (JSONObject pay : each("Payments")) {
                    if (own != null && pay.getInt("BookingID") == bookingId && pay.getInt("SlotID") == own.getInt("SlotID")) {
                        return new Reply(200, payment(booking, pay));
                    }
                }
                return new Reply(404, null);
            case "Chat":
                if (body != null) return new Reply(200, storeChat(userId, bookingId, body));
                int after = p.length > 6 ? Integer.parseInt(p[6]) : 0;
                JSONArray chats = new JSONArray();
                for (JSONObject c : each("Chat")) {
                    if (c.getInt("BookingID") == bookingId && c.getInt("ChatID") > after) chats.put(c);
                }
                return new Reply(200, chats);
            case "MobilePreferences":
                JSONObject prefs = new JSONObject().put("UserID", userId).put("BookingID", bookingId)
                        .put("ShareEmail", body.getInt("ShareEmail")).put("SharePhone", body.getInt("SharePhone"));
                JSONArray list = data.getJSONArray("MobilePreferences");
                for (int i = list.length() - 1; i >= 0; i--) {
                    JSONObject m = list.getJSONObject(i);
                    if (m.getInt("UserID") == userId && m.getInt("BookingID") == bookingId) list.remove(i);
                }
                list.put(prefs);
                return new Reply(200, prefs);
            default:
                return new Reply(404, null);
        }
    }

    private Reply login(JSONObject body) throws JSONException {
        for (JSONObject u : each("Users")) {
            if (u.getString("Email").equalsIgnoreCase(body.getString("Email"))) {
                if (u.isNull("Password")) return new Reply(412, null);
                if (!u.getString("Password").equals(body.getString("Password"))) return new Reply(401, null);
                return loggedIn(u);
            }
        }
        return new Reply(204, null);
    }

    private Reply loginByPhone(JSONObject body) throws Exception {
        String number = body.getString("PhoneNumber");
        String hash = sha1(data.getString("PhoneLoginSalt") + number);
        for (JSONObject u : each("Users")) {
            if (digits(u.getString("TelMobile")).equals(digits(number)) && !digits(number).isEmpty()) {
                return hash.equals(body.getString("PhoneHash")) ? loggedIn(u) : new Reply(401, null);
            }
        }
        return new Reply(204, null);
    }

    private Reply loggedIn(JSONObject u) throws JSONException {
        String key = UUID.randomUUID().toString().replace("-", "");
        authKeys.put(u.getInt("UserID"), key);
        return new Reply(200, new JSONObject().put("UserID", u.getInt("UserID")).put("AuthKey", key)
                .put("AutoLoginPassword", UUID.randomUUID().toString().substring(0, 8)));
    }

    private Reply checkVersion(int versionCode) throws JSONException {
        if (versionCode >= data.getInt("CurrentVersion")) {
            return new Reply(200, new JSONObject().put("CheckResult", 0).put("CheckMessage", "You have the latest version"));
        }
        if (versionCode >= data.getInt("OldestVersion")) {
            return new Reply(200, new JSONObject().put("CheckResult", 1).put("CheckMessage", "A new version of the app is available"));
        }
        return new Reply(200, new JSONObject().put("CheckResult", 2).put("CheckMessage", "This version of the app is no longer supported, please upgrade"));
    }

    private Reply squarePic(String picClass, String picName) throws Exception {
        File f = new File(new File(pics, picClass), picName + ".png");
        if (!f.isFile()) return new Reply(404, null);
        return new Reply(200, new JSONObject().put("PicClass", picClass).put("PicName", picName)
                .put("ImageBase64String", Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()))));
    }

    private JSONObject profilePic(int userId) throws Exception {
        String pic = uploadedPics.get(userId);
        File f = new File(new File(pics, "users"), userId + ".png");
        if (pic == null) pic = f.isFile() ? Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())) : "";
        return new JSONObject().put("UserID", userId).put("ImageBase64String", pic);
    }

    private JSONArray bookingsOf(int userId) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject b : each("Bookings")) {
            JSONObject own = participantOf(b.getInt("BookingID"), userId);
            if (own == null && b.getInt("BookedByUserID") != userId) continue;
            JSONObject o = new JSONObject();
            for (String k : new String[]{"BookingID", "BookedByUserID", "PartyName", "LocationID", "LocationName",
                    "AgentID", "PicName", "BalancePaid", "ItinerarySent", "ProvisionalBooking"}) {
                o.put(k, b.get(k));
            }
            o.put("StartDate", date(b.getInt("StartInDays"), 10));
            o.put("EndDate", date(b.getInt("StartInDays") + b.getInt("Nights"), 10));
            o.put("BookingParticipantID", own == null ? 0 : own.getInt("BookingParticipantID"));
            out.put(o);
        }
        return out;
    }

    private JSONArray participants(int bookingId) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject bp : each("Participants")) {
            if (bp.getInt("BookingID") != bookingId) continue;
            JSONObject o = new JSONObject(bp.toString());
            JSONObject u = find("Users", "UserID", bp.getInt("UserID"));
            if (u != null) {
                u = new JSONObject(u.toString());
                u.remove("Password");
            }
            o.put("AttendeeUser", u == null ? JSONObject.NULL : u);
            JSONObject prefs = null;
            for (JSONObject m : each("MobilePreferences")) {
                if (m.getInt("UserID") == bp.getInt("UserID") && m.getInt("BookingID") == bookingId) prefs = m;
            }
            o.put("AttendeeMobilePreferences", prefs == null ? JSONObject.NULL : prefs);
            out.put(o);
        }
        return out;
    }

    private JSONArray activities(int bookingId) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject a : each("Activities")) {
            if (a.getInt("BookingID") == bookingId) out.put(a);
        }
        return out;
    }

    private JSONArray participationOf(int bookingParticipantId) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject bp = find("Participants", "BookingParticipantID", bookingParticipantId);
        for (JSONObject pa : each("Participation")) {
            if (pa.getInt("BookingParticipantID") != bookingParticipantId) continue;
            JSONObject o = new JSONObject(pa.toString());
            o.put("UserID", bp.getInt("UserID"));
            o.put("BookingID", bp.getInt("BookingID"));
            for (JSONObject a : each("Activities")) {
                if (sameActivity(a, pa)) o.put("BookingActivity", a);
            }
            out.put(o);
        }
        return out;
    }

    /** Adds or drops a participation row; a booking whose balance is paid is locked. */
    private Reply participation(JSONObject booking, JSONObject body) throws JSONException {
        if (booking.getInt("BalancePaid") == 1) return new Reply(412, null);
        JSONArray rows = data.getJSONArray("Participation");
        int next = 1;
        for (int i = rows.length() - 1; i >= 0; i--) {
            JSONObject pa = rows.getJSONObject(i);
            next = Math.max(next, pa.getInt("BookingParticipantActivityID") + 1);
            if (pa.getInt("BookingParticipantID") == body.getInt("BookingParticipantID") && sameActivity(pa, body)) {
                rows.remove(i);
            }
        }
        if (body.getInt("ToDelete") == 1) return new Reply(200, body);
        JSONObject row = new JSONObject();
        for (String k : new String[]{"BookingParticipantID", "BookingActivityID", "BookingAdditionalActionID",
                "BookingAccommodationID", "ActivityType", "BookingParticipantActivitySlotID"}) {
            row.put(k, body.get(k));
        }
        row.put("BookingParticipantActivityID", next);
        rows.put(row);
        return new Reply(200, row);
    }

    private JSONObject payment(JSONObject booking, JSONObject pay) throws JSONException {
        int userId = 0;
        for (JSONObject bp : each("Participants")) {
            if (bp.getInt("BookingID") == pay.getInt("BookingID") && bp.getInt("SlotID") == pay.getInt("SlotID")) userId = bp.getInt("UserID");
        }
        double activities = pay.getDouble("ActivitiesCost"), accommodation = pay.getDouble("AccommodationCost");
        return new JSONObject().put("BookingID", pay.getInt("BookingID")).put("UserID", userId)
                .put("SlotID", pay.getInt("SlotID")).put("DueDate", date(pay.getInt("DueInDays"), 0))
                .put("BalancePaid", booking.getInt("BalancePaid")).put("ProvisionalPayment", booking.getInt("ProvisionalBooking"))
                .put("ActivitiesCost", activities).put("AccommodationCost", accommodation)
                .put("TotalCost", activities + accommodation).put("AmountPaid", pay.getDouble("AmountPaid"));
    }

    private JSONObject storeChat(int userId, int bookingId, JSONObject body) throws JSONException {
        int next = 1;
        for (JSONObject c : each("Chat")) next = Math.max(next, c.getInt("ChatID") + 1);
        JSONObject c = new JSONObject().put("ChatID", next).put("BookingID", bookingId).put("UserID", userId)
                .put("Message", body.getString("Message")).put("PostDate", body.getString("PostDate"));
        data.getJSONArray("Chat").put(c);
        return c;
    }

    private static boolean sameActivity(JSONObject a, JSONObject b) throws JSONException {
        return a.getInt("BookingActivityID") == b.getInt("BookingActivityID")
                && a.getInt("BookingAdditionalActionID") == b.getInt("BookingAdditionalActionID")
                && a.getInt("BookingAccommodationID") == b.getInt("BookingAccommodationID");
    }

    private JSONObject participantOf(int bookingId, int userId) throws JSONException {
        for (JSONObject bp : each("Participants")) {
            if (bp.getInt("BookingID") == bookingId && bp.getInt("UserID") == userId) return bp;
        }
        return null;
    }

    private JSONObject find(String list, String key, int value) throws JSONException {
        for (JSONObject o : each(list)) {
            if (o.getInt(key) == value) return o;
        }
        return null;
    }

    private Iterable<JSONObject> each(String list) throws JSONException {
        JSONArray a = data.getJSONArray(list);
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    /** A day counted from today, at the given hour, as the service's date text. */
    private static String date(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, days);
        return "/Date(" + c.getTimeInMillis() + "+0000)/";
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    private static String sha1(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
