/*
 * Edit text that, after each change to its text, writes how many characters remain out of 120 into
 * the feedback_characters view of the hosting activity.
 */
package com.meldavo.widget;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.meldavo.R;

public class QuestionBoxEditText extends EditText {

	private TextWatcher wather = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void afterTextChanged(Editable s) {
			try {
				TextView charCount = (TextView)((Activity)getContext()).findViewById(R.id.feedback_characters);
				// Example: 30 characters typed show "90"; nothing here limits the length, so past
				// 120 the count goes negative.
				charCount.setText(120 - getText().toString().length() + "");
			} catch (Exception e) {
			}
		}
	};

	public QuestionBoxEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addTextChangedListener(wather);
	}

	public QuestionBoxEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(wather);
	}

	public QuestionBoxEditText(Context context) {
		super(context);
		addTextChangedListener(wather);
	}
}
