/*
 * Shows a local HTML page in a WebView and keeps it fed with device data through
 * evaluateJavascript calls. A Timer thread posts message 1 to the main-thread handler once a
 * second. Each tick resends the saved points and VIP flag, checks that GPS is enabled, pushes the
 * network state and replays the last stored location. Location updates and satellite status start
 * once the page first reaches full progress. The compass starts three seconds after creation. The
 * page calls back through the "control" interface to add or delete points. onDestroy cancels the
 * timer and unregisters every listener that was registered.
 */
package com.bridevia.forestlocation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bridevia.classes.BaseActivity;
import com.bridevia.classes.Data;
import com.bridevia.classes.Logs;
import com.bridevia.classes.SettingHelper;
import com.bridevia.classes.StaticClass;
import com.bridevia.classes.User;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationActivity extends BaseActivity {

    View view_statusbar;
    WebView web_view;

    /**
     * Repeating one-second tick source; onDestroy cancels it and sets it to null, so it is never
     * rescheduled afterwards.
     */
    Timer timer = new Timer();

    /**
     * Created with the activity on the main thread, so the timer's background messages are handled
     * on the UI thread, where the WebView may be touched.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Order per tick: the points list, then the GPS-enabled check, then network
                    // state, then the last stored fix. Because this runs every second, the GPS
                    // alert is raised again on each tick for as long as GPS stays off.
                    sentData();
                    iniGps();
                    iniNetwork();
                    sentLocation();
                    break;
            }
        }
    };

    /**
     * Starts at -1, which matches neither 0 nor 1, so the first tick always sees a change, shows
     * the toast and records the real state.
     */
    int network = -1;
    Sensor sensor;
    SensorManager sensorManager;

    /**
     * Derives a compass heading from the accelerometer and magnetometer readings and pushes it to
     * the page's direction() only when it has moved enough.
     */
    SensorEventListener sensorEventListener = new SensorEventListener() {
        // Minimum change in degrees before a new heading is sent, which keeps small jitter from
        // flooding the page.
        final float sensitivity = 5;
        float[] accelerometerValues = new float[3];
        float[] magneticFieldValues = new float[3];
        float olDegree;

        // Counts consecutive accuracy reports below high; any high-accuracy report resets it to 0.
        int navcorrect = 0;

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    // Each event carries only one sensor's values, so the latest reading of each
                    // type is kept and combined with the other one on every event.
                    magneticFieldValues = event.values.clone();
                }
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    accelerometerValues = event.values.clone();
                }

                float[] values = new float[3];
                float[] R = new float[9];
                SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticFieldValues);
                SensorManager.getOrientation(R, values);
                // values[0] is the azimuth in radians, in the range -π..π, so the degree value
                // runs from -180 to 180.
                float degree = (float) Math.toDegrees(values[0]);
                // The raw difference is compared, with no wrap-around at ±180. For example, going
                // from 179 to -179 gives |−179−179| = 358 > 5, so the new heading is sent.
                if (Math.abs(degree - olDegree) > sensitivity) {
                    olDegree = degree;
                    execJavaScript("direction('" + degree + "');");
                }
            } catch (Exception ex) {
                Logs.add(tag, ex);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            try {
                if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                    navcorrect = navcorrect + 1;
                    // Trace: counts 3 to 9 show a toast, exactly 10 opens the calibration dialog,
                    // and 11 or more fall back to toasts. The dialog therefore appears once per
                    // run of low-accuracy reports.
                    if (navcorrect == 10) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage("指南针需要校准");
                        builder.setTitle("提示");
                        builder.setPositiveButton("立即校准", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                try {
                                    Intent intent = new Intent(mContext, NavCorrectActivity.class);
                                    startActivity(intent);
                                } catch (Exception ex) {
                                    Logs.add(tag, ex);
                                }
                            }
                        });
                        builder.setNegativeButton("暂不", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    } else if (navcorrect > 2) {
                        ShowToast("指南针需要校准");
                    }
                } else {
                    navcorrect = 0;
                }
            } catch (Exception ex) {
                Logs.add(tag, ex);
            }
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            tag = "LocationActivity";
            mContext = this;
            setting = new SettingHelper(mContext);
            setContentView(R.layout.activity_location);
            // The menu view's height becomes the navigation bar's bottom inset. For example, a 48
            // px nav bar gives a 48 px tall view, so the page content stays clear of the system
            // buttons.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_menu), (v, insets) -> {
                Insets inset = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = inset.bottom;
                v.setLayoutParams(layoutParams);
                return insets;
            });
            view_statusbar = findViewById(R.id.view_statusbar);
            ViewGroup.LayoutParams layoutParams = view_statusbar.getLayoutParams();
            // The status bar spacer takes a height computed elsewhere in StaticClass rather than
            // reading it from the window insets.
            layoutParams.height = StaticClass.statusBarHeight;
            view_statusbar.setLayoutParams(layoutParams);
            web_view = findViewById(R.id.web_view);
            WebSettings webSettings = web_view.getSettings();
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setSupportZoom(true);
            // Cached resources are used even when stale, and the network is hit only on a cache
            // miss.
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            web_view.setWebViewClient(new WebViewClient() {
                View loading;

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every navigation, including off-asset links, loads inside this same WebView
                    // instead of opening another app.
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // A full-size loading overlay is added over the WebView per page load. The
                    // field keeps only the latest one, which onPageFinished removes.
                    loading = View.inflate(mContext, R.layout.view_loading, null);
                    view.addView(loading, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    view.removeView(loading);
                }
            });
            web_view.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    if (newProgress == 100) {
                        // Location starts once, after the page first reaches full progress, so the
                        // page's state(), gps() and gnsss() functions exist when called. Since
                        // gnssCallback is set only once updates are requested, a start that failed
                        // (no permission, no provider) is tried again on a later full load.
                        if (gnssCallback == null) {
                            iniLocation();
                        }
                    }
                }
            });
            // Exposes JsInterface to page scripts as the global object "control".
            web_view.addJavascriptInterface(new JsInterface(), "control");

            int connect = 0;
            if (StaticClass.network(mContext)) {
                connect = 1;
            }
            // An empty or missing "map" setting becomes "0". The value is then forced to "1" when
            // the user's flag equals the fixed string below.
            String showmap = setting.getSetting("map");
            if (showmap == null || showmap.contentEquals("")) {
                showmap = "0";
            }
            if (new User(mContext).flag.equalsIgnoreCase("10000000000")) {
                showmap = "1";
            }
            // Both flags reach the page as query parameters, for example
            // index.html?network=1&showmap=0.
            web_view.loadUrl("file:///android_asset/html/index.html?network=" + connect + "&showmap=" + showmap);
            // The compass starts 3 seconds after creation, on the main thread, unless the screen
            // has been closed by then.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!isDestroyed()) {
                        iniSensors();
                    }
                }
            }, 3000);
            TimerTask task = new TimerTask() {
                public void run() {
                    try {
                        Message Msg = new Message();
                        Msg.what = 1;
                        //每过1000ms发送一个消息给UI线程,以执行run()中的操作
                        handler.sendMessage(Msg);
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            };
            // Zero initial delay, so the first tick is posted immediately, likely before the page
            // has loaded. Ticks then repeat at a fixed rate of 1000 ms.
            timer.scheduleAtFixedRate(task, 0, 1000);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    private void sentData() {
        try {
            // The VIP flag and the full points list are inlined as JavaScript literals into a
            // single userdata(...) call. This is rerun every tick and after each successful add or
            // delete.
            execJavaScript("userdata(" + new User(mContext).isvip + "," + new Data(mContext).GetAll().toString() + ");");
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    private void iniGps() {
        try {
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                ShowAlert("请确保GPS可以使用！");
            }
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    private void iniNetwork() {
        try {
            int connect = 0;
            if (StaticClass.network(mContext)) {
                connect = 1;
            }
            // The toast appears only on a transition, but network(...) is pushed to the page on
            // every tick regardless.
            if (network != connect) {
                network = connect;
                ShowToast("网络状态变更");
            }
            execJavaScript("network(" + network + ");");
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    private void iniSensors() {
        try {
            sensorManager = (SensorManager) mContext.getSystemService(SENSOR_SERVICE);
            if (sensorManager != null) {
                // The deprecated orientation sensor is used only as a presence check. The listener
                // itself registers for the accelerometer and magnetometer, and nothing is
                // registered when the orientation sensor is absent.
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            }
            if (sensor != null) {
                sensorManager.registerListener(sensorEventListener, sensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
                sensorManager.registerListener(sensorEventListener, sensorManager
                        .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    LocationManager mLocationManager = null;
    String pProvider;

    private void iniLocation() {
        try {
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE); //高精度
            criteria.setAltitudeRequired(true); //要获取海拔
            criteria.setBearingRequired(true); //要获取方位
            criteria.setSpeedRequired(true); //获取速度
            criteria.setCostAllowed(true); //允许有花费
            criteria.setPowerRequirement(Criteria.POWER_HIGH); //高功耗

            // 从可用的位置提供器中，匹配以上标准的最佳提供器，注意，这个方法的第二个参数为true哟~！！
            pProvider = mLocationManager.getBestProvider(criteria, true); //匹配毕竟最佳的位置提供器
            // Passing the check needs either fine or coarse permission. On failure the user is
            // alerted, gnssCallback stays null, and the start is retried on the next full page
            // load.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ShowAlert(" 请开启定位权限！ ");
                return;
            }
            // Pushes the provider's last known fix right away, so the page has a position before
            // the first live update arrives.
            requestLocation();
            // 给位置提供器设置定位状态监听器以及相关参数  provider：位置信息提供器名称，minTime：每两次位置更新之间的最小时间差（ms），minDistance：每两次位置更新之间的最小距离差（m），listener：监听器，用于接收位置变化事件
            mLocationManager.requestLocationUpdates(pProvider, 0, 0, locationListener);
            // Maps GNSS engine events to page calls: lifecycle events go to state(), and each
            // satellite status update produces gnsss(), state(), satellite() and beidou() calls.
            gnssCallback = new GnssStatus.Callback() {
                @Override
                public void onStarted() {
                    super.onStarted();
                    execJavaScript("state('定位启动');");
                }

                @Override
                public void onStopped() {
                    super.onStopped();
                    execJavaScript("state('定位结束');");
                }

                @Override
                public void onFirstFix(int ttffMillis) {
                    super.onFirstFix(ttffMillis);
                    execJavaScript("state('第一次卫星定位');");
                }

                @Override
                public void onSatelliteStatusChanged(@NonNull GnssStatus status) {
                    super.onSatelliteStatusChanged(status);
                    try {
                        JSONArray data = new JSONArray();
                        // One JSON object per visible satellite, holding its constellation name,
                        // id, signal strength in dB-Hz, elevation, azimuth and whether it was used
                        // in the fix.
                        for (int i = 0; i < status.getSatelliteCount(); i++) {
                            JSONObject object = new JSONObject();
                            object.put("Constellation", getConstellationName(status.getConstellationType(i)));
                            object.put("Svid", status.getSvid(i));
                            object.put("Cn0DbHz", status.getCn0DbHz(i));
                            object.put("Elevation", status.getElevationDegrees(i));
                            object.put("Azimuth", status.getAzimuthDegrees(i));
                            object.put("hasEphemeris", status.hasEphemerisData(i));
                            object.put("hasAlmanac", status.hasAlmanacData(i));
                            object.put("usedInFix", status.usedInFix(i));
                            data.put(object);
                        }
                        // The JSON array is passed as a single-quoted string, so the page receives
                        // text it must parse itself.
                        execJavaScript("gnsss('" + data.toString() + "');");
                        JSONObject obj = new JSONObject();
                        JSONArray signal = new JSONArray();
                        // A second, compact summary holding only the signal strengths in satellite
                        // order, plus the count.
                        for (int i = 0; i < status.getSatelliteCount(); i++) {
                            signal.put(status.getCn0DbHz(i));
                        }
                        obj.put("signal", signal);
                        obj.put("count", status.getSatelliteCount());
                        execJavaScript("state('搜索到：" + status.getSatelliteCount() + "颗卫星');");
                        execJavaScript("satellite('" + obj.toString() + "');");
                        // Reports "1" as soon as any visible satellite belongs to the BeiDou
                        // constellation, and "0" when none does, including when no satellites are
                        // listed.
                        boolean beidou = false;
                        for (int i = 0; i < status.getSatelliteCount(); i++) {
                            if (status.getConstellationType(i) == GnssStatus.CONSTELLATION_BEIDOU) {
                                beidou = true;
                                break;
                            }
                        }
                        execJavaScript("beidou('" + (beidou ? "1" : "0") + "');");
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            };
            mLocationManager.registerGnssStatusCallback(gnssCallback);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * Converts a GnssStatus constellation constant to the label sent to the page. Any type not
     * listed, such as IRNSS, yields an empty string.
     */
    private String getConstellationName(int constellationType) {
        String ret = "";
        switch (constellationType) {
            case GnssStatus.CONSTELLATION_BEIDOU:
                ret = "Beidou";
                break;
            case GnssStatus.CONSTELLATION_GLONASS:
                ret = "Glonass";
                break;
            case GnssStatus.CONSTELLATION_GALILEO:
                ret = "Galileo";
                break;
            case GnssStatus.CONSTELLATION_GPS:
                ret = "Gps";
                break;
            case GnssStatus.CONSTELLATION_QZSS:
                ret = "Qzss";
                break;
            case GnssStatus.CONSTELLATION_SBAS:
                ret = "Sbas";
                break;
            case GnssStatus.CONSTELLATION_UNKNOWN:
                ret = "Unknown";
                break;
            default:
                ret = "";
                break;
        }
        return ret;
    }

    /**
     * Stays null until location updates have been requested. The page-progress callback uses that
     * null as its signal to try starting location again.
     */
    GnssStatus.Callback gnssCallback = null;
    /**
     * The most recent non-null fix, replayed to the page on every timer tick.
     */
    Location locationdata = null;
    private void sentLocation() {
        try {
            // Sending the stored fix every second keeps the page current even when the provider
            // reports nothing new. Until a first fix arrives, the null value makes this a no-op.
            updateToNewLocation(locationdata);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    // 更新位置
    private void updateToNewLocation(Location location) {
        if (location != null) {
            try {
                // Stored before the JSON is built, so later ticks resend this fix.
                locationdata = location;
                JSONObject data = new JSONObject();
                data.put("latitude", location.getLatitude());
                data.put("longitude", location.getLongitude());
                data.put("provider", location.getProvider());
                // This timestamp is taken when the message is sent, not when the fix was made, so
                // a replayed fix shows the current tick's time.
                data.put("locationtime", StaticClass.getFullTimes());
                data.put("speed", location.getSpeed());
                data.put("accuracy", location.getAccuracy());
                data.put("altitude", location.getAltitude());
                execJavaScript("gps('" + data.toString() + "');");
            } catch (Exception ex) {
                Logs.add(tag, ex);
            }
        }
    }

    // 获取位置信息
    private void requestLocation() {
        try {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ShowAlert(" 请开启定位权限！ ");
                return;
            }
            // The result may be null when the provider has never produced a fix;
            // updateToNewLocation ignores null.
            Location location = mLocationManager.getLastKnownLocation(pProvider);// 获取最新的位置信息
            updateToNewLocation(location);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    private void execJavaScript(String js) {
        try {
            Logs.add(tag, js);
            // Each script is logged first and then run in the page. The script's return value is
            // discarded.
            web_view.evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            timer.cancel();
            timer = null;
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorEventListener);
            }
            if (mLocationManager != null) {
                // Stops both live position updates and satellite status callbacks. Any exception
                // raised here is caught and logged.
                mLocationManager.removeUpdates(locationListener);
                mLocationManager.unregisterGnssStatusCallback(gnssCallback);
            }
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * Methods callable from page JavaScript as control.showVip(), control.pointAdd(title, value)
     * and control.pointDel(id).
     */
    public class JsInterface {
        @JavascriptInterface
        public void showVip() {
            try {
                showVipAlert();
            } catch (Exception ex) {
                Logs.add(tag, ex);
            }
        }

        @JavascriptInterface
        public void pointAdd(String title, String value) {
            try {
                String ret = new Data(mContext).Add(title, value);
                // A non-empty result string from Data.Add causes the points to be resent to the
                // page and the result to be shown. An empty result does neither.
                if (ret != "") {
                    sentData();
                    ShowAlert(ret);
                }
            } catch (Exception ex) {
                Logs.add(tag, ex);
            }
        }

        @JavascriptInterface
        public void pointDel(String id) {
            try {
                String ret = new Data(mContext).Delete(id);
                // Same rule as pointAdd: a non-empty result from Delete refreshes the page's
                // points and is shown to the user.
                if (ret != "") {
                    sentData();
                    ShowAlert(ret);
                }
            } catch (Exception ex) {
                Logs.add(tag, ex);
            }
        }
    }

    //GPS定位监听
    private LocationListener locationListener = new LocationListener() {
        // 位置发生改变后调用
        public void onLocationChanged(Location location) {
            // Each live fix is pushed to the page at once and also stored for the once-a-second
            // replay.
            updateToNewLocation(location);
        }

        // 位置状态改变
        public void onStatusChanged(String provider, int status, Bundle extras) {
            try {
                String ret = "";
                // Only these three provider statuses produce a message. Any other value leaves ret
                // empty, so nothing is sent to the page.
                switch (status) {
                    case LocationProvider.OUT_OF_SERVICE:
                        ret = "当前GPS状态为服务区外状态";
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        ret = "当前GPS状态为暂停服务状态";
                        break;
                    case LocationProvider.AVAILABLE:
                        ret = "当前GPS状态为可见状态";
                        break;
                }
                if (!ret.equalsIgnoreCase("")) {
                    execJavaScript("state('" + ret + "');");
                }
            } catch (Exception ex) {
                Logs.add(tag, ex);
            }
        }

        // 位置提供器可用
        public void onProviderEnabled(String provider) {
            // 如果位置提供器可用，则立即获取最新的位置信息
            requestLocation();
        }

        // 位置提供器不再可用
        public void onProviderDisabled(String provider) {
            // Only alerts the user; the registered listeners stay in place, and onProviderEnabled
            // pushes a fix again once the provider is back on.
            ShowAlert(" 定位已停止！ ");
        }
    };
}
