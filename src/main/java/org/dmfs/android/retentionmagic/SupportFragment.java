package org.dmfs.android.retentionmagic;

import android.os.Bundle;
import android.support.v4.app.Fragment;


/**
 * A support {@link Fragment} that fills its retained fields from the arguments and the saved instance state before the subclass's
 * {@link #onCreate(Bundle)} body runs, and saves them in {@link #onSaveInstanceState(Bundle)}.
 */
public abstract class SupportFragment extends Fragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		RetentionMagic.restore(this, getArguments());
		RetentionMagic.restore(this, savedInstanceState);
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		RetentionMagic.persist(this, outState);
	}
}
