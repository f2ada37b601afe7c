package com.talvovex.floatify;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.Build;
import android.os.TransactionTooLargeException;

/**
 * Extension of {@link AppWidgetHost} that creates {@link WidgetHostView}s.
 */

public class WidgetHost extends AppWidgetHost {

	/**
	 * Copied into each view when the view is created. Changing it later does not affect existing
	 * views.
	 */
	private boolean touchable = false;
	
	public WidgetHost(Context context, int hostId) {
		super(
				Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 ?
						// before Lollipop MR1 the application context is used
						context.getApplicationContext() :
						context,
						hostId
				);
	}

	public void setTouchable(boolean touchable) {
		this.touchable = touchable;
	}

	@Override
	protected AppWidgetHostView onCreateView(Context context, int appWidgetId,
			AppWidgetProviderInfo appWidget)
	{
		return new WidgetHostView(context, touchable);
	}

	@Override
	public void startListening() {
		// ignore failures caused by TransactionTooLargeException
		try {
			super.startListening();
		} catch (Exception e) {
			// Only failures caused by TransactionTooLargeException are swallowed. Any other
			// exception is rethrown wrapped in a RuntimeException.
			if (!(e.getCause() instanceof TransactionTooLargeException)) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void stopListening() {
		super.stopListening();
		
		// drop the views held by this host
		clearViews();
	}
}
