package com.clj.fastble.utils;

/**
 * The controller's data: little-endian 16-bit values, its key names and its key report.
 *
 * Key report, a notification of characteristic 1002: {@code a1 06 m0 m1 m2 m3}, 20 bytes in all.
 * m0..m3 are a little-endian mask of the 28 controller keys: bit n-1 is set while key n is held.
 * The lowest key held is the one reported; a mask of 0 means every key is released ("KEYUP").
 */
public class HexUtil {

    /** Index 0 labels a key that has no controller key yet; 1..28 are the controller's keys. */
    public static final String[] keyDefault = {"KEY",
            "A", "B", "X", "Y", "L1", "R1", "L2", "R2", "SELECT", "START", "L3", "R3",
            "UP", "DOWN", "LEFT", "RIGHT", "HOME", "M1", "M2", "M3", "M4",
            "C", "Z", "LS-UP", "LS-DOWN", "LS-LEFT", "LS-RIGHT"};

    /** The same keys in the newer naming. */
    public static final String[] keyDefaultN = {"KEY",
            "A", "B", "X", "Y", "LB", "RB", "LT", "RT", "BACK", "MENU", "LSB", "RSB",
            "D-UP", "D-DOWN", "D-LEFT", "D-RIGHT", "GUIDE", "P1", "P2", "P3", "P4",
            "C", "Z", "LS-U", "LS-D", "LS-L", "LS-R"};

    public static int get16BitData(byte lo, byte hi) {
        return (lo & 0xff) | ((hi & 0xff) << 8);
    }

    /** The name of the key a report holds (the very array element), or "KEYUP". */
    public static String getActionKey(byte[] report, boolean newNaming) {
        int mask = (report[2] & 0xff) | (report[3] & 0xff) << 8 | (report[4] & 0xff) << 16 | (report[5] & 0xff) << 24;
        for (int key = 1; key <= 28; key++) {
            if ((mask & (1 << (key - 1))) != 0) {
                return newNaming ? keyDefaultN[key] : keyDefault[key];
            }
        }
        return "KEYUP";
    }
}
