/*
 * Collects a username and password, checks that both are non-empty and that the policy box is
 * ticked, then stores a settings value "flag" and starts User.Load. The flag is built from the
 * username and part of the MD5.get result for the password. On Load's success callback the screen
 * calls Data.sync, hides the progress dialog and closes itself. A mode field, toggled by tapping
 * txt_info, switches the wording between login and registration through iniMode. Two links open
 * the user agreement and the privacy policy in WebActivity.
 */
package com.bridevia.forestlocation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bridevia.classes.BaseActivity;
import com.bridevia.classes.Data;
import com.bridevia.classes.Logs;
import com.bridevia.classes.MD5;
import com.bridevia.classes.SettingHelper;
import com.bridevia.classes.User;

public class LoginActivity extends BaseActivity {

    TextView txt_name;
    EditText edt_username;
    EditText edt_password;
    TextView txt_info;
    Button btn_login;
    CheckBox cb_policy;
    TextView txt_policy;
    TextView txt_privacy;

    /**
     * 0 shows login wording and 1 shows registration wording; iniMode leaves the labels unchanged
     * for any other value. The button handler runs the same steps whatever the mode is.
     */
    int mode=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            // tag, mContext and setting are not declared here, so they come from BaseActivity;
            // they are set before any view work so Logs.add and the click handlers can use them.
            tag="LoginActivity";
            mContext=this;

            setting=new SettingHelper(mContext);

            setContentView(R.layout.activity_login);

            txt_name=findViewById(R.id.txt_name);
            edt_username=findViewById(R.id.edt_username);
            edt_password=findViewById(R.id.edt_password);
            txt_info=findViewById(R.id.txt_info);
            txt_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // Each tap flips mode between 0 and 1, then iniMode rewrites the title,
                        // the hint and the button caption to match.
                        if(mode==0){
                            mode=1;
                        }else{
                            mode=0;
                        }
                        iniMode();
                    }catch(Exception e){
                        Logs.add(tag,e);
                    }
                }
            });
            btn_login=findViewById(R.id.btn_login);
            btn_login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // Checks run in the order username, password, policy box; the first one
                        // that fails shows its alert and stops, so an empty username is reported
                        // even when the password is also empty.
                        String username=edt_username.getText().toString();
                        if(username.length()==0){
                            ShowAlert("用户名不能为空");
                            return;
                        }
                        String password=edt_password.getText().toString();
                        if(password.length()==0){
                            ShowAlert("密码不能为空");
                            return;
                        }
                        // cb_policy is assigned further down in onCreate; this listener reads the
                        // field only when clicked, after onCreate has finished, so it is set by
                        // then.
                        if(!cb_policy.isChecked()){
                            ShowAlert("请先同意用户协议和数据隐私协议");
                            return;
                        }
                        // The flag is the username followed by the first five characters of the
                        // MD5.get result, e.g. user "ann" with a result starting "abcde" gives
                        // "annabcde". A result shorter than five characters makes substring throw,
                        // which the catch below logs without showing the dialog.
                        password= MD5.get(password);
                        String flag=username+password.substring(0,5);
                        // Written before User.Load is started, so the value is already in settings
                        // when Load runs.
                        setting.putSetting("flag",flag);
                        ShowDialog("提示","正在加载");
                        // Only a success callback is given; the dialog is hidden and the activity
                        // closed only from there, after Data.sync has been called.
                        new User(mContext).Load(new User.LoginCallback() {
                            @Override
                            public void success() {
                                try{
                                    Data data=new Data(mContext);
                                    data.sync();
                                    HideDialog();
                                    finish();
                                }catch(Exception e){
                                    Logs.add(tag,e);
                                }
                            }
                        });
                    }catch(Exception e){
                        Logs.add(tag,e);
                    }
                }
            });

            cb_policy=findViewById(R.id.cb_policy);
            txt_policy=findViewById(R.id.txt_policy);
            txt_policy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // Both policy links open WebActivity with a fixed page address passed as
                        // the "url" extra.
                        Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("url","https://content.vendor.example/files/林区定位-用户协议.html");
                        startActivity(intent);
                    }catch(Exception e){
                        Logs.add(tag,e);
                    }
                }
            });
            txt_privacy=findViewById(R.id.txt_privacy);
            txt_privacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("url","https://content.vendor.example/files/林区定位-隐私协议.html");
                        startActivity(intent);
                    }catch(Exception e){
                        Logs.add(tag,e);
                    }
                }
            });

            // Called last because it writes to txt_name, txt_info and btn_login, which must
            // already be found; with mode at 0 it sets the initial login wording.
            iniMode();
        }catch(Exception e){
            Logs.add(tag,e);
        }
    }
    private void iniMode(){
        try{
            switch (mode){
                case 0:
                    txt_name.setText("用户登录");
                    txt_info.setText("没有账号？点这里进行注册");
                    btn_login.setText("登录");
                    break;
                case 1:
                    txt_name.setText("用户注册");
                    txt_info.setText("已有账号？点这里进行登录");
                    btn_login.setText("注册");
                    break;
            }
        }catch(Exception e){
            Logs.add(tag,e);
        }
    }
}
