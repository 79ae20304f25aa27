/*
 * Edits the display name, sync flag, visibility flag and color of one SyncServiceBinder.
 * onCreateView builds the form and toolbar with the title input disabled and, from Lollipop on,
 * both switches hidden. setEntity, called once a binder is available, fills the inputs from the
 * binder's values. User edits go straight back to the binder: text in afterTextChanged, switch
 * clicks in onClick and a picked color in onActivityResult. updateColor tints the toolbar and,
 * from Lollipop on, the status bar, while the visible switch is shown only while the sync switch
 * is checked.
 */
package org.dmfs.android.authorityservices;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import org.dmfs.android.authorityservices.settings.SyncProperties;
import org.dmfs.android.authorityservices.utils.ColorShader;
import org.dmfs.android.retentionmagic.annotations.Retain;
import org.dmfs.android.retentionmagic.annotations.RetainNested;
import org.dmfs.carddav.lib.R;
import org.dmfs.dav.extensions.CalendarExtensions;
import org.dmfs.dav.properties.DavProperties;

/**
 * Fragment used to show / edit {@link SyncServiceBinder}s
 */
public class DavEntityFragment extends BaseEntityFragment implements TextWatcher, OnClickListener, OnFocusChangeListener, OnCheckedChangeListener
{

	private static final String TAG = "debug DavEntityFragment";

	private static final String EXTRA_TITLE_HINT = "org.dmfs.TITLE_HINT";

	private static final String EXTRA_COLOR_HINT = "org.dmfs.COLOR_HINT";

	/**
	 * Request code of the color picker.
	 */
	private static final int SELECT_COLOR = 123;

	/**
	 * A hint to display as the default value.
	 */
	@Retain(name = "org.dmfs.TITLE_HINT")
	private String mInitialTitle;
	/**
	 * A hint to display as the default color.
	 */
	@Retain(name = "org.dmfs.COLOR_HINT")
	private Integer mInitialColor;
	/**
	 * Whether to hide the color picker.
	 */
	@Retain(name = "nocolor")
	private boolean mNoColor;
	/**
	 * The color to display temporarily.
	 */
	@RetainNested
	private Integer mTempColor;

	/**
	 * The {@link SyncServiceBinder} to use.
	 */
	private SyncServiceBinder entity;


	private EditText titleInput;
	private TextInputLayout titleLayout;
	private ImageView colorPreview;
	private View colorView;

	private Boolean syncEnabled;
	private SwitchCompat syncSwitch;
	private Boolean visibleEnabled;
	private SwitchCompat visibleSwitch;

	private ViewGroup visibleSwitchContainer;
	private ImageView iconView;
	private Toolbar toolbar;


