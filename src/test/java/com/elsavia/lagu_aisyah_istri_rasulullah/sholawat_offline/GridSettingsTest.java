/*
 * Robolectric tests for the grid's column count and for the settings screen that switches auto-fit
 * on and off. When the auto_fit_columns preference is on, ColumnGridLayoutManager picks its span
 * count from the view width; when it is off, it keeps the suggested count. The settings row writes
 * that preference.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GridSettingsTest {

    /** A 1080 px wide grid suggested 2 columns, attached to a window and laid out. */
    private static ColumnGridLayoutManager grid(Activity activity) {
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(layout);
        activity.setContentView(view, new ViewGroup.LayoutParams(1080, 1920));
        // Idling the main looper runs the pending layout pass, so the view has its 1080 px width
        // before the count is computed.
        shadowOf(Looper.getMainLooper()).idle();
        // recomputed as RecyclerView does each time it is attached again
        for (int i = 0; i < 4; ++i) {
            layout.onAttachedToWindow(view);
        }
        return layout;
    }

    @Test
    public void autoFitPicksCountFromWidthAndKeepsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // For example, a column width of 360 px would give round(1080 / 360) = 3 columns.
        int expected = Math.round(1080f / LayoutSettings.getColumnWidth(activity));
        assertEquals(expected, grid(activity).getSpanCount());

        // commit writes at once, so the next grid already sees auto-fit turned off.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("auto_fit_columns", false).commit();
        // With auto-fit off, the suggested 2 is kept whatever the width.
        assertEquals(2, grid(activity).getSpanCount());
    }

    @Test
    public void settingsScreenTogglesAutoFit() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RecyclerView list = ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        shadowOf(Looper.getMainLooper()).idle();
        // The first row of the preference list is the auto-fit setting.
        View row = list.getChildAt(0);
        TextView title = row.findViewById(android.R.id.title);
        assertEquals(activity.getString(R.string.auto_fit_columns), title.getText().toString());
        // The title may wrap onto more than one line instead of being cut to one.
        assertTrue(title.getMaxLines() > 1);

        assertTrue(LayoutSettings.isAutoFitColumns(activity));
        // Auto-fit is on by default, and one click on the row turns it off.
        row.performClick();
        assertFalse(LayoutSettings.isAutoFitColumns(activity));
    }
}
