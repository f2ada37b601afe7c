/*
 * Checks MainAnim's page transform at two positions: at 0.02 the page is scaled to 0.98 and faded
 * to 0.968 alpha, and at 1.5, more than a page away, it is fully transparent.
 */
package com.talvovex.floatify;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainAnimTest {

    @Test
    public void transformPageShrinksAndFadesByPosition() {
        View page = new View(RuntimeEnvironment.getApplication());
        new MainAnim().transformPage(page, 0.02f);
        assertEquals(0.98f, page.getScaleX(), 0.0001f);
        assertEquals(0.968f, page.getAlpha(), 0.0001f);

        new MainAnim().transformPage(page, 1.5f);
        // A delta of 0 demands an alpha of exactly zero, not just a near-zero value.
        assertEquals(0f, page.getAlpha(), 0f);
    }
}
