/*
 * Holds an error message, an optional retry step and an optional title as a parcelable wizard
 * step, and builds a Fragment that shows the message with a retry button. The fragment gets this
 * step back through its FragmentEnvironment and, on a click, either moves forward to the retry
 * step or calls WizardActivity.back.
 */
package com.taltevel.smoothsetup.microfragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taltevel.icloud.R;
import com.taltevel.smoothsetup.WizardActivity;

import org.dmfs.android.microfragments.FragmentEnvironment;
import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microfragments.transitions.ForwardTransition;
import org.dmfs.android.microfragments.transitions.XFaded;


/**
 * Wizard step that shows an error. Retrying moves on to the given step or, if there is none, goes back to the last step that is not skipped
 * on the way back.
 */
public final class ErrorRetryMicroFragment implements MicroFragment<ErrorRetryMicroFragment>
{
	private final String mMessage;
	private final MicroFragment<?> mRetryStep;
	private final String mTitle;


	public ErrorRetryMicroFragment(String message)
	{
		this(message, null, null);
	}


	/**
	 * @param retryStep
	 *            The step to retry with, <code>null</code> to go back.
	 * @param title
	 *            The title, <code>null</code> for the default one.
	 */
	public ErrorRetryMicroFragment(String message, MicroFragment<?> retryStep, String title)
	{
		mMessage = message;
		mRetryStep = retryStep;
		mTitle = title;
	}


	@Override
	public Fragment a(Context context, org.dmfs.android.microfragments.MicroFragmentHost host)
	{
		return new ErrorRetryFragment();
	}


	@Override
	public String a(Context context)
	{
		return mTitle == null ? context.getString(R.string.smoothsetup_wizard_title_error) : mTitle;
	}


	@Override
	public boolean a()
	{
		// WizardActivity.back keeps popping past steps whose a() returns true, so going back never
		// stops on this error screen.
		return true;
	}


	@Override
	public ErrorRetryMicroFragment c()
	{
		return this;
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The fields are written in the order createFromParcel reads them; changing one order
		// without the other mixes up message and title.
		dest.writeString(mMessage);
		dest.writeParcelable(mRetryStep, flags);
		dest.writeString(mTitle);
	}


	public final static Parcelable.Creator<ErrorRetryMicroFragment> CREATOR = new Parcelable.Creator<ErrorRetryMicroFragment>()
	{
		@Override
		public ErrorRetryMicroFragment createFromParcel(Parcel source)
		{
			// The creator's own class loader loads the class of the nested retry step, which may
			// be any MicroFragment.
			return new ErrorRetryMicroFragment(source.readString(), source.<MicroFragment<?>> readParcelable(getClass().getClassLoader()),
				source.readString());
		}


		@Override
		public ErrorRetryMicroFragment[] newArray(int size)
		{
			return new ErrorRetryMicroFragment[size];
		}
	};


	/**
	 * Public, static and with the default constructor so the fragment manager can re-create it; it
	 * keeps no fields and reads everything from its step.
	 */
	public static final class ErrorRetryFragment extends Fragment
	{
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			final FragmentEnvironment<ErrorRetryMicroFragment> environment = new FragmentEnvironment<>(this);
			final ErrorRetryMicroFragment step = environment.a().c();
			View view = inflater.inflate(R.layout.smoothsetup_microfragment_message, container, false);
			((TextView) view.findViewById(android.R.id.message)).setText(step.mMessage);
			Button button = (Button) view.findViewById(android.R.id.button1);
			button.setText(R.string.smoothsetup_button_retry);
			button.setOnClickListener(v -> {
				// Without a retry step, going back also skips this error step, as it reports
				// itself as skipped.
				if (step.mRetryStep == null)
				{
					WizardActivity.back(getActivity());
				}
				else
				{
					environment.b().a(getActivity(), new XFaded(new ForwardTransition<>(step.mRetryStep)));
				}
			});
			return view;
		}
	}
}
