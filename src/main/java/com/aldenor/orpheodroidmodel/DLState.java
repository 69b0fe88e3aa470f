/*
 * Names the states of a download: initial, downloading, paused, downloaded or update.
 */
package com.aldenor.orpheodroidmodel;

public enum DLState {
    DOWNLOADED,
    DOWNLOADING,
    PAUSED,
    INITIAL,
    UPDATE
}
