/*
 * Switches the input dialog from its progress state back to editing. Over 250 ms the content fades
 * in and the progress view fades out, both buttons are re-enabled, and all the text is selected.
 */
package org.dmfs.tasks;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class ShowInputRunnable implements Runnable
{
	final InputTextDialogFragment fragment;


	ShowInputRunnable(InputTextDialogFragment fragment)
	{
		this.fragment = fragment;
	}


	@Override
	public void run()
	{
		fragment.contentView.animate().alpha(1).setDuration(250).start();
		fragment.progressView.animate().alpha(0).setDuration(250).start();

		fragment.positiveButton.setEnabled(true);
		fragment.negativeButton.setEnabled(true);
		fragment.editText.selectAll();
		// The field is focused first so the soft keyboard opens for it.
		fragment.editText.requestFocus();

		InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(fragment.editText, 0);
	}
}
