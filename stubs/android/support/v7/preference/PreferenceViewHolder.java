/*
 * Stand-in for the support library's preference-v7 PreferenceViewHolder, which no registry here
 * serves: the view holder of a bound preference, with the one lookup that
 * CustomCheckboxPreference calls.
 */
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PreferenceViewHolder extends RecyclerView.ViewHolder {
    PreferenceViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * No cache here, unlike the support class.
     */
    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
