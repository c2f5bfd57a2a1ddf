/*
 * A base activity that screens can extend to show toasts, alerts, confirm prompts, login or VIP
 * prompts and a progress dialog without building views on the caller's thread. Each public
 * Show/Hide method only packs its arguments into a Message with a numeric what code and posts it
 * to handler. When there are several arguments, they travel as a JSON string in Message.obj.
 * handler unpacks the message and builds the dialog on the looper of the thread that constructed
 * the activity. The only state kept between calls is the current ProgressDialog and the most
 * recent ConfirmCallback, both read back inside handleMessage. onCreate must run first, since it
 * sets mContext and setting.
 */
package com.bridevia.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.bridevia.forestlocation.LoginActivity;
import com.bridevia.forestlocation.VipActivity;

import org.json.JSONObject;

public class BaseActivity extends Activity {
    /**
     * Set to this in onCreate and null before then. A message handled before onCreate fails inside
     * handleMessage and is only logged.
     */
    public Context mContext;
    public String tag = "BaseActivity";

    public SettingHelper setting;

    /**
     * comfirn is called when the first (positive) button of a confirm dialog is pressed.
     */
    public interface ConfirmCallback {
        public void comfirn();
    }
    /**
     * Holds only the callback from the latest ShowConfirm call, so the positive button of every
     * confirm dialog still open calls whichever callback was stored last. When it is null, the
     * button just closes the dialog.
     */
    ConfirmCallback confirmCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mContext = this;
            setting = new SettingHelper(this);

        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * Builds a fresh User, which re-reads the stored settings, so the result reflects the last
     * saved user record. It is true only when that record is non-empty and parses completely.
     */
    public boolean checkLogin()
    {
        boolean login=false;
        try
        {
            User user=new User(mContext);
            login=user.login;
        }
        catch(Exception e)
        {
            Logs.add(tag, e);
        }
        return login;
    }
    public void showLogin()
    {
        try
        {
            Message msg=new Message();
            // Code 5 makes the handler show the login prompt, whose positive button opens
            // LoginActivity.
            msg.what=5;
            handler.sendMessage(msg);
        }
        catch(Exception ex)
        {
            Logs.add(tag, ex);
        }
    }
    public void showVipAlert()
    {
        try
        {
            Message msg=new Message();
            // Code 6 makes the handler show the membership prompt, whose positive button opens
            // VipActivity.
            msg.what=6;
            handler.sendMessage(msg);
        }
        catch(Exception ex)
        {
            Logs.add(tag, ex);
        }
    }
    /**
     * A null message reaches case 0 as a null obj, so toString throws there. The exception is
     * logged and no toast appears.
     */
    public void ShowToast(String message)
    {
        try
        {
            Message msg=new Message();
            msg.what=0;
            msg.obj = message;
            handler.sendMessage(msg);
        }
        catch(Exception ex)
        {
            Logs.add(tag, ex);
        }
    }

    /**
     * Uses a fixed default title and button label, and takes the same path as the three-argument
     * overload.
     */
    public void ShowAlert(String message) {
        try
        {
            ShowAlert("提示",message,"确定");
        }
        catch(Exception ex)
        {
            Logs.add(tag, ex);
        }
    }

    /**
     * JSONObject.put with a null value drops the key. So a null title, message or button label
     * makes getString throw in case 1, and no alert is shown.
     */
    public void ShowAlert(String title, String message, String btn) {
        try
        {
            JSONObject data=new JSONObject();
            data.put("title",title);
            data.put("message",message);
            data.put("btn",btn);

            Message msg=new Message();
            msg.what=1;
            msg.obj = data.toString();
            handler.sendMessage(msg);
        }
        catch(Exception ex)
        {
            Logs.add(tag, ex);
        }
    }
    public void ShowConfirm(String title, String message,String btn1,String btn2,ConfirmCallback callback){
        try {
            // Stored before the message is posted, so the field is already set by the time the
            // dialog exists and its button can be pressed.
            this.confirmCallback=callback;

            JSONObject data = new JSONObject();
            data.put("title", title);
            data.put("message", message);
            data.put("btn1",btn1);
            data.put("btn2",btn2);

            Message msg = new Message();
            msg.what = 7;
            msg.obj = data.toString();
            handler.sendMessage(msg);
        }
        catch(Exception ex)
        {
            Logs.add(tag, ex);
        }
    }
    /**
     * The single progress dialog for this activity. Case 3 creates it, case 4 dismisses it and
     * sets it back to null, and both run on the handler's thread.
     */
    ProgressDialog dialog = null;

