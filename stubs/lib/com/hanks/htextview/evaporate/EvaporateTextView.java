// Stand-in for HTextView's EvaporateTextView (not served here): animateText sets the text.
package com.hanks.htextview.evaporate;

public class EvaporateTextView extends android.widget.TextView {
    public EvaporateTextView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }

    public void animateText(CharSequence text) {
        setText(text);
    }
}
