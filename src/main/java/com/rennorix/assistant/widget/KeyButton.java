package com.rennorix.assistant.widget;

import android.content.Context;
import android.widget.CompoundButton;

/**
 * One button of the layout on screen; its FaceButton says what it stands for.
 */
public class KeyButton extends CompoundButton {
    private FaceButton faceButton;

    public KeyButton(Context context, int type, int x, int y, byte prop, byte idr) {
        super(context);
        faceButton = new FaceButton(type, x, y, prop, idr);
    }

    public FaceButton getFaceButton() {
        return faceButton;
    }
}
