/*
 * Checks the crash-report path end to end. Starting SystemHost installs a default
 * uncaught-exception handler that writes a trace file named stack.trace_notif and hands the
 * throwable on to the handler that was in place before it. Helper.checkForCrash later offers that
 * trace in a mail chooser and deletes the file.
 */
package com.talvovex.floatify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /**
     * Captured when the test instance is built, before the test replaces the handler, so restore
     * can put the process-wide handler back; otherwise later tests would inherit this test's
     * chaining handler.
     */
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    public void observerCrashIsSavedHandedOnAndOfferedByMail() {
        final Throwable[] handedOn = new Throwable[1];
        // Installed before start so the handler set up during start has this one as its
        // predecessor; the one-element array lets the lambda record the throwable it receives.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        SystemHost host = new SystemHost().start(true);
        RuntimeException crash = new IllegalStateException("observer broke");
        // Calls the current default handler directly instead of throwing, so the test thread keeps
        // running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(crash, handedOn[0]);
        File trace = host.app.getFileStreamPath("stack.trace_notif");
        assertTrue(trace.exists());

        // Any set-up activity serves as the context from which checkForCrash reads the saved trace
        // and starts the chooser.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Helper.checkForCrash(activity);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("observer broke"));
        // The trace is consumed: once the chooser has been started, the file is gone.
        assertFalse(trace.exists());
    }
}
