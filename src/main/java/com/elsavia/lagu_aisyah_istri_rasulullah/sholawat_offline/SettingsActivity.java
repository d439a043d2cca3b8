package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.support.v7.app.AppCompatActivity;

/** SKELETON: to be written. */
public class SettingsActivity extends AppCompatActivity {
}
