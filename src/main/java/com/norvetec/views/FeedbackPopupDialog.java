/*
 * Collects a cancel reason from two radio buttons and a text field and hands it back to the
 * calling activity through setResult.
 */
package com.norvetec.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.norvetec.R;

/**
 * Asks why a checkout was canceled: two options and free text. Send returns RESULT_OK with
 * "SelectedOption" (1 or 2, 0 when none is checked) and "FreeTextFeedback"; cancel returns
 * RESULT_CANCELED.
 */
public class FeedbackPopupDialog extends Activity {
	
	private RadioButton mOption1;
	
	private RadioButton mOption2;
	
	private EditText mFreeText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This has to run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback_dialog);
		
		mOption1 = (RadioButton)findViewById(R.id.feedback_option_1);
		mOption2 = (RadioButton)findViewById(R.id.feedback_option_2);
		mFreeText = (EditText)findViewById(R.id.feedback_free_text);
		
		((Button)findViewById(R.id.feedback_send_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// Option 1 is tested first, so it wins if both are checked. Only option 2 checked
				// gives 2, and neither checked gives 0.
				data.putExtra("SelectedOption", mOption1.isChecked() ? 1 : mOption2.isChecked() ? 2 : 0);
				// The text is trimmed, so a reply made only of spaces comes back empty.
				data.putExtra("FreeTextFeedback", mFreeText.getText().toString().trim());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		
		((Button)findViewById(R.id.feedback_cancel_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving with the back key also ends with RESULT_CANCELED and no data, since that
				// is the Activity default.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
