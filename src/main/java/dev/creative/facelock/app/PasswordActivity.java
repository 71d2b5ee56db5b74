/*
 * Asks for the stored password and, on a match, returns RESULT_OK to the caller and closes;
 * otherwise it shows a toast and stays open.
 */
package dev.creative.facelock.app;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class PasswordActivity  extends Activity {

	private EditText editText;
	private Button button;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
		editText = (EditText) findViewById(R.id.password);
		button = (Button) findViewById(R.id.btnPassword);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				auth();
			}
		});

	}
	private void auth() {
		// With no "prefPassword" saved the stored value is null, so every entry is rejected.
		String password = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("prefPassword", null);
		if (password != null && password.equals(editText.getText().toString())) {
			setResult(RESULT_OK);
			finish();
		} else {
			Toast.makeText(getApplicationContext(), "   Sorry ! Wrong password ! " , Toast.LENGTH_LONG).show();
		}
	}
}
