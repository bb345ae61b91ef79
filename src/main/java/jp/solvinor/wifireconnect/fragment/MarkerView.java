package jp.solvinor.wifireconnect.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The bar at the side of a log row in its thread's colour. Colour 0 shows nothing.
 */
public final class MarkerView extends View {
    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        setBackgroundColor(color);
    }
}
