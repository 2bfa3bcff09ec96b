package com.rennorix.assistant.widget;

/**
 * What a layout button stands for. type: 0 left joystick, 1 right joystick, 2 key, 3 macro step,
 * 4 pop-window marker. x and y are where it was placed, idr is the key index (the scale for a
 * joystick), prop its property byte, macro_step its step number (1 down, 2 up for a marker).
 */
public class FaceButton {
    private int type;
    private int x;
    private int y;
    private byte prop;
    private byte idr;
    private boolean select = false;
    private byte macro_step = 0;

    public FaceButton(int type, int x, int y, byte prop, byte idr) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.prop = prop;
        this.idr = idr;
    }

    public int getType() {
        return type;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public byte getProp() {
        return prop;
    }

    public void setProp(byte prop) {
        this.prop = prop;
    }

    public byte getIdr() {
        return idr;
    }

    public void setIdr(byte idr) {
        this.idr = idr;
    }

    public boolean getSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public byte getMacro_step() {
        return macro_step;
    }

    public void setMacro_step(byte macro_step) {
        this.macro_step = macro_step;
    }
}
