package com.quaratec;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quaratec.cloud.User;
import com.parse.ParseException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers for tests that run the app against the stand-in Parse server. */
public class TestSupport {

    private static final long TIMEOUT_MS = 30000;
    /** The stand-in's master key (stubs/parse-server/index.js), for test set-up only. */
    private static final String MASTER_KEY = System.getenv().getOrDefault("PARSE_MASTER_KEY", "stand-in-master-key");

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for " + what, condition.call());
    }

    /** Runs the main looper for a second, so that answers already on their way arrive. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Ends the current user's session on the server, as signing out on another device does. */
    public static void endSession() throws Exception {
        bolts.Task<com.parse.ParseSession> session = com.parse.ParseSession.getCurrentSessionInBackground();
        session.waitForCompletion();
        session.getResult().delete();
    }

    public static String uniqueName(String prefix) {
        return (prefix + UUID.randomUUID().toString().replace("-", "")).substring(0, 20).toLowerCase();
    }

    /** Signs up a new user on the server; it becomes the current user. */
    public static User signUp(String prefix) throws ParseException {
        User user = new User();
        String name = uniqueName(prefix);
        user.setUsername(name);
        user.setPassword("secret-" + name);
        user.setEmail(name + "@example.com");
        user.signUp();
        return user;
    }

    /** Posts an image Media row (a tiny JPEG as thumbnail, medium and file) as the current user. */
    public static com.quaratec.cloud.Media postMedia(String caption) throws ParseException {
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, jpeg);
        com.quaratec.cloud.Media media = new com.quaratec.cloud.Media(com.quaratec.cloud.Media.TYPE_PHOTO);
        com.parse.ParseFile file = new com.parse.ParseFile("post.jpeg", jpeg.toByteArray());
        file.save();
        for (String key : new String[]{"thumbnail", "medium", "file"}) media.put(key, file);
        media.setCaption(caption);
        media.setFromUser(com.parse.ParseUser.getCurrentUser());
        media.save();
        return media;
    }

    /** GETs a path under the stand-in's server URL (e.g. "classes/_Installation/id") with the master key. */
    public static org.json.JSONObject masterGet(String path) throws Exception {
        String server = RuntimeEnvironment.getApplication().getString(R.string.parse_server_url);
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", com.quaratec.utility.Configuration.getParseApplicationID());
        connection.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        try (java.util.Scanner in = new java.util.Scanner(connection.getInputStream(), "UTF-8")) {
            return new org.json.JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** Every Parse request from now on fails as with the server down (code 100). */
    public static void serverDown() {
        com.parse.ParseTestReset.serverDown(RuntimeEnvironment.getApplication(),
                com.quaratec.utility.Configuration.getParseApplicationID(),
                com.quaratec.utility.Configuration.getParseClientKey());
    }

    /** The launcher activity that the manifest's MAIN intent names, created and resumed. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Sets one ParseConfig key on the stand-in (a JSON value, e.g. "true" or "[\"id\"]") and fetches
     * the config, so ParseSwitches and ParseConfig.getCurrentConfig() see it.
     */
    public static void setConfig(String key, String jsonValue) throws Exception {
        String server = RuntimeEnvironment.getApplication().getString(R.string.parse_server_url);
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "config").openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("X-Parse-Application-Id", com.quaratec.utility.Configuration.getParseApplicationID());
        connection.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"params\":{\"" + key + "\":" + jsonValue + "}}").getBytes(StandardCharsets.UTF_8));
        }
        assertTrue("config update failed: " + connection.getResponseCode(), connection.getResponseCode() == 200);
        com.parse.ParseConfig.get();
    }
}
