/*
 * Shows a payment link built from the stored user flag, opens it in the system browser or copies
 * it, and on request copies a contact id or opens a referral page. onCreate first puts the long
 * link in the url field and the text box. A background thread then asks a shortening service for a
 * short form and, on the UI thread, swaps both the text box and the field. The click handlers read
 * url only when clicked, so they use whichever link is current at that moment.
 */
package com.bridevia.forestlocation;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bridevia.classes.BaseActivity;
import com.bridevia.classes.Logs;
import com.bridevia.classes.SettingHelper;
import com.bridevia.classes.StaticClass;
import com.bridevia.classes.User;

import java.net.URLEncoder;

public class VipActivity extends BaseActivity {

    //控件
    EditText edt_link;
    TextView txt_flag;
    Button btn_pay;
    Button btn_copy;
    TextView txt_wechat;
    TextView txt_present;
    View view_statusbar;

    //数据
    String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every setup step sits in one try, so an exception in any of them is logged and every
        // step after it is skipped, which leaves later views without listeners.
        try {

            //activity
            tag = "VipActivity";
            mContext = this;

            //设置
            setting = new SettingHelper(mContext);

            //界面
            setContentView(R.layout.activity_vip);

            //顶部状态栏
            view_statusbar = findViewById(R.id.view_statusbar);
            // The spacer takes the shared status bar height, and the params are set back with
            // setLayoutParams so the view lays out again at the new size.
            ViewGroup.LayoutParams layoutParams = view_statusbar.getLayoutParams();
            layoutParams.height = StaticClass.statusBarHeight;
            view_statusbar.setLayoutParams(layoutParams);

            //链接
            edt_link = findViewById(R.id.edt_link);
            // The flag and the product name go into the query as raw text; this long form stays in
            // use unless the shortening thread below replaces it.
            url = "https://pay.example/payment/PayStart.aspx?flag="+new User(mContext).flag+"&product=林区定位&type=1";
            edt_link.setText(url);

            //付款标志
            txt_flag = findViewById(R.id.txt_flag);
            txt_flag.setText("用户标志："+new User(mContext).flag);

            //付款按钮
            btn_pay = findViewById(R.id.btn_pay);
            btn_pay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        //转到网络
                        openWebbrowser(url);

                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                }
            });

            //复制按钮
            btn_copy = findViewById(R.id.btn_copy);
            btn_copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The link is copied before the browser opens. Because copy and openWebbrowser
                    // each catch their own errors, the alert is still shown even if either of them
                    // fails.
                    try {

                        //复制到剪切板
                        copy(url);

                        //转到网络
                        openWebbrowser(url);

                        //提示
                        ShowAlert("已复制链接");

                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                }
            });

            //微信
            txt_wechat = findViewById(R.id.txt_wechat);
            txt_wechat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        //复制到剪切板
                        copy("example_wechat");

                        //提示
                        ShowAlert("已复制微信号");

                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                }
            });

            //推荐记录
            txt_present = findViewById(R.id.txt_present);
            txt_present.setPaintFlags(txt_present.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            txt_present.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        //网址
                        String url = "https://short.example/present.aspx?flag="+new User(mContext).flag+"&product=林区定位";
                        openWebbrowser(url);

                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                }
            });

            //线程
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        //链接
                        final String result = StaticClass.getHttp("https://short.example/api.aspx?t=0&k=YOUR_API_KEY&u="+urlEncoded(url));
                        // Only a reply that starts with the shortener's own address is accepted;
                        // any other text leaves the long link in place, and a null reply throws
                        // here and is logged below.
                        if (result.startsWith("https://short.example")){
                            //界面只能在主线程更新
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Both writes happen on the UI thread, where the click
                                        // handlers also run, so every click after this point uses
                                        // the short link.
                                        edt_link.setText(result);
                                        url = result;
                                    } catch (Exception e) {
                                        Logs.add(tag, e);
                                    }
                                }
                            });
                        }

                    } catch (Exception e) {
                        Logs.add(tag, e);
                    }
                }
            }).start();

            //登录用户，刷新一下数据
            new User(mContext).Load(null);

        } catch (Exception e) {
            Logs.add(tag, e);
        }
    }

    /**
     * 复制
     * @param content 内容
     */
    private void copy(String content){
        try {

            //剪贴板管理器
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // getSystemService can return null, and in that case the copy is skipped without any
            // alert or log.
            if (cmb != null){
                cmb.setPrimaryClip(ClipData.newPlainText("text", content));
            }

        } catch (Exception e) {
            Logs.add(tag, e);
        }
    }

    /**
     * 用系统浏览器打开链接
     * @param url 地址
     */
    private void openWebbrowser(String url){
        try {

            // An implicit VIEW intent lets the system choose a browser; if no app can handle it,
            // startActivity throws and the error is only logged.
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            startActivity(intent);

        } catch (Exception e) {
            Logs.add(tag, e);
        }
    }

    /**
     * urlEncoded编码
     * @param res 字符串
     * @return Urlencoded字符串
     */
    public static String urlEncoded(String res) {
        // Null and empty input both return an empty string without encoding. Otherwise URLEncoder
        // turns spaces into plus signs and reserved characters into percent escapes, so a b&c
        // becomes a+b%26c. Any failure prints the trace and also returns an empty string.
        if (res == null || res.equals(""))
            return "";
        try {
            String code = new String(res.getBytes(), "UTF-8");
            res = URLEncoder.encode(code, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            res = "";
        }
        return res;
    }
}
