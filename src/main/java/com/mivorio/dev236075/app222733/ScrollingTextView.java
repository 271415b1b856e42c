/*
 * Text view that always reports itself focused and ignores focus-loss events, so focus-dependent
 * behaviour such as marquee scrolling keeps running.
 */
package com.mivorio.dev236075.app222733;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{

	public ScrollingTextView(final Context context)
	{
		super(context);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused()
	{
		// Reporting focus unconditionally lets the text act as focused without holding real focus.
		return true;
	}

	@Override
	protected void onFocusChanged(final boolean focus, final int direction, final Rect previouslyFocusedRect)
	{
		// Loss of focus is dropped so the superclass never clears its focused state.
		if (focus)
			super.onFocusChanged(focus, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(final boolean focus)
	{
		// Likewise, losing window focus is not passed on.
		if (focus)
			super.onWindowFocusChanged(focus);
	}

}
