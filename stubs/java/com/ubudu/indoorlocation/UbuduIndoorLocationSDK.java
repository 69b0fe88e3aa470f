// Stand-in for the Ubudu indoor-location SDK (not served): a plain entry point that holds one
// manager and accepts any namespace (no map data is fetched).
package com.ubudu.indoorlocation;

import android.content.Context;

public class UbuduIndoorLocationSDK {

    private static UbuduIndoorLocationSDK sharedInstance;

    private final UbuduIndoorLocationManager manager = new UbuduIndoorLocationManager();

    public static synchronized UbuduIndoorLocationSDK getSharedInstance(Context context) {
        if (sharedInstance == null) sharedInstance = new UbuduIndoorLocationSDK();
        return sharedInstance;
    }

    public UbuduIndoorLocationManager getIndoorLocationManager() {
        return manager;
    }

    public void setNamespace(String namespace, UbuduResultListener listener) {
        listener.success();
    }
}
