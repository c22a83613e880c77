/*
 * A TextView that always reports itself as focused, so TextView behaviour tied to focus, such as
 * marquee scrolling, runs without the view taking input focus.
 */
package com.dalmelia.apdemo.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

public class AlwaysMarqueeTextView extends TextView {
    public AlwaysMarqueeTextView(Context context) {
        super(context);
    }

    public AlwaysMarqueeTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AlwaysMarqueeTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only the reported state changes; focus is never requested, so other views keep real focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
