/*
 * Replacement for the FastBle library's BleManager (the library is served by no registry here).
 * Only the members that this program calls, working through Android's own BluetoothGatt: scan,
 * connect and discover services, enable notifications (set notification and write the 0x2902
 * descriptor), write a characteristic. Every callback is delivered on the main thread.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {

    /**
     * Every scan here lasts a fixed 3000 ms. FastBle's default scan timeout is 10 seconds and can
     * be changed through its scan rules.
     */
    private static final long SCAN_TIME = 3000;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Connected devices by address, once their services are discovered. */
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    /** Callbacks by address and characteristic uuid. */
    private final Map<String, BleNotifyCallback> notifyCallbacks = new HashMap<>();
    private final Map<String, BleWriteCallback> writeCallbacks = new HashMap<>();
    private Context context;

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application app) {
        context = app;
    }

    /** Reports each device once, and the list of all found when the scan ends. */
    public void scan(final BleScanCallback callback) {
        final List<BleDevice> found = new ArrayList<>();
        final BluetoothLeScanner scanner = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getBluetoothLeScanner();
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                for (BleDevice device : found) {
                    if (device.getMac().equals(result.getDevice().getAddress())) return;
                }
                final BleDevice bleDevice = new BleDevice(result.getDevice());
                found.add(bleDevice);
                handler.post(() -> callback.onScanning(bleDevice));
            }
        };
        // This stub never calls onScanStarted, which FastBle's scan calls before any result.
        scanner.startScan(scanCallback);
        handler.postDelayed(() -> {
            scanner.stopScan(scanCallback);
            callback.onScanFinished(found);
        }, SCAN_TIME);
    }

    /**
     * Unlike FastBle, no onStartConnect call comes before the connection attempt here.
     */
    public BluetoothGatt connect(final BleDevice bleDevice, final BleGattCallback callback) {
        final String mac = bleDevice.getMac();
        BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!gatt.discoverServices()) {
                        gatt.disconnect();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    final boolean wasConnected = gatts.remove(mac) != null;
                    gatt.close();
                    handler.post(() -> {
                        if (wasConnected) {
                            // isActiveDisConnected is always false here. FastBle passes true when
                            // the app itself asked to disconnect.
                            callback.onDisConnected(false, bleDevice, gatt, status);
                        } else {
                            callback.onConnectFail(bleDevice, new BleException("connect failed, status " + status));
                        }
                    });
                }
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    gatt.disconnect();
                    return;
                }
                gatts.put(mac, gatt);
                handler.post(() -> callback.onConnectSuccess(bleDevice, gatt, status));
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                final BleNotifyCallback notifyCallback = notifyCallbacks.get(key(mac, characteristic));
                if (notifyCallback == null) return;
                final byte[] value = characteristic.getValue();
                handler.post(() -> notifyCallback.onCharacteristicChanged(value));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
                final BleWriteCallback writeCallback = writeCallbacks.remove(key(mac, characteristic));
                if (writeCallback == null) return;
                final byte[] value = characteristic.getValue();
                handler.post(() -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // The whole array goes in one write and is reported as packet 1 of 1.
                        // FastBle by default splits data longer than 20 bytes into 20-byte packets
                        // and reports each one's index and the total.
                        writeCallback.onWriteSuccess(1, 1, value);
                    } else {
                        writeCallback.onWriteFailure(new BleException("write failed, status " + status));
                    }
                });
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
                final BleNotifyCallback notifyCallback = notifyCallbacks.get(key(mac, descriptor.getCharacteristic()));
                if (notifyCallback == null
                        || !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
                handler.post(() -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        notifyCallback.onNotifySuccess();
                    } else {
                        notifyCallback.onNotifyFailure(new BleException("descriptor write failed, status " + status));
                    }
                });
            }
        };
        return bleDevice.getDevice().connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        return bleDevice == null ? null : gatts.get(bleDevice.getMac());
    }

    public void notify(BleDevice bleDevice, String uuid_service, String uuid_notify, final BleNotifyCallback callback) {
        BluetoothGatt gatt = getBluetoothGatt(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(gatt, uuid_service, uuid_notify);
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            handler.post(() -> callback.onNotifyFailure(new BleException("this characteristic does not support notify")));
            return;
        }
        notifyCallbacks.put(key(bleDevice.getMac(), characteristic), callback);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            handler.post(callback::onNotifySuccess);
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor)) {
            notifyCallbacks.remove(key(bleDevice.getMac(), characteristic));
            handler.post(() -> callback.onNotifyFailure(new BleException("descriptor write failed")));
        }
    }

    public boolean stopNotify(BleDevice bleDevice, String uuid_service, String uuid_notify) {
        BluetoothGatt gatt = getBluetoothGatt(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(gatt, uuid_service, uuid_notify);
        if (characteristic == null) return false;
        notifyCallbacks.remove(key(bleDevice.getMac(), characteristic));
        boolean success = gatt.setCharacteristicNotification(characteristic, false);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            success = gatt.writeDescriptor(descriptor) && success;
        }
        return success;
    }

    public void write(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] data, final BleWriteCallback callback) {
        BluetoothGatt gatt = getBluetoothGatt(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(gatt, uuid_service, uuid_write);
        if (characteristic == null) {
            handler.post(() -> callback.onWriteFailure(new BleException("this characteristic not found")));
            return;
        }
        String key = key(bleDevice.getMac(), characteristic);
        writeCallbacks.put(key, callback);
        characteristic.setValue(data);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (!gatt.writeCharacteristic(characteristic)) {
            writeCallbacks.remove(key);
            handler.post(() -> callback.onWriteFailure(new BleException("gatt writeCharacteristic fail")));
        }
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, String uuid_service, String uuid_characteristic) {
        if (gatt == null) return null;
        BluetoothGattService service = gatt.getService(UUID.fromString(uuid_service));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid_characteristic));
    }

    private static String key(String mac, BluetoothGattCharacteristic characteristic) {
        return mac + characteristic.getUuid();
    }
}
