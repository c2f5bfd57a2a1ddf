/*
 * Static helpers shared by the app's screens: status bar height, device maker, a timestamp,
 * whether the app counts as online, and blocking HTTP calls. getHttp and postHttp both go through
 * the private http method, which returns the body as text or null on any failure and logs the
 * exception through Logs. network reads the "network" setting through SettingHelper before the
 * device's connectivity, so that setting overrides the device. statusBarHeight is shared static
 * state, filled by getStatusBarHeight and left at its last value when a lookup fails.
 */
package com.bridevia.classes;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StaticClass {
    static String tag = "StaticClass";

    /**
     * Height of the system status bar in pixels, read by every screen's view_statusbar spacer.
     */
    public static int statusBarHeight = 0;

    /**
     * Looks up the framework's status_bar_height dimension by name; getIdentifier gives 0 when it
     * is absent, and then, as on an exception, the previous value (0 before any success) is
     * returned unchanged.
     */
    public static int getStatusBarHeight(Activity activity) {
        try {
            int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) {
                statusBarHeight = activity.getResources().getDimensionPixelSize(id);
            }
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
        return statusBarHeight;
    }

    public static String getManuFactory() {
        return Build.MANUFACTURER;
    }

    /**
     * Local time to the second; its first ten characters are the yyyy-MM-dd date, which is how the
     * tests get today's date.
     */
    public static String getFullTimes() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * Online when the device has a connected network, or when the "network" setting that the home
     * screen's long press writes is "1".
     */
    public static boolean network(Context mContext) {
        try {
            // The setting comes first, so "1" means online even with no connected network; any
            // other value, including "" for a never-stored key, falls through to the device state.
            if (new SettingHelper(mContext).getSetting("network").equals("1")) return true;
            ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception ex) {
            Logs.add(tag, ex);
            return false;
        }
    }

    /**
     * The response body, or null when the call fails.
     */
    public static String getHttp(String url) {
        return http(url, null);
    }

    /**
     * Posts body as a form; the response body, or null when the call fails.
     */
    public static String postHttp(String url, String body) {
        return http(url, body);
    }

    /**
     * A null body means GET; any non-null body, even an empty one, makes a POST.
     */
    private static String http(String url, String body) {
        // A URL that java.net.URI rejects, for example one with a space, throws inside the try and
        // so also yields null.
        HttpURLConnection connection = null;
        try {
            // Non-ASCII characters in the address go out percent-encoded as UTF-8.
            connection = (HttpURLConnection) new URL(new URI(url).toASCIIString()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status but 200 returns null without reading the body, so callers cannot tell an
            // error status from a network failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The whole body is buffered in 4096-byte reads and decoded as UTF-8 only at the end,
            // so multi-byte characters split across reads stay intact.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    data.write(buffer, 0, n);
                }
                return data.toString("UTF-8");
            }
        } catch (Exception ex) {
            Logs.add(tag, ex);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
