/*
 * Checks that RiscoString.setColor places its ForegroundColorSpan over the first match of the
 * given text. When the text is not found, the span covers the first character instead.
 */
package com.fendavel.irisco.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RiscoStringTest {

    /**
     * Returns the start and end of the first colour span; if there is no span, indexing [0] throws
     * and the test fails.
     */
    private static int[] colored(SpannableString s) {
        ForegroundColorSpan span = s.getSpans(0, s.length(), ForegroundColorSpan.class)[0];
        return new int[]{s.getSpanStart(span), s.getSpanEnd(span)};
    }

    @Test
    public void colorsTheFirstMatchOrElseTheFirstCharacter() {
        SpannableString found = new RiscoString("arm arm").setColor("arm", Color.RED).build();
        assertEquals(0, colored(found)[0]);
        // In "arm arm" the first match runs from 0 to 3, exclusive end.
        assertEquals(3, colored(found)[1]);

        SpannableString missing = new RiscoString("disarm").setColor("zone", Color.RED).build();
        assertEquals(0, colored(missing)[0]);
        // "zone" does not occur in "disarm", so only character 0 is coloured (0 to 1).
        assertEquals(1, colored(missing)[1]);
    }
}
