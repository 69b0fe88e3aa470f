// Stand-in for the Ubudu indoor-location SDK (not served): a position update, the zones the
// visitor is in.
package com.ubudu.indoorlocation;

import java.util.List;

public class UbuduPositionUpdate {

    private final List<UbuduZone> currentZones;

    public UbuduPositionUpdate(List<UbuduZone> currentZones) {
        this.currentZones = currentZones;
    }

    public List<UbuduZone> getCurrentZones() {
        return currentZones;
    }
}
