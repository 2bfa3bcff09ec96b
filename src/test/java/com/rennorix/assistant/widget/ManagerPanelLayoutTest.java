/*
 * Robolectric tests of the editing panel, each starting with start(0xc0). They read back labels,
 * props, scales, background resource ids and controller commands. Together they pin down joystick
 * adding and zoom limits, deleting, the key, joystick and step property panels, and macro step
 * counts and limits. They also cover pop-window markers, test mode with its touch circles,
 * dragging the menu inside the screen, closing, rotation and relabelling. Several tests save, idle
 * so the save can finish, then restart to see what the saved file brings back.
 */
package com.rennorix.assistant.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.clj.fastble.utils.HexUtil;
import com.rennorix.assistant.AssistantTest;
import com.rennorix.assistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The panel's editing jobs, from MainActivity with the stand-in controller connected. */
@RunWith(RobolectricTestRunner.class)
public class ManagerPanelLayoutTest extends AssistantTest {

    /**
     * Robolectric records which resource a drawable was created from. This tells a selected
     * joystick's btn_joystick_left2 image from the plain one.
     */
    private static int resId(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * btn_save is static, so the icon is read from the class. After a successful save it shows
     * btn_save_joystick1.
     */
    private static int saveIcon() {
        return shadowOf(ManagerPanelLayout.btn_save.getDrawable()).getCreatedFromResId();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns labels in list order for one face-button type. In these tests type 3 are macro
     * steps, labelled with the key's label and a 1-based index such as A-1. Type 4 are the
     * pop-window markers.
     */
    private List<String> labels(int type) {
        List<String> labels = new ArrayList<>();
        for (KeyButton button : buttons()) {
            if (button.getFaceButton().getType() == type) labels.add(button.getText().toString());
        }
        return labels;
    }

    @Test
    public void oneJoystickOfEachSide() {
        start(0xc0);
        click(R.id.add_leftjoystick);
        // A new left joystick starts with idr 64 and prop 0x02.
        assertEquals(64, button(0).getFaceButton().getIdr());
        assertEquals(0x02, button(0).getFaceButton().getProp());
        click(R.id.add_leftjoystick);
        assertEquals(activity.getString(R.string.already_exists), ShadowToast.getTextOfLatestToast());
        click(R.id.add_rightjoystick);
        // Clearing the toast record here means the next already_exists toast can only come from
        // the second right joystick.
        ShadowToast.reset();
        click(R.id.add_rightjoystick);
        assertEquals(activity.getString(R.string.already_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(2, buttons().size());
    }

    @Test
    public void zoomScalesTheSelectedJoystickWithinItsBounds() {
        start(0xc0);
        click(R.id.add_leftjoystick);
        click(R.id.add_rightjoystick);
        KeyButton left = button(0);
        select(left);
        assertEquals(R.mipmap.btn_joystick_left2, resId(left));
        assertEquals(R.mipmap.btn_joystick_right, resId(button(1)));
        // Each zoomin adds 8 to idr, and the scale is (64 + idr) / 128. For example, idr 72 gives
        // 136 / 128 = 1.0625.
        click(R.id.zoomin);
        assertEquals(72, left.getFaceButton().getIdr());
        assertEquals((64 + 72) / 128f, left.getScaleX(), 0.0001);
        for (int i = 0; i < 10; i++) click(R.id.zoomin);
        // Ten more clicks would reach 152, but idr stops at 120 after six of them.
        assertEquals(120, left.getFaceButton().getIdr());
        for (int i = 0; i < 15; i++) click(R.id.zoomout);
        // Fifteen zoomouts from 120 would reach 0, but idr stops at 32, for a scale of (64 + 32) /
        // 128 = 0.75. The unselected right joystick keeps 64.
        assertEquals(32, left.getFaceButton().getIdr());
        assertEquals(0.75f, left.getScaleY(), 0.0001);
        assertEquals(64, button(1).getFaceButton().getIdr());
        assertEquals(R.mipmap.btn_save_joystick2, saveIcon());
    }

    @Test
    public void deleteRemovesTheSelectedKeyWithItsStepsAndDeleteAllEverything() {
        start(0xc0);
        click(R.id.add_leftjoystick);
        KeyButton a = addKey(1);
        addKey(2);
        select(a);
        click(R.id.btn_prop_id);
        click(R.id.macro_add_count);
        click(R.id.macro_add_count);
        // The joystick, two keys and a's two steps make five buttons. Deleting a removes its steps
        // too, leaving two.
        assertEquals(5, buttons().size());
        click(R.id.delete);
        assertEquals(2, buttons().size());
        assertEquals(-1, buttons().indexOf(a));
        assertTrue(labels(3).isEmpty());
        click(R.id.deleteall);
        assertTrue(buttons().isEmpty());
        addKey(1);
        click(R.id.btn_prop_id);
        // After deleteall, a new key's step count starts again from 0.
        assertEquals("0", text(R.id.macro_step_sum));
    }

    @Test
    public void keyPanelSetsTheKeyProp() {
        start(0xc0);
        KeyButton a = addKey(1);
        doubleClick(a);
        assertEquals(View.VISIBLE, visibility(R.id.ll_prop_setting));
        assertEquals(activity.getString(R.string.menu_key_title) + HexUtil.keyDefault[1], text(R.id.menu_key_name));
        // Each pair is a radio button and the prop it sets. Each click replaces the previous mode,
        // so rb_click returns the prop to 0 before the loop check.
        int[][] modes = {{R.id.rb_key_dir, 1}, {R.id.rb_key_dir_l, 2}, {R.id.rb_batter, 4}, {R.id.rb_click, 0}};
        for (int[] mode : modes) {
            click(mode[0]);
            assertEquals(mode[1], a.getFaceButton().getProp());
        }
        click(R.id.macro_loop_pr);
        // The expected value is written as (byte) 0x80, which is -128, so getProp must give the
        // signed byte. Pop window then turns 0x80 into 0xe0 and disables adding steps.
        assertEquals((byte) 0x80, a.getFaceButton().getProp());
        click(R.id.rb_pop_window);
        assertEquals((byte) 0xe0, a.getFaceButton().getProp());
        assertFalse(activity.findViewById(R.id.macro_add_count).isEnabled());
        click(R.id.close_key_porp);
        assertEquals(View.GONE, visibility(R.id.ll_prop_setting));
    }

    @Test
    public void joystickPanelSetsShapeSensitivityAndCentre() {
        start(0xc0);
        click(R.id.add_leftjoystick);
        KeyButton left = button(0);
        doubleClick(left);
        assertEquals(View.VISIBLE, visibility(R.id.joy_prop_setting));
        assertEquals(View.VISIBLE, visibility(R.id.rb_joy_center));
        click(R.id.rb_joy_round);
        click(R.id.rb_joy_sen_v5);
        // Shape and sensitivity share one prop: round with v5 gives 0x44, and draw with v1 gives
        // 0x00.
        assertEquals(0x44, left.getFaceButton().getProp());
        click(R.id.rb_joy_draw);
        click(R.id.rb_joy_sen_v1);
        assertEquals(0x00, left.getFaceButton().getProp());
        click(R.id.rb_joy_center);
        // A second double click closes the joystick panel. The centre choice is checked only after
        // save and restart, as bit 0x20 of the reloaded prop.
        doubleClick(left);
        assertEquals(View.GONE, visibility(R.id.joy_prop_setting));
        click(R.id.save);
        idle(2000);
        restart();
        assertEquals(0x20, button(0).getFaceButton().getProp() & 0x20);
    }

    @Test
    public void macroStepsAreAddedRemovedTimedAndSaved() {
        start(0xc0);
        KeyButton a = addKey(1);
        doubleClick(a);
        click(R.id.macro_add_count);
        click(R.id.macro_add_count);
        click(R.id.macro_add_count);
        assertEquals(List.of("A-1", "A-2", "A-3"), labels(3));
        assertEquals("3", text(R.id.macro_step_sum));
        assertEquals(a.getFaceButton().getX(), buttons().get(1).getFaceButton().getX());
        click(R.id.macro_dec_count);
        assertEquals(List.of("A-1", "A-2"), labels(3));
        // Removing the last step leaves the key's own label reading A-2, the last remaining step.
        assertEquals("A-2", a.getText().toString());

        KeyButton step = buttons().get(1);
        doubleClick(step);
        assertEquals(View.VISIBLE, visibility(R.id.macro_prop_setting));
        ((SeekBar) activity.findViewById(R.id.seek_delay_time)).setProgress(9);
        ((SeekBar) activity.findViewById(R.id.seek_hold_time)).setProgress(3);
        // Delay progress 9 and hold progress 3 give prop 0x93, whose two hex digits are those
        // values.
        assertEquals((byte) 0x93, step.getFaceButton().getProp());

        click(R.id.save);
        idle(2000);
        restart();
        a = buttons().get(0);
        assertEquals("A-2", a.getText().toString());
        // After restart only the key is on screen, still labelled A-2. Its steps return when its
        // panel is opened and macro_bt_save is clicked, near their saved x and with prop 0x93.
        assertEquals(1, buttons().size());
        doubleClick(a);
        click(R.id.macro_bt_save);
        assertEquals(List.of("A-1", "A-2"), labels(3));
        assertEquals(step.getX(), buttons().get(1).getX(), 2);
        assertEquals((byte) 0x93, buttons().get(1).getFaceButton().getProp());
        select(a);
        click(R.id.btn_prop_id);
        // macro_bt_cancel hides the steps without dropping them, so the panel still counts 2.
        click(R.id.macro_bt_cancel);
        assertTrue(labels(3).isEmpty());
        click(R.id.btn_prop_id);
        assertEquals("2", text(R.id.macro_step_sum));
    }

    @Test
    public void hiddenStepsComeBackFromTheirOwnGroupAtTheNextSave() {
        start(0xc0);
        // Keys 1, 2 and 3 get one, two and one step, shown in the checks below as A, B and X.
        for (int n = 1; n <= 3; n++) {
            addKey(n);
            click(R.id.btn_prop_id);
            click(R.id.macro_add_count);
            if (n == 2) click(R.id.macro_add_count);
            click(R.id.close_key_porp);
        }
        click(R.id.save);
        idle(2000);
        for (KeyButton key : buttons()) {
            if (key.getFaceButton().getType() == 2 && key.getFaceButton().getIdr() == 2) select(key);
        }
        click(R.id.btn_prop_id);
        click(R.id.macro_bt_cancel);
        assertEquals(List.of("A-1", "X-1"), labels(3));
        click(R.id.save);
        idle(2000);
        // Hiding B's steps takes them off the screen. The next save brings them back at the end of
        // the list, after A-1 and X-1.
        assertEquals(List.of("A-1", "X-1", "B-1", "B-2"), labels(3));
    }

    @Test
    public void stepsStopAtTwentyOrTenInDataModes39To3b() {
        start(0xc0);
        doubleClick(addKey(1));
        // Twenty-two clicks stop at 20 steps. After modelKey[0] is set to 0x3a and the app
        // restarts, twelve clicks stop at 10.
        for (int i = 0; i < 22; i++) click(R.id.macro_add_count);
        assertEquals("20", text(R.id.macro_step_sum));
        controller.modelKey[0] = 0x3a;
        restart();
        doubleClick(addKey(1));
        for (int i = 0; i < 12; i++) click(R.id.macro_add_count);
        assertEquals("10", text(R.id.macro_step_sum));
    }

    @Test
    public void popWindowKeyGetsItsMarkersAndKeepsThem() {
        start(0xc0);
        KeyButton a = addKey(1);
        doubleClick(a);
        click(R.id.macro_add_count);
        click(R.id.rb_pop_window);
        click(R.id.close_key_porp);
        // Pop-window mode turns the key's step into two type 4 markers, A-D and A-U, placed within
        // 1 of the key. Save and restart keep both markers.
        assertEquals(List.of("A-D", "A-U"), labels(4));
        assertEquals(a.getFaceButton().getX(), button(4).getFaceButton().getX(), 1);
        assertEquals(a.getFaceButton().getY(), button(4).getFaceButton().getY(), 1);
        assertTrue(labels(3).isEmpty());
        click(R.id.save);
        idle(2000);
        restart();
        assertEquals(List.of("A-D", "A-U"), labels(4));
    }

    @Test
    public void testModeSendsItsCommandsAndDrawsTouches() {
        start(0xc0);
        click(R.id.btn_test_id);
        assertEquals("a2", controller.commands().get(controller.commands().size() - 1));
        assertEquals(View.GONE, visibility(R.id.rl_con_menu_main));
        assertEquals(View.VISIBLE, visibility(R.id.btn_test_id_open));

        long now = SystemClock.uptimeMillis();
        // A press at (300, 500) is drawn as the first circle, centred on that point, when the
        // panel draws onto a 1080 by 2340 canvas.
        panel().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 500, 0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888));
        panel().draw(canvas);
        assertEquals(300, shadowOf(canvas).getDrawnCircle(0).centerX, 0);
        assertEquals(500, shadowOf(canvas).getDrawnCircle(0).centerY, 0);

        click(R.id.btn_test_id_open);
        // Leaving test mode sends "a8" and clears the static my_test_mode_flag.
        assertEquals("a8", controller.commands().get(controller.commands().size() - 1));
        assertEquals(View.VISIBLE, visibility(R.id.rl_con_menu_main));
        assertFalse(ManagerPanelLayout.my_test_mode_flag);
    }

    @Test
    public void menuCollapsesExpandsAndIsDraggedWithinTheScreen() {
        start(0xc0);
        click(R.id.open_close);
        assertEquals(View.GONE, visibility(R.id.rl_con_menu_main));
        View icon = activity.findViewById(R.id.open_my_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        idle(100);
        long now = SystemClock.uptimeMillis();
        // A move far past the screen pins the icon to the bottom right corner. x becomes 1080
        // minus its width, and y becomes 2340 minus its height.
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5000, 5000, 0));
        assertEquals(1080 - icon.getWidth(), icon.getX(), 0);
        assertEquals(2340 - icon.getHeight(), icon.getY(), 0);
        click(R.id.open_my_icon);
        assertEquals(View.VISIBLE, visibility(R.id.rl_con_menu_main));
        assertEquals(View.GONE, icon.getVisibility());

        View menu = activity.findViewById(R.id.rl_con_menu_main);
        // A move to (-50, -50) on the drag handle pins the menu at 0, 0.
        activity.findViewById(R.id.open_close).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, -50, -50, 0));
        assertEquals(0, menu.getX(), 0);
        assertEquals(0, menu.getY(), 0);
    }

    @Test
    public void closeSendsA2AndHidesThePanel() {
        start(0xc0);
        click(R.id.close);
        // Closing sends "a2", the same command as entering test mode, and hides the whole panel.
        assertEquals("a2", controller.commands().get(controller.commands().size() - 1));
        assertEquals(View.GONE, panel().getVisibility());
    }

    @Test
    public void rotationLeavesTestModeAndHidesThePanel() {
        start(0xc0);
        click(R.id.btn_test_id);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        started.configurationChange(landscape);
        idle(100);
        // Rotating while in test mode sends "a8", clears the flag and hides the panel.
        assertEquals("a8", controller.commands().get(controller.commands().size() - 1));
        assertFalse(ManagerPanelLayout.my_test_mode_flag);
        assertEquals(View.GONE, panel().getVisibility());
    }

    @Test
    public void renamingAKeyWithStepsKeepsTheOtherKeysStepCounts() {
        start(0xc0);
        addKey(1);
        KeyButton b = addKey(5);
        click(R.id.btn_prop_id);
        click(R.id.macro_add_count);
        KeyButton x = addKey(3);
        click(R.id.btn_prop_id);
        click(R.id.macro_add_count);
        click(R.id.macro_add_count);
        click(R.id.close_key_porp);
        select(x);
        // Relabelling x to keyDefault[7] renames its steps too, so the check finds L1-1. The step
        // count of b stays 1.
        press(7);
        assertEquals(HexUtil.keyDefault[7], x.getText().toString());
        assertTrue(labels(3).contains("L1-1"));
        select(b);
        click(R.id.btn_prop_id);
        assertEquals("1", text(R.id.macro_step_sum));
    }
}
