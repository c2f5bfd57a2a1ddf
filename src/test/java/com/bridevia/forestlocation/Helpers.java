package com.bridevia.forestlocation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.bridevia.classes.SettingHelper;
import com.bridevia.classes.StaticClass;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared by the tests and the start run: the stand-in servers of stubs/, and waiting for what the
 * app's worker threads post to the main looper.
 */
final class Helpers {
    static Process stubs;

    /**
     * Starts stubs/StubServer.java in a JVM of its own (it ends with this one), unless it is up.
     */
    static synchronized void startStubs() throws Exception {
        if (listening()) return;
        String java = System.getProperty("java.home") + "/bin/java";
        stubs = new ProcessBuilder(java, "stubs/StubServer.java", System.getProperty("stubs.keystore"), "changeit")
                .redirectErrorStream(true).redirectOutput(new File("target/stubs/server.log")).start();
        for (int i = 0; i < 600 && !listening(); i++) Thread.sleep(100);
    }

    /**
     * Starts the app as Android does: the manifest's launcher activity.
     */
    static Activity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launcher).setup().get();
    }

    static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Runs the main looper until the condition holds; fails after 20 seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }

    /**
     * The alerts shown so far whose title or message contains text, oldest first.
     */
    static List<AlertDialog> alerts(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        List<AlertDialog> found = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                String shown = shadowOf((AlertDialog) dialog).getTitle() + "\n" + shadowOf((AlertDialog) dialog).getMessage();
                if (shown.contains(text)) found.add((AlertDialog) dialog);
            }
        }
        return found;
    }

    /**
     * The newest alert shown whose title or message contains text, or null.
     */
    static AlertDialog alert(String text) {
        List<AlertDialog> found = alerts(text);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /**
     * Presses a button of the newest alert that contains text, as a user would.
     */
    static void press(String text, int button) {
        alert(text).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SettingHelper setting() {
        return new SettingHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * A signed-in user as User.Load stores it.
     */
    static void login(String flag, String isvip, String issuper, String effectdate, String days) {
        setting().putSetting("flag", flag);
        setting().putSetting("user", "{\"isvip\":\"" + isvip + "\",\"issuper\":\"" + issuper + "\",\"effectdate\":\""
                + effectdate + "\",\"money\":\"0\",\"days\":\"" + days + "\"}");
    }

    static String today() {
        return StaticClass.getFullTimes().substring(0, 10);
    }
}
