package org.dmfs.android.preferences;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;

/**
 * A preference whose widget area can be clicked without interfering with the preference's main click action.
 * <p>
 * You can use {@link #setClickListener(OnSettingsClickListener)} to register a click listener for the widget area.
 */
public class SettingsPreference extends Preference
{
    public SettingsPreference(final Context context)
    {
        super(context);
    }


    /**
     * Set a click listener for this preference's widget area.
     * 
     * @param l
     *            The listener to notify, may be {@code null}.
     */
    public void setClickListener(final OnSettingsClickListener l)
    {
        clickListener = l;
    }

    private OnSettingsClickListener clickListener;


    @Override
    public View getView(final View convertView, final ViewGroup parent)
    {
        View view = super.getView(convertView, parent);
        View v = view.findViewById(android.R.id.widget_frame);
        // If the layout has no widget_frame, or it is not a ViewGroup, no click handling is added.
        // Clicks then go to the preference as usual.
        if (v instanceof ViewGroup)
        {
            // Being clickable lets the frame consume its own clicks, so they do not trigger the
            // preference's main click. Not being focusable leaves focus with the row.
            v.setClickable(true);
            v.setFocusable(false);
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // The listener is read at click time, so a later setClickListener call also
                    // applies to views already returned. A null listener ignores the click.
                    if (clickListener != null)
                    { clickListener.onClick(SettingsPreference.this); }
                }
            });
        }
        return view;
    }


    @Override
    protected View onCreateView(final ViewGroup parent)
    {
        return super.onCreateView(parent);
    }

    /**
     * A callback for clicks on the settings button.
     */
    public interface OnSettingsClickListener
    {
        /**
         * Called when the settings button receives a click.
         * 
         * @param preference
         *            The {@link SettingsPreference} whose settings button received a click.
         */
        void onClick(final SettingsPreference preference);
    }
}
