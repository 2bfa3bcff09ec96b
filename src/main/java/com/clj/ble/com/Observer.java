package com.clj.ble.com;

import com.clj.fastble.data.BleDevice;

/**
 * Told by ObserverManager when a connected sensor drops or comes back.
 */
public interface Observer {

    void disConnected(BleDevice bleDevice);

    void ReConnected(BleDevice bleDevice);
}
