/*
 * Robolectric set-up for tests and the starts: Robolectric's Toast has no view, while the
 * platform gives a text toast one (a LinearLayout holding a TextView) for targetSdk below 30,
 * and the panel casts toast.getView() on its save-done path. This shadow gives the toast that view
 * and keeps its text in it.
 */
package standin;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ToastWithView extends ShadowToast {

    @RealObject
    private Toast realToast;

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        LinearLayout layout = new LinearLayout(context);
        TextView textView = new TextView(context);
        textView.setText(text);
        layout.addView(textView);
        toast.setView(layout);
        return toast;
    }

    @Implementation
    @Override
    protected void setText(CharSequence text) {
        super.setText(text);
        ((TextView) ((LinearLayout) realToast.getView()).getChildAt(0)).setText(text);
    }

    @Implementation
    @Override
    protected void setText(int resId) {
        setText(realToast.getView().getContext().getText(resId));
    }

    /** The text of a shown toast. */
    public static String textOf(Toast toast) {
        return ((TextView) ((LinearLayout) toast.getView()).getChildAt(0)).getText().toString();
    }
}
