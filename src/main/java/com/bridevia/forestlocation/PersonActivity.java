/*
 * Runs the personal account screen. onCreate binds each menu row to a click handler, and most of
 * them first call checkLogin and fall back to showLogin when the user is not logged in. iniUser
 * reads a fresh User and sets the code and membership labels, and it also shows or hides the
 * membership, logout and account-deletion rows. iniUser runs once in onCreate and again in every
 * onResume, so the screen follows the stored User state whenever it returns to the front. The sync
 * row runs Data upload or download on a new thread, and logout clears the stored "flag" and "user"
 * settings before redrawing through iniUser.
 */
package com.bridevia.forestlocation;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridevia.classes.AppUpdate;
import com.bridevia.classes.BaseActivity;
import com.bridevia.classes.Data;
import com.bridevia.classes.Logs;
import com.bridevia.classes.SettingHelper;
import com.bridevia.classes.StaticClass;
import com.bridevia.classes.User;

public class PersonActivity extends BaseActivity {
    /**
     * layout_vip1, layout_vip2, layout_destory and layout_logout are the rows whose visibility
     * iniUser switches by login and membership state; the rest stay visible.
     */
    LinearLayout layout_user, layout_map, layout_wechat, layout_policy, layout_privacy,
            layout_sync, layout_update, layout_logout, layout_destory,layout_vip1,layout_vip2,layout_userinfo;
    ImageView img_head;
    TextView txt_flag,txt_vip;

    View view_statusbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            tag = "PersonActivity";
            mContext = this;
            setting = new SettingHelper(mContext);

            setContentView(R.layout.activity_person);

            view_statusbar = findViewById(R.id.view_statusbar);
            ViewGroup.LayoutParams params = view_statusbar.getLayoutParams();
            params.height = StaticClass.statusBarHeight;
            view_statusbar.setLayoutParams(params);

