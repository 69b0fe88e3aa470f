// Stand-in for the Ubudu indoor-location SDK (not served): a listener of position updates.
package com.ubudu.indoorlocation;

import java.util.List;

public interface UbuduIndoorLocationDelegate {

    void positionChanged(UbuduPositionUpdate position);

    void closestBeaconChanged(UbuduPositionUpdate position);

    void closestZoneChanged(UbuduPositionUpdate position);

    void zonesChanged(List<UbuduZone> zones);

    void closestNavigablePointChanged(UbuduPositionUpdate position);

    void beaconsUpdated(List<UbuduBeacon> beacons);

    void mapChanged(String mapName, int mapLevel);
}
