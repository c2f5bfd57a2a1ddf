package com.bridevia.forestlocation;

import static com.bridevia.forestlocation.Helpers.alert;
import static com.bridevia.forestlocation.Helpers.login;
import static com.bridevia.forestlocation.Helpers.press;
import static com.bridevia.forestlocation.Helpers.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PersonActivityTest {
    static final String FUTURE = "2999-01-01";

    static PersonActivity open() {
        return Robolectric.buildActivity(PersonActivity.class).setup().get();
    }

    /**
     * The flag stays empty, so the user reload in onCreate keeps the stored user as it is.
     */
    static String shown(String isvip, String issuper, String effectdate, String days) {
        if (isvip != null) login("", isvip, issuper, effectdate, days);
        PersonActivity activity = open();
        return ((TextView) activity.findViewById(R.id.txt_vip)).getText() + "|"
                + activity.findViewById(R.id.layout_vip1).getVisibility() + "|"
                + activity.findViewById(R.id.layout_vip2).getVisibility() + "|"
                + activity.findViewById(R.id.layout_logout).getVisibility();
    }

    @Test
    public void showsTheStoredUserAndTheirVipRows() {
        int on = View.VISIBLE, off = View.GONE;
        assertEquals("-|" + off + "|" + off + "|" + off, shown(null, null, null, null));
        assertEquals("普通用户|" + on + "|" + off + "|" + on, shown("0", "0", "2020-01-01", "0"));
        assertEquals("有效期至：" + FUTURE + "|" + on + "|" + off + "|" + on, shown("0", "0", FUTURE, "300"));
        assertEquals("有效期至：2020-01-01|" + off + "|" + on + "|" + on, shown("1", "0", "2020-01-01", "5"));
        assertEquals("永久会员|" + off + "|" + off + "|" + on, shown("1", "1", "2020-01-01", "300"));
    }

    @Test
    public void longPressShowsTheWholeFlagWhereTheMiddleIsMasked() {
        login("ABCDEFGHIJKLMNOP", "0", "0", "2020-01-01", "0");
        PersonActivity activity = open();
        TextView flag = activity.findViewById(R.id.txt_flag);
        assertEquals("ABCDE*****KLMNOP", flag.getText().toString());
        activity.findViewById(R.id.layout_user).performLongClick();
        assertEquals("ABCDEFGHIJKLMNOP", flag.getText().toString());
    }

    @Test
    public void mapTapCopiesTheWechatIdAndLongPressAuthorisesTheMap() {
        PersonActivity activity = open();
        activity.findViewById(R.id.layout_map).performClick();
        press("地图未授权", AlertDialog.BUTTON_POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("13000000000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.findViewById(R.id.layout_map).performLongClick();
        assertEquals("1", setting().getSetting("map"));
        assertNotNull(alert("地图已授权"));
        ActivityController<LocationActivity> location = Robolectric.buildActivity(LocationActivity.class).setup();
        assertEquals("file:///android_asset/html/index.html?network=1&showmap=1",
                shadowOf((WebView) location.get().findViewById(R.id.web_view)).getLastLoadedUrl());
        location.destroy();
    }

    @Test
    public void logoutAndAccountDeletionClearTheUserAfterConfirming() {
        int[] rows = {R.id.layout_logout, R.id.layout_destory};
        String[] questions = {"是否退出登录？", "是否继续注销账号？"};
        String[] answers = {"已退出", "账号已注销"};
        for (int i = 0; i < rows.length; i++) {
            login("", "0", "0", "2020-01-01", "0");
            setting().putSetting("flag", "ab12345");
            PersonActivity activity = open();
            activity.findViewById(rows[i]).performClick();
            press(questions[i], AlertDialog.BUTTON_POSITIVE);

            assertEquals("", setting().getSetting("flag"));
            assertEquals("", setting().getSetting("user"));
            assertEquals("未登录", ((TextView) activity.findViewById(R.id.txt_flag)).getText().toString());
            assertNotNull(alert(answers[i]));
        }
    }
}
