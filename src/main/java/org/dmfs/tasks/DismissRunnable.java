/*
 * Dismisses the given input text dialog fragment whenever this runnable runs.
 */
package org.dmfs.tasks;

class DismissRunnable implements Runnable
{
	final InputTextDialogFragment dialog;


	DismissRunnable(InputTextDialogFragment dialog)
	{
		this.dialog = dialog;
	}


	@Override
	public void run()
	{
		dialog.dismiss();
	}
}
