/*
 * Draws a 6x6 grid of 36 fully saturated hues in a square view and lets a tap select one.
 * onSizeChanged derives the margin, cell size and radius from the width, and onDraw and
 * onTouchEvent both use those values to map between a grid index and a screen position. The
 * selected index survives instance-state saves. The colour table is static and is rebuilt by each
 * new instance.
 */
package com.zenrarix.lighter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

	private Paint paint;
	private float selectedRadius;
	private float margin;
	private float radius;
	private float cellSize;
	private int selectedIndex;
	
	/**
	 * Shared by all instances; init() fills it with hues 0, 10, ... 350 degrees at full saturation
	 * and value.
	 */
	private static int[] COLORS;
	
	/**
	 * Painted as a larger circle behind the selected swatch, so it shows as a ring margin/4 wide.
	 */
	public static int SELECTED_COLOR = Color.WHITE;
	
	public ColorPickerView(Context context) {
		super(context);
		init();
	}

	private void init() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL);
		
		COLORS = new int[6*6];
		float[] hsv = {0, 1, 1};
		for(int i=0; i<COLORS.length; i++) {
			COLORS[i] = Color.HSVToColor(hsv);
			hsv[0] += 10;
		}
	}
	
	public int getColor() {
		// Index 0 falls through to Color.RED, which equals the first entry (hue 0, saturation 1,
		// value 1).
		if(selectedIndex>0 && selectedIndex<COLORS.length) {
			return COLORS[selectedIndex];
		}
		return Color.RED;
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		float x = margin, y = margin;
		for(int i=0; i<COLORS.length; i++) {
			if (selectedIndex==i) {
				paint.setColor(SELECTED_COLOR);
				canvas.drawCircle(x+radius, y+radius, selectedRadius, paint);
			}
			paint.setColor(COLORS[i]);
			canvas.drawCircle(x+radius, y+radius, radius, paint);

			// Wraps after every sixth swatch (i = 5, 11, 17, ...): x goes back to the margin and y
			// advances by one cell plus one margin.
			if (i!=0 && (((i+1) % 6) == 0) ) {
				//switch to next row
				x = margin;
				y += cellSize + margin;
			}else{
				x += cellSize + margin;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Forces a square from the smaller offered size; the grid math depends on height matching
		// width.
		int minDimen = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(minDimen, minDimen);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		Bundle b;
		if (state instanceof Bundle) {
			b = (Bundle) state;
			selectedIndex = b.getInt("colorSelected");
			super.onRestoreInstanceState(b.getParcelable("super"));
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putInt("colorSelected", selectedIndex);
		state.putParcelable("super", super.onSaveInstanceState());
		return state;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Example for w = 600: margin = 24, cellSize = (600 - 168) / 6 = 72, radius = 36,
		// selectedRadius = 42. Seven margins and six cells fill the width.
		margin = w * 0.04f;
		cellSize = (w - (7f * margin)) / 6f;
		radius = cellSize / 2;
		selectedRadius = radius + (margin / 4);
		DebugLog.log("margin = " + margin + " diamter=" + cellSize + " radius=" + radius);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The down event is consumed so the view goes on to receive the matching up event,
			// where selection happens.
			break;
		case MotionEvent.ACTION_UP:
			float x = e.getX();
			float y = e.getY();
			
			// Cells repeat every cellSize + margin, offset by half a margin. With the example
			// sizes, x = 130 gives (130 - 12) / 96 = 1, the second column.
			int column = (int) ((x-(margin/2)) / (cellSize+margin));
			int row = (int) ((y-(margin/2)) / (cellSize+margin));
			
			DebugLog.log("column=" + column + " row=" + row);
			
			int index = (row * 6) + column;
			
			// Touches past the sixth column or that give an index outside 0 to 35 are ignored and
			// leave the selection unchanged.
			if (column<6 && index>=0 && index<COLORS.length) {
				selectedIndex = index;
				invalidate();
				performClick();
			}

			return true;
		default:
			return super.onTouchEvent(e);
		}
		
		return true;
	}

	public void setColor(int color) {
		// Searches for an exact ARGB match; a colour not in the table leaves the selection
		// unchanged.
		for(int i=0; i<COLORS.length; i++) {
			if (color==COLORS[i]) {
				selectedIndex = i;
				break;
			}
		}
	}

}
