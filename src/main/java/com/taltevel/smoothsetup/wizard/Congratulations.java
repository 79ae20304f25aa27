package com.taltevel.smoothsetup.wizard;

import android.app.Activity;
import android.content.Context;

import com.taltevel.icloud.R;

import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microwizard.FragmentFactory;
import org.dmfs.android.microwizard.box.Box;


/**
 * The last step of a wizard: it tells the account is set up and closes the wizard.
 *
 * @param <T>
 *            The type of the data of the step before.
 */
public final class Congratulations<T> implements FragmentFactory<T>
{
	@Override
	public MicroFragment<?> createFragment(Context context, T data)
	{
		return new StepMicroFragment<>(CongratulationsFragment.class, R.string.smoothsetup_wizard_title_done, false, null, null);
	}


	@Override
	public Box<FragmentFactory<T>> boxed()
	{
		return new StepBox<>(Congratulations.class, null);
	}


	public static final class CongratulationsFragment extends MessageStepFragment<Object>
	{
		@Override
		protected String message(Object data)
		{
			return getString(R.string.smoothsetup_congratulations);
		}


		@Override
		protected int button()
		{
			return R.string.smoothsetup_button_done;
		}


		@Override
		protected void onButton(Object data)
		{
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}
}
