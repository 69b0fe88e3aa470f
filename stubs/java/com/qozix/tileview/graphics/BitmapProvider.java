/*
 * Stand-in for the TileView library (com.qozix.tileview), which no Maven repository serves:
 * own small code, written from this project's calls only.
 */
package com.qozix.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import com.qozix.tileview.tiles.Tile;

/**
 * Gives the bitmap of one tile; called on the tile view's render thread.
 */
public interface BitmapProvider {
	Bitmap getBitmap(Tile tile, Context context);
}
