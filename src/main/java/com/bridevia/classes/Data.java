/*
 * Keeps a list of saved locations as one JSON array string under the "database" setting and
 * exchanges it with a remote API. Add, Delete, GetAll and Save read or rewrite that whole string
 * on the calling thread. sync, download, upload and analysis each start a new thread that makes
 * HTTP calls through StaticClass. Apart from analysis, network work only goes ahead when a freshly
 * built User is logged in and check() finds "true" in the server reply. The constructor makes sure
 * the setting holds "[]" when it is empty.
 */
package com.bridevia.classes;

import android.content.Context;
import android.os.Looper;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class Data {
    String tag = "Data";
    Context mContext;
    SettingHelper setting;

    public interface DownlaodCallback {
        void done(boolean result);
    }

    /**
     * Kept in a field so the worker thread can read it; a later download call replaces it even if
     * an earlier thread has not finished.
     */
    DownlaodCallback downloadcallback = null;

    public interface UploadCallback {
        void done(boolean result);
    }

    UploadCallback uplaodcallback = null;

    public Data(Context mContext) {
        try {
            this.mContext = mContext;
            setting = new SettingHelper(this.mContext);
            iniData();
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * Writes "[]" for an empty setting. syncData depends on exactly "[]" meaning that nothing is
     * stored locally.
     */
    private void iniData() {
        try {
            String database = setting.getSetting("database");
            if (database.equalsIgnoreCase("")) {
                setting.putSetting("database", "[]");
            }
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * Gives no result to the caller; failures are only logged.
     */
    public void sync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the worker thread a Looper so code that needs one can run there. loop() is
                // never called, so the thread still ends after run returns.
                Looper.prepare();
                try {
                    User user = new User(mContext);
                    if (user.login) {
                        if (check()) {
                            syncData();
                        }
                    }
                } catch (Exception ex) {
                    Logs.add(tag, ex);
                }
            }
        }).start();
    }

    private void syncData() {
        try {
            String database = setting.getSetting("database");
            // Direction depends only on the local copy: an empty list triggers a download, and any
            // non-empty list is uploaded, with no download in that case.
            if (database.equalsIgnoreCase("[]")) {
                //未存数据,下载
                downloadData();
            } else {//已存数据,上传
                uploadData();
            }

        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * The callback runs on the worker thread, not the UI thread. It is not called at all when the
     * user is logged out or check() fails.
     */
    public void download(DownlaodCallback callback) {
        this.downloadcallback = callback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    User user = new User(mContext);
                    if (user.login) {
                        if (check()) {
                            boolean result = downloadData();
                            if (downloadcallback != null)
                                downloadcallback.done(result);
                        }
                    }
                } catch (Exception ex) {
                    Logs.add(tag, ex);
                }
            }
        }).start();
    }

    /**
     * Returns true for a "success" reply even when the data field is empty or "[]", in which case
     * the local list is left untouched. Any other result value, or an exception, gives false.
     */
    private boolean downloadData() {
        try {
            String result = StaticClass.postHttp("https://service.example/webserver/api.aspx", "func=SyncData&flag=" + new User(mContext).flag);
            JSONObject json = new JSONObject(result);
            String flag = json.getString("result");
            if (flag.equalsIgnoreCase("success")) {
                String data = json.getString("data");
                if (!data.equals("")) {
                    if (!data.equals("[]")) {
                        setting.putSetting("database", data);
                    }
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            Logs.add(tag, ex);
            return false;
        }
    }

    public void upload(UploadCallback callback) {
        this.uplaodcallback = callback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    User user = new User(mContext);
                    if (user.login) {
                        if (check()) {
                            boolean result = uploadData();
                            if (uplaodcallback != null)
                                uplaodcallback.done(result);
                        }
                    }
                } catch (Exception ex) {
                    Logs.add(tag, ex);
                }
            }
        }).start();
    }

    private boolean uploadData() {
        try {
            String database = setting.getSetting("database");
            // The whole local list is sent URL-encoded as UTF-8 in the form body, together with
            // the stored flag.
            String result = StaticClass.postHttp("https://service.example/webserver/api.aspx", "func=UploadData&flag=" + new User(mContext).flag + "&data=" + URLEncoder.encode(database, "UTF-8"));
            JSONObject json = new JSONObject(result);
            String flag = json.getString("result");
            if (flag.equalsIgnoreCase("success")) {
                return true;
            }
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
        return false;
    }

    private boolean check() {
        try {
            String result = StaticClass.postHttp("https://service.example/webserver/api.aspx", "func=Check");
            // A plain substring test: any occurrence of "true" anywhere in the response text
            // counts as a pass.
            int flag = result.indexOf("true");
            if (flag != -1) return true;
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
        return false;
    }

    //分析
    public void analysis() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    // On first use, the device id is the current time in milliseconds as text. It
                    // is stored under "device", the same key User.Load reads, so later calls reuse
                    // it.
                    String device = setting.getSetting("device");
                    if (device.equalsIgnoreCase("")) {
                        device = "" + System.currentTimeMillis();
                        setting.putSetting("device", device);
                    }
                    StaticClass.getHttp("https://analysis.example/analysis/data?name=APP-林区定位&device=" + device);

                } catch (Exception ex) {
                    Logs.add(tag, ex);
                }
            }
        }).start();
    }

    /**
     * Appends one entry whose id is the current time in milliseconds. Each raw field is copied as
     * a string, so a rawData missing any of the seven keys throws, saves nothing and returns "".
     */
    public String Add(String title, String rawData) {
        try {
            String database = setting.getSetting("database");
            if (database.equalsIgnoreCase("")) database = "[]";
            JSONArray data = new JSONArray(database);

            JSONObject raw = new JSONObject(rawData);
            JSONObject item = new JSONObject();
            item.put("name", title);
            item.put("id", System.currentTimeMillis());
            item.put("time", StaticClass.getFullTimes());

            item.put("latitude", raw.getString("latitude"));
            item.put("longitude", raw.getString("longitude"));

            item.put("provider", raw.getString("provider"));
            item.put("locationtime", raw.getString("locationtime"));

            item.put("speed", raw.getString("speed"));
            item.put("accuracy", raw.getString("accuracy"));

            item.put("altitude", raw.getString("altitude"));

            data.put(item);
            setting.putSetting("database", data.toString());
            return "当前位置已收藏，请前往位置列表查看";
        } catch (Exception ex) {
            Logs.add(tag, ex);
            return "";
        }
    }

    /**
     * Keeps every entry whose id text differs from id, ignoring case. Ids stored by Add are
     * numbers, which getString returns as decimal text. An entry without an id throws, so nothing
     * is saved and "" is returned.
     */
    public String Delete(String id) {
        try {
            String database = setting.getSetting("database");
            if (database.equalsIgnoreCase("")) database = "[]";
            JSONArray data = new JSONArray(database);

            JSONArray newdata = new JSONArray();
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                String itemid = item.getString("id");
                if (!itemid.equalsIgnoreCase(id))
                    newdata.put(item);
            }
            setting.putSetting("database", newdata.toString());
            return "位置已删除";
        } catch (Exception ex) {
            Logs.add(tag, ex);
            return "";
        }
    }

    /**
     * Returns the list in reverse stored order. Since Add appends, the newest entry comes first:
     * stored [a,b,c] comes back as [c,b,a].
     */
    public JSONArray GetAll() {
        JSONArray data = new JSONArray();
        try {
            String database = setting.getSetting("database");
            if (database.equalsIgnoreCase("")) database = "[]";
            data = new JSONArray(database);

            JSONArray newdata = new JSONArray();
            for (int i = 0; i < data.length(); i++) {
                newdata.put(data.getJSONObject(data.length() - 1 - i));
            }
            return newdata;
        } catch (Exception e) {
            Logs.add(tag, e);
            // On failure this is either the empty array or the parsed list in stored order,
            // depending on where the exception came from.
            return data;
        }
    }

    /**
     * Replaces the whole stored list with data. A null argument throws inside the try and returns
     * false.
     */
    public boolean Save(JSONArray data) {
        try
        {
            setting.putSetting("database", data.toString());
            return true;
        }
        catch (Exception ex) {
            Logs.add(tag, ex);
            return false;
        }
    }
}
