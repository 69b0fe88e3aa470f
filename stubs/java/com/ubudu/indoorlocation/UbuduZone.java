// Stand-in for the Ubudu indoor-location SDK (not served): a map zone, known by its name.
package com.ubudu.indoorlocation;

public class UbuduZone {

    private final String name;

    public UbuduZone(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
