// Stand-in for the GridPasswordView library (com.jungly.gridpasswordview.GridPasswordView): a
// six-digit password entry. A LinearLayout holding one digits-only EditText (its child 0) whose text
// is the password; every change goes to OnPasswordChangedListener.onChanged, and reaching six digits
// also to onMaxLength.
package com.jungly.gridpasswordview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

public class GridPasswordView extends LinearLayout {

	public interface OnPasswordChangedListener {
		/** The password after each change. */
		void onChanged(String psw);

		/** All six digits have been entered. */
		void onMaxLength(String psw);
	}

	/**
	 * Fixed at six, unlike the library, which reads the length from its gpvPasswordLength
	 * attribute; this stub ignores every attribute.
	 */
	private static final int PASSWORD_LENGTH = 6;

	private final EditText input;
	private OnPasswordChangedListener listener;

	public GridPasswordView(Context context) {
		this(context, null);
	}

	public GridPasswordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// One plain EditText stands in for the library's row of boxes, one per digit.
		input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		input.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		input.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(PASSWORD_LENGTH),
				DigitsKeyListener.getInstance("0123456789")
		});
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		input.setSingleLine(true);
		input.setGravity(Gravity.CENTER);
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				OnPasswordChangedListener l = listener;
				if (l == null) {
					return;
				}
				String psw = s.toString();
				l.onChanged(psw);
				if (psw.length() == PASSWORD_LENGTH) {
					l.onMaxLength(psw);
				}
			}
		});
		addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnPasswordChangedListener(OnPasswordChangedListener listener) {
		this.listener = listener;
	}

	public String getPassWord() {
		return input.getText().toString();
	}

	public void clearPassword() {
		input.setText("");
	}
}
