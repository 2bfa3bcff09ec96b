/*
 * Robolectric tests that run MainActivity through helpers inherited from AssistantTest. They check
 * what the user sees and what reaches the controller object, whose commands() and packets lists
 * record what the app sent. The tests cover the first connection and its menu, refusing an
 * unsuitable device, and naming a new key. They also cover saving a three-item layout to the slot
 * file mocutecfg1 as numbered packets, reading that file back after a restart or a reconnect, and
 * the disconnected toasts.
 */
package com.rennorix.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import com.clj.fastble.utils.HexUtil;
import com.rennorix.assistant.widget.KeyButton;
import com.rennorix.assistant.widget.ManagerPanelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.Peripheral;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AssistantTest {

    @Test
    public void connectsAndShowsThePanelMenu() {
        start(0xc0);
        assertTrue(MainActivity.cur_bt_connected);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_con_menu_main).getVisibility());
        // Right after connecting, the first command recorded is "a1". Later tests read the last
        // command instead, because further actions add more.
        assertEquals("a1", controller.commands().get(0));
    }

    @Test
    public void aDeviceWithoutTheControllerServiceIsNotOpened() {
        // This device carries a freshly random UUID and is put in range before restart(). The test
        // expects the connect_server_fail toast and a panel that stays gone.
        new Peripheral("00:11:22:33:66:09", "Other", UUID.randomUUID()) {}.inRange();
        restart();
        assertEquals(activity.getString(R.string.connect_server_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, panel().getVisibility());
        // Rotating afterwards checks that a configuration change does not bring the panel back.
        // idle(100) lets the work that the change posts run first.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        started.configurationChange(landscape);
        idle(100);
        assertEquals(View.GONE, panel().getVisibility());
    }

    @Test
    public void addKeyThenAControllerKeyNamesIt() {
        start(0xc0);
        click(R.id.add_key);
        assertEquals(1, buttons().size());
        // A new key takes its label from HexUtil.keyDefault, index 0 at first. Pressing controller
        // key 3 relabels it keyDefault[3].
        assertEquals(HexUtil.keyDefault[0], buttons().get(0).getText().toString());
        assertEquals("a8", controller.commands().get(controller.commands().size() - 1));
        press(3);
        assertEquals(HexUtil.keyDefault[3], buttons().get(0).getText().toString());
    }

    /**
     * Clicks save but does not wait, so callers must idle before checking the file, the packets or
     * the toasts. The layout is a left joystick plus keys 1 and 4, three buttons in all.
     */
    private void layOutAndSave() {
        click(R.id.add_leftjoystick);
        addKey(1);
        addKey(4);
        activity.findViewById(R.id.save).performClick();
    }

    @Test
    public void saveWritesTheSlotFileAndSendsTwelvePackets() {
        start(0xc0);
        layOutAndSave();
        TextView progress = activity.findViewById(R.id.save_title_x);
        assertEquals(View.VISIBLE, progress.getVisibility());
        idle(2000);
        assertEquals(754, new File(activity.getFilesDir(), "mocutecfg1").length());
        assertEquals(12, controller.packets.size());
        for (int i = 0; i < 12; i++) {
            // Only the first three bytes of each packet are compared: b5, a4, then the packet's
            // index. For example, packet 7 must begin b5 a4 07.
            assertArrayEquals(new byte[]{(byte) 0xb5, (byte) 0xa4, (byte) i}, java.util.Arrays.copyOf(controller.packets.get(i), 3));
        }
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(activity.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.btn_save_joystick1, shadowOf(ManagerPanelLayout.btn_save.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void macroVersionOneSendsFortyFourPackets() {
        start(0xc1);
        layOutAndSave();
        idle(3000);
        assertEquals(44, controller.packets.size());
        // Starting with 0xc1, the same layout needs 44 packets, and the last one carries index 43.
        assertEquals(43, controller.packets.get(43)[2]);
    }

    @Test
    public void aNewStartLaysTheSavedLayoutOutAgain() {
        start(0xc0);
        layOutAndSave();
        idle(2000);
        // places() keeps list order, so the reloaded buttons must come back in saved order. Type
        // and idr must match exactly, while x and y may differ by up to 2.
        List<float[]> saved = places(buttons());
        restart();
        List<float[]> loaded = places(buttons());
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(saved.get(i)[0], loaded.get(i)[0], 0);
            assertEquals(saved.get(i)[1], loaded.get(i)[1], 0);
            assertEquals(saved.get(i)[2], loaded.get(i)[2], 2);
            assertEquals(saved.get(i)[3], loaded.get(i)[3], 2);
        }
    }

    private static List<float[]> places(List<KeyButton> buttons) {
        List<float[]> places = new ArrayList<>();
        for (KeyButton button : buttons) {
            places.add(new float[]{button.getFaceButton().getType(), button.getFaceButton().getIdr(), button.getX(), button.getY()});
        }
        return places;
    }

    @Test
    public void anotherModelsSlotFileOrNoneLaysOutNothing() throws Exception {
        start(0xc0);
        assertEquals(0, buttons().size());
        layOutAndSave();
        idle(2000);
        File file = new File(activity.getFilesDir(), "mocutecfg1");
        // The new file has the same 754-byte length as the saved one, but a first byte of 0x31 and
        // zeros after it. With this file, as with no file at the first start, no button is laid
        // out.
        byte[] other = new byte[754];
        other[0] = 0x31;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(other);
        }
        restart();
        assertEquals(0, buttons().size());
    }

    @Test
    public void withoutTheControllerAddAndSaveSayDisconnected() {
        start(0xc0);
        controller.drop();
        idle(100);
        click(R.id.add_key);
        assertEquals(activity.getString(R.string.disconnect), ShadowToast.getTextOfLatestToast());
        // Clearing the toast record makes the next check see only the save click's toast.
        ShadowToast.reset();
        click(R.id.save);
        assertEquals(activity.getString(R.string.disconnect), ShadowToast.getTextOfLatestToast());
        assertEquals(0, buttons().size());
    }

    @Test
    public void theLayoutIsLoadedAgainWhenTheControllerReturns() {
        start(0xc0);
        layOutAndSave();
        idle(2000);
        // deleteall empties the screen but leaves the saved file. The three buttons seen after
        // drop() and restore() can therefore only come from reloading it.
        click(R.id.deleteall);
        controller.drop();
        idle(100);
        controller.restore();
        idle(1000);
        assertTrue(MainActivity.cur_bt_connected);
        assertNotNull(button(0));
        assertEquals(3, buttons().size());
    }
}
