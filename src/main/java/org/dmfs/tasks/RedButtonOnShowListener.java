/*
 * Colours the positive button of the stored dialog light red, using the activity's resources, once
 * the dialog is shown and its buttons exist.
 */
package org.dmfs.tasks;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

class RedButtonOnShowListener implements DialogInterface.OnShowListener
{
	final ManageListActivity activity;
	final AlertDialog dialog;


	RedButtonOnShowListener(ManageListActivity activity, AlertDialog dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	}


	@Override
	public void onShow(DialogInterface dialog)
	{
		this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.holo_red_light));
	}
}
