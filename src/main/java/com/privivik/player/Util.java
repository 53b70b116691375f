/*
 * Gathers the app's server and device helpers around the GlobalAppClass application object and a
 * private preferences file. createAppConfig must succeed first: it loads the station config over
 * HTTP and fills appConfig by reflection. The urls.api, callSign and geoFence values it sets feed
 * the later API calls and the geo check, and the device_uuid it stores is sent with ratings and
 * song alerts. Every network call goes through httpRequest, which blocks its caller until a worker
 * thread finishes and yields null on failure. Every caller except getXml therefore catches parsing
 * errors and falls back to a fixed result. The rest formats times and compares locations.
 */
package com.privivik.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class Util {
    /**
     * This is 120,000 ms; isBetterLocation decides on age alone when two fixes are further apart
     * than this.
     */
    private static final long TWO_MINUTES = 2 * 60 * 1000;
    private final Context context;
    private final GlobalAppClass appConfig;
    /**
     * A private file named "prefs" that holds device_uuid, didCompleteDemographics and
     * song_alerts_json.
     */
    private final SharedPreferences prefs;

    public Util(Context context) {
        this.context = context;
        // The cast requires the app's Application class to be GlobalAppClass; config values are
        // written straight into it.
        this.appConfig = (GlobalAppClass) context.getApplicationContext();
        this.prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /**
     * Fetch the station's configuration (the default station when callSign is null) and fill
     * GlobalAppClass with it. Returns false on any failure.
     */
    public boolean createAppConfig(String callSign, String authToken) {
        String url = context.getString(R.string.config_url);
        if (callSign != null) {
            // Both values are URL-encoded, and a null authToken is sent as an empty value because
            // encode maps null to "".
            url += "?callSign=" + encode(callSign) + "&authToken=" + encode(authToken);
        }
        // Any exception in this block, from parsing a failed request's body to a missing required
        // key, is caught below and turns into false. Whatever was assigned before the failure
        // stays in appConfig.
        try {
            JSONObject c = new JSONObject(httpRequest("GET", url, null));
            // Top-level keys go onto appConfig's own public fields. The urls, colors and ads
            // objects are required, and getJSONObject throws when any of them is absent.
            fill(appConfig, c);
            appConfig.urls = new GlobalAppClass.Urls();
            fill(appConfig.urls, c.getJSONObject("urls"));
            appConfig.colors = new GlobalAppClass.Colors();
            fill(appConfig.colors, c.getJSONObject("colors"));
            appConfig.ads = new Advertising();
            fill(appConfig.ads, c.getJSONObject("ads"));
            // Cleared first so that a config without a geoFence removes a fence left from an
            // earlier load; isGeoLocAllowed then allows every position.
            appConfig.geoFence = null;
            if (c.has("geoFence")) {
                appConfig.geoFence = new GlobalAppClass.GeoFence();
                fill(appConfig.geoFence, c.getJSONObject("geoFence"));
            }
            // Demographics stay enabled only when the config asks for them and this device has not
            // recorded completing them.
            appConfig.enableDemographics = appConfig.enableDemographics && !prefs.getBoolean("didCompleteDemographics", false);
            // Playback begins in the configured start mode on every successful load.
            appConfig.currentStreamMode = appConfig.streamStartMode;

            appConfig.menuList = new ArrayList<>();
            JSONArray menu = c.getJSONArray("menu");
            for (int i = 0; i < menu.length(); i++) {
                JSONObject m = menu.getJSONObject(i);
                // The icon is looked up by drawable name; a name with no matching drawable gives
                // 0, and the item then falls back to ic_menu_link.
                int icon = context.getResources().getIdentifier(m.optString("icon"), "drawable", context.getPackageName());
                appConfig.menuList.add(new GlobalAppClass.MenuItem(0, m.getInt("id"), m.getString("label"), icon != 0 ? icon : R.drawable.ic_menu_link));
            }
            appConfig.customMenuItems = new ArrayList<>();
            JSONArray custom = c.optJSONArray("customMenuItems");
            // customMenuItems, stations and podcasts are optional: a missing array leaves an empty
            // list, because the null check ends the loop at once.
            for (int i = 0; custom != null && i < custom.length(); i++) {
                JSONObject m = custom.getJSONObject(i);
                // Missing keys become "" because optString falls back to an empty string, and
                // shouldPause is kept as text.
                Map<String, String> item = new HashMap<>();
                item.put("label", m.optString("label"));
                item.put("externalUrl", m.optString("externalUrl"));
                item.put("shouldPause", m.optString("shouldPause"));
                appConfig.customMenuItems.add(item);
            }
            appConfig.stations = new ArrayList<>();
            JSONArray stations = c.optJSONArray("stations");
            for (int i = 0; stations != null && i < stations.length(); i++) {
                GlobalAppClass.Station station = new GlobalAppClass.Station();
                fill(station, stations.getJSONObject(i));
                appConfig.stations.add(station);
            }
            appConfig.podcasts = new ArrayList<>();
            JSONArray podcasts = c.optJSONArray("podcasts");
            for (int i = 0; podcasts != null && i < podcasts.length(); i++) {
                GlobalAppClass.Podcast podcast = new GlobalAppClass.Podcast();
                fill(podcast, podcasts.getJSONObject(i));
                // Inside a podcast, channelShows and each show's showFiles are required arrays; a
                // missing one fails the whole load.
                JSONArray shows = podcasts.getJSONObject(i).getJSONArray("channelShows");
                for (int j = 0; j < shows.length(); j++) {
                    GlobalAppClass.Show show = new GlobalAppClass.Show();
                    fill(show, shows.getJSONObject(j));
                    JSONArray files = shows.getJSONObject(j).getJSONArray("showFiles");
                    for (int k = 0; k < files.length(); k++) {
                        GlobalAppClass.ShowFile file = new GlobalAppClass.ShowFile();
                        fill(file, files.getJSONObject(k));
                        // showFiles and channelShows are added to, not assigned, so Show and
                        // Podcast must create those lists themselves.
                        show.showFiles.add(file);
                    }
                    podcast.channelShows.add(show);
                }
                appConfig.podcasts.add(podcast);
            }

            appConfig.albumArtDefaultDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.album_art_default, null);
            // A fresh session id is made on each successful load, unlike the device id below,
            // which is made once and kept in prefs.
            appConfig.playSessionId = UUID.randomUUID().toString();
            // Screens whose smallest width is 600 dp or more count as tablets: 600 gives "tablet"
            // and 411 gives "phone".
            appConfig.deviceType = context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
            // The device id is created only on the first successful load, then reused by ratings
            // and song alerts.
            if (prefs.getString("device_uuid", null) == null) {
                prefs.edit().putString("device_uuid", UUID.randomUUID().toString()).apply();
            }
            return true;
        } catch (Exception e) {
            Log.d("PLAYERDEBUG", "config not loaded: " + e);
            return false;
        }
    }

    // Sets each public field of target whose name is a key of src (config keys are field names).
    private void fill(Object target, JSONObject src) throws Exception {
        // getFields lists public fields only, inherited ones included, so private fields are never
        // filled.
        for (Field f : target.getClass().getFields()) {
            String name = f.getName();
            // An absent key leaves the field's current value; for appConfig itself, that is the
            // value from any earlier load.
            if (!src.has(name)) continue;
            Class<?> type = f.getType();
            // Only String, URL, int, double or Double, and Boolean fields are set; a field of any
            // other type keeps its value. A JSON value of the wrong kind, or a malformed URL,
            // throws and aborts the fill.
            if (type == String.class) f.set(target, src.getString(name));
            else if (type == URL.class) f.set(target, new URL(src.getString(name)));
            else if (type == int.class) f.setInt(target, src.getInt(name));
            else if (type == double.class || type == Double.class) f.set(target, src.getDouble(name));
            else if (type == Boolean.class) f.set(target, src.getBoolean(name));
        }
    }

    /**
     * Takes the dialog's Context as a parameter, because a dialog needs a context tied to a
     * window, such as an Activity.
     */
    public void showAlert(Context ctx, String title, String message) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * An HTTP request (a url-encoded POST when form is given), run on a worker thread that the
     * caller joins, as Advertising does. Returns the answer's body, or null on any failure.
     */
    public String httpRequest(String method, String url, Map<String, String> form) {
        // A one-slot array lets the lambda hand back its result; it stays null on any non-200
        // answer or exception.
        final String[] result = new String[1];
        Thread request = new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // The 5 s connect and 10 s read timeouts bound how long the joining caller waits
                // on connecting and on each read.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod(method);
                if (form != null) {
                    StringBuilder body = new StringBuilder();
                    for (Map.Entry<String, String> field : form.entrySet()) {
                        // Pairs are joined with & in the map's iteration order, so {name: "Ann
                        // Lee", password: "a&b"} gives name=Ann+Lee&password=a%26b.
                        if (body.length() > 0) body.append('&');
                        body.append(encode(field.getKey())).append('=').append(encode(field.getValue()));
                    }
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream os = connection.getOutputStream();
                    os.write(body.toString().getBytes("UTF-8"));
                    os.close();
                }
                // Any status other than 200, including other 2xx codes, returns with no body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) buffer.append(line).append('\n');
                reader.close();
                result[0] = buffer.toString();
            } catch (Exception e) {
                Log.d("PLAYERDEBUG", method + " " + url + " failed: " + e);
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
        request.start();
        try {
            // join blocks the caller until the request ends and makes the worker's write to result
            // visible here.
            request.join();
        } catch (InterruptedException e) {
            // An interrupted wait gives null, the same as a failed request.
            return null;
        }
        return result[0];
    }

    /** Fetches url and parses it as XML, keeping external entities out, as FragmentHome does. */
    public Document getXml(String url) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Turning off external general and parameter entities keeps the parser from fetching
            // anything the document refers to.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // feature not supported by this parser
        }
        dbf.setExpandEntityReferences(false);
        // A null body from a failed request makes StringReader throw, so failures reach the caller
        // as exceptions, not as an empty document.
        return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(httpRequest("GET", url, null))));
    }

    /** The text of the first tag element under e, "" when there is none. */
    public static String text(Element e, String tag) {
        // getElementsByTagName searches every descendant in document order, so the match may sit
        // deeper than a direct child: <item><a><title> Hi </title></a></item> gives "Hi".
        NodeList n = e.getElementsByTagName(tag);
        return n.getLength() > 0 ? n.item(0).getTextContent().trim() : "";
    }

    /**
     * Null becomes "" and spaces become + as in form encoding. UTF-8 is always available in Java,
     * so the catch only satisfies the checked exception.
     */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Posts a form to {api}/endpoint; true when the server answers success. */
    public boolean postForm(String endpoint, Map<String, String> fields) {
        try {
            // The URL is urls.api plus "/" plus endpoint, so createAppConfig must have run. A
            // failed request, a body that is not JSON, or a missing success key all give false.
            return new JSONObject(httpRequest("POST", appConfig.urls.api + "/" + endpoint, fields)).getBoolean("success");
        } catch (Exception e) {
            return false;
        }
    }

    public boolean checkLogin(String name, String password) {
        // An ordered map keeps name before password in the posted body.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("name", name);
        fields.put("password", password);
        return postForm("login", fields);
    }

    /** {"true"/"false", seconds to the next check, "REC"/"BKA"}; not active on a failed request. */
    public String[] checkForBlackout() {
        try {
            // The call sign is URL-encoded into the query, and active, nextCheck and type are all
            // required in the answer.
            JSONObject j = new JSONObject(httpRequest("GET", appConfig.urls.api + "/blackout?callSign=" + encode(appConfig.callSign), null));
            return new String[]{String.valueOf(j.getBoolean("active")), String.valueOf(j.getLong("nextCheck")), j.getString("type")};
        } catch (Exception e) {
            // On any failure the answer is: not active, next check in 60, and no type.
            return new String[]{"false", "60", ""};
        }
    }

    /**
     * Posts an up or down vote with the track details and this device's id. Returns one map
     * holding isError, vote and newVote as the server sent them; on failure the map holds only
     * isError "true". duration is sent as a decimal string.
     */
    public List<Map<String, String>> sendMediaRating(boolean up, String title, String artist, String album, long duration, String startTs) {
        Map<String, String> fields = new LinkedHashMap<>();
        // An empty id is sent when no config load has stored device_uuid yet.
        fields.put("uuid", prefs.getString("device_uuid", ""));
        fields.put("vote", up ? "up" : "down");
        fields.put("title", title);
        fields.put("artist", artist);
        fields.put("album", album);
        fields.put("duration", String.valueOf(duration));
        fields.put("startTs", startTs);
        Map<String, String> result = new HashMap<>();
        try {
            JSONObject j = new JSONObject(httpRequest("POST", appConfig.urls.api + "/rating", fields));
            // isError is required, while vote and newVote fall back to "" when absent.
            result.put("isError", j.getString("isError"));
            result.put("vote", j.optString("vote"));
            result.put("newVote", j.optString("newVote"));
        } catch (Exception e) {
            result.put("isError", "true");
        }
        List<Map<String, String>> results = new ArrayList<>();
        results.add(result);
        return results;
    }

    /** True when the alert was added (then song_alerts_json is refreshed), false when already set. */
    public boolean addSongAlert(String uuid, String title, String artist) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("uuid", uuid);
        fields.put("title", title);
        fields.put("artist", artist);
        try {
            boolean added = new JSONObject(httpRequest("POST", appConfig.urls.api + "/songalerts", fields)).getBoolean("added");
            // A successful add refetches the list with a second request, so song_alerts_json is
            // refreshed. A failed request and an alert that is already set both give false.
            if (added) getSongAlerts();
            return added;
        } catch (Exception e) {
            return false;
        }
    }

    /** This device's song alerts from the server, also kept in prefs as song_alerts_json. */
    public JSONArray getSongAlerts() {
        try {
            String json = httpRequest("GET", appConfig.urls.api + "/songalerts?uuid=" + encode(prefs.getString("device_uuid", "")), null);
            JSONArray alerts = new JSONArray(json);
            // The body is cached only after it parses as an array, so a bad answer keeps the last
            // stored copy; trim drops the newline that httpRequest appends.
            prefs.edit().putString("song_alerts_json", json.trim()).apply();
            return alerts;
        } catch (Exception e) {
            // On failure an empty array is returned and prefs are left untouched.
            return new JSONArray();
        }
    }

    /** The usual rule: no previous fix, a much newer fix, or a more accurate one is better. */
    public boolean isBetterLocation(Location location, Location previous) {
        if (previous == null) return true;
        // Positive when location is newer than previous.
        long timeDelta = location.getTime() - previous.getTime();
        // A fix more than two minutes newer wins whatever its accuracy, and one more than two
        // minutes older always loses.
        if (timeDelta > TWO_MINUTES) return true;
        if (timeDelta < -TWO_MINUTES) return false;
        // Accuracy is an error radius in meters, so a negative delta means the new fix is tighter.
        float accuracyDelta = location.getAccuracy() - previous.getAccuracy();
        // Providers are compared null-safely, and two null providers count as the same.
        boolean sameProvider = location.getProvider() == null ? previous.getProvider() == null : location.getProvider().equals(previous.getProvider());
        // A tighter fix wins even when it is up to two minutes older. With previous at 50 m: 20 m
        // wins; 50 m wins only when newer; 250 m that is 10 s newer from the same provider wins
        // (delta 200); 260 m loses.
        if (accuracyDelta < 0) return true;
        if (timeDelta > 0 && accuracyDelta == 0) return true;
        return timeDelta > 0 && accuracyDelta <= 200 && sameProvider;
    }

    /** Outside the station's geo fence is refused; no fence, or no fix yet, allows. */
    public boolean isGeoLocAllowed() {
        if (appConfig.geoFence == null || appConfig.curLat == null || appConfig.curLon == null) return true;
        float[] distance = new float[1];
        // distanceBetween writes meters into distance[0], hence radiusKm * 1000. With a 50 km
        // fence, 49,000 m and exactly 50,000 m are allowed, and 50,001 m is refused.
        Location.distanceBetween(appConfig.curLat, appConfig.curLon, appConfig.geoFence.lat, appConfig.geoFence.lon, distance);
        return distance[0] <= appConfig.geoFence.radiusKm * 1000;
    }

    public String secondsToHmsString(int seconds) {
        // From one hour up, hours lead and minutes are padded: 3725 gives "1:02:05" and 3600 gives
        // "1:00:00". Below an hour, 125 gives "2:05" and 59 gives "0:59". Locale.US keeps the
        // digits ASCII.
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public String msToPlaylistHms(long ms) {
        // Milliseconds are cut to whole seconds, so 125,900 becomes 125, and the resulting "2:05"
        // fills the played_ago format string.
        return String.format(context.getString(R.string.played_ago), secondsToHmsString((int) (ms / 1000)));
    }

    public long getCurrentElapsed(String programStartTS) {
        // The stamp must be milliseconds on the currentTimeMillis clock. trim drops surrounding
        // whitespace such as a trailing newline, and a non-numeric stamp throws
        // NumberFormatException to the caller. A start of 400000 at a clock of 1000000 gives
        // 600000.
        return System.currentTimeMillis() - Long.parseLong(programStartTS.trim());
    }
}
