/*
 * Hosts a widget view whose touch handling depends on a flag. When the flag is false, every touch
 * is intercepted and then reported as not handled, so neither the child views nor the widget
 * react. When it is true, normal handling applies.
 */
package com.talvovex.floatify;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RemoteViews;

/**
 * Extension of {@link AppWidgetHostView} whose touch handling can be switched off.
 */
public class WidgetHostView extends AppWidgetHostView {
	
	/**
	 * Configuration orientation captured at each widget update.
	 */
	private int orientation;
	private Context context;
	private boolean touchable = false;

	
	LayoutInflater inflater;
	
	

	public WidgetHostView(Context context, boolean touchable) {
		super(context);
		this.context = context;
		this.touchable = touchable;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void updateAppWidget(RemoteViews remoteViews) {
		// Store the original orientation info
		orientation = context.getResources().getConfiguration().orientation;
		super.updateAppWidget(remoteViews);
	}

	public void setTouchable(boolean touchable) {
		this.touchable = touchable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepting while not touchable takes events away from child views.
		return !touchable || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Short-circuits so the superclass never sees events while not touchable.
		return touchable && super.onTouchEvent(event);
	}

	@Override
	public int getDescendantFocusability() {
		// Children never receive focus, whatever the touch flag.
		return ViewGroup.FOCUS_BLOCK_DESCENDANTS;
	}

}
