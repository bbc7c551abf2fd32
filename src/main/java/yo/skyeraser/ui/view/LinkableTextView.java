/*
 * Makes the first occurrence of a link string inside a text clickable; the movement method set in
 * the constructor routes taps to the span. Listeners are stored per link string and looked up only
 * when a click happens, so a listener added after the text was set still hears it.
 */
package yo.skyeraser.ui.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * A text with a clickable link in it. A click on the link tells the listeners added for it.
 */
public class LinkableTextView extends TextView {
    public interface OnLinkClickListener {
        void onLinkClick(View view, String url);
    }

    private final Map<String, OnLinkClickListener> myListeners = new HashMap<String, OnLinkClickListener>();

    public LinkableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows the text with its first occurrence of link made clickable.
     */
    public void setTextWithLink(String text, final String link) {
        SpannableString spannable = new SpannableString(text);
        // Only the first match gets a span; if the link is absent, the text is shown plain.
        int start = text.indexOf(link);
        if (start >= 0) {
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    OnLinkClickListener listener = myListeners.get(link);
                    if (listener != null) {
                        listener.onLinkClick(widget, link);
                    }
                }
            }, start, start + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(spannable);
    }

    public void addOnLinkClickListener(String link, OnLinkClickListener listener) {
        // One listener per link string: a second add for the same link replaces the first.
        myListeners.put(link, listener);
    }
}
