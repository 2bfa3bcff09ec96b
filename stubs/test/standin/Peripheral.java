/*
 * Stand-in (test class path only) for a BLE device in range of the phone, through Robolectric's
 * Bluetooth shadows: it answers scans, accepts a connection with its one service, lets the phone
 * enable notifications and write, and can drop and restore its link. Subclasses are the devices.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

public class Peripheral {

    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final BluetoothDevice device;
    protected final BluetoothGattService service;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private boolean dropped;

    protected Peripheral(String mac, String name, UUID serviceUuid) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    protected BluetoothGattCharacteristic addCharacteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** From now on every scan finds this device. */
    public Peripheral inRange() {
        ScanResult result = new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
        return this;
    }

    public String getAddress() {
        return device.getAddress();
    }

    /** Whether the phone has notifications of this characteristic enabled. */
    public boolean notifying(BluetoothGattCharacteristic characteristic) {
        return Arrays.equals(characteristic.getDescriptor(CLIENT_CONFIG).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** The link drops; the device forgets its enabled notifications and refuses connections. */
    public void drop() {
        dropped = true;
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
            if (descriptor != null) descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** The device accepts the phone's latest connection again. */
    public void restore() {
        dropped = false;
        final BluetoothGatt latest = gatt;
        main.post(() -> shadowOf(latest).notifyConnection(device.getAddress()));
    }

    /** Sends a value, on the main thread, if the phone has its notifications enabled. */
    public void notify(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        main.post(() -> {
            if (gatt == null || dropped || !notifying(characteristic)) return;
            characteristic.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
        });
    }

    /** Called with each value the phone writes. */
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            shadow.allowCharacteristicNotification(characteristic);
        }
        shadow.setGattCallback(new Relay(shadow.getGattCallback()));
        if (!dropped) main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Passes every event on to the phone's callback, and shows this device the writes. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;

        Relay(BluetoothGattCallback phone) {
            this.phone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            phone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            phone.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            phone.onCharacteristicWrite(gatt, characteristic, status);
            onWrite(characteristic, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            phone.onDescriptorWrite(gatt, descriptor, status);
        }
    }
}
