// Stand-in for the Ubudu indoor-location SDK (not served): the listener told how setNamespace went.
package com.ubudu.indoorlocation;

public interface UbuduResultListener {

    void success();

    void error();
}
