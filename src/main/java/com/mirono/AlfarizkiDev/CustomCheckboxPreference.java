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

    @Override
    public final void a(PreferenceViewHolder holder) {
        super.a(holder);

        // It looks up the title view, not the summary, and lets it wrap onto several lines instead
        // of being cut off.
        TextView summaryTextView = (TextView)holder.findViewById(android.R.id.title);
        if (summaryTextView != null)
            summaryTextView.setSingleLine(false);
    }
}
