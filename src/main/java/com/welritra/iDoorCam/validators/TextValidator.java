/*
 * Adapts TextWatcher to one validate callback. Subclasses implement validate, which runs after
 * every edit with the watched view and its full current text. The other two watcher callbacks are
 * final and do nothing.
 */
package com.welritra.iDoorCam.validators;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/*
 * Validates a text field after each change.
 */
public abstract class TextValidator implements TextWatcher {

	private final TextView textView;

	public TextValidator(TextView textView) {
		this.textView = textView;
	}

	public abstract void validate(TextView textView, String text);

	@Override
	public final void afterTextChanged(Editable s) {
		validate(textView, s.toString());
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) { }
}
