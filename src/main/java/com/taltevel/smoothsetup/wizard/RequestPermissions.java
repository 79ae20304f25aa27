/*
 * Decides whether a wizard step must ask for runtime permissions and runs that request.
 * createFragment checks the permissions and either shows the request step or hands the data
 * straight to the next factory. The request fragment reads the permissions through that step, asks
 * for them, and on success calls createFragment again. PermissionsBox parcels the permission list
 * and the next factory's box so that the step can be rebuilt.
 */
package com.taltevel.smoothsetup.wizard;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltevel.icloud.R;
import com.taltevel.smoothsetup.microfragments.ErrorRetryMicroFragment;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microwizard.FragmentFactory;
import org.dmfs.android.microwizard.box.Box;


/**
 * Wizard step that asks for the permissions the account needs; it's skipped if they are granted already.
 *
 * @param <T>
 *            The type of the data of the step.
 */
public final class RequestPermissions<T> implements FragmentFactory<T>
{
	/**
	 * Filled from the constructor's iterable so that it can become an array for the request and a
	 * string list for the parcel.
	 */
	private final ArrayList<String> mPermissions = new ArrayList<String>();
	private final FragmentFactory<T> mNext;


	public RequestPermissions(Iterable<String> permissions, FragmentFactory<T> next)
	{
		for (String permission : permissions)
		{
			mPermissions.add(permission);
		}
		mNext = next;
	}


	@Override
	public MicroFragment<?> createFragment(Context context, T data)
	{
		// The first permission not yet granted shows the request step; with an empty list the loop
		// never runs and the data goes straight to the next factory.
		for (String permission : mPermissions)
		{
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
			{
				// Passing this as the next factory lets the fragment read mPermissions and run
				// this check again after the user answers.
				return new StepMicroFragment<>(RequestPermissionsFragment.class, R.string.smoothsetup_wizard_title_permissions, true, data, this);
			}
		}
		return mNext.createFragment(context, data);
	}


	@Override
	public Box<FragmentFactory<T>> boxed()
	{
		return new PermissionsBox<T>(this);
	}


	/**
	 * Asks for the permissions of the step. The step's next factory is the {@link RequestPermissions} itself, which moves on once they are
	 * granted.
	 */
	public static final class RequestPermissionsFragment extends StepFragment<Object>
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// The request is made only on first creation, so a fragment that is recreated from
			// saved state does not ask again.
			if (savedInstanceState == null)
			{
				requestPermissions(((RequestPermissions<?>) step().nextFactory()).mPermissions.toArray(new String[0]), 1);
			}
		}


		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			return inflater.inflate(R.layout.smoothsetup_microfragment_loading, container, false);
		}


		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
			// A single denied permission leads to the retry screen; an empty result array skips
			// the loop and falls through to the new check below.
			for (int result : grantResults)
			{
				if (result != PackageManager.PERMISSION_GRANTED)
				{
					forward(new ErrorRetryMicroFragment(getString(R.string.smoothsetup_error_permissions)));
					return;
				}
			}
			// The next factory is this RequestPermissions, so this runs createFragment again,
			// which checks each permission once more and, with all granted, returns the following
			// step.
			forward(step().next(getActivity(), step().data()));
		}
	}


	private final static class PermissionsBox<T> implements Box<FragmentFactory<T>>
	{
		private final RequestPermissions<T> mStep;


		PermissionsBox(RequestPermissions<T> step)
		{
			mStep = step;
		}


		@Override
		public FragmentFactory<T> value()
		{
			return mStep;
		}


		@Override
		public int describeContents()
		{
			return 0;
		}


		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			// The order must match createFromParcel: first the permission list, then the box of
			// the next factory, which must not be null here.
			dest.writeStringList(mStep.mPermissions);
			dest.writeParcelable(mStep.mNext.boxed(), flags);
		}


		public final static Parcelable.Creator<PermissionsBox<?>> CREATOR = new Parcelable.Creator<PermissionsBox<?>>()
		{
			@Override
			public PermissionsBox<?> createFromParcel(Parcel source)
			{
				List<String> permissions = source.createStringArrayList();
				Box<FragmentFactory<Object>> next = source.readParcelable(PermissionsBox.class.getClassLoader());
				return new PermissionsBox<Object>(new RequestPermissions<Object>(permissions, next.value()));
			}


			@Override
			public PermissionsBox<?>[] newArray(int size)
			{
				return new PermissionsBox<?>[size];
			}
		};
	}
}
