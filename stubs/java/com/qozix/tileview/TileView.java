/*
 * Stand-in for the TileView library (com.qozix.tileview), which no Maven repository serves:
 * own small code, written from this project's calls only. A pannable, pinch-zoomable view of a
 * large image cut in 256 px tiles: detail levels, tiles asked of the BitmapProvider on a render
 * thread, markers placed at map coordinates, scale limits and scrolling to a centre.
 */
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.tiles.Tile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TileView extends ViewGroup {

	private static final int TILE_SIZE = 256;

	private final TileLayer tileLayer;
	private final List<DetailLevel> detailLevels = new ArrayList<DetailLevel>();
	/** Each marker's map position and anchor: x, y, anchor x, anchor y (fractions of its size). */
	private final Map<View, double[]> markers = new HashMap<View, double[]>();
	private final Set<String> tilesAsked = Collections.synchronizedSet(new HashSet<String>());
	private final LruCache<String, Bitmap> tiles = new LruCache<String, Bitmap>(48) {
		@Override
		protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
			tilesAsked.remove(key);
		}
	};
	private final ExecutorService renderer = Executors.newSingleThreadExecutor();
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleGestureDetector;

	private BitmapProvider bitmapProvider;
	private int baseWidth, baseHeight;
	private float scale = 1, minScale = 0, maxScale = 1;
	private boolean shouldScaleToFit = true;
	private boolean paused;

	public TileView(Context context) {
		super(context);
		tileLayer = new TileLayer(context);
		addView(tileLayer);

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				scrollBy((int) distanceX, (int) distanceY);
				return true;
			}
		});
		scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// keeps the map point under the fingers in place
				double x = (getScrollX() + detector.getFocusX()) / scale;
				double y = (getScrollY() + detector.getFocusY()) / scale;
				setScale(scale * detector.getScaleFactor());
				scrollTo((int) (x * scale - detector.getFocusX()), (int) (y * scale - detector.getFocusY()));
				return true;
			}
		});
	}

	/** Size of the whole map in pixels at scale 1. */
	public void setSize(int width, int height) {
		baseWidth = width;
		baseHeight = height;
		setScale(scale);
	}

	public void setBitmapProvider(BitmapProvider bitmapProvider) {
		this.bitmapProvider = bitmapProvider;
	}

	/** A level of tiles drawn for scales up to levelScale; data is handed to each of its tiles. */
	public void addDetailLevel(float levelScale, Object data) {
		detailLevels.add(new DetailLevel(levelScale, data));
		tileLayer.invalidate();
	}

	/** Fading tiles in only changes the look: here tiles show as soon as they are decoded. */
	public void setTransitionsEnabled(boolean enabled) {
	}

	/** Here tiles are always asked for while panning. */
	public void setShouldRenderWhilePanning(boolean shouldRender) {
	}

	public void setScaleLimits(float min, float max) {
		minScale = min;
		maxScale = max;
		setScale(scale);
	}

	/** With scale to fit, the map is never made smaller than the view can show whole. */
	public void setShouldScaleToFit(boolean shouldScaleToFit) {
		this.shouldScaleToFit = shouldScaleToFit;
		setScale(scale);
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float newScale) {
		float min = minScale;
		if (shouldScaleToFit && baseWidth > 0 && baseHeight > 0 && getWidth() > 0 && getHeight() > 0) {
			min = Math.max(min, Math.min((float) getWidth() / baseWidth, (float) getHeight() / baseHeight));
		}
		float previous = scale;
		scale = Math.max(min, Math.min(maxScale, newScale));
		scrollTo(getScrollX(), getScrollY());
		requestLayout();
		tileLayer.invalidate();
		if (scale != previous) {
			onScaleChanged(scale, previous);
		}
	}

	/** Called after each change of scale. */
	public void onScaleChanged(float scale, float previous) {
	}

	public void scrollToAndCenter(double x, double y) {
		scrollTo((int) (x * scale - getWidth() / 2.0), (int) (y * scale - getHeight() / 2.0));
	}

	/** Brings the map point (x, y) to the top left corner of the view. */
	public void slideTo(double x, double y) {
		scrollTo((int) (x * scale), (int) (y * scale));
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(constrain(x, getWidth(), (int) (baseWidth * scale)), constrain(y, getHeight(), (int) (baseHeight * scale)));
		tileLayer.invalidate();
	}

	private static int constrain(int position, int viewSize, int mapSize) {
		if (mapSize <= viewSize) {
			// a map smaller than the view stays centred
			return (mapSize - viewSize) / 2;
		}
		return Math.max(0, Math.min(mapSize - viewSize, position));
	}

	/** Places a view at the map point (x, y), pixels at scale 1, shifted by anchor times its size. */
	public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
		markers.put(view, new double[]{x, y, anchorX, anchorY});
		addView(view);
		return view;
	}

	public void removeMarker(View view) {
		markers.remove(view);
		removeView(view);
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		tileLayer.invalidate();
	}

	public void destroy() {
		paused = true;
		renderer.shutdownNow();
		tiles.evictAll();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setScale(scale);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleGestureDetector.onTouchEvent(event);
		if (!scaleGestureDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (markers.containsKey(child)) {
				measureChild(child, unspecified, unspecified);
			} else {
				// layers under the markers cover the whole scaled map
				child.measure(MeasureSpec.makeMeasureSpec((int) (baseWidth * scale), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (baseHeight * scale), MeasureSpec.EXACTLY));
			}
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int left = 0, top = 0;
			double[] marker = markers.get(child);
			if (marker != null) {
				left = (int) (marker[0] * scale + marker[2] * child.getMeasuredWidth());
				top = (int) (marker[1] * scale + marker[3] * child.getMeasuredHeight());
			}
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	private static class DetailLevel {
		final float scale;
		final Object data;

		DetailLevel(float scale, Object data) {
			this.scale = scale;
			this.data = data;
		}
	}

	/** Draws the visible tiles of the level that suits the scale, and asks for the missing ones. */
	private class TileLayer extends View {

		private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		private final RectF destination = new RectF();

		TileLayer(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// the smallest level that is at least as detailed as the scale, else the most detailed
			DetailLevel level = null;
			for (DetailLevel candidate : detailLevels) {
				if (candidate.scale >= scale && (level == null || candidate.scale < level.scale)) {
					level = candidate;
				}
			}
			for (DetailLevel candidate : detailLevels) {
				if (level == null || (level.scale < scale && candidate.scale > level.scale)) {
					level = candidate;
				}
			}
			if (level == null || bitmapProvider == null || scale <= 0) {
				return;
			}
			float tileSize = TILE_SIZE * scale / level.scale;
			int columns = (int) Math.ceil(baseWidth * level.scale / TILE_SIZE);
			int rows = (int) Math.ceil(baseHeight * level.scale / TILE_SIZE);
			int scrollX = TileView.this.getScrollX(), scrollY = TileView.this.getScrollY();
			int lastColumn = Math.min(columns - 1, (int) ((scrollX + TileView.this.getWidth()) / tileSize));
			int lastRow = Math.min(rows - 1, (int) ((scrollY + TileView.this.getHeight()) / tileSize));
			for (int column = Math.max(0, (int) (scrollX / tileSize)); column <= lastColumn; column++) {
				for (int row = Math.max(0, (int) (scrollY / tileSize)); row <= lastRow; row++) {
					String key = level.scale + ":" + column + ":" + row;
					Bitmap bitmap = tiles.get(key);
					if (bitmap == null) {
						askTile(level, column, row, key);
						continue;
					}
					// edge tiles may be smaller than 256 px
					destination.set(column * tileSize, row * tileSize, column * tileSize + bitmap.getWidth() * tileSize / TILE_SIZE,
							row * tileSize + bitmap.getHeight() * tileSize / TILE_SIZE);
					canvas.drawBitmap(bitmap, null, destination, paint);
				}
			}
		}

		private void askTile(final DetailLevel level, final int column, final int row, final String key) {
			if (paused || !tilesAsked.add(key)) {
				return;
			}
			renderer.execute(new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = bitmapProvider.getBitmap(new Tile(column, row, level.data), getContext());
					if (bitmap != null) {
						tiles.put(key, bitmap);
						postInvalidate();
					}
				}
			});
		}
	}
}
