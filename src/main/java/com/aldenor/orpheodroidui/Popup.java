/*
 * Builds a dialog from the popup layout with no window title and with cancelling turned off, so
 * only its buttons close it. The constructor looks up the four views once. The setters change the
 * button texts or hide Cancel. show(title, message, listener) fills in the texts, binds both
 * buttons to the listener and displays the dialog.
 */
package com.aldenor.orpheodroidui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Modal popup with a title, a message, an OK and a Cancel button. Each button closes the popup and
 * calls its listener.
 */
public class Popup extends Dialog {

    public interface IPopupButtonListener {
        void onOk();
        void onCancel();
    }

    private TextView title;
    private TextView message;
    private Button okButton;
    private Button cancelButton;

    public Popup(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup);
        // Back presses and touches outside the dialog do nothing, so every close goes through onOk
        // or onCancel.
        setCancelable(false);
        this.title = (TextView) findViewById(R.id.popup_title);
        this.message = (TextView) findViewById(R.id.popup_message);
        this.okButton = (Button) findViewById(R.id.popup_ok);
        this.cancelButton = (Button) findViewById(R.id.popup_cancel);
    }

    public void setOKText(String text) {
        this.okButton.setText(text);
    }

    public void setCancelText(String text) {
        this.cancelButton.setText(text);
    }

    public void hideCancelButton() {
        this.cancelButton.setVisibility(View.GONE);
    }

    public void show(String title, String message, final IPopupButtonListener listener) {
        // A null title hides the title line.
        this.title.setText(title);
        this.title.setVisibility(title == null ? View.GONE : View.VISIBLE);
        this.message.setText(message);
        // Each call replaces the earlier click handlers, so a reused popup reports only to the
        // latest listener. The listener must not be null, or a click throws after the dialog is
        // dismissed.
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                listener.onOk();
            }
        });
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                listener.onCancel();
            }
        });
        show();
    }
}
