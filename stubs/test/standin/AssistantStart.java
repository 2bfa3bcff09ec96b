/*
 * The key-mapping assistant's start command (README): com.rennorix.assistant.MainActivity in
 * Robolectric with the stand-in controller in range. It adds a key and names it with a controller
 * key press, adds a left joystick, saves, prints the toasts and what the screen shows, and writes
 * target/assistant.png.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rennorix.assistant.MainActivity;
import com.rennorix.assistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class AssistantStart {

    @Test
    public void start() throws Exception {
        Controller controller = new Controller("00:11:22:33:66:01", (byte) 0x30, (byte) 0, (byte) 0, (byte) 0, (byte) 0xc0);
        controller.inRange();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(5000);
        main.findViewById(R.id.add_key).performClick();
        idle(500);
        controller.press(3);
        idle(100);
        controller.press(0);
        idle(500);
        main.findViewById(R.id.add_leftjoystick).performClick();
        main.findViewById(R.id.save).performClick();
        idle(2000);
        System.out.println("controller got: " + controller.commands());
        Screen.print(main, "assistant.png");
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
