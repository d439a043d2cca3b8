/*
 * Reads the two values the grid layout needs: whether auto-fit is on, from the default shared
 * preferences, with true when the key was never set, and the column width resolved to pixels from
 * a dimension resource. Each call reads afresh, so nothing is cached between calls.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The grid's layout settings: the auto-fit option (a user setting in the default shared
 * preferences) and the column width (a dimension resource).
 */
public final class LayoutSettings {
    /** Preference key of the auto-fit columns option (see res/xml/settings.xml). */
    public static final String KEY_AUTO_FIT_COLUMNS = "auto_fit_columns";

    /**
     * @return whether the grid picks its column count from its width; on by default
     */
    public static boolean isAutoFitColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_AUTO_FIT_COLUMNS, true);
    }

    /**
     * @return the target column width in pixels
     */
    public static int getColumnWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.column_width);
    }
}
