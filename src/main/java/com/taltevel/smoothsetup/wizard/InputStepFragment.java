package com.taltevel.smoothsetup.wizard;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.taltevel.icloud.R;


/**
 * A step that asks for one value (the user name or the password) and moves on when it's given.
 *
 * @param <D>
 *            The type of the data of the step.
 */
public abstract class InputStepFragment<D> extends StepFragment<D>
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.smoothsetup_microfragment_input, container, false);
		((TextView) view.findViewById(android.R.id.message)).setText(prompt());
		final EditText edit = (EditText) view.findViewById(android.R.id.edit);
		edit.setInputType(password() ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT
			| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		if (savedInstanceState == null)
		{
			edit.setText(initialValue(step().data()));
		}
		view.findViewById(android.R.id.button1).setOnClickListener(button -> {
			String value = password() ? edit.getText().toString() : edit.getText().toString().trim();
			if (!value.isEmpty())
			{
				forward(step().next(getActivity(), result(step().data(), value)));
			}
		});
		return view;
	}


	/**
	 * Returns the string id of the prompt.
	 */
	protected abstract int prompt();


	/**
	 * Returns whether the value is a password.
	 */
	protected abstract boolean password();


	/**
	 * Returns the value to show first.
	 */
	protected abstract String initialValue(D data);


	/**
	 * Returns what the next step gets for the entered value.
	 */
	protected abstract Object result(D data, String value);
}
