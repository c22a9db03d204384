// Stand-in for Fotoapparat's CameraView and FocusView (a camera device, not served here: plain
// stand-in): layout views; the preview is black, as from a covered lens.
package io.fotoapparat.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class CameraView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    init { setBackgroundColor(0xFF000000.toInt()) }
}

class FocusView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
