// Stand-in for QRCodeReaderView (a camera device, not served here: plain stand-in). It keeps the
// camera and decoding state; decode(text) is what the camera would hand over.
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class QRCodeReaderView extends View {
    private OnQRCodeReadListener listener;
    private boolean decoding = true, started;

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF000000);
    }

    public void setAutofocusInterval(long ms) {}

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) { this.listener = listener; }

    public void setBackCamera() {}

    public void setTorchEnabled(boolean enabled) {}

    public void setQRDecodingEnabled(boolean enabled) { decoding = enabled; }

    public void startCamera() { started = true; }

    public void stopCamera() { started = false; }

    /** For tests: a QR code with this text comes into view; false if not handed to the listener. */
    public boolean decode(String text) {
        if (listener == null || !decoding || !started) return false;
        float w = getWidth(), h = getHeight();
        listener.onQRCodeRead(text, new PointF[]{new PointF(w / 4, h * 3 / 4), new PointF(w / 4, h / 4), new PointF(w * 3 / 4, h / 4)});
        return true;
    }

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);
    }
}
