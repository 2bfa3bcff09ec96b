/*
 * Records the screen size and the navigation bar and status bar heights in static fields, then
 * scans and connects to the first device the scan reports. The first successful connect builds a
 * ManagerPanelLayout for that device and makes it the content view. Later successes, which follow
 * a disconnect, call connectBLEGatt on the existing panel instead. cur_bt_connected mirrors the
 * connection state for code that reads it statically.
 */
package com.rennorix.assistant;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.rennorix.assistant.widget.ManagerPanelLayout;

import java.util.List;

/**
 * The assistant's start: fills the screen figures the panel reads, connects to the first
 * controller found and shows the panel once the controller's services are discovered. A dropped
 * controller is connected again, and the panel reloads its layout when it is back.
 */
public class MainActivity extends AppCompatActivity {

    /** Selected configuration slot; 0 is slot file mocutecfg1. */
    public static int cur_config_select = 0;
    /**
     * Filled once in onCreate. Width and height are the real display size, including the area
     * under the system bars.
     */
    public static int main_lcd_x, main_lcd_y, main_lcd_bar, main_lcd_nav;
    public static boolean fg_warter_lcd = false;
    public static boolean fg_mode_new = false;
    public static boolean cur_bt_connected = false;

    private ManagerPanelLayout mPanel;
    /**
     * Set by the first scan result, so later results of the same scan start no second connection.
     */
    private boolean mConnecting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics counts the status and navigation bar areas, which getMetrics leaves out.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        main_lcd_x = metrics.widthPixels;
        main_lcd_y = metrics.heightPixels;
        // The navigation bar counts as 0 pixels when ManagerPanelLayout finds none.
        main_lcd_nav = ManagerPanelLayout.checkDeviceHasNavigationBar(this) ? ManagerPanelLayout.getNavigationBarHeight(this) : 0;
        // The status bar height is looked up by name among the platform resources. An id of 0
        // means it was not found, and the bar then counts as 0 pixels.
        int statusBar = getResources().getIdentifier("status_bar_height", "dimen", "android");
        main_lcd_bar = statusBar > 0 ? getResources().getDimensionPixelSize(statusBar) : 0;

        BleManager.getInstance().init(getApplication());
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanning(BleDevice bleDevice) {
                if (mConnecting) return;
                mConnecting = true;
                connect(bleDevice);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
            }
        });
    }

    private void connect(BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                cur_bt_connected = false;
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                cur_bt_connected = true;
                // mPanel is null only until the first success, so the panel and content view are
                // created once and reused after each reconnect.
                if (mPanel == null) {
                    mPanel = new ManagerPanelLayout(MainActivity.this, bleDevice);
                    setContentView(mPanel);
                } else {
                    mPanel.connectBLEGatt();
                }
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                cur_bt_connected = false;
                // Reconnects at once with a callback of this same kind, so a return lands in the
                // else branch above.
                connect(device);
            }
        });
    }
}
