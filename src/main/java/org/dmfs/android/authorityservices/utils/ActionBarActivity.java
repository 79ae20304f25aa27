package org.dmfs.android.authorityservices.utils;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.dmfs.android.retentionmagic.RetentionMagic;


/**
 * An {@link AppCompatActivity} that fills its retained fields from the intent extras and the saved instance state before the subclass's
 * {@link #onCreate(Bundle)} body runs, and saves them in {@link #onSaveInstanceState(Bundle)}.
 */
public abstract class ActionBarActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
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
}