    /**
     * Repeated calls reuse one dialog instead of stacking new ones; see case 3 for when the title
     * and message are replaced.
     */
    public void ShowDialog(String title, String message) {
        try {
            JSONObject data = new JSONObject();
            data.put("title", title);
            data.put("message", message);

            Message msg = new Message();
            msg.what = 3;
            msg.obj = data.toString();
            handler.sendMessage(msg);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * If no dialog exists, case 4 only sets the field to null again, so extra calls are harmless
     * no-ops.
     */
    public void HideDialog() {
        try {
            Message msg = new Message();
            msg.what = 4;
            handler.sendMessage(msg);
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    /**
     * Created with no Looper argument, so it binds to the looper of the thread running the field
     * initializer when the activity is constructed. Any exception inside handleMessage is caught
     * by the outer try and only logged.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {

                // Codes used by this class's methods: 0 toast, 1 one-button alert, 3 show
                // progress, 4 hide progress, 5 login prompt, 6 membership prompt, 7 two-button
                // confirm.
                switch (msg.what) {
                    case 0:
                        Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        // Re-parses the JSON string built in ShowAlert; a missing key throws here
                        // and skips the dialog.
                        JSONObject data=new JSONObject(msg.obj.toString());
                        String title=data.getString("title");
                        String message=data.getString("message");
                        String btn=data.getString("btn");
                        new AlertDialog.Builder(mContext).setTitle(title).setMessage(message)
                                .setPositiveButton(btn, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                        break;
                    case 2:
                        new AlertDialog.Builder(mContext).setTitle("提示").setMessage("需要登录后才能进行下一步操作")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try
                                        {
                                            Intent intent=new Intent(mContext, LoginActivity.class);
                                            startActivity(intent);
                                        }
                                        catch(Exception ex)
                                        {
                                            Logs.add(tag, ex);
                                        }
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
                        break;
                    case 3:
                        JSONObject data1 = new JSONObject(msg.obj.toString());
                        String title1 = data1.getString("title");
                        String message1 = data1.getString("message");
                        // Three outcomes: with no dialog, a non-cancelable indeterminate one is
                        // created. With one showing, its text is replaced. With one that exists
                        // but is hidden, it keeps its old title and message and is simply shown
                        // again.
                        if (dialog == null) {
                            dialog = ProgressDialog.show(mContext, title1, message1, true, false);
                        } else if (dialog.isShowing()) {
                            dialog.setTitle(title1);
                            dialog.setMessage(message1);
                        }
                        dialog.show();
                        break;
                    case 4:
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Cleared even when nothing was showing, so the next case 3 always builds
                        // a new dialog.
                        dialog = null;
                        break;
                    case 5:
                        new AlertDialog.Builder(mContext).setTitle("提示").setMessage("需要登录后才能进行下一步操作")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try
                                        {
                                            Intent intent=new Intent(mContext, LoginActivity.class);
                                            startActivity(intent);
                                        }
                                        catch(Exception ex)
                                        {
                                            Logs.add(tag, ex);
                                        }
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
                        break;
                    case 6:
                        new AlertDialog.Builder(mContext).setTitle("提示").setMessage("需要开通会员才能进行下一步操作")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try
                                        {
                                            Intent intent=new Intent(mContext, VipActivity.class);
                                            startActivity(intent);
                                        }
                                        catch(Exception ex)
                                        {
                                            Logs.add(tag, ex);
                                        }
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
                        break;
                    case 7:
                        JSONObject data2=new JSONObject(msg.obj.toString());
                        String title2=data2.getString("title");
                        String message2=data2.getString("message");
                        String btn1=data2.getString("btn1");
                        String btn2=data2.getString("btn2");
                        // Only the positive button runs the stored callback; the negative button
                        // just dismisses.
                        new AlertDialog.Builder(mContext).setTitle(title2).setMessage(message2)
                                .setPositiveButton(btn1, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            if(confirmCallback!=null)
                                                confirmCallback.comfirn();
                                        } catch (Exception e) {
                                            Logs.add(tag, e);
                                        }
                                    }
                                }).setNegativeButton(btn2, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
                        break;
                }
            } catch (Exception ex) {
                Logs.add(tag, ex);
            }
        }
    };

    /**
     * The parameter shadows the field, and the call casts it to Activity. Passing any other
     * Context throws ClassCastException, which is logged, and no browser opens.
     */
    public void openWebbrowser(Context mContext, String url)
    {
        try
        {
            Intent intent=new Intent();
            // The action string equals Intent.ACTION_VIEW, so the system picks an app that can
            // view the URI, typically a browser for http or https.
            intent.setAction("android.intent.action.VIEW");
            Uri content_url=Uri.parse(url);
            intent.setData(content_url);
            ((Activity)mContext).startActivity(intent);
        }
        catch(Exception ex)
        {
            Logs.add(tag, ex);
        }
    }
}
