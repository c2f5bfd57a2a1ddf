/*
 * Robolectric tests of the login screen's checks before submitting: an empty name, an empty
 * password or an unticked agreement each raise their own alert and store no flag. A valid submit
 * stores a flag built from the name and the password's MD5, and the text link toggles the labels
 * between login and register.
 */
package com.bridevia.forestlocation;

import static com.bridevia.forestlocation.Helpers.alert;
import static com.bridevia.forestlocation.Helpers.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

    /**
     * Fills both fields and the agreement box, then presses the button; the alert text tells which
     * check stopped it.
     */
    void submit(String username, String password, boolean agreed) {
        ((EditText) activity.findViewById(R.id.edt_username)).setText(username);
        ((EditText) activity.findViewById(R.id.edt_password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.cb_policy)).setChecked(agreed);
        activity.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void eachMissingInputAlertsAndStoresNoFlag() {
        submit("", "123456", true);
        assertNotNull(alert("用户名不能为空"));
        submit("ab", "", true);
        assertNotNull(alert("密码不能为空"));
        submit("ab", "123456", false);
        assertNotNull(alert("请先同意用户协议和数据隐私协议"));
        // The flag setting is still "", the value for a key never stored, after all three refused
        // submits.
        assertEquals("", setting().getSetting("flag"));
    }

    @Test
    public void flagIsUserNameAndFirstFiveHexDigitsOfThePasswordHash() {
        submit("ab", "123456", true);
        // ab followed by e10ad, the first five hex digits of the MD5 of 123456 as MD5.get gives
        // it.
        assertEquals("abe10ad", setting().getSetting("flag"));
    }

    @Test
    public void linkSwitchesBetweenLoginAndRegisterLabels() {
        TextView name = activity.findViewById(R.id.txt_name);
        TextView info = activity.findViewById(R.id.txt_info);
        Button button = activity.findViewById(R.id.btn_login);
        assertEquals("用户登录|没有账号？点这里进行注册|登录", name.getText() + "|" + info.getText() + "|" + button.getText());
        info.performClick();
        assertEquals("用户注册|已有账号？点这里进行登录|注册", name.getText() + "|" + info.getText() + "|" + button.getText());
        // A second click returns to the login labels.
        info.performClick();
        assertEquals("用户登录", name.getText().toString());
    }
}
