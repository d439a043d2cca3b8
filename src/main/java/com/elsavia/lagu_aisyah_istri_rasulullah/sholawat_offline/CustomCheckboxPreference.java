/*
 * Shows a checkbox preference whose title can wrap across several lines instead of being cut to
 * one; only the binding step differs from the base class.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Final, so subclasses cannot skip the title change.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Looked up after the base class binds the row, so the change applies to the bound view;
        // the null check covers layouts that have no standard title view.
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (null != title) {
            title.setSingleLine(false);
        }
    }
}
