/*
 * Stand-in for the QR code reader view (com.dlazaro66.qrcodereaderview), which is not served. The
 * camera is a device: this is a plain View, and the text that the camera would decode is handed in
 * through decode(String), which passes it to the listener while the camera runs and decoding is on.
 */
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class QRCodeReaderView extends View {

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);
    }

    private OnQRCodeReadListener listener;
    private boolean decodingEnabled;
    private boolean cameraRunning;

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        this.listener = listener;
    }

    public void setQRDecodingEnabled(boolean enabled) {
        this.decodingEnabled = enabled;
    }

    public void setAutofocusInterval(long intervalMs) {
    }

    public void setBackCamera() {
    }

    public void startCamera() {
        this.cameraRunning = true;
    }

    public void stopCamera() {
        this.cameraRunning = false;
    }

    /** A code seen by the camera. */
    public void decode(String text) {
        if (listener != null && decodingEnabled && cameraRunning) {
            listener.onQRCodeRead(text, new PointF[0]);
        }
    }
}
