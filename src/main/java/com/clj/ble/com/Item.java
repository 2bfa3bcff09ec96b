package com.clj.ble.com;

/**
 * One entry of the left drawer menu: an icon and its name.
 */
public class Item {
    private int iconId;
    private String iconName;

    public Item(int iconId, String iconName) {
        this.iconId = iconId;
        this.iconName = iconName;
    }

    public int getIconId() {
        return iconId;
    }

    public String getIconName() {
        return iconName;
    }
}
