package org.dmfs.android.retentionmagic;

import android.content.Context;
import android.os.Bundle;


/**
 * A support {@link android.support.v4.app.FragmentActivity} that fills its retained fields from the permanent store, the intent extras and the saved
 * instance state before the subclass's {@link #onCreate(Bundle)} body runs, and saves them in {@link #onSaveInstanceState(Bundle)} (permanent ones
 * in {@link #onPause()}).
 */
public abstract class FragmentActivity extends android.support.v4.app.FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		RetentionMagic.restorePermanent(this, getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE));
		RetentionMagic.restore(this, getIntent().getExtras());
		RetentionMagic.restore(this, savedInstanceState);
		super.onCreate(savedInstanceState);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		RetentionMagic.persist(this, outState);
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		RetentionMagic.persistPermanent(this, getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE));
	}
}
