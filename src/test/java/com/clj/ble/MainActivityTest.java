/*
 * Robolectric tests that run MainActivity against two AngleSensor objects and follow it into the
 * chart. Each test puts sensors in range and lets start() run the scan and the connects. start()
 * then builds CharacterActivity from the Intent that MainActivity started. The tests drive the
 * sensors with send, drop and restore, and read the row views in the container. The cases cover
 * angle display, ignored frames, difference mode, the connect toggle, drop and return,
 * calibration, pausing and an empty scan.
 */
package com.clj.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.clj.ble.com.SharePreferenceUtils;
import com.clj.ble.operation.CharacterActivity;
import com.linheimx.app.library.charts.LineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.AngleSensor;

/** The angle chart as the app joins it: MainActivity finds the sensors and opens the chart. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The MAC also serves as the sn under which calibration preferences are stored.
     */
    private final AngleSensor first = new AngleSensor("00:11:22:33:44:01", "Sensor1");
    private final AngleSensor second = new AngleSensor("00:11:22:33:44:02", "Sensor2");
    private ActivityController<CharacterActivity> chart;

    /**
     * idle(5) gives the looper five seconds to finish the scan and connect callbacks. The test
     * fails unless the next started activity is CharacterActivity.
     */
    private CharacterActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(5);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CharacterActivity.class.getName(), next.getComponent().getClassName());
        // The controller is kept so that tests can drive the chart's lifecycle, as in pause().
        chart = Robolectric.buildActivity(CharacterActivity.class, next).setup();
        idle(1);
        return chart.get();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The container holds two children per sensor, so row i is child 2*i; for example, the second
     * sensor's row is child 2.
     */
    private static View row(CharacterActivity activity, int i) {
        return ((LinearLayout) activity.findViewById(R.id.container)).getChildAt(2 * i);
    }

    private static String value(CharacterActivity activity, int i) {
        return ((TextView) row(activity, i).findViewById(R.id.device_value)).getText().toString();
    }

    private static ToggleButton connect(CharacterActivity activity, int i) {
        return row(activity, i).findViewById(R.id.toggleButton_connect);
    }

    /**
     * The one-second idle lets the notification be handled before a test reads the row.
     */
    private void send(AngleSensor sensor, double angle) {
        sensor.send(angle);
        idle(1);
    }

    @Test
    public void connectsBothSensorsAndShowsTheirAngles() {
        first.inRange();
        second.inRange();
        CharacterActivity activity = start();
        assertTrue(connect(activity, 0).isChecked());
        assertTrue(connect(activity, 1).isChecked());

        send(first, 30.0);
        send(second, 45.5);
        assertEquals("30.0", value(activity, 0));
        assertEquals("45.5", value(activity, 1));
        LineChart lineChart = activity.findViewById(R.id.suit_line);
        // One angle per sensor gives the first line exactly one entry, and the second line's first
        // point is 45.5.
        assertEquals(1, lineChart.getlines().getLines().get(0).getEntries().size());
        assertEquals(45.5, lineChart.getlines().getLines().get(1).getEntries().get(0).getY(), 0.01);
    }

    @Test
    public void framesOfAnotherKindLeaveTheAngleAsItWas() {
        first.inRange();
        CharacterActivity activity = start();
        send(first, 30.0);
        byte[] other = new byte[20];
        other[0] = 0x55;
        other[1] = 0x71;
        // Neither a full 20-byte frame with another second byte nor a two-byte frame is taken as
        // an angle, so 30.0 stays.
        first.notify(first.data, other);
        first.notify(first.data, new byte[]{0x55, 0x61});
        idle(1);
        assertEquals("30.0", value(activity, 0));
    }

    @Test
    public void differenceModeShowsTheChangeSinceTheLastRealtimeValue() {
        first.inRange();
        CharacterActivity activity = start();
        send(first, 30.0);
        // btn_zero switches to difference mode. 35.0 − 30.0 = 5.0, so the last realtime value is
        // the reference; after btn_realtime the raw 35.0 shows again.
        activity.findViewById(R.id.btn_zero).performClick();
        send(first, 35.0);
        assertEquals("5.0", value(activity, 0));
        activity.findViewById(R.id.btn_realtime).performClick();
        send(first, 35.0);
        assertEquals("35.0", value(activity, 0));
    }

    @Test
    public void connectToggleStopsAndRestartsOneSensor() {
        first.inRange();
        CharacterActivity activity = start();
        connect(activity, 0).performClick();
        idle(1);
        send(first, 20.0);
        // While the toggle is off the row keeps its initial "0". After toggling back on, 20.0
        // shows.
        assertEquals("0", value(activity, 0));
        connect(activity, 0).performClick();
        idle(1);
        send(first, 20.0);
        assertEquals("20.0", value(activity, 0));
    }

    @Test
    public void aDroppedSensorIsDisabledUntilItIsBack() {
        first.inRange();
        CharacterActivity activity = start();
        first.drop();
        idle(1);
        // A drop disables the row and unchecks its toggle; an angle sent meanwhile leaves "0", and
        // after restore 10.0 shows.
        assertFalse(row(activity, 0).isEnabled());
        assertFalse(connect(activity, 0).isChecked());
        send(first, 10.0);
        assertEquals("0", value(activity, 0));

        first.restore();
        idle(1);
        assertTrue(row(activity, 0).isEnabled());
        send(first, 10.0);
        assertEquals("10.0", value(activity, 0));
    }

    @Test
    public void correctToggleMapsTheStoredCalibration() {
        first.inRange();
        CharacterActivity activity = start();
        // With max 80 and min 0 stored under the sensor's MAC and correction on, a raw 40.0, half
        // the stored span, is expected to show as 45.0.
        SharePreferenceUtils.put(activity, first.getAddress(), "bluetooth_before_max", "80");
        SharePreferenceUtils.put(activity, first.getAddress(), "bluetooth_before_min", "0");
        ((ToggleButton) row(activity, 0).findViewById(R.id.toggleButton_correct)).setChecked(true);
        send(first, 40.0);
        assertEquals("45.0", value(activity, 0));
    }

    @Test
    public void leavingTheScreenStopsEveryNotification() {
        first.inRange();
        second.inRange();
        CharacterActivity activity = start();
        assertTrue(first.notifying(first.data));
        // Pausing the chart stops notifications on both sensors and finishes the activity.
        chart.pause();
        assertFalse(first.notifying(first.data));
        assertFalse(second.notifying(second.data));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noSensorInRangeSaysSoAndFinishes() {
        // With nothing in range the scan returns an empty list, so the chart opens with no
        // devices, shows bluetooth_device_fail and finishes.
        CharacterActivity activity = start();
        assertEquals(activity.getString(R.string.bluetooth_device_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
