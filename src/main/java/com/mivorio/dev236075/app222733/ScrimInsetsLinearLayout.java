/*
 * Linear layout that paints a scrim drawable, taken from the insetForeground styled attribute,
 * over the system-window inset strips on top of its children. fitSystemWindows keeps a copy of the
 * insets, turns drawing on only when a scrim exists and schedules a redraw; draw then fills the
 * four strips. Attaching and detaching set and clear the drawable's callback so it can request
 * redraws only while the view is in a window.
 */
package com.mivorio.dev236075.app222733;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws a scrim drawable in the insets passed to {@link #fitSystemWindows(android.graphics.Rect)}
 * (i.e. the area above the status bar, below the navigation bar, on the
 * side(s) of the navigation bar where no system decoration exists, etc).
 */
public class ScrimInsetsLinearLayout extends LinearLayout
{

	private InsetsCallback insetsCallback;

	private Drawable scrim;
	private Rect insets;
	private Rect tempRect = new Rect();

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	/**
	 * Drawing starts off, so draw is skipped until fitSystemWindows sees a non-null scrim; a null
	 * TypedArray returns early and leaves scrim null.
	 */
	private void readAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		final TypedArray array = context.obtainStyledAttributes(attrs, AppResources.AppStyleables.ScrimInsetsFrameLayout,
				defStyle, 0);
		if (array == null)
			return;
		scrim = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		array.recycle();
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas)
	{
		// Children are drawn first so the scrim lies over them.
		super.draw(canvas);

		final int width = getWidth();
		final int height = getHeight();
		if ((insets != null) && (scrim != null)) {
			final int sc = canvas.save();
			// Shifting by the scroll offset pins the strips to the visible area; e.g. 1080x1920
			// with top 63 and bottom 126 gives strips (0,0,1080,63) and (0,1794,1080,1920), and
			// the side strips run only from 63 to 1794 so corners are not painted twice.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			tempRect.set(0, 0, width, insets.top);
			scrim.setBounds(tempRect);
			scrim.draw(canvas);

			// Bottom
			tempRect.set(0, height - insets.bottom, width, height);
			scrim.setBounds(tempRect);
			scrim.draw(canvas);

			// Left
			tempRect.set(0, insets.top, insets.left, height - insets.bottom);
			scrim.setBounds(tempRect);
			scrim.draw(canvas);

			// Right
			tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrim.setBounds(tempRect);
			scrim.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets)
	{
		// A copy is kept so later changes to the caller's Rect do not alter the stored insets.
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true; // consume insets
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (scrim != null)
			scrim.setCallback(this);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (scrim != null)
			scrim.setCallback(null);
	}

	public void setOnInsetsCallback(InsetsCallback callback)
	{insetsCallback = callback;}

	public interface InsetsCallback
	{

	}

}
