/*
 * Robolectric tests of CharacterActivity on its own, with no connection made. start builds an
 * Intent whose KEY_DATA list wraps platform BluetoothDevice objects made from MACs and named
 * Sensor1, Sensor2 and so on. The tests cover the rows and colours, a start with no list, the
 * drawers, the exit menu item and the calibration dialog. The calibration tests call
 * InputCorrectValue directly with a row's views and read the stored values back through
 * SharePreferenceUtils.
 */
package com.clj.ble.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.clj.ble.R;
import com.clj.ble.com.MyBleDevice;
import com.clj.ble.com.SharePreferenceUtils;
import com.clj.fastble.data.BleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/** The chart screen started with two sensors that are not connected. */
@RunWith(RobolectricTestRunner.class)
public class CharacterActivityTest {

    private CharacterActivity start(String... macs) {
        ArrayList<MyBleDevice> devices = new ArrayList<>();
        // Names follow argument order starting at 1, so the first MAC becomes Sensor1 and row 0.
        for (int i = 0; i < macs.length; i++) {
            // getRemoteDevice accepts only a well-formed MAC string; a malformed one throws
            // IllegalArgumentException.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macs[i]);
            shadowOf(device).setName("Sensor" + (i + 1));
            devices.add(new MyBleDevice(new BleDevice(device)));
        }
        // KEY_DATA is the extra CharacterActivity reads its device list from, the same key
        // MainActivity fills.
        Intent intent = new Intent().putParcelableArrayListExtra(CharacterActivity.KEY_DATA, devices);
        CharacterActivity activity = Robolectric.buildActivity(CharacterActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // One second of looper time lets the setup's posted work run before a test reads views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Robolectric draws nothing, so the drawer's slide is stepped through by hand. */
    private static void settle(DrawerLayout drawer) {
        // 50 steps of 20 ms move the clock one second in all. computeScroll moves the drawer's
        // slide forward at each step, so the open or closed state is final afterwards.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    /**
     * Two children per sensor, so row i is child 2*i.
     */
    private static View row(CharacterActivity activity, int i) {
        return ((LinearLayout) activity.findViewById(R.id.container)).getChildAt(2 * i);
    }

    @Test
    public void showsOneRowPerSensorInItsColour() {
        CharacterActivity activity = start("00:11:22:33:55:01", "00:11:22:33:55:02");
        int[] colors = activity.getResources().getIntArray(R.array.colors);
        // Two sensors give 4 children, two per sensor.
        assertEquals(4, ((LinearLayout) activity.findViewById(R.id.container)).getChildCount());
        for (int i = 0; i < 2; i++) {
            TextView name = row(activity, i).findViewById(R.id.device_name);
            assertEquals("Sensor" + (i + 1), name.getText().toString());
            // Row i takes colour i of R.array.colors, so the rows differ in colour by order.
            assertEquals(colors[i], name.getCurrentTextColor());
            assertFalse(((ToggleButton) row(activity, i).findViewById(R.id.toggleButton_connect)).isChecked());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.suit_line).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_zero).getVisibility());
    }

    @Test
    public void startedWithoutADeviceListSaysSoAndFinishes() {
        // Only create runs and the Intent has no device list; the activity is already finishing
        // after create, with the bluetooth_device_fail toast.
        CharacterActivity activity = Robolectric.buildActivity(CharacterActivity.class, new Intent()).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.bluetooth_device_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawersOpenFromTheNavigationIconAndTheMenuItems() {
        CharacterActivity activity = start("00:11:22:33:55:01");
        DrawerLayout drawer = activity.findViewById(R.id.drawer);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The navigation icon is an ImageButton child of the toolbar; clicking it opens the left
        // drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ListView menu = activity.findViewById(R.id.list_left_drawer);
        // The left drawer menu has four entries.
        assertEquals(4, menu.getAdapter().getCount());

        // Clicking position 2, the third entry, opens the right drawer, whose button reads
        // "third". Clicking that button closes the drawer again.
        menu.performItemClick(null, 2, 2);
        settle(drawer);
        TextView right = activity.findViewById(R.id.right_child_btn);
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        assertEquals("third", right.getText().toString());
        right.performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
    }

    @Test
    public void exitLeavesTheScreen() {
        CharacterActivity activity = start("00:11:22:33:55:01");
        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void calibrationDialogStoresBothPointsAndClears() {
        CharacterActivity activity = start("00:11:22:33:55:01");
        String sn = "00:11:22:33:55:01";
        TextView value = row(activity, 0).findViewById(R.id.device_value);
        ToggleButton correct = row(activity, 0).findViewById(R.id.toggleButton_correct);
        activity.InputCorrectValue(activity, correct, value, sn);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog title begins with the sensor's sn.
        assertTrue(((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString().startsWith(sn));

        // The max button stores the value the row shows at that moment. With only one point
        // stored, the positive button shows no toast.
        value.setText("80.0");
        dialog.findViewById(R.id.max).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull("one point is not a calibration", ShadowToast.getTextOfLatestToast());

        // The min button stores 10.0. Both points are then stored, both buttons take the checked
        // colour, and the positive button shows after_correct.
        value.setText("10.0");
        dialog.findViewById(R.id.min).performClick();
        assertEquals("80.0", SharePreferenceUtils.get(activity, sn, "bluetooth_before_max", "90"));
        assertEquals("10.0", SharePreferenceUtils.get(activity, sn, "bluetooth_before_min", "0"));
        int checked = activity.getResources().getColor(R.color.button_checked_color);
        assertEquals(checked, ((ColorDrawable) dialog.findViewById(R.id.min).getBackground()).getColor());
        assertEquals(checked, ((ColorDrawable) dialog.findViewById(R.id.max).getBackground()).getColor());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.after_correct), ShadowToast.getTextOfLatestToast());

        activity.InputCorrectValue(activity, correct, value, sn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("90", SharePreferenceUtils.get(activity, sn, "bluetooth_before_max", "90"));
        assertEquals(activity.getString(R.string.has_clear), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calibrationWithMaxBelowMinIsNotReported() {
        CharacterActivity activity = start("00:11:22:33:55:01");
        String sn = "00:11:22:33:55:01";
        // A stored max of 20.0 below a min of 60.0 makes the positive button show no toast.
        SharePreferenceUtils.put(activity, sn, "bluetooth_before_max", "20.0");
        SharePreferenceUtils.put(activity, sn, "bluetooth_before_min", "60.0");
        TextView value = row(activity, 0).findViewById(R.id.device_value);
        activity.InputCorrectValue(activity, row(activity, 0).findViewById(R.id.toggleButton_correct), value, sn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