	/**
	 * Runnable to show / hide the visible switch.
	 */
	private final Runnable updateVisibilityRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			visibleSwitch.setVisibility(syncSwitch.isChecked() ? View.VISIBLE : View.GONE);
		}
	};


	/**
	 * The framework re-creates fragments through a public no-argument constructor; newInstance is
	 * the way to pass hints.
	 */
	public DavEntityFragment()
	{
	}

	/**
	 * Create a new instance of this Fragment
	 *
	 * @param titleHint
	 *         an optional title hint
	 * @param colorHint
	 *         an optional color hint
	 * @return a new instance of the fragment.
	 */
	public static DavEntityFragment newInstance(String titleHint, Integer colorHint)
	{
		// EXTRA_TITLE_HINT and EXTRA_COLOR_HINT have the same values as the @Retain names on
		// mInitialTitle and mInitialColor. Without a color hint the "nocolor" flag is set instead,
		// which makes onCreateView call updateColor(null).
		DavEntityFragment fragment = new DavEntityFragment();
		Bundle setUpBundle = new Bundle();
		if (titleHint != null)
		{
			setUpBundle.putString(EXTRA_TITLE_HINT, titleHint);
		}
		if (colorHint != null)
		{
			setUpBundle.putInt(EXTRA_COLOR_HINT, colorHint);
		}
		else
		{
			setUpBundle.putBoolean("nocolor", true);
		}
		fragment.setArguments(setUpBundle);
		return fragment;
	}

	/**
	 * Hide the on-screen keyboard.
	 *
	 * @param focusedChild
	 *         the {@link View} that has currently the input focus.
	 */
	private void hideKeyboard(View focusedChild)
	{
		Log.d(TAG, "hideKeyboard");
		// Focus is cleared first; the keyboard is then hidden using the window token of the passed
		// view.
		focusedChild.clearFocus();
		InputMethodManager imManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imManager.hideSoftInputFromWindow(focusedChild.getWindowToken(), 0);
	}

	@SuppressLint("NewApi")
	private void updateColor(Integer color)
	{

		// A null color falls back to the theme's primary colors and hides the color row.
		if (null == color)
		{
			toolbar.setBackgroundResource(R.color.primary);

			ActionBar actionBar = getSupportActivity().getSupportActionBar();
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				Window window = getActivity().getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(getResources().getColor(R.color.primary_dark));
			}

			colorView.setVisibility(View.GONE);
		}
		else
		{
			color = (int) color;
			((GradientDrawable) colorPreview.getDrawable()).setColor(color);

			ColorShader shader = new ColorShader(color);
			int result = shader.getShadedColor();
			float[] rgb = new float[3];
			Color.colorToHSV(result, rgb);
			// The toolbar gets the shaded color, and the status bar gets the same hue with its HSV
			// value scaled by 0.9, e.g. a value of 0.8 becomes 0.72; rgb holds H, S and V here.
			rgb[2] = rgb[2] * 0.9f;

			toolbar.setBackgroundColor(result);

			ActionBar actionBar = getSupportActivity().getSupportActionBar();
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				// The darkened color is only built on Lollipop and later, where the status bar
				// color can be set.
				result = Color.HSVToColor(rgb);
				Window window = getActivity().getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(result);
			}
		}
	}

	private void updateVisibility()
	{
		// Removing the pending runnable before posting keeps at most one update queued, so several
		// toggles collapse into a single change based on the sync switch's state when it runs.
		visibleSwitch.removeCallbacks(updateVisibilityRunnable);
		visibleSwitch.post(updateVisibilityRunnable);
	}

	@Override
	public void setEntity(SyncServiceBinder entity)
	{
		// A null entity is ignored; an exception while reading values is printed and skips the
		// remaining fields.
		if (entity != null)
		{
			this.entity = entity;

			try
			{
				mInitialTitle = entity.getValue(DavProperties.PropertyAliases.DISPLAY_NAME);
				titleInput.setText(mInitialTitle);
				// Title editing is only enabled when the binder reports a display-name value.
				titleInput.setEnabled(this.entity.hasValue(DavProperties.PropertyAliases.DISPLAY_NAME));
				titleLayout.setHintAnimationEnabled(true);


				syncEnabled = entity.getValue(SyncProperties.synchronization);
				syncSwitch.setOnCheckedChangeListener(null); // disable listener while changing states
				syncSwitch.setVisibility(View.INVISIBLE);
				syncSwitch.setChecked(syncEnabled);
				syncSwitch.setVisibility(View.VISIBLE);
				syncSwitch.setOnCheckedChangeListener(this); // enable listener again

				visibleEnabled = entity.getValue(SyncProperties.visibility);

				// A visible switch that is GONE stays GONE; otherwise it is made invisible while
				// its checked state is set and then restored to its earlier visibility.
				int visible = visibleSwitch.getVisibility();
				Log.v(TAG, "settings ready " + visible);
				if (visible != View.GONE)
				{
					visibleSwitch.setVisibility(View.INVISIBLE);
				}
				visibleSwitch.setChecked(visibleEnabled);
				if (visible != View.GONE)
				{
					visibleSwitch.setVisibility(visible);
				}
				Log.v(TAG, "set visiblity ready " + (syncSwitch.isChecked() ? View.VISIBLE : View.GONE));

				// Queues the final show/hide of the visible switch, based on the sync switch.
				updateVisibility();


				// A color already held in mTempColor, such as one picked earlier, is not
				// overwritten by the binder's color.
				if (mTempColor == null)
				{
					mTempColor = entity.getValue(CalendarExtensions.Properties.color);
					updateColor(mTempColor);
				}

				Drawable icon = entity.getIcon(getActivity());
				if (iconView != null && icon != null)
				{
					iconView.setImageDrawable(icon);
				}

				// Layout transitions are only attached after the initial values have been set.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					visibleSwitchContainer.setLayoutTransition(new LayoutTransition());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		try
		{
			if (entity != null)
			{
				// Writes the trimmed text on every change; before setEntity runs, entity is null
				// and edits are not stored.
				entity.setValue(DavProperties.PropertyAliases.DISPLAY_NAME, s.toString().trim());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (SELECT_COLOR == requestCode)
		{
			// returning from color picker
			if (Activity.RESULT_OK == resultCode && null != data && data.hasExtra("org.openintents.extra.COLOR"))
			{
				// hasExtra has already been checked, so Color.WHITE is never used as the default
				// here.
				mTempColor = data.getIntExtra("org.openintents.extra.COLOR", Color.WHITE);
				updateColor(mTempColor);

				if (entity != null)
				{
					try
					{
						// The picked color updates the UI even without a binder; only storing it
						// needs one.
						entity.setValue(CalendarExtensions.Properties.color, mTempColor);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		else
		{
			// Request codes other than SELECT_COLOR go to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		Log.v(TAG, "on checked changed " + (isChecked ? View.VISIBLE : View.GONE));
		updateVisibility();

	}

	@Override
	public void onClick(View v)
	{
		if (R.id.color == v.getId())
		{
			// let the user pick a color
			hideKeyboard(titleInput);
			Intent pickColorIntent = new Intent("org.openintents.action.PICK_COLOR");
			try
			{
				startActivityForResult(pickColorIntent, SELECT_COLOR);
			}
			catch (ActivityNotFoundException noColorPickerException)
			{
				Toast.makeText(getActivity(), R.string.toast_no_color_picker, Toast.LENGTH_SHORT).show();
			}
		}
		else if (R.id.visible_switch == v.getId())
		{
			try
			{
				// The switch has already toggled when the click arrives, so isChecked gives the
				// new state.
				entity.setValue(SyncProperties.visibility, visibleSwitch.isChecked());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		else if (R.id.sync_switch == v.getId())
		{
			try
			{
				entity.setValue(SyncProperties.synchronization, syncSwitch.isChecked());
				// With sync off, visibility is written as false; with sync on, the visible
				// switch's own state is kept.
				entity.setValue(SyncProperties.visibility, syncSwitch.isChecked() ? visibleSwitch.isChecked() : syncSwitch.isChecked());

				// Sets the visibility right away, in addition to the update queued from
				// onCheckedChanged.
				visibleSwitch.setVisibility(syncSwitch.isChecked() ? View.VISIBLE : View.GONE);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_sync_settings, container, false);

		titleLayout = (TextInputLayout) view.findViewById(R.id.titleinputtextlayout);
		titleLayout.setHintAnimationEnabled(false);
		titleInput = (EditText) titleLayout.findViewById(R.id.title);
		titleInput.setText(mInitialTitle);
		titleInput.setOnFocusChangeListener(this);
		titleInput.addTextChangedListener(this);
		// The title stays disabled until setEntity finds a display-name value.
		titleInput.setEnabled(false);

		colorPreview = (ImageView) view.findViewById(R.id.color_preview);
		colorView = view.findViewById(R.id.color);
		colorView.setOnClickListener(this);


		syncSwitch = (SwitchCompat) view.findViewById(R.id.sync_switch);
		syncSwitch.setOnClickListener(this);
		syncSwitch.setOnCheckedChangeListener(this);
		
		visibleSwitch = (SwitchCompat) view.findViewById(R.id.visible_switch);
		visibleSwitch.setOnClickListener(this);
		// On Lollipop and later both switches start hidden; setEntity shows the sync switch, and
		// updateVisibility shows the visible switch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			syncSwitch.setVisibility(View.GONE);
			visibleSwitch.setVisibility(View.GONE);
		}
		visibleSwitchContainer = (ViewGroup) view.findViewById(R.id.visible_switch_container);


		iconView = (ImageView) view.findViewById(android.R.id.icon);

		toolbar = (Toolbar) view.findViewById(R.id.toolbar);


		// The fragment's own toolbar becomes the support action bar, so the host must be an
		// AppCompatActivity.
		getSupportActivity().setSupportActionBar(toolbar);

		getSupportActivity().getSupportActionBar().setElevation(0.0F);
		getSupportActivity().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_24_arrow_back_white);
		getSupportActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);


		// mTempColor is only used when an initial color also exists; otherwise mInitialColor is
		// used. With neither, only the nocolor flag triggers the fallback, and otherwise the
		// layout's default colors stay.
		if (null != mTempColor && null != mInitialColor)
		{
			// set temporary color stored in UI
			updateColor(mTempColor);
		}
		else if (null != mInitialColor)
		{
			// set default color provided by arguments
			updateColor(mInitialColor);
		}
		else
		{
			if (mNoColor)
			{
				updateColor(null);
			}
			// set default color from theme
		}

		return view;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// The keyboard is hidden whenever the title loses focus.
		if (R.id.title == v.getId() && !hasFocus)
		{
			// focus left title
			hideKeyboard(titleInput);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

}
