/*
 * Stand-in (test class path only) for an angle sensor: one service holding one notify-only
 * characteristic (property 0x10). It sends 20-byte frames 55 61 ... whose bytes 16-17 carry the
 * angle, little-endian, raw = angle * 32768 / 180.
 */
package standin;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public class AngleSensor extends Peripheral {

    public final BluetoothGattCharacteristic data;

    public AngleSensor(String mac, String name) {
        super(mac, name, UUID.fromString("0000ffe5-0000-1000-8000-00805f9a34fb"));
        data = addCharacteristic(UUID.fromString("0000ffe4-0000-1000-8000-00805f9a34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    public void send(double angle) {
        int raw = (int) (angle * 32768 / 180);
        byte[] frame = new byte[20];
        frame[0] = 0x55;
        frame[1] = 0x61;
        frame[16] = (byte) raw;
        frame[17] = (byte) (raw >> 8);
        notify(data, frame);
    }
}
