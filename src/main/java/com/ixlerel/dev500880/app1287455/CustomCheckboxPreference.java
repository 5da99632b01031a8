/*
 * A support-library CheckBoxPreference whose only change is letting its title wrap over several
 * lines instead of being held to one. The constructors just forward to the matching superclass
 * constructors.
 */
package com.ixlerel.dev500880.app1287455;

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
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // super binds the title text first, and the wrapping setting is applied to that bound view
        // afterwards.
        super.onBindViewHolder(holder);
        final TextView title =
                (TextView) holder.findViewById(android.R.id.title);
        // The lookup can return null in a layout without android.R.id.title, in which case nothing
        // is changed.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
