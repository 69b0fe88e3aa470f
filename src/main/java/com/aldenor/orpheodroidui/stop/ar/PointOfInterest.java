package com.aldenor.orpheodroidui.stop.ar;

/**
 * A point of interest of the AR view. The application keeps the list (OrpheoApplication.setPois);
 * the AR engine that placed them is not part of this build.
 */
public class PointOfInterest {
}
