/*
 * A checkbox preference whose title wraps over several lines. The four constructors pass straight
 * to the support-library base, so it can be created in code or inflated from XML like the base.
 */
package com.mirono.AlfarizkiDev;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Called each time the preference is bound to a row view. The base class binds first, then
     * single-line mode is turned off on the title if the row layout has one.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The title wraps onto several lines instead of being cut off.
        TextView titleTextView = (TextView)holder.findViewById(android.R.id.title);
        if (titleTextView != null)
            titleTextView.setSingleLine(false);
    }
}
