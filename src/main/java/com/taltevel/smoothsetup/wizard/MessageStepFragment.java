package com.taltevel.smoothsetup.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taltevel.icloud.R;


/**
 * A step that shows a message and a button.
 *
 * @param <D>
 *            The type of the data of the step.
 */
public abstract class MessageStepFragment<D> extends StepFragment<D>
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.smoothsetup_microfragment_message, container, false);
		((TextView) view.findViewById(android.R.id.message)).setText(message(step().data()));
		Button button = (Button) view.findViewById(android.R.id.button1);
		button.setText(button());
		button.setOnClickListener(v -> onButton(step().data()));
		return view;
	}


	protected abstract String message(D data);


	/**
	 * Returns the string id of the button label.
	 */
	protected abstract int button();


	protected abstract void onButton(D data);
}
