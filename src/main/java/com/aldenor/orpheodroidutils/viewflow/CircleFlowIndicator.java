/*
 * Draws one dot per child of the attached ViewFlow and fills the dot of its selected position.
 * Each dot has a 4 dp radius, and dot centres are four radii apart. setViewFlow triggers a new
 * measure and a redraw, since the dot count sets the width.
 */
package com.aldenor.orpheodroidutils.viewflow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one for each page of its ViewFlow, the page shown filled in white.
 */
public class CircleFlowIndicator extends View {

	private final Paint mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private ViewFlow mViewFlow;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRadius = 4 * context.getResources().getDisplayMetrics().density;
		mActivePaint.setColor(Color.WHITE);
		mInactivePaint.setColor(0xFF808080);
	}

	void setViewFlow(ViewFlow viewFlow) {
		mViewFlow = viewFlow;
		requestLayout();
		invalidate();
	}

	private int count() {
		return mViewFlow == null ? 0 : mViewFlow.getChildCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// n dots span 4n − 2 radii; 3 dots with an 8 px radius need 80 px plus padding, and no
		// dots need 0.
		int width = getPaddingLeft() + getPaddingRight() + (int) Math.ceil(Math.max(0, count() * 4 - 2) * mRadius);
		int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * mRadius);
		// resolveSize keeps the wanted size within what the parent allows.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no ViewFlow, −1 matches no index, so no dot is filled.
		int selected = mViewFlow == null ? -1 : mViewFlow.getSelectedItemPosition();
		for (int i = 0; i < count(); i++) {
			canvas.drawCircle(getPaddingLeft() + mRadius + i * 4 * mRadius, getPaddingTop() + mRadius, mRadius,
					i == selected ? mActivePaint : mInactivePaint);
		}
	}
}
