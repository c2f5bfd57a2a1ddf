/*
 * Home screen that shows the device model, the Android version, and whether an orientation sensor,
 * the GPS provider and the network are available. Those labels refresh every second: a Timer
 * thread posts message 1 to a main-thread Handler, which calls iniData. The start button checks
 * login, then GPS, then the two location permissions through EasyPermissions before opening
 * LocationActivity. At startup it also checks for an app update, schedules Data.analysis and
 * Data.sync, loads the user if logged in, and fetches a daily notice and an ad on worker threads.
 * Settings keys "network", "ad" and "notice" hold a network toggle and the last day the ad and the
 * notice were shown.
 */
package com.bridevia.forestlocation;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.bridevia.classes.AppUpdate;
import com.bridevia.classes.BaseActivity;
import com.bridevia.classes.Data;
import com.bridevia.classes.Logs;
import com.bridevia.classes.SettingHelper;
import com.bridevia.classes.StaticClass;
import com.bridevia.classes.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    View view_statusbar;
    TextView txt_phone_model;
    TextView txt_android_verson;
    TextView txt_sensor;
    TextView txt_gps;
    TextView txt_network;
    Button btn_start;
    Button btn_person;
    TextView txt_info;

    TextView btn_finelocation;
    TextView btn_tracklocation;

    /**
     * Ticks every second from onCreate until onDestroy cancels it. Its task runs on the Timer's
     * own thread, so it only posts a message rather than touching views.
     */
    Timer timer=new Timer();

    //Ad
    RelativeLayout layout_ad;
    TextView txt_close;
    ImageView img_ad;
    TextView txt_ad;
    /**
     * Filled by LoadAd on a worker thread and read by ShowAd and OpenAd on the main thread; each
     * stays empty until the ad JSON has been fetched.
     */
    String ad_url="";
    String ad_imageurl="";
    String ad_text="";

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and iniData may update views. Message 1 is the only one acted on; every other what value is
     * ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    iniData();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Request code passed to EasyPermissions; onPermissionsGranted opens the location screen only
     * for results carrying this code.
     */
    public int permissionCode = 1;
    /**
     * Both are needed for the location screen: asked for together, and checked again when granted.
     */
    String[] perms = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    /**
     * Holds the settings prompt built in onPermissionsDenied; nothing sets it back to null.
     */
    AlertDialog dialog=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            tag="MainActivity";
            mContext=this;
            setting=new SettingHelper(mContext);

            setContentView(R.layout.activity_main);

            // Pads the bottom of layout_menu by the navigation bar height, keeping the other three
            // paddings, so the menu is not drawn under the system navigation bar; the insets are
            // returned unconsumed.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_menu), (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), insets.bottom);
                return windowInsets;
            });

            view_statusbar=findViewById(R.id.view_statusbar);
            ViewGroup.LayoutParams layoutParam = view_statusbar.getLayoutParams();
            // Sizes the top view to StaticClass.statusBarHeight; LayoutParams heights are in
            // pixels.
            layoutParam.height = StaticClass.statusBarHeight;
            view_statusbar.setLayoutParams(layoutParam);

            txt_phone_model=findViewById(R.id.txt_phone_model);
            txt_android_verson=findViewById(R.id.txt_android_verson);
            txt_sensor=findViewById(R.id.txt_sensor);
            txt_gps=findViewById(R.id.txt_gps);
            txt_network=findViewById(R.id.txt_network);
            txt_network.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try{
                        String onLine;
                        // A long press flips the stored "network" setting: empty or "0" becomes
                        // "1", and anything else becomes "0", with an alert naming the new state.
                        // Returning false leaves the event unconsumed.
                        String flag=setting.getSetting("network");
                        if(flag.equalsIgnoreCase("")||flag.equalsIgnoreCase("0")){
                            onLine="1";
                            ShowAlert("已开启网络状态");
                        }else{
                            onLine="0";
                            ShowAlert("已关闭网络状态");
                        }
                        setting.putSetting("network",onLine);
                    }catch(Exception e){
                        Logs.add(tag,e);
                    }
                    return false;
                }
            });

            btn_start=findViewById(R.id.btn_start);
            btn_start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // Gates run in the order login, GPS, permissions; a failing gate shows the
                        // login screen or an alert and stops, so permissions are requested only
                        // once the user is logged in with GPS switched on.
                        if(!checkLogin()){
                            showLogin();
                            return;
                        }
                        if(!gps(mContext)){
                            ShowAlert("请确保GPS可以使用！");
                            return;
                        }
                        permission();
                    }catch(Exception e){
                        Logs.add(tag,e);
                    }
                }
            });
            btn_person=findViewById(R.id.btn_person);
            btn_person.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        Intent intent = new Intent(mContext, PersonActivity.class);
                        startActivity(intent);
                    }catch(Exception e){
                        Logs.add(tag,e);
                    }
                }
            });
            txt_info=findViewById(R.id.txt_info);
            txt_info.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try{
                        // Hides the info text for the life of this activity instance; nothing here
                        // shows it again.
                        txt_info.setVisibility(View.GONE);
                    }catch(Exception e){
                        Logs.add(tag,e);
                    }
                    return false;
                }
            });

            btn_finelocation=findViewById(R.id.btn_finelocation);
            btn_finelocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        openWebbrowser(mContext,"https://downloads.vendor.example/webserver/download.aspx?package=com.bridevia.finelocation");
                    }catch(Exception e){
                        Logs.add(tag,e);
                    }
                }
            });
            btn_tracklocation=findViewById(R.id.btn_tracklocation);
            btn_tracklocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        openWebbrowser(mContext,"https://downloads.vendor.example/webserver/download.aspx?package=com.bridevia.tracklocation");
                    }catch(Exception e){
                        Logs.add(tag,e);
                    }
                }
            });
            // Both download buttons are hidden when the lowercased device brand contains one fixed
            // brand name.
            if(Build.BRAND.toLowerCase().contains("honor")){
                btn_finelocation.setVisibility(View.GONE);
                btn_tracklocation.setVisibility(View.GONE);
            }

            // Ad
            layout_ad=findViewById(R.id.layout_ad);
            txt_close=findViewById(R.id.txt_close);
            img_ad=findViewById(R.id.img_ad);
            txt_ad=findViewById(R.id.txt_ad);
            // The ad panel stays hidden until ShowAd decides to display it.
            layout_ad.setVisibility(View.GONE);
            txt_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CloseAd();
                }
            });
            // Tapping the image or the text opens ad_url and then hides the panel; the close label
            // only hides it.
            img_ad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenAd();
                }
            });
            txt_ad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenAd();
                }
            });


            // Fills the status labels at once. The timer below also fires at delay 0 and then
            // every 1000 ms, e.g. at 0, 1000 and 2000 ms after scheduling.
            iniData();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    try{
                        // The Timer thread must not touch views, so it hands off to handler
                        // instead of calling iniData.
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                    }catch(Exception e){
                        Logs.add(tag,e);
                    }
                }

            };
            timer.scheduleAtFixedRate(timerTask, 0, 1000);

            // Check update
            AppUpdate.check(mContext,0);

            // Delay 2 seconds run Data().analysis()
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    try{
                        Data data=new Data(mContext);
                        data.analysis();
                    }catch(Exception e){
                        Logs.add(tag,e);
                    }
                }
            }, 2000);

            // Delay 5 seconds run Data().sync()
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    try{
                        Data data=new Data(mContext);
                        data.sync();
                    }catch(Exception e){
                        Logs.add(tag,e);
                    }
                }
            }, 5000);

            // Refreshes the user only when already logged in; the null callback means nothing
            // follows on completion.
            if(checkLogin()){
                new User(mContext).Load(null);
            }

            // Both methods fetch on worker threads, so onCreate returns without waiting for the
            // network.
            loadNotice();
            LoadAd();
        }catch(Exception e){
            Logs.add(tag,e);
        }
    }

    /**
     * Fetches the ad JSON on a new thread. A response that is not JSON, or a missing "url",
     * "imageurl" or "text" key, throws; the exception is logged and ShowAd is not posted.
     */
    private void LoadAd(){
        try{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        String url="https://content.vendor.example/ad/ad.json";
                        String message=StaticClass.getHttp(url);
                        JSONObject jsonObject=new JSONObject(message);
                        // An empty "url" means there is no ad: the fields stay empty and ShowAd is
                        // never posted.
                        if(!jsonObject.getString("url").isEmpty()){
                            ad_url=jsonObject.getString("url");
                            ad_imageurl=jsonObject.getString("imageurl");
                            ad_text=jsonObject.getString("text");

                            // ShowAd touches views, so it is posted to the main looper and runs
                            // 2000 ms after the fetch finishes.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
                                public void run() {
                                    try{
                                        ShowAd();
                                    }catch(Exception e){
                                        Logs.add(tag,e);
                                    }
                                }
                            }, 2000);
                        }
                    }catch(Exception e){
                        Logs.add(tag,e);
                    }
                }
            }).start();
        }catch(Exception e){
            Logs.add(tag,e);
        }
    }

    /**
     * Shows the ad panel at most once per calendar day. A VIP user or an empty image address
     * closes the panel. Otherwise today's yyyy-MM-dd string is compared with the one stored under
     * "ad".
     */
    private void ShowAd(){
        try{
            if(new User(mContext).isvip){
                CloseAd();
                return;
            }
            if(ad_imageurl.isEmpty()){
                CloseAd();
                return;
            }

            SimpleDateFormat simpleDateFormatYMD=new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            String yyMMdd=simpleDateFormatYMD.format(new Date());
            // Already shown today: the panel becomes INVISIBLE, which keeps its layout space,
            // unlike the GONE used by CloseAd.
            if(setting.getSetting("ad").equalsIgnoreCase(yyMMdd)){
                layout_ad.setVisibility(View.INVISIBLE);
                return;
            }
            // Today's date is saved before the image loads, so the day counts as used even if
            // Glide fails to load the picture.
            setting.putSetting("ad",yyMMdd);

            // Glide loads the image into img_ad asynchronously, while the text and the panel are
            // shown right away.
            Glide.with(this).load(ad_imageurl).into(img_ad);
            txt_ad.setText(ad_text);
            layout_ad.setVisibility(View.VISIBLE);
        }catch(Exception e){
            Logs.add(tag,e);
        }
    }

    private void CloseAd(){
        try{
            layout_ad.setVisibility(View.GONE);
        }catch(Exception e){
            Logs.add(tag,e);
        }
    }
    private void OpenAd(){
        try{
            openWebbrowser(mContext,ad_url);
            CloseAd();
        }catch(Exception e){
            Logs.add(tag,e);
        }
    }

    /**
     * Fetches a notice at most once per day. The "notice" setting holds the last yyyy-MM-dd on
     * which one was shown, and this check runs on the calling thread before any worker thread is
     * started.
     */
    private void loadNotice(){
        try{
            SimpleDateFormat simpleDateFormatYMD=new SimpleDateFormat("yyyy-MM-dd");
            String date=simpleDateFormatYMD.format(new Date());
            if(setting.getSetting("notice").contentEquals(date)){
                return;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        String url="https://notices.vendor.example/config/data?name=APP-林区定位-公告";
                        String message=StaticClass.getHttp(url);
                        JSONObject jsonObject=new JSONObject(message);
                        // Only a "success" result shows the notice and stores today's date, so a
                        // failed or unsuccessful response is retried on the next launch.
                        if(jsonObject.getString("result").contentEquals("success")){
                            String notice=jsonObject.getString("data");
                            ShowAlert("公告",notice,"确定");
                            setting.putSetting("notice", date);
                        }
                    }catch(Exception e){
                        Logs.add(tag,e);
                    }
                }
            }).start();
        }catch(Exception e){
            Logs.add(tag,e);
        }
    }

    /**
     * Each status label shows its passing text in green, or its failing text in red. This runs
     * once from onCreate and again on every timer message.
     */
    private void iniData(){
        try{
            txt_phone_model.setText(phoneModel());
            txt_android_verson.setText(androidVerson());
            boolean b=sensor(mContext);txt_sensor.setText(b?"陀螺仪正常":"陀螺仪错误");
            txt_sensor.setTextColor(b?Color.GREEN:Color.RED);
            b=gps(mContext);txt_gps.setText(b?"GPS正常":"GPS已关闭");
            txt_gps.setTextColor(b?Color.GREEN:Color.RED);
            b=StaticClass.network(mContext);txt_network.setText(b?"网络正常":"无网络");
            txt_network.setTextColor(b?Color.GREEN:Color.RED);
        }catch(Exception e){
            Logs.add(tag,e);
        }
    }

    private String phoneModel(){
        return Build.BRAND+" "+Build.MODEL;
    }
    private String androidVerson(){
        return "Android "+Build.VERSION.RELEASE;
    }
    /**
     * True when the system reports a default TYPE_ORIENTATION sensor, false when getDefaultSensor
     * returns null.
     */
    private boolean sensor(Context context){
        SensorManager sensorManager=(SensorManager) context.getSystemService(context.SENSOR_SERVICE);
        if(null==sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)){
            return false;
        }else{
            return true;
        }
    }
    /**
     * Reports whether the GPS provider is enabled in system settings, not whether a position fix
     * is available.
     */
    private boolean gps(Context context){
        LocationManager locationManager =(LocationManager) context.getSystemService(context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        try{
            // Stops further timer ticks so that no new refresh messages are posted after the
            // activity is destroyed.
            timer.cancel();
            timer = null;
        }catch(Exception e){
            Logs.add(tag, e);
        }
    }


    /**
     * When both permissions in perms are held, goes straight to LocationActivity. Otherwise it
     * shows an explanation dialog whose allow button asks the system through EasyPermissions and
     * whose cancel button only closes it.
     */
    private void permission(){
        try{
            //判断是否获取定位权限
            if (EasyPermissions.hasPermissions(mContext, perms)){
                //如果已经有权限，直接进入定位界面
                jump();
            }else{
                //如果没有权限，弹出提示框申请
                new AlertDialog.Builder(mContext)
                        .setTitle("申请权限")
                        .setMessage("为了获取您的实时位置，需要申请定位权限。")
                        .setPositiveButton("允许使用权限", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // mContext is this activity, so the system result comes back
                                // through onRequestPermissionsResult below.
                                EasyPermissions.requestPermissions((Activity) mContext, "应用需要进行权限授权", permissionCode, perms);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        }catch(Exception e){
            Logs.add(tag, e);
        }
    }
    private void jump(){
        try{
            Intent intent = new Intent(mContext, LocationActivity.class);
            mContext.startActivity(intent);
        }catch(Exception e){
            Logs.add(tag, e);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions splits the results and calls onPermissionsGranted for any granted
        // permissions and onPermissionsDenied for any denied ones, on mContext, which is this
        // activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,  mContext);
    }
    @Override//请求成功
    public void onPermissionsGranted(int requestCode, List<String> granted) {
        // Also called when only part of the request was granted; both permissions must be held.
        if (requestCode == permissionCode && EasyPermissions.hasPermissions(mContext, perms)) {
            jump();
        }
    }
    @Override//请求失败
    public void onPermissionsDenied(int requestCode, List<String> denied) {
        // The settings prompt is built and shown only on the first denial; because dialog is never
        // reset, later denials in the same activity instance show nothing.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("当前应用缺少权限,请去设置界面打开\n打开之后按两次返回键可回到该应用");
            // Cancel has an empty handler; the dialog closes by itself when either button is
            // pressed.
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try{
                        // Opens this app's page in system settings, so the user can grant
                        // location there.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:" + mContext.getPackageName());
                        intent.setData(uri);
                        mContext.startActivity(intent);
                    }catch(Exception e){
                        Logs.add(tag, e);
                    }
                }
            });
            dialog = builder.create();
            dialog.show();
        }
    }

}
