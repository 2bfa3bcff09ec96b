/*
 * Wraps a fastble BleDevice so that a list of them can travel in an Intent. writeToParcel writes
 * the wrapped device as a nested parcelable. The Parcel constructor, reached through CREATOR,
 * reads it back with BleDevice's class loader. getName and getSn read the wrapped device's name
 * and MAC address.
 */
package com.clj.ble.com;

import android.os.Parcel;
import android.os.Parcelable;

import com.clj.fastble.data.BleDevice;

/**
 * A connected sensor handed to CharacterActivity: its name, and its address as the sn under which
 * its calibration is stored.
 */
public class MyBleDevice implements Parcelable {

    private BleDevice device;

    public MyBleDevice(BleDevice device) {
        this.device = device;
    }

    protected MyBleDevice(Parcel in) {
        // Reads the single field that writeToParcel writes, in the same form.
        device = in.readParcelable(BleDevice.class.getClassLoader());
    }

    public BleDevice getDevice() {
        return device;
    }

    public String getName() {
        return device.getName();
    }

    /**
     * The MAC serves as sn, the preferences file name for the sensor's calibration, so each
     * sensor's values are kept apart.
     */
    public String getSn() {
        return device.getMac();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MyBleDevice> CREATOR = new Creator<MyBleDevice>() {
        @Override
        public MyBleDevice createFromParcel(Parcel in) {
            return new MyBleDevice(in);
        }

        @Override
        public MyBleDevice[] newArray(int size) {
            return new MyBleDevice[size];
        }
    };
}
