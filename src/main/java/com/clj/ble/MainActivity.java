/*
 * Scans once for BLE devices, connects to every device the scan returns, and starts
 * CharacterActivity once each connect attempt has either succeeded or failed. The devices that
 * connected are passed along as MyBleDevice parcelables. mPending counts the attempts still open,
 * and mChartOpened marks the switch from start-up to running. After that switch a successful
 * connect is reported to ObserverManager as a return instead of being added to the list. Every
 * disconnect is reported to ObserverManager and followed at once by a new connect of the same
 * device.
 */
package com.clj.ble;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.clj.ble.com.MyBleDevice;
import com.clj.ble.com.ObserverManager;
import com.clj.ble.operation.CharacterActivity;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.List;

/**
 * The angle chart's start: scans for sensors, connects each one found, then opens
 * CharacterActivity with the connected ones. A sensor that drops is connected again, and
 * ObserverManager is told of the drop and of the return.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Filled only while mChartOpened is false; this is the list handed to CharacterActivity under
     * KEY_DATA.
     */
    private final ArrayList<MyBleDevice> mConnected = new ArrayList<>();
    /**
     * Connect attempts not yet answered. Example: the scan finds 2 devices and sets this to 2; one
     * fails (2→1), the other succeeds (1→0), and the chart opens with one device.
     */
    private int mPending;
    private boolean mChartOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BleManager.getInstance().init(getApplication());
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanning(BleDevice bleDevice) {
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                mPending = scanResultList.size();
                // With no results no callback would ever bring mPending to 0, so the chart opens
                // straight away with an empty list.
                if (mPending == 0) {
                    openChart();
                }
                for (BleDevice bleDevice : scanResultList) {
                    connect(bleDevice);
                }
            }
        });
    }

    private void connect(BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                // The guard keeps failures of connects started after a drop from touching the
                // start-up count.
                if (!mChartOpened && --mPending == 0) {
                    openChart();
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Once the chart is open, a success comes from a connect started in
                // onDisConnected, so it is forwarded as a return and the list is left as it was.
                if (mChartOpened) {
                    ObserverManager.getInstance().ReConnected(bleDevice);
                    return;
                }
                mConnected.add(new MyBleDevice(bleDevice));
                if (--mPending == 0) {
                    openChart();
                }
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                // Observers hear of the drop first; the new connect uses this same callback logic,
                // so its success reaches them as ReConnected.
                ObserverManager.getInstance().disConnected(device);
                connect(device);
            }
        });
    }

    private void openChart() {
        // Set before startActivity, so every callback from here on takes the running path.
        mChartOpened = true;
        Intent intent = new Intent(this, CharacterActivity.class);
        intent.putParcelableArrayListExtra(CharacterActivity.KEY_DATA, mConnected);
        startActivity(intent);
    }
}
