package app.ui;

import static org.junit.Assert.assertSame;

import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FontSpansTest {
    @Test
    public void spanCarriesTheGivenTypeface() {
        Typeface bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        assertSame(bold, FontSpans.typefaceSpan(bold).getTypeface());
    }
}
