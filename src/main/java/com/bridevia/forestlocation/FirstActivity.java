/*
 * Acts as the launch gate for the app. On creation it reads the stored "policy" setting and either
 * shows the agreement panel or goes straight to the permission check. Agreeing stores "1", hides
 * the panel and runs that check; disagreeing stores "0" and only hides the panel, so the user
 * stays on this screen. The check forwards to MainActivity when both network permissions are held
 * and otherwise requests them. The system result passes through EasyPermissions into the granted
 * or denied callbacks: a grant leads to the same forward, and a denial opens a dialog pointing to
 * the app's settings page.
 */
package com.bridevia.forestlocation;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridevia.classes.BaseActivity;
import com.bridevia.classes.Logs;
import com.bridevia.classes.StaticClass;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class FirstActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Request code passed to requestPermissions. onPermissionsGranted forwards only when the
     * returned code equals it, so both sides stay in step through this one field.
     */
    public int permissionCode = 1;
    /**
     * Built on the first denial and then kept. It is never reset, so the denial dialog is shown at
     * most once per activity instance.
     */
    AlertDialog dialog = null;

    LinearLayout layout_policy;
    TextView txt_policy;
    TextView txt_privacy;
    Button btn_disagree;
    Button btn_agree;
    TextView txt_data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            tag = "FirstActivity";
            mContext = this;
            setContentView(R.layout.activity_first);
            StaticClass.getStatusBarHeight(this);
            layout_policy = findViewById(R.id.layout_policy);
            // Hidden until the stored setting is read below, so a user who has already agreed
            // never sees the panel appear.
            layout_policy.setVisibility(View.GONE);
            txt_policy = findViewById(R.id.txt_policy);
            txt_policy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("url", "https://docs.example/files/company/林区定位-用户协议.html");
                        startActivity(intent);
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            });
            txt_privacy = findViewById(R.id.txt_privacy);
            txt_privacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("url", "https://docs.example/files/company/林区定位-隐私协议.html");
                        startActivity(intent);
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            });
            btn_disagree = findViewById(R.id.btn_disagree);
            btn_disagree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Any value other than "1" makes the startup check show the panel again,
                        // so it reappears on the next launch.
                        setting.putSetting("policy", "0");
                        hidePolicy();
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            });
            btn_agree = findViewById(R.id.btn_agree);
            btn_agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        setting.putSetting("policy", "1");
                        hidePolicy();
                        // Runs after hidePolicy, so the panel is gone before any system prompt or
                        // the forward to MainActivity.
                        permission();
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            });
            txt_data = findViewById(R.id.txt_data);
            txt_data.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        txt_data.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                    // Returning false leaves the long press unconsumed, so other touch handling
                    // may still follow.
                    return false;
                }
            });

            String policy = setting.getSetting("policy");
            // Only the value "1" counts as agreed, compared with case ignored. Any other stored
            // value shows the panel instead of checking permissions.
            if (!policy.equalsIgnoreCase("1")) {
                showPolicy();
            } else {
                layout_policy.setVisibility(View.GONE);
                permission();
            }

        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    private void permission() {
        try {
            // Android treats both of these as normal permissions granted at install time, so
            // hasPermissions usually succeeds and the forward happens without a prompt.
            String[] perms = { Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE };
            if (EasyPermissions.hasPermissions(this, perms)) {
                jump();
            } else {
                EasyPermissions.requestPermissions(this, "应用需要进行权限授权", permissionCode, perms);
            }
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    private void jump() {
        try {
            Intent intent = new Intent(mContext, MainActivity.class);
            startActivity(intent);
            // finish() removes this activity from the back stack, so pressing back in MainActivity
            // does not return to this gate.
            finish();

        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    private void showPolicy() {
        try {
            layout_policy.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    private void hidePolicy() {
        try {
            layout_policy.setVisibility(View.GONE);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to EasyPermissions, which reports it through the granted and denied
        // callbacks below. Without this call neither callback would run.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only results for requests made with permissionCode lead to the forward.
        if (requestCode == permissionCode) {
            jump();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("当前应用缺少权限,请去设置界面打开\n打开之后按两次返回键可回到该应用");
            // The empty handler just closes the dialog and leaves the user on this screen with no
            // further action.
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // "package:" plus this app's package name targets this app's own details
                        // page in system settings.
                        settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(settingsIntent);
                    } catch (Exception ex) {
                        Logs.add(tag, ex);
                    }
                }
            });
            // Stored in the field before it is shown, so the null check above blocks a second
            // dialog.
            dialog = builder.create();
            dialog.show();
        }
    }
}
