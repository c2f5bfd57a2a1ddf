/*
 * Robolectric tests of the home screen: the status panel of device, sensor, GPS and network state;
 * the start button's chain of checks (a stored user, GPS enabled, then location permission with an
 * explanation and a settings fallback) before LocationActivity opens; and the download buttons.
 * LOCATION is shared with LocationActivityTest, and GPS and network state are set on shadow system
 * services before each screen is built.
 */
package com.bridevia.forestlocation;

import static com.bridevia.forestlocation.Helpers.alert;
import static com.bridevia.forestlocation.Helpers.login;
import static com.bridevia.forestlocation.Helpers.press;
import static com.bridevia.forestlocation.Helpers.setting;
import static com.bridevia.forestlocation.Helpers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Coarse and fine location; the start button needs both granted, as
     * startExplainsAndRequestsLocationPermission shows.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // no notice fetch today, so its alert stays out of the way
        setting().putSetting("notice", Helpers.today());
    }

    void gps(boolean on) {
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void statusPanelShowsTheDeviceAndTheNetworkSettingOverridesIt() throws Exception {
        // An orientation sensor makes the panel report the gyroscope as normal, and no active
        // network makes it show no network.
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        gps(true);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(Build.BRAND + " " + Build.MODEL, text(activity, R.id.txt_phone_model));
        assertEquals("Android " + Build.VERSION.RELEASE, text(activity, R.id.txt_android_verson));
        assertEquals("陀螺仪正常", text(activity, R.id.txt_sensor));
        assertEquals("GPS正常", text(activity, R.id.txt_gps));
        assertEquals("无网络", text(activity, R.id.txt_network));

        // Long press stores network "1"; since StaticClass.network checks that setting first, the
        // panel then shows the network as normal with no real network.
        activity.findViewById(R.id.txt_network).performLongClick();
        assertEquals("1", setting().getSetting("network"));
        assertNotNull(alert("已开启网络状态"));
        gps(false);
        // The panel refreshes on its own, so the looper is driven until both the network and GPS
        // texts change.
        waitFor(() -> text(activity, R.id.txt_network).equals("网络正常") && text(activity, R.id.txt_gps).equals("GPS已关闭"));

        activity.findViewById(R.id.txt_network).performLongClick();
        assertEquals("0", setting().getSetting("network"));
        assertNotNull(alert("已关闭网络状态"));
        // Setting "0" falls back to the device state, which still has no active network.
        waitFor(() -> text(activity, R.id.txt_network).equals("无网络"));
    }

    @Test
    public void startAsksForLoginThenForGps() throws Exception {
        gps(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_start).performClick();
        // With no stored user the button asks for login, and the positive button opens
        // LoginActivity.
        press("需要登录后才能进行下一步操作", AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A stored user record, even with an empty flag, gets past the login check; GPS off then
        // stops with an alert and starts nothing.
        login("", "0", "0", "2020-01-01", "0");
        gps(false);
        activity.findViewById(R.id.btn_start).performClick();
        assertNotNull(alert("请确保GPS可以使用！"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startExplainsAndRequestsLocationPermission() throws Exception {
        login("", "0", "0", "2020-01-01", "0");
        gps(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.btn_start).performClick();
        // Without the permission the button first explains, and only the positive button requests
        // both permissions.
        press("申请权限", AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        shadowOf(activity).getNextStartedActivity(); // the system's permission request

        // Both denied: the alert's positive button opens this app's details page in the system
        // settings.
        activity.onRequestPermissionsResult(1, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        press("当前应用缺少权限", AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.bridevia.forestlocation", settings.getDataString());

        // coarse alone is not enough
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Coarse granted with fine denied starts nothing.
        activity.onRequestPermissionsResult(1, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(1, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(LocationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // with the permission held, the button goes straight on
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals(LocationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadLinksOpenInTheBrowserAndHideOnHonorPhones() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Buttons and packages pair by index.
        int[] links = {R.id.btn_finelocation, R.id.btn_tracklocation};
        String[] packages = {"com.bridevia.finelocation", "com.bridevia.tracklocation"};
        for (int i = 0; i < links.length; i++) {
            activity.findViewById(links[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // The same download.aspx address AppUpdate.check opens for updates, here with the
            // other app's package.
            assertEquals("https://downloads.vendor.example/webserver/download.aspx?package=" + packages[i], intent.getDataString());
        }

        // With Build.BRAND changed through reflection, a newly built screen hides both download
        // buttons.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "HONOR");
        MainActivity honor = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, honor.findViewById(R.id.btn_finelocation).getVisibility());
        assertEquals(View.GONE, honor.findViewById(R.id.btn_tracklocation).getVisibility());
    }
}
