/*
 * A centred, clickable text view with white text on a fixed background drawable; its caption is
 * the view's text and its icon sits above it.
 */
package yo.skyeraser.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import yo.skyeraser.R;

/**
 * A bottom bar button: an icon over a caption, highlighted while selected.
 */
public class BottomBarButton extends TextView {
    public BottomBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(0xFFFFFFFF);
        setBackgroundResource(R.drawable.bottom_bar_button_background);
        setClickable(true);
    }

    public void setCaption(String caption) {
        setText(caption);
    }

    public void setButtonDrawable(Drawable drawable) {
        // Only the top slot is set, sized by the drawable's own intrinsic bounds; the left, right
        // and bottom slots are cleared to null on every call.
        setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }
}
