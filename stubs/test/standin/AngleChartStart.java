/*
 * The angle chart's start command (README): com.clj.ble.MainActivity in Robolectric with two
 * stand-in sensors in range that send a few angles. It follows the activity the app starts,
 * prints the toasts and what the screen shows, and writes target/angle-chart.png.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.clj.ble.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AngleChartStart {

    @Test
    public void start() throws Exception {
        AngleSensor first = new AngleSensor("00:11:22:33:44:01", "Sensor1");
        AngleSensor second = new AngleSensor("00:11:22:33:44:02", "Sensor2");
        first.inRange();
        second.inRange();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(5000);
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityController<?> chart = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup();
        idle(1000);
        double[][] angles = {{30.0, 45.5}, {31.5, 44.0}, {33.0, 42.5}, {35.0, 40.0}};
        for (double[] pair : angles) {
            first.send(pair[0]);
            second.send(pair[1]);
            idle(500);
            Thread.sleep(250); // the chart refreshes by the wall clock, which the looper does not move
        }
        Screen.print(chart.get(), "angle-chart.png");
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
