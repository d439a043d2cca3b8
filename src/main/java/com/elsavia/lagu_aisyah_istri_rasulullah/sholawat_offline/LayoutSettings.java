package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.content.Context;

/** SKELETON: to be written. */
public final class LayoutSettings {
    public static boolean isAutoFitColumns(Context context) { return true; }
    public static int getColumnWidth(Context context) { return 1; }
}
