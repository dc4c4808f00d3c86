package jalvidex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own server at jalvidex.jp, which can't be had here. It listens on a
 * loopback port and is reached as the http proxy of the app's http:// server URLs (Java's
 * http.proxyHost and http.proxyPort), routing each request by its path. Every answer is worked
 * out from the request and the state below, which only a test's or the start's own calls set:
 * devices held as not approved, sent elsewhere, lacking a push token or SIM, or barred; messages
 * waiting for a device; the country list; mail accounts; fields left out of registration
 * replies. It keeps the devices, profiles and purchases that the app sends, and can be put in
 * maintenance, when it answers with an HTML page.
 */
public class AppServer {
    /** What the server knows of one device, by its uuid. */
    public static class Device {
        public final Map<String, String> sent = new HashMap<>();
        public String ssid = "";
        public String userId = "";
        public String userType = "2";
        public JSONObject profile;
    }

    private final HttpServer http;
    private final Map<String, Device> devices = new HashMap<>();
    private final Set<String> unapproved = new HashSet<>();
    private final Set<String> noPushOrSim = new HashSet<>();
    private final Set<String> barred = new HashSet<>();
    private final Map<String, String[]> sentElsewhere = new HashMap<>();
    private final Map<String, String> messages = new HashMap<>();
    private final Map<String, String> accounts = new HashMap<>();
    private final Set<String> leftOut = new HashSet<>();
    private final List<JSONArray> countries = new ArrayList<>();
    private final List<JSONObject> purchases = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();
    private boolean maintenance = false;

    public AppServer() throws IOException {
        addCountry(392, "JP", "Japan");
        addCountry(250, "FR", "France");
        addCountry(840, "US", "United States");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // The state that a test or the start sets.
    public synchronized void disapprove(String uuid) { unapproved.add(uuid); }
    public synchronized void approve(String uuid) { unapproved.remove(uuid); }
    public synchronized void lackPushOrSim(String uuid) { noPushOrSim.add(uuid); }
    public synchronized void bar(String uuid) { barred.add(uuid); }
    public synchronized void sendElsewhere(String uuid, String message, String url) { sentElsewhere.put(uuid, new String[] {message, url}); }
    public synchronized void holdMessage(String uuid, String message) { messages.put(uuid, message); }
    public synchronized void addAccount(String mail, String password) { accounts.put(mail, password); }
    public synchronized void clearCountries() { countries.clear(); }
    /** Registration replies lack this field from now on. */
    public synchronized void leaveOut(String key) { leftOut.add(key); }
    /** While set, every request gets the maintenance page, which is HTML. */
    public synchronized void setMaintenance(boolean value) { maintenance = value; }

    public synchronized void addCountry(int id, String code, String label) {
        countries.add(new JSONArray().put(Integer.toString(id)).put(code).put("").put("").put(label));
    }

    // What the server has kept.
    public synchronized Device device(String uuid) { return devices.get(uuid); }
    public synchronized List<JSONObject> purchases() { return new ArrayList<>(purchases); }
    public synchronized List<String> paths() { return new ArrayList<>(paths); }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        JSONObject reply;
        synchronized (this) {
            if (maintenance) {
                byte[] page = "<html><body>Down for maintenance</body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(503, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
                return;
            }
        }
        try {
            reply = answer(path, new JSONObject(body));
        } catch (JSONException e) {
            reply = status("BADREQUEST");
        }
        byte[] out = (reply == null ? "not found" : reply.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private synchronized JSONObject answer(String path, JSONObject request) throws JSONException {
        paths.add(path);
        switch (path) {
            case "/api/device.php": return register(request);
            case "/api/approval.php": return status(unapproved.contains(request.getString("uuid")) ? "DISAPPROVAL" : "SUCCESS");
            case "/api/countries.php": return countries();
            case "/api/profile.php": return profile(request);
            case "/api/mail.php": return mail(request);
            case "/api/purchase.php": return purchase(request);
            default: return null;
        }
    }

    private static JSONObject status(String status) {
        return new JSONObject(Map.of("status", status));
    }

    private JSONObject register(JSONObject request) throws JSONException {
        String uuid = request.getString("uuid");
        Device device = devices.computeIfAbsent(uuid, key -> new Device());
        if ("1".equals(request.optString("nossid"))) {
            device.sent.put("devid", request.getString("devid"));
            return status("SUCCESS");
        }
        for (String key : new String[] {"devid", "adid", "adv", "afid", "model", "version", "language", "v"}) {
            device.sent.put(key, request.optString(key));
        }
        if (device.userId.isEmpty()) device.userId = Integer.toString(devices.size());
        String[] elsewhere = sentElsewhere.get(uuid);
        String status = unapproved.contains(uuid) ? "DISAPPROVAL"
                : elsewhere != null ? "ALTERSITE"
                : noPushOrSim.contains(uuid) ? "NOGCMORSIMSERIAL" : "SUCCESS";
        if (status.equals("SUCCESS")) device.ssid = UUID.randomUUID().toString().replace("-", "");
        String message = status.equals("SUCCESS") ? messages.remove(uuid) : null;
        JSONObject reply = status(status).put("ssid", device.ssid).put("userid", device.userId)
                .put("usertype", barred.contains(uuid) ? "0" : device.userType)
                .put("svrmsg", message == null ? "" : message)
                .put("altmsg", elsewhere == null ? "" : elsewhere[0])
                .put("alturl", elsewhere == null ? "" : elsewhere[1]);
        for (String key : leftOut) reply.remove(key);
        return reply;
    }

    private JSONObject countries() throws JSONException {
        return status(countries.isEmpty() ? "NOCOUNTRY" : "SUCCESS").put("country", new JSONArray(countries));
    }

    private JSONObject profile(JSONObject request) throws JSONException {
        Device device = devices.get(request.getString("uuid"));
        String nickname = request.getString("nickname");
        boolean known = false;
        for (JSONArray country : countries) {
            known |= country.getString(0).equals(request.getString("country_id"))
                    && country.getString(1).equals(request.getString("country"));
        }
        if (device == null || nickname.trim().isEmpty() || !known || !realBirthday(request.getString("birthday"))) {
            return status("INVALID");
        }
        device.profile = request;
        device.userType = "1";
        return status("SUCCESS");
    }

    private static boolean realBirthday(String birthday) {
        SimpleDateFormat format = new SimpleDateFormat(birthday.contains("-") ? "yyyy-MM-dd" : "yyyy/MM/dd");
        format.setLenient(false);
        try {
            return format.parse(birthday).before(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    private JSONObject mail(JSONObject request) throws JSONException {
        Device device = devices.get(request.getString("uuid"));
        String password = accounts.get(request.getString("mailtext"));
        if (device == null || password == null || !password.equals(request.getString("passtext"))) {
            return status("NOTMATCH");
        }
        device.userType = "1";
        return status("SUCCESS");
    }

    private JSONObject purchase(JSONObject request) throws JSONException {
        purchases.add(request);
        boolean consumed = "0".equals(request.getString("googleappstatus"));
        return status(consumed ? "SUCCESS" : "NOTCONSUMED").put("payload", request.getString("payload"));
    }
}
