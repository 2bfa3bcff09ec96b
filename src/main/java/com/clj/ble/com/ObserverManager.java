/*
 * Process-wide singleton that holds Observer instances and forwards each disconnect and reconnect
 * event to them in registration order.
 */
package com.clj.ble.com;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes a sensor's drop and return on to every registered observer.
 */
public class ObserverManager {

    private static final ObserverManager instance = new ObserverManager();
    private final List<Observer> observers = new ArrayList<>();

    public static ObserverManager getInstance() {
        return instance;
    }

    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    public void deleteObserver(Observer observer) {
        observers.remove(observer);
    }

    public void disConnected(BleDevice bleDevice) {
        // Iterating over a copy lets an observer add or remove itself inside the callback without
        // a ConcurrentModificationException.
        for (Observer observer : new ArrayList<>(observers)) {
            observer.disConnected(bleDevice);
        }
    }

    public void ReConnected(BleDevice bleDevice) {
        for (Observer observer : new ArrayList<>(observers)) {
            observer.ReConnected(bleDevice);
        }
    }
}
