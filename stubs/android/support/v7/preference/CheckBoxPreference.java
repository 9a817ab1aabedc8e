/*
 * Stand-in for the support library's preference-v7 CheckBoxPreference, which no registry here
 * serves. It carries only what CustomCheckboxPreference uses, and hands on to the platform's
 * android.preference.CheckBoxPreference: each time the platform binds the preference's view,
 * onBindViewHolder(PreferenceViewHolder), the binding method that subclasses override, runs on
 * that view.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Unlike the support class, this extends the platform preference, not TwoStatePreference.
 */
public class CheckBoxPreference extends android.preference.CheckBoxPreference {
    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        onBindViewHolder(new PreferenceViewHolder(view));
    }

    /** The platform has bound title, summary and checkbox already; subclasses add to that. */
    public void onBindViewHolder(PreferenceViewHolder holder) {
    }
}
