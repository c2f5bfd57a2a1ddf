package com.bridevia.forestlocation;

import static com.bridevia.forestlocation.Helpers.alert;
import static com.bridevia.forestlocation.Helpers.alerts;
import static com.bridevia.forestlocation.Helpers.login;
import static com.bridevia.forestlocation.Helpers.press;
import static com.bridevia.forestlocation.Helpers.setting;
import static com.bridevia.forestlocation.Helpers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridevia.classes.Data;
import com.bridevia.classes.StaticClass;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs that talk to the servers, through the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    static final String DATA = "https://service.example/webserver/api.aspx";
    static final String POINTS = "[{\"name\":\"营地\",\"id\":1},{\"name\":\"河口\",\"id\":2}]";

    @BeforeClass
    public static void stubs() throws Exception {
        Helpers.startStubs();
    }

    static String flag() {
        return "t" + System.nanoTime();
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static String serverList(String flag) throws Exception {
        return new JSONObject(StaticClass.postHttp(DATA, "func=SyncData&flag=" + flag)).getString("data");
    }

    static MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void loginStoresTheUserSyncsAndCloses() throws Exception {
        StaticClass.postHttp(DATA, "func=UploadData&flag=ab" + "e10ad" + "&data=" + POINTS);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edt_username)).setText("ab");
        ((EditText) activity.findViewById(R.id.edt_password)).setText("123456");
        ((CheckBox) activity.findViewById(R.id.cb_policy)).setChecked(true);
        activity.findViewById(R.id.btn_login).performClick();

        waitFor(activity::isFinishing);
        assertEquals("0", new JSONObject(setting().getSetting("user")).getString("isvip"));
        waitFor(() -> setting().getSetting("database").equals(POINTS));
        PersonActivity person = PersonActivityTest.open();
        assertEquals("普通用户", ((TextView) person.findViewById(R.id.txt_vip)).getText().toString());
    }

    @Test
    public void noticeIsShownOnceADay() throws Exception {
        home();
        waitFor(() -> alert("公告") != null);
        String notice = Files.readAllLines(Path.of("stubs/notice.txt")).get(1);
        assertEquals(notice, shadowOf(alert("公告")).getMessage().toString());
        assertEquals(Helpers.today(), setting().getSetting("notice"));

        home();
        Thread.sleep(1000);
        idle(1);
        assertEquals(1, alerts("公告").size());
    }

    @Test
    public void adIsShownOnceADayAndOpensItsLink() throws Exception {
        MainActivity activity = home();
        View ad = activity.findViewById(R.id.layout_ad);
        waitFor(() -> {
            idle(2);
            return ad.getVisibility() == View.VISIBLE;
        });
        Properties file = new Properties();
        file.load(Files.newBufferedReader(Path.of("stubs/ad.properties")));
        assertEquals(file.getProperty("text"), ((TextView) activity.findViewById(R.id.txt_ad)).getText().toString());
        waitFor(() -> ((ImageView) activity.findViewById(R.id.img_ad)).getDrawable() != null);
        activity.findViewById(R.id.txt_ad).performClick();
        assertEquals(file.getProperty("url"), shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, ad.getVisibility());
        activity.findViewById(R.id.txt_close).performClick();
        assertEquals(View.GONE, ad.getVisibility());

        MainActivity again = home();
        waitFor(() -> {
            idle(2);
            return again.findViewById(R.id.layout_ad).getVisibility() == View.INVISIBLE;
        });
    }

    @Test
    public void adStaysHiddenForVip() throws Exception {
        String flag = flag();
        StaticClass.postHttp("https://manage.example/WebServer/UserApi.aspx", "func=setvip&flag=" + flag + "&effectdate=2999-01-01");
        login(flag, "0", "0", "2999-01-01", "300");
        MainActivity activity = home();
        waitFor(() -> !activity.ad_url.isEmpty());
        idle(3);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_ad).getVisibility());
        assertEquals("", setting().getSetting("ad"));
    }

    @Test
    public void updateOffersTheDownloadPageOnlyForANewerVersion() throws Exception {
        MainActivity activity = home();
        waitFor(() -> alert("发现新版本") != null);
        press("发现新版本", AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://downloads.vendor.example/webserver/download.aspx?package=com.bridevia.forestlocation",
                shadowOf(activity).getNextStartedActivity().getDataString());

        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 2;
        PersonActivity person = PersonActivityTest.open();
        person.findViewById(R.id.layout_update).performClick();
        waitFor(() -> alert("已是最新版本") != null);

        home();
        Thread.sleep(1000);
        idle(1);
        assertEquals(1, alerts("发现新版本").size());
        assertEquals(1, alerts("已是最新版本").size());
    }

    @Test
    public void usagePingSendsTheDeviceIdMadeOnce() throws Exception {
        home();
        idle(2);
        waitFor(() -> !setting().getSetting("device").isEmpty());
        String device = setting().getSetting("device");
        waitFor(() -> StaticClass.getHttp("https://analysis.example/analysis/devices").contains(device));
        home();
        idle(2);
        assertEquals(device, setting().getSetting("device"));
    }

    @Test
    public void refreshReloadsTheUser() throws Exception {
        login(flag(), "0", "0", "2020-01-01", "0");
        PersonActivity person = PersonActivityTest.open();
        person.findViewById(R.id.layout_userinfo).performClick();
        waitFor(() -> alert("完成") != null);
        assertEquals(Helpers.today(), new JSONObject(setting().getSetting("user")).getString("effectdate"));
    }

    @Test
    public void manualUploadAndDownloadCarryTheSavedPoints() throws Exception {
        login(flag(), "0", "0", "2020-01-01", "0");
        Data data = new Data(RuntimeEnvironment.getApplication());
        data.Add("营地", RulesTest.fix(39.9));
        data.Add("河口", RulesTest.fix(40.1));
        data.Add("A&B+C 100%", RulesTest.fix(40.3));
        String saved = setting().getSetting("database");
        PersonActivity person = PersonActivityTest.open();

        person.findViewById(R.id.layout_sync).performClick();
        press("此操作会覆盖云端或本地数据", AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> alert("已上传") != null);
        setting().putSetting("database", "[]");
        person.findViewById(R.id.layout_sync).performClick();
        press("此操作会覆盖云端或本地数据", AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> alert("已下载") != null);
        assertEquals(saved, setting().getSetting("database"));
    }

    @Test
    public void syncAtStartUploadsAListAndDownloadsIntoAnEmptyOne() throws Exception {
        String flag = flag();
        login(flag, "0", "0", "2020-01-01", "0");
        setting().putSetting("database", POINTS);
        home();
        idle(5);
        waitFor(() -> { try { return serverList(flag).equals(POINTS); } catch (Exception ex) { return false; } });

        String other = flag();
        StaticClass.postHttp(DATA, "func=UploadData&flag=" + other + "&data=" + POINTS);
        login(other, "0", "0", "2020-01-01", "0");
        setting().putSetting("database", "[]");
        home();
        idle(5);
        waitFor(() -> setting().getSetting("database").equals(POINTS));
    }

    @Test
    public void aServerFailureIsReported() throws Exception {
        login("", "0", "0", "2020-01-01", "0");
        PersonActivity person = PersonActivityTest.open();
        person.findViewById(R.id.layout_sync).performClick();
        press("此操作会覆盖云端或本地数据", AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> alert("上传失败") != null);
        person.findViewById(R.id.layout_sync).performClick();
        press("此操作会覆盖云端或本地数据", AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> alert("下载失败") != null);
    }

    @Test
    public void vipPaymentLinkCarriesTheFlagThroughTheShortLink() throws Exception {
        String flag = flag();
        login(flag, "0", "0", "2020-01-01", "0");
        VipActivity activity = Robolectric.buildActivity(VipActivity.class).setup().get();
        EditText link = activity.findViewById(R.id.edt_link);
        waitFor(() -> link.getText().toString().startsWith("https://short.example/"));
        HttpURLConnection connection = (HttpURLConnection) new URL(link.getText().toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        assertTrue(connection.getHeaderField("Location").contains("flag=" + flag + "&"));

        activity.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(link.getText().toString(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertNotNull(alert("已复制链接"));
        activity.findViewById(R.id.btn_pay).performClick();
        assertEquals(link.getText().toString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aReplyThatIsNoShortLinkKeepsTheLongOne() throws Exception {
        String flag = "x".repeat(1000);
        login(flag, "0", "0", "2020-01-01", "0");
        VipActivity activity = Robolectric.buildActivity(VipActivity.class).setup().get();
        Thread.sleep(1500);
        idle(1);
        String link = ((EditText) activity.findViewById(R.id.edt_link)).getText().toString();
        assertTrue(link.startsWith("https://pay.example/payment/PayStart.aspx?flag=" + flag));
    }
}
