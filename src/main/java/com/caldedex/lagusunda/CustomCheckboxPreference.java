/*
 * Extends the support library's checkbox preference so that its title text can wrap onto several
 * lines; the constructors only pass their arguments to the matching superclass constructors.
 */
package com.caldedex.lagusunda;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * CheckboxPreference that will auto-wrap the title text.
 */
public class CustomCheckboxPreference extends CheckBoxPreference
{
    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context)
    {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder view) {
    	super.onBindViewHolder(view);
        // The lookup runs after the superclass has bound the row, so the title text is already
        // set, and a layout without android.R.id.title is left as it is.
        TextView title = (TextView) view.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
