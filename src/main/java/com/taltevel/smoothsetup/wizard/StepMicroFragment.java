package com.taltevel.smoothsetup.wizard;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microfragments.MicroFragmentHost;
import org.dmfs.android.microwizard.FragmentFactory;
import org.dmfs.android.microwizard.box.Box;
import org.dmfs.android.microwizard.box.Boxable;


/**
 * A step of the setup wizards: the {@link Fragment} class that shows it, its title, the data it works on and the factory of the next step.
 * It's its own parameter.
 *
 * @param <D>
 *            The type of the data, {@link Parcelable} or {@link Boxable}.
 */
public final class StepMicroFragment<D> implements MicroFragment<StepMicroFragment<D>>
{
	private final Class<? extends Fragment> mFragment;
	private final int mTitle;
	private final boolean mSkipOnBack;
	private final D mData;
	private final FragmentFactory<?> mNext;


	public StepMicroFragment(Class<? extends Fragment> fragment, int title, boolean skipOnBack, D data, FragmentFactory<?> next)
	{
		mFragment = fragment;
		mTitle = title;
		mSkipOnBack = skipOnBack;
		mData = data;
		mNext = next;
	}


	/**
	 * Returns the data of this step.
	 */
	public D data()
	{
		return mData;
	}


	/**
	 * Returns the factory of the step that follows.
	 */
	public FragmentFactory<?> nextFactory()
	{
		return mNext;
	}


	/**
	 * Returns the step that follows for the given data.
	 */
	@SuppressWarnings("unchecked")
	public <T> MicroFragment<?> next(Context context, T data)
	{
		return ((FragmentFactory<T>) mNext).createFragment(context, data);
	}


	@Override
	public Fragment a(Context context, MicroFragmentHost host)
	{
		try
		{
			return mFragment.newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("can't create " + mFragment, e);
		}
	}


	@Override
	public String a(Context context)
	{
		return context.getString(mTitle);
	}


	@Override
	public boolean a()
	{
		return mSkipOnBack;
	}


	@Override
	public StepMicroFragment<D> c()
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
		dest.writeString(mFragment.getName());
		dest.writeInt(mTitle);
		dest.writeInt(mSkipOnBack ? 1 : 0);
		dest.writeParcelable(mData instanceof Boxable ? ((Boxable<?>) mData).boxed() : (Parcelable) mData, flags);
		dest.writeInt(mData instanceof Boxable ? 1 : 0);
		dest.writeParcelable(mNext == null ? null : mNext.boxed(), flags);
	}


	public final static Parcelable.Creator<StepMicroFragment<?>> CREATOR = new Parcelable.Creator<StepMicroFragment<?>>()
	{
		@SuppressWarnings("unchecked")
		@Override
		public StepMicroFragment<?> createFromParcel(Parcel source)
		{
			ClassLoader loader = StepMicroFragment.class.getClassLoader();
			try
			{
				Class<? extends Fragment> fragment = (Class<? extends Fragment>) Class.forName(source.readString());
				int title = source.readInt();
				boolean skipOnBack = source.readInt() == 1;
				Parcelable data = source.readParcelable(loader);
				Object value = source.readInt() == 1 ? ((Box<?>) data).value() : data;
				Box<FragmentFactory<?>> next = source.readParcelable(loader);
				return new StepMicroFragment<Object>(fragment, title, skipOnBack, value, next == null ? null : next.value());
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException("unknown step", e);
			}
		}


		@Override
		public StepMicroFragment<?>[] newArray(int size)
		{
			return new StepMicroFragment<?>[size];
		}
	};
}
