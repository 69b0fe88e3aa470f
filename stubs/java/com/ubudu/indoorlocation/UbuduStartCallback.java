// Stand-in for the Ubudu indoor-location SDK (not served): the listener told how start went.
package com.ubudu.indoorlocation;

public interface UbuduStartCallback {

    void success();

    void failure();

    void restartedAfterContentAutoUpdated();
}
