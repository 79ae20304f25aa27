/*
 * Adds a tap-to-reveal toggle to an XML-inflated password text field. After inflation it tints two
 * icons with the text color, shows one on the right edge and installs a text watcher and a gesture
 * detector. A tap inside that right strip flips the password variation bits of the input type
 * while keeping the selection. It then swaps the icon and switches between monospace and default
 * typeface. Touches outside the strip, and every touch on non-password fields, go to the normal
 * text-field handling.
 */
package org.dmfs.android.passwordedit;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;


public final class TogglePasswordEditText extends AppCompatEditText
{
    /**
     * Tinted icon offered while the text is masked. It stays null unless onFinishInflate found a
     * password input type.
     */
    private Drawable plaintextIcon;
    private Drawable dotsIcon;

    /**
     * Null for fields that are not passwords or that were never inflated from XML; onTouchEvent
     * checks for that.
     */
    private GestureDetectorCompat gestureDetector;

    /**
     * Sets nothing up; icons, watcher and detector come only from onFinishInflate, which runs
     * after XML inflation.
     */
    public TogglePasswordEditText(final Context context)
    {
        super(context);
    }

    public TogglePasswordEditText(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    // true if the input type has no password variation, i.e. the text is shown in plain text
    private boolean isPasswordVisible()
    {
        return (getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == 0;
    }

    private void updateToggleIcon()
    {
        // Puts the icon on the right edge. Its intrinsic width becomes part of
        // getTotalPaddingRight, which the tap tests use to find the icon strip.
        setCompoundDrawablesWithIntrinsicBounds(null, null, isPasswordVisible() ? dotsIcon : plaintextIcon, null);
    }

    private void updateTypeface()
    {
        // Monospace is used only while isPasswordVisible() is false and there is text. An empty
        // field keeps the default typeface.
        if (isPasswordVisible() || getText().length() == 0)
        {
            useDefaultTypeface();
        }
        else
        {
            useMonospaceTypeface();
        }

    }

    private void useMonospaceTypeface()
    {
        // afterTextChanged calls this on every edit, so setTypeface is skipped when the typeface
        // already matches.
        if (!Typeface.MONOSPACE.equals(getTypeface()))
        {
            this.setTypeface(Typeface.MONOSPACE);
        }
    }

    private void useDefaultTypeface()
    {
        if (!Typeface.DEFAULT.equals(getTypeface()))
        {
            this.setTypeface(Typeface.DEFAULT);
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // initialize this view if it's a password field
        if ((getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == 0)
        {
            // not a password field, nothing to do here
            return;
        }

        // mutate gives this view its own drawable state, so the tint below does not change other
        // users of the same icon.
        plaintextIcon = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), AppResources.Drawables.password_ic_show_plaintext)).mutate();
        dotsIcon = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), AppResources.Drawables.password_ic_show_dots)).mutate();

        // make the drawables use the text color so they have the right color for all themes
        DrawableCompat.setTint(plaintextIcon, getCurrentTextColor());
        DrawableCompat.setTint(dotsIcon, getCurrentTextColor());

        addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(final Editable s)
            {
                updateTypeface();
            }


            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
            {

            }


            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            {

            }
        });

        // Only created for password fields, so only they get the icon tap handling.
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener()
        {

            @Override
            public boolean onDown(final MotionEvent e)
            {
                // claim the touch events if they are within the icon
                return e.getX() >= (getWidth() - getTotalPaddingRight()) || super.onDown(e);
            }


            @Override
            public boolean onSingleTapUp(final MotionEvent e)
            {
                if (e.getX() >= (getWidth() - getTotalPaddingRight()))
                {
                    // switch the password type
                    int selectionStart = getSelectionStart();
                    int selectionEnd = getSelectionEnd();
                    // XOR flips the bits of both variations at once and clears the password bit
                    // that isPasswordVisible tests. A second tap flips the same bits back, which
                    // restores the original input type.
                    setInputType(getInputType() ^ (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
                    setSelection(selectionStart, selectionEnd);

                    // Both updates follow the type change because each reads getInputType.
                    updateToggleIcon();
                    updateTypeface();
                    return true;
                }
                return false;
            }
        }
        );

        // Sets the starting icon and typeface once, since the watcher only fires on later text
        // changes.
        updateToggleIcon();
        updateTypeface();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        // Icon taps are consumed by the detector. Other touches fall through to super, so normal
        // editing keeps working.
        return (gestureDetector != null && gestureDetector.onTouchEvent(event)) || super.onTouchEvent(event);
    }
}
