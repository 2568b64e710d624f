/*
 * Steps through up to three full-screen instruction images. Each image is found by the drawable
 * name "instruction_<n>". The main button advances to the next image. Pressing it after the last
 * image stores the "disableInstruction" preference and closes the dialog. Skip closes the dialog
 * without storing anything.
 */
package com.meldavo.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.meldavo.ConfgeniousPreferences;
import com.meldavo.R;
import com.meldavo.utils.Utils;

public class InstructionsDialog extends Dialog implements OnClickListener {

	private int instructionsCount;
	private int currentIndex;
	private ImageView imageView;
	private Button skipButton;
	private Button button;

	public InstructionsDialog(Context context) {
		super(context);
		setContentView(R.layout.instruction_dialog);

		instructionsCount = ConfgeniousPreferences.getInstance(context).NUMBER_OF_INSTRUCTIONS;
		// Caps the sequence at three images even if the preference reports more.
		if (instructionsCount > 3)
			instructionsCount = 3;
		// Starts at 1 to match drawable names instruction_1, instruction_2 and so on.
		currentIndex = 1;
		imageView = (ImageView) findViewById(R.id.instructionsImageView);
		skipButton = (Button) findViewById(R.id.skipButton);
		skipButton.setOnClickListener(this);

		button = (Button) findViewById(R.id.button);
		Utils.setCustomTypeFace(context, this,
				context.getResources().getString(R.string.primaryFont));

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		button.setOnClickListener(this);
		updateValues();
	}

	private void updateValues() {
		try {
			if (currentIndex <= instructionsCount) {
				// Reflection lookup. A missing drawable field throws, the exception is caught
				// below, and the current image stays on screen.
				int id = R.drawable.class.getField("instruction_"
						+ currentIndex).getInt(null);
				imageView.setImageResource(id);
				// With three images: index 1 and 2 show "next", index 3 shows "never show again",
				// and the next press reaches the else branch with index 4.
				if (currentIndex < instructionsCount)
					button.setText(R.string.next);
				else
					button.setText(R.string.never_show_again);
				currentIndex++;
			} else {
				SharedPreferences settings = ConfgeniousPreferences
						.getSharedPreferences(getContext());
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("disableInstruction", true);
				editor.commit();
				dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		if (view == skipButton)
			dismiss();
		else
			updateValues();
	}
}
