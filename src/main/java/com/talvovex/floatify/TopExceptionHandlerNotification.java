package com.talvovex.floatify;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * NotificationObserver's crash handler: writes the stack trace to the private file
 * stack.trace_notif, which Helper.checkForCrash offers to mail, then hands the throwable on.
 */
public class TopExceptionHandlerNotification implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final Context context;

    public TopExceptionHandlerNotification(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            FileOutputStream out = context.openFileOutput("stack.trace_notif", Context.MODE_PRIVATE);
            PrintWriter writer = new PrintWriter(out);
            e.printStackTrace(writer);
            writer.close();
        } catch (Exception ignored) {
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
