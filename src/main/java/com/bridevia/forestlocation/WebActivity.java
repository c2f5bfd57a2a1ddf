/*
 * Shows a full-screen WebView below a status bar spacer and loads the address passed in the
 * starting intent. All setup runs inside one try, so a failure is logged instead of crashing the
 * activity, and the steps after it are skipped.
 */
package com.bridevia.forestlocation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bridevia.classes.BaseActivity;
import com.bridevia.classes.Logs;
import com.bridevia.classes.SettingHelper;
import com.bridevia.classes.StaticClass;

public class WebActivity extends BaseActivity {

    //控件
    View view_statusbar;
    WebView web_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            //activity
            tag = "WebActivity";
            mContext = this;

            //设置
            setting = new SettingHelper(mContext);

            //页面
            setContentView(R.layout.activity_web);

            //顶部状态栏
            view_statusbar = findViewById(R.id.view_statusbar);
            ViewGroup.LayoutParams layoutParams = view_statusbar.getLayoutParams();
            layoutParams.height = StaticClass.statusBarHeight;
            view_statusbar.setLayoutParams(layoutParams);

            //web
            web_view = findViewById(R.id.web_view);

            //接受url
            Intent intent = getIntent();
            // The caller must put the address under the "url" extra; it is loaded exactly as
            // given, with no check or rewrite.
            String url = intent.getStringExtra("url");
            web_view.loadUrl(url);

        } catch (Exception e) {
            Logs.add(tag, e);
        }
    }
}
