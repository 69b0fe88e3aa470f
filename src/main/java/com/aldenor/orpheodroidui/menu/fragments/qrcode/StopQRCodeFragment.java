/*
 * Scans QR codes with the back camera to open a tour stop. The layout is inflated empty, and the
 * scanner view is added the first time startScan runs. startScan is called from refresh once
 * CAMERA permission is granted, either already or through the permission result callback; onResume
 * calls refresh only when this is the current fragment, and onStop stops the camera through clear.
 * A decoded code is either JSON with tourUUID and stopUUID or an http URL with a keycode query
 * parameter, and either one is passed to MenuActivity.openStop. Unrecognised or malformed codes
 * show an invalid-code popup.
 */
package com.aldenor.orpheodroidui.menu.fragments.qrcode;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.MenuFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class StopQRCodeFragment extends MenuFragment implements IMenuActionBar, QRCodeReaderView.OnQRCodeReadListener {

    private LinearLayout qrcodeLayout;
    private QRCodeReaderView qrCodeReaderView;

    /**
     * Request code matched in onRequestPermissionsResult to tell this camera request apart from
     * others.
     */
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 1245;

    public StopQRCodeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);

        qrcodeLayout = (LinearLayout) inflater.inflate(R.layout.qrcode_layout, container, false);

        updateActionBar();

        return qrcodeLayout;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty grantResults means the request was cancelled; scanning starts only when the
        // first result is granted, and a denial leaves the camera off.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startScan();
                }
                return;
            }
        }
    }

    @Override
    public void updateActionBar() {
        Log.e("DEBUG", "updateActionBar");
        if (mParentActivity != null && ((MenuActivity) mParentActivity).isCurrentFragment(this)) {
            // HEADER
            OrpheoActionBar actionBar = ((MenuActivity) mParentActivity).getOrpheoActionBar();
            TextView textView = actionBar.getTitleTextView();

            if (mStop != null) {
                if (mStop.getTitle() != null) {

                    if(displayKeycodeBeforeTitle && keycode != null)
                    {
                        textView.setText(keycode + " - " + mStop.getTitle());
                    }
                    else
                    {
                        textView.setText(mStop.getTitle());
                    }
                }
            }

            // This screen has no in-page navigation, so the back button is always hidden.
            actionBar.hideBack();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("DEBUG", "QR onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("DEBUG", "QR onStop");
        clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("DEBUG", "QR onResume");
        // Only the current fragment restarts scanning and may ask for the permission.
        if(((MenuActivity)mParentActivity).isCurrentFragment(this))
            refresh();
    }

    private void startScan() {
        // The scanner view is inflated into qrcodeLayout once and reused, so later calls only
        // restart the camera; autofocus runs every 2000 ms.
        if (qrCodeReaderView == null) {
            View view = mParentActivity.getLayoutInflater().inflate(R.layout.qrcode_view, qrcodeLayout, true);
            qrCodeReaderView = (QRCodeReaderView) view.findViewById(R.id.qrcode_qrdecoderview);

            qrCodeReaderView.setOnQRCodeReadListener(this);
            qrCodeReaderView.setQRDecodingEnabled(true);
            qrCodeReaderView.setAutofocusInterval(2000L);
            qrCodeReaderView.setBackCamera();
        }
        qrCodeReaderView.startCamera();
    }

    private void stopScan() {
        if (qrCodeReaderView != null) {
            qrCodeReaderView.stopCamera();
        }
    }

    /**
     * Keeps the invalid-code popup to one showing until the next refresh, so repeated reads of a
     * bad code do not stack popups.
     */
    boolean invalidQrCodeDialogShown = false;
    /**
     * Set once openStop reports success, and blocks further opens until refresh resets it.
     */
    boolean openingPoi = false;
    private void showInvalidQrCodeDialog() {
        if (invalidQrCodeDialogShown == false) {
            invalidQrCodeDialogShown = true;

            String title = TranslationManager.getInstance(mParentActivity)
                    .getTranslationForDefaultLocale("stop_qrcode_invalid_title");
            String message = TranslationManager.getInstance(mParentActivity)
                    .getTranslationForDefaultLocale("stop_qrcode_invalid_message");
            Popup popup = new Popup(mParentActivity);
            popup.hideCancelButton();
            // The popup has only OK, and both callbacks do nothing, so the shown flag stays set.
            popup.show(title, message, new Popup.IPopupButtonListener() {
                @Override
                public void onOk() {
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    @Override
    public void refresh() {
        // Resetting both flags lets a resumed scanner open a stop and warn about bad codes again.
        openingPoi = false;
        invalidQrCodeDialogShown = false;
        Log.e("DEBUG", "refresh QRCODE fragment");
        updateActionBar();
        if (mParentActivity != null) {
            // Without the permission, the request's answer arrives in onRequestPermissionsResult,
            // which starts the scan if it is granted.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
            } else {
                startScan();
            }
        } else
            Log.e("DEBUG", "mParentActivity is null = fuck");
    }

    @Override
    public void clear() {
        stopScan();
    }

    @Override
    public void onQRCodeRead(String content, PointF[] points) {
        Log.d("DEBUG", "content " + content);

        // The substring check comes before JSON parsing; {"tourUUID":"a","stopUUID":"b"} passes.
        // Text that mentions both names but is not valid JSON throws JSONException and shows the
        // popup, while valid JSON lacking either key does nothing.
        if (content.contains("tourUUID") && content.contains("stopUUID")) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                if (jsonObject.has("tourUUID") && (jsonObject.has("stopUUID"))) {
                    String tourUUID = jsonObject.getString("tourUUID");
                    String stopUUID = jsonObject.getString("stopUUID");

                    // openingPoi is set only when openStop returns true, so a false return lets
                    // the next read try again.
                    if (!openingPoi && ((MenuActivity) mParentActivity).openStop(tourUUID, stopUUID)) {
                        openingPoi = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showInvalidQrCodeDialog();
            }
        } else if (content.contains("http") && content.contains("keycode")) {
            try {
                Uri myUri = Uri.parse(content);

                //STOPS
                if (myUri.getQueryParameter("keycode") != null) {
                    // This local shadows the inherited keycode field that updateActionBar uses for
                    // the title.
                    int keycode = Integer.parseInt(myUri.getQueryParameter("keycode"));
                    if (!openingPoi && ((MenuActivity) mParentActivity).openStop(keycode)) {
                        openingPoi = true;
                    }
                } else
                {
                    showInvalidQrCodeDialog();
                }
            } catch (Exception e) {
                e.printStackTrace();
                showInvalidQrCodeDialog();
            }
        } else
            showInvalidQrCodeDialog();
    }
}
