package com.bridevia.forestlocation;

import static com.bridevia.forestlocation.Helpers.login;
import static com.bridevia.forestlocation.Helpers.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bridevia.classes.Data;
import com.bridevia.classes.MD5;
import com.bridevia.classes.User;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the jobs rest on: the saved-point list, the user's VIP state and the login flag's hash.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    Context context = RuntimeEnvironment.getApplication();

    static String fix(double latitude) {
        return "{\"latitude\":" + latitude + ",\"longitude\":116.4,\"provider\":\"gps\",\"locationtime\":\"2026-12-17 10:00:00\","
                + "\"speed\":0,\"accuracy\":5,\"altitude\":50}";
    }

    @Test
    public void pointsAreListedNewestFirstAndDeletedById() throws Exception {
        Data data = new Data(context);
        assertEquals("当前位置已收藏，请前往位置列表查看", data.Add("营地", fix(39.9)));
        Thread.sleep(2);
        data.Add("河口", fix(40.1));
        JSONArray all = data.GetAll();
        assertEquals("河口", all.getJSONObject(0).getString("name"));
        assertEquals("40.1", all.getJSONObject(0).getString("latitude"));
        assertEquals("营地", all.getJSONObject(1).getString("name"));

        assertEquals("位置已删除", data.Delete(all.getJSONObject(0).getString("id")));
        assertEquals(1, data.GetAll().length());
        assertEquals("营地", new JSONArray(setting().getSetting("database")).getJSONObject(0).getString("name"));
    }

    @Test
    public void aFixMissingAKeyIsNotSaved() {
        Data data = new Data(context);
        assertEquals("", data.Add("营地", "{\"latitude\":39.9}"));
        assertEquals("[]", setting().getSetting("database"));
    }

    @Test
    public void vipComesFromTheFlagOrADateStillAhead() {
        assertFalse(new User(context).login);
        login("ab12345", "0", "0", "2020-01-01", "0");
        User user = new User(context);
        assertTrue(user.login);
        assertFalse(user.isvip);
        login("ab12345", "1", "0", "2020-01-01", "0");
        assertTrue(new User(context).isvip);
        login("ab12345", "0", "0", "2999-01-01", "0");
        assertTrue(new User(context).isvip);
        login("ab12345", "0", "0", Helpers.today(), "0");
        assertFalse("a date that has begun no longer counts", new User(context).isvip);
    }

    @Test
    public void anUnreadableUserCountsAsLoggedOut() {
        login("ab12345", "1", "1", "not a date", "0");
        User user = new User(context);
        assertFalse(user.login);
        assertFalse(user.isvip);
        assertFalse(user.issuper);
    }

    @Test
    public void md5GivesAll32LowercaseHexDigitsLeadingZerosIncluded() throws Exception {
        assertEquals("e10adc3949ba59abbe56e057f20f883e", MD5.get("123456"));
        assertEquals("00411460f7c92d2124a67ea0f4cb5f85", MD5.get("363"));
    }
}
