/*
 * Checks that DateTimeUtils.formatDate turns "2023-04-05T10:15:30.000Z" into "Apr 5, 2023" and
 * returns null for the same time without milliseconds.
 */
package com.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilsTest {

    @Test
    public void formatsAnIsoDateAndRefusesOtherInput() {
        assertEquals("Apr 5, 2023", DateTimeUtils.formatDate("2023-04-05T10:15:30.000Z"));
        assertNull(DateTimeUtils.formatDate("2023-04-05T10:15:30Z"));
    }
}
