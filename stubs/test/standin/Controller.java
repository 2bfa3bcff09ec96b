/*
 * Stand-in (test class path only) for the game controller: service 00001000-e619-419b-bc43-
 * 821e71a409b7 with characteristic 1001 (write + notify) and 1002 (notify). It answers b5 a1 with
 * c1 aa and the 5-byte model key its caller chose, b5 a2 with c6 a2 and b5 a8 with c6 a1, keeps
 * every b5 a4 n packet, and sends key reports a1 06 (HexUtil's format) when asked.
 */
package standin;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Controller extends Peripheral {

    public final BluetoothGattCharacteristic command;
    public final BluetoothGattCharacteristic keys;
    /** Every value the phone wrote, in order. */
    public final List<byte[]> written = new ArrayList<>();
    /** The b5 a4 n packets of the saves. */
    public final List<byte[]> packets = new ArrayList<>();
    /** The model key it answers b5 a1 with; a caller may change it between starts. */
    public final byte[] modelKey;

    public Controller(String mac, byte... modelKey) {
        super(mac, "Controller", UUID.fromString("00001000-e619-419b-bc43-821e71a409b7"));
        this.modelKey = modelKey;
        command = addCharacteristic(UUID.fromString("00001001-e619-419b-bc43-821e71a409b7"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        keys = addCharacteristic(UUID.fromString("00001002-e619-419b-bc43-821e71a409b7"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        written.add(value);
        if (value.length < 2 || value[0] != (byte) 0xb5) return;
        switch (value[1] & 0xff) {
            case 0xa1:
                byte[] reply = new byte[7];
                reply[0] = (byte) 0xc1;
                reply[1] = (byte) 0xaa;
                System.arraycopy(modelKey, 0, reply, 2, 5);
                notify(command, reply);
                break;
            case 0xa2:
                notify(command, new byte[]{(byte) 0xc6, (byte) 0xa2});
                break;
            case 0xa8:
                notify(command, new byte[]{(byte) 0xc6, (byte) 0xa1});
                break;
            case 0xa4:
                packets.add(value);
                break;
        }
    }

    /** Reports controller key n (1..28) pressed, or every key released when n is 0. */
    public void press(int n) {
        int mask = n == 0 ? 0 : 1 << (n - 1);
        byte[] report = new byte[20];
        report[0] = (byte) 0xa1;
        report[1] = 0x06;
        for (int i = 0; i < 4; i++) report[2 + i] = (byte) (mask >> (8 * i));
        notify(keys, report);
    }

    /** The second bytes of the commands written, as "a1", "a8", ... */
    public List<String> commands() {
        List<String> commands = new ArrayList<>();
        for (byte[] value : written) commands.add(String.format("%02x", value[1] & 0xff));
        return commands;
    }
}
