package com.rennorix.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.rennorix.assistant.widget.KeyButton;
import com.rennorix.assistant.widget.ManagerPanelLayout;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Controller;

/** The assistant as the app joins it: MainActivity connects the stand-in controller. */
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public abstract class AssistantTest {

    protected Controller controller;
    protected MainActivity activity;

    @Before
    public void resetStatics() {
        MainActivity.cur_bt_connected = false;
        ManagerPanelLayout.my_test_mode_flag = false;
        ManagerPanelLayout.btn_save = null;
    }

    protected ActivityController<MainActivity> started;

    /** Starts with the controller whose model key ends with this byte. */
    protected MainActivity start(int modelKey4) {
        controller = new Controller("00:11:22:33:66:01", (byte) 0x30, (byte) 0, (byte) 0, (byte) 0, (byte) modelKey4);
        controller.inRange();
        return restart();
    }

    /** A new start with the same controller. */
    protected MainActivity restart() {
        started = Robolectric.buildActivity(MainActivity.class).setup();
        activity = started.get();
        idle(5000);
        return activity;
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected ManagerPanelLayout panel() {
        return (ManagerPanelLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle(100);
    }

    protected List<KeyButton> buttons() {
        List<KeyButton> buttons = new ArrayList<>();
        ViewGroup container = activity.findViewById(R.id.rl_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof KeyButton) buttons.add((KeyButton) container.getChildAt(i));
        }
        return buttons;
    }

    protected KeyButton button(int type) {
        for (KeyButton button : buttons()) {
            if (button.getFaceButton().getType() == type) return button;
        }
        return null;
    }

    /** A click on a layout button; the pause keeps it from joining the last click into a double click. */
    protected void select(View button) {
        pause();
        button.performClick();
        idle(100);
    }

    protected void doubleClick(View button) {
        pause();
        button.performClick();
        button.performClick();
        idle(100);
    }

    private static void pause() {
        try {
            Thread.sleep(310);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A controller key press and release, which names the selected key. */
    protected void press(int key) {
        controller.press(key);
        idle(100);
        controller.press(0);
        idle(100);
    }

    /** Adds a key and names it with controller key n. */
    protected KeyButton addKey(int n) {
        click(R.id.add_key);
        press(n);
        for (KeyButton button : buttons()) {
            if (button.getFaceButton().getType() == 2 && button.getFaceButton().getIdr() == n) return button;
        }
        return null;
    }
}