            layout_user = findViewById(R.id.layout_user);
            // When logged in, tapping the user row opens the same VipActivity as the two
            // membership rows.
            layout_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!checkLogin()){
                        showLogin();
                    } else{
                        startVip();
                    }
                }
            });
            // A long press writes user.flag into txt_flag, replacing the user.code that iniUser
            // shows there until the next iniUser call. Returning false leaves the long click
            // unconsumed, so the row's click handler can still run when the finger lifts.
            layout_user.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try{
                        if(!checkLogin()){
                            showLogin();
                        } else{
                            User user=new User(mContext);
                            txt_flag.setText(user.flag);
                        }
                    }catch (Exception ex){
                        Logs.add(tag,ex);
                    }
                    return false;
                }
            });

            // These views must be bound before iniUser runs near the end of onCreate, since
            // iniUser writes to them directly; the listeners above only touch them later, on user
            // input.
            img_head = findViewById(R.id.img_head);
            txt_flag = findViewById(R.id.txt_flag);
            txt_vip = findViewById(R.id.txt_vip);

            layout_vip1 = findViewById(R.id.layout_vip1);
            layout_vip1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!checkLogin()){
                        showLogin();
                    } else{
                        startVip();
                    }
                }
            });

            layout_vip2 = findViewById(R.id.layout_vip2);
            layout_vip2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!checkLogin()){
                        showLogin();
                    } else{
                        startVip();
                    }
                }
            });

            layout_userinfo = findViewById(R.id.layout_userinfo);
            layout_userinfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        if(!checkLogin()){
                            showLogin();
                        } else{
                            User user = new User(mContext);
                            // Which alert appears depends on user.login as it reads when this
                            // callback runs on the same User object, not on the value it had when
                            // the row was tapped.
                            user.Load(new User.LoginCallback() {
                                @Override
                                public void success() {
                                    if (user.login) {
                                        ShowAlert("完成");
                                    }else{
                                        ShowAlert("失败");
                                    }
                                }
                            });
                        }

                    }catch (Exception ex){
                        Logs.add(tag,ex);
                    }
                }
            });

            layout_map = findViewById(R.id.layout_map);
            layout_map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The confirm button copies the shown contact ID to the clipboard as plain
                        // text, and the cancel button only closes the dialog.
                        ShowConfirm("提示", "地图未授权，请联系管理员微信：13000000000", "复制微信号", "取消", new ConfirmCallback() {
                            @Override
                            public void comfirn() {
                                try {
                                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    if (clipboard != null) {
                                        ClipData clip = ClipData.newPlainText("text", "13000000000");
                                        clipboard.setPrimaryClip(clip);
                                    }
                                    // The toast is shown after the clipboard step whether or not
                                    // the clipboard service was obtained.
                                    ShowToast("微信号已复制");
                                } catch (Exception ex) {
                                    Logs.add(tag, ex);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            });
            // Long press marks the map as authorized locally
            layout_map.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        setting.putSetting("map", "1");
                        ShowAlert("地图已授权，请继续使用");
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                    // Returning false here too leaves the long press unconsumed, so the row's
                    // click handler, with its unauthorized-map dialog, can also run on release.
                    return false;
                }
            });
            layout_wechat = findViewById(R.id.layout_wechat);
            layout_wechat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ShowAlert("如有任何问题，请联系管理员微信：13000000000");
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            });

            layout_policy = findViewById(R.id.layout_policy);
            layout_policy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The page address is passed to WebActivity as the "url" extra. The
                        // privacy row below does the same with its own page.
                        Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("url","https://files.example/files/app/林区定位-用户协议.html");
                        mContext.startActivity(intent);
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            });

            layout_privacy = findViewById(R.id.layout_privacy);
            layout_privacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("url","https://files.example/files/app/林区定位-隐私协议.html");
                        mContext.startActivity(intent);
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            });

            layout_sync = findViewById(R.id.layout_sync);
            layout_sync.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        // The message warns that both actions overwrite data: upload replaces
                        // cloud data with local data, and download replaces local data with cloud
                        // data. The positive button is upload and the negative button is download.
                        builder.setMessage("此操作会覆盖云端或本地数据，请谨慎操作！\n上传：使用本地数据覆盖云端数据\n下载：使用云端数据覆盖本地数据");
                        builder.setTitle("提示");
                        builder.setPositiveButton("上传", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The upload runs off the UI thread. Looper.prepare gives this
                                // worker thread a Looper, which Android requires before anything
                                // that creates a Handler, such as a Toast, can run on it.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Looper.prepare();
                                        try {
                                            Data data = new Data(mContext);
                                            // Data reports the result through done(success), and
                                            // the alert text is chosen from that flag; an
                                            // exception thrown here is only logged, with no alert.
                                            data.upload(new Data.UploadCallback() {
                                                @Override
                                                public void done(boolean success) {
                                                    if (success) {
                                                        ShowAlert("已上传");
                                                    } else {
                                                        ShowAlert("上传失败");
                                                    }
                                                }
                                            });
                                        } catch (Exception ex) {
                                            Logs.add(tag, ex);
                                        }
                                    }
                                }).start();
                            }
                        });
                        builder.setNegativeButton("下载", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // This mirrors the upload branch, calling Data.download with its
                                // own callback and alerts.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Looper.prepare();
                                        try {
                                            Data data = new Data(mContext);
                                            data.download(new Data.DownlaodCallback() {
                                                @Override
                                                public void done(boolean success) {
                                                    if (success) {
                                                        ShowAlert("已下载");
                                                    } else {
                                                        ShowAlert("下载失败");
                                                    }
                                                }
                                            });
                                        } catch (Exception ex) {
                                            Logs.add(tag, ex);
                                        }
                                    }
                                }).start();
                            }
                        });
                        builder.create().show();
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            });

            layout_update = findViewById(R.id.layout_update);
            layout_update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The meaning of the second argument is set by AppUpdate.check; this row
                        // passes 1.
                        AppUpdate.check(mContext, 1);
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            });

            layout_destory = findViewById(R.id.layout_destory);
            layout_destory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if(!checkLogin()){
                            showLogin();
                        } else{
                            // Deleting the account needs a second confirmation. Confirming calls
                            // logout(), which clears the stored login and redraws the screen, and
                            // then shows the account-cancelled alert.
                            new AlertDialog.Builder(mContext)
                                    .setTitle("提示").setMessage("该操作会删除您在系统中的账号信息，包括用户标志和会员信息，请慎重操作。是否继续注销账号？")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                logout();
                                                ShowAlert("账号已注销");
                                            } catch (Exception ex) {
                                                Logs.add(tag, ex);
                                            }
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
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            });

            layout_logout = findViewById(R.id.layout_logout);
            layout_logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if(!checkLogin()){
                            showLogin();
                        } else{
                            // Logging out also needs confirmation. Confirming calls logout() and
                            // then shows the logged-out alert, and cancelling only dismisses the
                            // dialog.
                            new AlertDialog.Builder(mContext)
                                    .setTitle("提示").setMessage("是否退出登录？")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                logout();
                                                ShowAlert("已退出");
                                            } catch (Exception ex) {
                                                Logs.add(tag, ex);
                                            }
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
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            });

            // iniUser must run after every row above is bound, because it changes their visibility
            // and text.
            iniUser();
            // Lowercasing first makes the manufacturer check case-insensitive, and on a match the
            // avatar image is removed from the layout.
            if (StaticClass.getManuFactory().toLowerCase().contains("vivo")) {
                img_head.setVisibility(View.GONE);
            }

            // A logged-in user is reloaded with no callback. The screen was already drawn from the
            // stored User state by iniUser, and it is redrawn from the reloaded data on the next
            // onResume.
            if(checkLogin()){
                User user = new User(mContext);
                user.Load(null);
            }

        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    @Override
    public void onResume() {
        // iniUser runs again each time the screen returns to the front, so rows and labels follow
        // the current stored User state.
        super.onResume();
        try {
            iniUser();
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * logout() is shared by the logout and account-deletion rows. It empties the "flag" and "user"
     * settings first, builds and loads a User with no callback, and calls iniUser last so the
     * labels and rows are redrawn after the stored values are gone.
     */
    private void logout() {
        try {
            setting.putSetting("flag", "");
            setting.putSetting("user", "");
            User user = new User(mContext);
            user.Load(null);
            iniUser();
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * startVip() is shared by the user row and both membership rows, and each caller checks login
     * before calling it.
     */
    private void startVip(){
        try {
            Intent intent = new Intent(mContext, VipActivity.class);
            mContext.startActivity(intent);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    private void iniUser(){
        try {
            User user = new User(mContext);
            // When not logged in, the labels show placeholders and all four account-dependent rows
            // are hidden, leaving no membership, logout or deletion actions.
            if(!user.login){
                txt_flag.setText("未登录");
                txt_vip.setText("-");

                layout_vip1.setVisibility(View.GONE);
                layout_vip2.setVisibility(View.GONE);
                layout_destory.setVisibility(View.GONE);
                layout_logout.setVisibility(View.GONE);
            } else{
                // When logged in, the label shows user.code, while the long press on the user row
                // shows user.flag in the same place.
                txt_flag.setText(user.code);
                // A non-VIP user gets the ordinary-user text in mainblue. A VIP gets either the
                // permanent-member text (issuper) or "有效期至：" followed by user.effectdate, in the
                // warn color.
                if(!user.isvip){
                    txt_vip.setText("普通用户");
                    txt_vip.setTextColor(getResources().getColor(R.color.mainblue));
                }else{
                    if(user.issuper){
                        txt_vip.setText("永久会员");
                    }else {
                        txt_vip.setText("有效期至：" + user.effectdate);
                    }
                    txt_vip.setTextColor(getResources().getColor(R.color.warn));
                }

                // Both membership rows are hidden first, and then at most one is shown. A VIP with
                // days under 10 gets layout_vip2 (e.g. isvip, days 3). Otherwise any non-super
                // user gets layout_vip1 (e.g. isvip, days 30, not super; or not a VIP at all). A
                // super user with days 10 or more gets neither.
                layout_vip1.setVisibility(View.GONE);
                layout_vip2.setVisibility(View.GONE);
                if(user.isvip && user.days < 10){
                    layout_vip2.setVisibility(View.VISIBLE);
                }else if(!user.issuper){
                    layout_vip1.setVisibility(View.VISIBLE);
                }

                // Logged-in users always see both the deletion and logout rows, and they are
                // hidden again by the logged-out branch after logout.
                layout_destory.setVisibility(View.VISIBLE);
                layout_logout.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }
}
