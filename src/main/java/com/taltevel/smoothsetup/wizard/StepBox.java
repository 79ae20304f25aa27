package com.taltevel.smoothsetup.wizard;

import android.os.Parcel;
import android.os.Parcelable;

import org.dmfs.android.microwizard.FragmentFactory;
import org.dmfs.android.microwizard.box.Box;


/**
 * The {@link Box} of a wizard step that is made from the step that follows it (or from nothing for the last one).
 *
 * @param <V>
 *            The type of the data of the step.
 */
public final class StepBox<V> implements Box<FragmentFactory<V>>
{
	private final Class<?> mStep;
	private final FragmentFactory<?> mNext;


	public StepBox(Class<?> step, FragmentFactory<?> next)
	{
		mStep = step;
		mNext = next;
	}


	@SuppressWarnings("unchecked")
	@Override
	public FragmentFactory<V> value()
	{
		try
		{
			return (FragmentFactory<V>) (mNext == null ? mStep.newInstance() : mStep.getConstructor(FragmentFactory.class).newInstance(mNext));
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("can't create " + mStep, e);
		}
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mStep.getName());
		dest.writeParcelable(mNext == null ? null : mNext.boxed(), flags);
	}


	public final static Parcelable.Creator<StepBox<?>> CREATOR = new Parcelable.Creator<StepBox<?>>()
	{
		@Override
		public StepBox<?> createFromParcel(Parcel source)
		{
			try
			{
				Class<?> step = Class.forName(source.readString());
				Box<FragmentFactory<?>> next = source.readParcelable(StepBox.class.getClassLoader());
				return new StepBox<Object>(step, next == null ? null : next.value());
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException("unknown step", e);
			}
		}


		@Override
		public StepBox<?>[] newArray(int size)
		{
			return new StepBox<?>[size];
		}
	};
}
