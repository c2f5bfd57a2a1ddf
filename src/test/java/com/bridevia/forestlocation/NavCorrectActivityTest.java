package com.bridevia.forestlocation;

import static com.bridevia.forestlocation.Helpers.alert;
import static com.bridevia.forestlocation.Helpers.press;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class NavCorrectActivityTest {
    @Test
    public void lowAccuracyAsksToCalibrateAndHighAccuracyCloses() {
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        for (int type : new int[]{Sensor.TYPE_ORIENTATION, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        Robolectric.buildActivity(NavCorrectActivity.class).setup().destroy();
        assertTrue("leaving the screen stops the sensors", sensors.getListeners().isEmpty());

        NavCorrectActivity activity = Robolectric.buildActivity(NavCorrectActivity.class).setup().get();
        SensorEventListener listener = sensors.getListeners().get(0);

        listener.onAccuracyChanged(null, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertNotNull(alert("请校准指南针"));
        assertFalse(activity.isFinishing());

        listener.onAccuracyChanged(null, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        press("指南针已校准", AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
