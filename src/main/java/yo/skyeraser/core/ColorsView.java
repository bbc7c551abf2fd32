package yo.skyeraser.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the sky colour that was picked for the colour kill.
 */
public class ColorsView extends View {
    public ColorsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        setBackgroundColor(color);
        setVisibility(color == 0 ? GONE : VISIBLE);
    }
}
