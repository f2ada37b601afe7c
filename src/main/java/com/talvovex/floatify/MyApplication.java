/*
 * The Application subclass, which creates one widget host at start-up and exposes it, the widget
 * manager and host-view creation through static methods. The statics are filled in onCreate, so
 * these helpers only work after the application has been created.
 */
package com.talvovex.floatify;

import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

/** The app's Application: holds the widget manager and the one listening widget host. */
public class MyApplication extends Application {

    /**
     * The host id under which AppWidgetManager keeps this app's widget ids; every widget view is
     * created through this one host.
     */
    private static final int HOST_ID = 1024;
    private static Context appContext;
    private static WidgetHost widgetHost;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        widgetHost = new WidgetHost(appContext, HOST_ID);
        // startListening lets the host receive widget updates for as long as the process lives.
        widgetHost.startListening();
    }

    public static AppWidgetManager getAppWidgetManager() {
        return AppWidgetManager.getInstance(appContext);
    }

    public static WidgetHost getWidgetHost() {
        return widgetHost;
    }

    public static AppWidgetHostView createHostView(int appWidgetId, AppWidgetProviderInfo info) {
        return widgetHost.createView(appContext, appWidgetId, info);
    }
}
