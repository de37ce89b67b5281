/*
 * Collects a player name in a full-screen form and hands it to GameActivity.setPlayerName when OK
 * is pressed. GameActivity stores it and passes it to native code on its next onResume.
 */
package com.brilania.pixnloverush;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

public class PlayerNameActivity extends Activity implements View.OnClickListener {

	private final static int MAX_LENGTH = 11;
	EditText txtInputData;
	Button btnTextOk;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);

		final WindowManager.LayoutParams windowLayoutParams = super.getWindow().getAttributes();
		windowLayoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN |
									WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		super.getWindow().setAttributes(windowLayoutParams);
 
		setContentView(R.layout.textinput);
		txtInputData = (EditText)findViewById(R.id.txtInputData);
		// The length filter caps typed or pasted text at MAX_LENGTH, so the name is at most 11
		// characters.
		final InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(MAX_LENGTH);
		txtInputData.setFilters(FilterArray);
		btnTextOk = (Button)findViewById(R.id.btnTextOk);
		btnTextOk.setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		if (v == btnTextOk) {
			// Disabling the button first stops a second tap from sending the name again before
			// finish takes effect.
			btnTextOk.setEnabled(false);
			final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
			
			GameActivity.setPlayerName(txtInputData.getText().toString());
			finish();
		}
	}
}
