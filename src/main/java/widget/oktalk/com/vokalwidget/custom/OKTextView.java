/*
 * A TextView whose constructors each hand the new view, its context and any XML attributes to
 * CustomFontUtils.applyCustomFont right after the superclass setup, so views built in code and
 * views inflated from layouts get the same font handling; the plain constructor passes null
 * attributes.
 */
package widget.oktalk.com.vokalwidget.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import widget.oktalk.com.vokalwidget.helpers.CustomFontUtils;

public class OKTextView extends TextView {
    public OKTextView(Context context) {
        super(context);
        CustomFontUtils.applyCustomFont(this, context, null);
    }

    public OKTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontUtils.applyCustomFont(this, context, attrs);
    }

    public OKTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomFontUtils.applyCustomFont(this, context, attrs);
    }
}
