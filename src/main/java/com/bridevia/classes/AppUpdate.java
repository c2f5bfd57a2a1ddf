package com.bridevia.classes;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Compares the installed versionCode with the latest one on the download server.
 */
public class AppUpdate {
    static String tag = "AppUpdate";
    static String server = "https://downloads.vendor.example/webserver/";

    /**
     * mode 0 (at start) speaks only when a newer version exists; mode 1 (asked by the user) also
     * answers when there is none or the check fails. mContext must be a BaseActivity.
     */
    public static void check(Context mContext, int mode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                BaseActivity activity = (BaseActivity) mContext;
                try {
                    String packageName = mContext.getPackageName();
                    JSONObject json = new JSONObject(StaticClass.getHttp(server + "version.aspx?package=" + packageName));
                    int version = json.getInt("version");
                    int installed = mContext.getPackageManager().getPackageInfo(packageName, 0).versionCode;
                    if (version > installed) {
                        activity.ShowConfirm("发现新版本", json.getString("info"), "下载", "取消", new BaseActivity.ConfirmCallback() {
                            @Override
                            public void comfirn() {
                                activity.openWebbrowser(mContext, server + "download.aspx?package=" + packageName);
                            }
                        });
                    } else if (mode == 1) {
                        activity.ShowAlert("已是最新版本");
                    }
                } catch (Exception ex) {
                    Logs.add(tag, ex);
                    if (mode == 1) activity.ShowAlert("检查更新失败");
                }
            }
        }).start();
    }
}
