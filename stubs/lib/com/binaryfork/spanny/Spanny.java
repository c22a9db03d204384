// Stand-in for Spanny (not served here): a SpannableStringBuilder whose first text carries a span.
package com.binaryfork.spanny;

public class Spanny extends android.text.SpannableStringBuilder {
    public Spanny(CharSequence text, Object span) {
        super(text);
        setSpan(span, 0, text.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public Spanny append(CharSequence text) {
        super.append(text);
        return this;
    }
}
