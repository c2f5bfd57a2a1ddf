/*
 * Reads the signed-in state from stored settings and refreshes it from a remote login API. The
 * constructor calls iniUser, which fills the public fields from the "flag" and "user" settings.
 * Load posts the flag and a device id on a worker thread and, when the reply is a success, writes
 * a new "user" record. A later iniUser call or a new User then picks that record up. login is true
 * only when that record is non-empty and parses completely.
 */
package com.bridevia.classes;

import android.content.Context;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class User {
    public interface LoginCallback {
        void success();
    }
    LoginCallback callback = null;
    String tag = "User";
    public String flag = "";
    public String code = "";
    public boolean login = false;
    public boolean isvip = false;
    public boolean issuper = false;
    public String effectdate = "";
    public double money = 0D;
    public double days = 0D;

    Context mContext;
    SettingHelper setting;

    public User(Context mContext) {
        try {
            this.mContext = mContext;
            setting = new SettingHelper(this.mContext);
            iniUser();
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    public void iniUser() {
        try {
            this.flag = setting.getSetting("flag");
            // A 16-character flag is masked in code: the first five characters, five asterisks,
            // then characters 10 to 15. For example, ABCDEFGHIJKLMNOP becomes ABCDE*****KLMNOP.
            // Any other length is copied as is.
            if (flag.length() == 16)
                this.code = flag.substring(0, 5) + "*****" + flag.substring(10, 16);
            else
                this.code = flag;
            String user = setting.getSetting("user");
            if (user.equalsIgnoreCase("")) {
                login = false;
                isvip = false;
                issuper = false;
                effectdate = "";
                money = 0D;
                days = 0D;
            } else {
                JSONObject json = new JSONObject(user);
                login = true;
                // getInt also accepts numeric strings, which matters because Load stores every
                // value as a string.
                isvip = json.getInt("isvip") == 1;
                issuper = json.getInt("issuper") == 1;
                effectdate = json.getString("effectdate");
                money = json.getDouble("money");
                days = json.getDouble("days");

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                // An effectdate that is not in yyyy-MM-dd form throws here, and the catch then
                // treats the user as logged out.
                Date vipdate = dateFormat.parse(effectdate);
                Date now = Calendar.getInstance().getTime();
                // isvip ends up true either when the stored isvip is 1 or when effectdate is later
                // than now.
                if (vipdate != null && vipdate.after(now)) {
                    isvip = true;
                }
            }
        } catch (Exception ex) {
            // Resets every login field, but flag and code keep whatever was read before the
            // failure.
            Logs.add(tag, ex);
            login = false;
            isvip = false;
            issuper = false;
            effectdate = "";
            money = 0D;
            days = 0D;
        }
    }

    /**
     * The callback runs in finally, so it fires on the worker thread even after the early return
     * for an empty flag or a failed request. This instance's fields are not refreshed; call
     * iniUser or build a new User to see the new record.
     */
    public void Load(LoginCallback callback) {
        this.callback = callback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    String flag = setting.getSetting("flag");
                    if (flag.equalsIgnoreCase("")) return;

                    String device = setting.getSetting("device");
                    if (device.equalsIgnoreCase("")) {
                        device = "" + System.currentTimeMillis();
                        setting.putSetting("device", device);
                    }
                    String result = StaticClass.postHttp("https://manage.example/WebServer/UserApi.aspx", "func=login&flag=" + flag + "&device=" + device);
                    JSONObject json = new JSONObject(result);
                    String info = json.getString("result");
                    if (info.equalsIgnoreCase("success")) {
                        JSONObject user = new JSONObject();
                        // Values are copied as strings, and iniUser converts them back with getInt
                        // and getDouble.
                        user.put("isvip", json.getString("isvip"));
                        user.put("issuper", json.getString("issuper"));
                        user.put("effectdate", json.getString("effectdate"));
                        user.put("money", json.getString("money"));
                        user.put("days", json.getString("days"));
                        setting.putSetting("user", user.toString());
                    }

                } catch (Exception ex) {
                    Logs.add(tag, ex);
                } finally {
                    if (callback != null)
                        callback.success();
                }
            }
        }).start();
    }
}
