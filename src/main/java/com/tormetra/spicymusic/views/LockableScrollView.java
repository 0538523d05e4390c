/*
 * A ScrollView whose scrolling follows a flag: while it is false, touches are neither handled nor
 * intercepted, so other views get them.
 */
package com.tormetra.spicymusic.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that stops scrolling while setScrollingEnabled(false) holds, so the sliding list
 * over it gets the touches.
 */
public class LockableScrollView extends ScrollView {
	private boolean scrollable = true;

	public LockableScrollView(Context context) {
		super(context);
	}

	public LockableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LockableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollingEnabled(boolean enabled) {
		scrollable = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With scrollable false the super call is skipped and false is returned, so the view
		// neither scrolls nor consumes the gesture.
		return scrollable && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false leaves the touch stream with the children.
		return scrollable && super.onInterceptTouchEvent(ev);
	}
}
