/*
 * Runs a compass calibration screen. onCreate sizes a status-bar spacer and then registers one
 * shared listener for the accelerometer and magnetic field sensors. The listener acts only on
 * accuracy changes. A high-accuracy report unregisters it and shows a dialog whose button closes
 * the screen, and any lower report shows a prompt to calibrate. onDestroy unregisters the listener
 * so it does not outlive the activity.
 */
package com.bridevia.forestlocation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.bridevia.classes.BaseActivity;
import com.bridevia.classes.Logs;
import com.bridevia.classes.SettingHelper;
import com.bridevia.classes.StaticClass;

public class NavCorrectActivity extends BaseActivity {
    View view_statusbar;
    SensorManager sensorManager;
    Sensor sensor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            tag = "NavCorrectActivity";
            mContext = this;
            setting = new SettingHelper(mContext);

            setContentView(R.layout.activity_navcorrect);

            view_statusbar = findViewById(R.id.view_statusbar);
            // The spacer takes the shared StaticClass.statusBarHeight so content starts below the
            // system status bar, and the params must be set back on the view for the new height to
            // apply.
            ViewGroup.LayoutParams params = view_statusbar.getLayoutParams();
            params.height = StaticClass.statusBarHeight;
            view_statusbar.setLayoutParams(params);

            iniSensors();

        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    private void iniSensors() {
        try {
            sensorManager = (SensorManager) mContext.getSystemService(SENSOR_SERVICE);
            // If the sensor service lookup gives null, sensor stays null and the registration
            // block below is skipped.
            if (sensorManager != null) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            }
            // Registration only happens when the device reports an orientation sensor, though the
            // sensors actually registered are the accelerometer and the magnetic field sensor.
            if (sensor != null) {
                // Both sensors feed the same listener, so an accuracy change from either one can
                // trigger the dialogs below.
                sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
                sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }

    SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // SENSOR_STATUS_ACCURACY_HIGH is the top accuracy status, so this matches only high
            // accuracy; low, medium and unreliable reports all take the else branch.
            if (accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                // One report is enough: later ones, from either sensor, would stack more dialogs.
                sensorManager.unregisterListener(this);
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage("指南针已校准");
                builder.setTitle("提示");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Dismissing also finishes the activity, so confirming the calibration
                        // message leaves this screen.
                        finish();
                    }
                });
                builder.create().show();
            } else {
                ShowAlert("请校准指南针");
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The manager is null if the service lookup failed in iniSensors, and the listener may
            // already have removed itself after a high-accuracy report.
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorEventListener);
            }
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }
}
