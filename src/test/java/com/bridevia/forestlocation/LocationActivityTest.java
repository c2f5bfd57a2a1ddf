/*
 * Robolectric tests of the location screen, which shows a WebView page and drives it with scripts.
 * The tests feed positions, GNSS status, provider status and compass readings through
 * Robolectric's shadow services, then read back what the screen sent, since each script is logged
 * under the LocationActivity tag. Location starts only once the page reports full progress, so
 * locate() opens the screen, reports 100 and then simulates one position. Every opened screen goes
 * into opened and is destroyed after each test, and waitFor drives the main looper while the
 * screen's timer posts its periodic updates.
 */
package com.bridevia.forestlocation;

import static com.bridevia.forestlocation.Helpers.alert;
import static com.bridevia.forestlocation.Helpers.login;
import static com.bridevia.forestlocation.Helpers.press;
import static com.bridevia.forestlocation.Helpers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {
    /**
     * The application's location and sensor services; through these shadows the tests inject
     * positions and sensors and inspect the listeners the screen registers.
     */
    Context context = RuntimeEnvironment.getApplication();
    ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    ActivityController<LocationActivity> controller;
    LocationActivity activity;
    WebView page;

    @Before
    public void setUp() {
        // Each test starts with both location permissions granted, GPS enabled and orientation,
        // accelerometer and magnetic-field sensors present; a test that needs one missing takes it
        // away itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivityTest.LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        for (int type : new int[]{Sensor.TYPE_ORIENTATION, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
    }

    List<ActivityController<LocationActivity>> opened = new ArrayList<>();

    /**
     * Each screen's one-second timer runs on its own thread; closing the screens keeps their ticks
     * out of the later tests' page calls.
     */
    @After
    public void closeScreens() {
        for (ActivityController<LocationActivity> screen : opened) {
            if (!screen.get().isDestroyed()) screen.destroy();
        }
    }

    /**
     * Builds the screen through its whole start-up, records it for closeScreens and keeps its
     * WebView as page.
     */
    void open() {
        controller = Robolectric.buildActivity(LocationActivity.class).setup();
        opened.add(controller);
        activity = controller.get();
        page = activity.findViewById(R.id.web_view);
    }

    /**
     * The page reports full progress, then the device reports a fix.
     */
    void locate() {
        open();
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        locations.simulateLocation(fix());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The scripts sent to the page so far that start with the name of a page function.
     */
    static List<String> sent(String function) {
        // Relies on Logs.add logging each page script under the screen's tag; ShadowLog keeps them
        // in order, so the list is oldest first.
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LocationActivity")) {
            if (item.msg != null && item.msg.startsWith(function + "(")) scripts.add(item.msg);
        }
        return scripts;
    }

    static String last(String function) {
        List<String> scripts = sent(function);
        // An empty string when the function was never called, so equality checks fail instead of
        // throwing.
        return scripts.isEmpty() ? "" : scripts.get(scripts.size() - 1);
    }

    /**
     * The quoted argument of the last call of a page function, e.g. the JSON of gps('...').
     */
    static String quoted(String function) {
        // Strips the leading name with "('" and the trailing "');": gps('{"latitude":39.9}');
        // becomes {"latitude":39.9}.
        return last(function).replaceAll("^" + function + "\\('|'\\);$", "");
    }

    static Location fix() {
        // A GPS position at latitude 39.9, longitude 116.4, 50 m altitude and 5 m accuracy; the
        // tests expect the latitude and provider back in the gps call.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(39.9);
        location.setLongitude(116.4);
        location.setAltitude(50);
        location.setAccuracy(5);
        return location;
    }

    @Test
    public void pageAddressCarriesNetworkAndShowmap() {
        // No active network and no stored "network" setting, so the page address carries
        // network=0.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open();
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("file:///android_asset/html/index.html?network=0&showmap=0", url);
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        // onPageStarted lays one child view over the page and onPageFinished removes it.
        assertEquals("the loading overlay covers the page", 1, page.getChildCount());
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertEquals(0, page.getChildCount());
        // After a stored user with a flag, the same page address carries showmap=1.
        login("10000000000", "0", "0", "2020-01-01", "0");
        open();
        assertEquals("file:///android_asset/html/index.html?network=0&showmap=1", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void locationStartsOnceThePageHasLoadedAndReachesIt() throws Exception {
        locate();
        JSONObject gps = new JSONObject(quoted("gps"));
        assertEquals(39.9, gps.getDouble("latitude"), 1e-9);
        assertEquals("gps", gps.getString("provider"));

        // A status with one BeiDou satellite; the page gets the satellite list through gnsss, the
        // count through satellite, and beidou('1').
        locations.simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_BEIDOU, 7, 30, 45, 90, true, true, true, false, 0, false, 0).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Beidou", new JSONArray(quoted("gnsss")).getJSONObject(0).getString("Constellation"));
        assertEquals(1, new JSONObject(quoted("satellite")).getInt("count"));
        assertEquals("beidou('1');", last("beidou"));

        // The only registered listener is the screen's; provider status AVAILABLE reaches the page
        // as a state text.
        locations.getLocationUpdateListeners().get(0).onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
        assertEquals("state('当前GPS状态为可见状态');", last("state"));

        int fixes = sent("gps").size();
        // Waits until the screen's timer has re-sent the position at least once and sent
        // network(1), the default shadow network being connected.
        waitFor(() -> sent("gps").size() > fixes && last("network").equals("network(1);"));
        assertEquals("userdata(false,[]);", last("userdata"));
    }

    @Test
    public void aStartWithoutPermissionIsTriedAgainOnTheNextFullLoad() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(MainActivityTest.LOCATION);
        open();
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        // Without permission the screen alerts and registers no location listener.
        assertNotNull(alert("请开启定位权限"));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivityTest.LOCATION);
        // A second full-progress report tries the start again and now registers exactly one
        // listener.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(1, locations.getLocationUpdateListeners().size());
    }

    @Test
    public void closingTheScreenStopsLocationAndTheCompass() {
        locate();
        controller.destroy();
        // Three seconds of looper time let delayed steps run before both listener lists are
        // checked for emptiness.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void compassSendsHeadingChangesOverFiveDegreesAndOffersCalibration() {
        open();
        // The compass listener is read only after three seconds of main-looper time, so a delayed
        // registration has already run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SensorEventListener compass = sensors.getListeners().get(0);
        Sensor accelerometer = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Gravity straight along z means the device lies flat, so the heading depends only on the
        // field's x and y.
        compass.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
        // The first field gives a heading of about 90 degrees in size, the second about 0, a
        // 90-degree change; the third is atan(1.5/30), about 2.9 degrees from the second and under
        // five, so only two direction calls are expected.
        float[][] fields = {{30, 0, -40}, {0, 30, -40}, {1.5f, 30, -40}};
        for (float[] field : fields) compass.onSensorChanged(SensorEventBuilder.newBuilder(magnetic, field).build());
        List<String> headings = sent("direction");
        assertEquals(2, headings.size());
        // The regex keeps only digits, dot and minus, and abs accepts either sign of the first
        // heading.
        assertEquals(90, Math.abs(Float.parseFloat(headings.get(0).replaceAll("[^0-9.-]", ""))), 0.5);

        // Nine low-accuracy reports bring only a toast; the tenth one below brings the alert whose
        // positive button opens NavCorrectActivity.
        for (int i = 1; i <= 9; i++) compass.onAccuracyChanged(magnetic, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("指南针需要校准", ShadowToast.getTextOfLatestToast());
        assertEquals(null, alert("指南针需要校准"));
        compass.onAccuracyChanged(magnetic, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        press("指南针需要校准", AlertDialog.BUTTON_POSITIVE);
        assertEquals(NavCorrectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pageSavesListsAndDeletesPointsAndAsksForVip() throws Exception {
        locate();
        // The object the screen registered on the WebView under the name control, called directly
        // as the page's script would call it.
        LocationActivity.JsInterface control = (LocationActivity.JsInterface) shadowOf(page).getJavascriptInterface("control");

        control.pointAdd("营地", quoted("gps"));
        assertNotNull(alert("当前位置已收藏"));
        // Strips the userdata(false, prefix and the ); suffix to get the stored points as a JSON
        // array; the latitude comes back as the string "39.9".
        JSONArray list = new JSONArray(last("userdata").replaceAll("^userdata\\(false,|\\);$", ""));
        assertEquals("营地", list.getJSONObject(0).getString("name"));
        assertEquals("39.9", list.getJSONObject(0).getString("latitude"));

        // Deleting by the stored id empties the list again.
        control.pointDel(list.getJSONObject(0).getString("id"));
        assertNotNull(alert("位置已删除"));
        assertEquals("userdata(false,[]);", last("userdata"));

        // Without VIP the screen asks to join, and the positive button opens VipActivity.
        control.showVip();
        press("需要开通会员才能进行下一步操作", AlertDialog.BUTTON_POSITIVE);
        assertEquals(VipActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
