package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.Context;

import com.qozix.tileview.TileView;

/**
 * Tile view that tells a listener of each change of scale, so markers can follow the zoom.
 */
public class MyTileView extends TileView {

	public interface ScaleChangedListener {
		void onScaleChanged(float scale, float previous);
	}

	private ScaleChangedListener scaleChangedListener;

	public MyTileView(Context context) {
		super(context);
	}

	public void registerForScaleChanged(ScaleChangedListener listener) {
		scaleChangedListener = listener;
	}

	@Override
	public void onScaleChanged(float scale, float previous) {
		super.onScaleChanged(scale, previous);
		if (scaleChangedListener != null)
			scaleChangedListener.onScaleChanged(scale, previous);
	}
}
