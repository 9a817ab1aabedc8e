/*
 * Tests the column count of ColumnGridLayoutManager on a RecyclerView laid out 1600 pixels wide,
 * under large and normal screen qualifiers, and across repeated attachments. It also checks that
 * the title view of a bound CustomCheckboxPreference is not single-line.
 */
package com.mirono.AlfarizkiDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /** A RecyclerView 1600 pixels wide with a ColumnGridLayoutManager of 3 columns, laid out after each attachment. */
    private static int spanCountAfterLayout(int attachments) {
        // A plain activity provides a window to attach the recycler to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        for (int i = 0; i < attachments; i++) {
            // Each call replaces the content view with the same recycler, detaching and
            // reattaching it at a fixed width of 1600 px.
            activity.setContentView(recycler, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
            // Runs the pending layout pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Confirms the layout really gave 1600 px, so the count refers to that width.
        assertEquals(1600, recycler.getWidth());
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenGetsTheColumnsClosestToScreenWidthByDefault() {
        // Constructed with 3, yet a large screen at this width yields 4.
        assertEquals(4, spanCountAfterLayout(1));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenKeepsItsColumnsWhenReattached() {
        // Three attachments must leave the count at 4.
        assertEquals(4, spanCountAfterLayout(3));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void otherScreensKeepTheDefault() {
        // A normal size class keeps the 3 given to the constructor.
        assertEquals(3, spanCountAfterLayout(1));
    }

    @Test
    public void boundCheckboxPreferenceTitleWraps() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(RuntimeEnvironment.getApplication());
        preference.setTitle("A title long enough to need a second line on a phone screen");
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // With no view to reuse, getView builds a new one inside parent.
        TextView title = preference.getView(null, parent).findViewById(android.R.id.title);
        assertFalse(title.isSingleLine());
    }
}
