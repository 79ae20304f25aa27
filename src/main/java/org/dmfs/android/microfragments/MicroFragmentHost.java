package org.dmfs.android.microfragments;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import org.dmfs.android.microfragments.transitions.FragmentTransition;


/**
 * The container that shows the {@link MicroFragment}s of a wizard, one at a time, in a view of a {@link FragmentActivity}.
 */
public final class MicroFragmentHost implements Parcelable
{
	/**
	 * The argument key of a hosted fragment's {@link MicroFragment}.
	 */
	public final static String ARG_MICRO_FRAGMENT = "org.dmfs.android.microfragments.MICRO_FRAGMENT";

	/**
	 * The argument key of a hosted fragment's {@link MicroFragmentHost}.
	 */
	public final static String ARG_HOST = "org.dmfs.android.microfragments.HOST";

	private final int mContainerId;


	/**
	 * @param containerId
	 *            The id of the view that shows the steps.
	 */
	public MicroFragmentHost(int containerId)
	{
		mContainerId = containerId;
	}


	/**
	 * Returns the id of the view that shows the steps.
	 */
	public int containerId()
	{
		return mContainerId;
	}


	/**
	 * Executes the given transition in the given activity.
	 */
	public void a(Activity activity, FragmentTransition transition)
	{
		FragmentActivity fragmentActivity = (FragmentActivity) activity;
		FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
		transition.a(activity, transaction, this);
		transaction.commit();
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mContainerId);
	}


	public final static Parcelable.Creator<MicroFragmentHost> CREATOR = new Parcelable.Creator<MicroFragmentHost>()
	{
		@Override
		public MicroFragmentHost createFromParcel(Parcel source)
		{
			return new MicroFragmentHost(source.readInt());
		}


		@Override
		public MicroFragmentHost[] newArray(int size)
		{
			return new MicroFragmentHost[size];
		}
	};
}
