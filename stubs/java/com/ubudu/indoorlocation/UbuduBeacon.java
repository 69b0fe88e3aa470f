// Stand-in for the Ubudu indoor-location SDK (not served): a ranged beacon (only passed along).
package com.ubudu.indoorlocation;

public class UbuduBeacon {
}
