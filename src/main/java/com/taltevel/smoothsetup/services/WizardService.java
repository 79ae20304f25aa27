package com.taltevel.smoothsetup.services;

import android.content.Context;
import android.content.Intent;

import org.dmfs.android.microfragments.MicroFragment;


/**
 * A wizard: it makes the first step for the {@link Intent} that started the wizard.
 */
public interface WizardService
{
	public MicroFragment a(Context context, Intent intent);
}
