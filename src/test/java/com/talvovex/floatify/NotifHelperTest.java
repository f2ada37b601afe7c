/*
 * Checks that NotifHelper.getText returns a notification's title and text as separate list
 * entries, and returns null when a filter word matches the text.
 */
package com.talvovex.floatify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifHelperTest {

    private Notification sample(Context c) {
        return new Notification.Builder(c).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Ann").setContentText("See you at noon").build();
    }

    @Test
    public void getTextGivesTitleAndTextAndDropsFilteredWords() {
        Context c = RuntimeEnvironment.getApplication();
        // Index 0 holds the title and index 1 the text.
        List<String> lines = NotifHelper.getText(sample(c), c.getPackageName(), c, false, false,
                "none", "none", 400, "", false);
        assertEquals("Ann", lines.get(0));
        assertEquals("See you at noon", lines.get(1));

        // Only the sixth argument changes, from "none" to "noon"; because the text contains noon,
        // the whole notification is filtered and getText returns null instead of a shorter list.
        assertNull(NotifHelper.getText(sample(c), c.getPackageName(), c, false, false,
                "noon", "none", 400, "", false));
    }
}
