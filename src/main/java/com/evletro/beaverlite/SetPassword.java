/*
 * Screen for setting a password. The two fields must match and be longer than 3 characters; the
 * password is then encrypted with the same key SearchActivity uses, stored through
 * DatabaseHelper.setPassword, and the layout switches to a success page. donePass returns the
 * tutorial page to the caller. Back is swallowed, and the ActivityState flags are kept in onStart,
 * onStop and finish.
 */
package com.evletro.beaverlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evletro.frost.util.ActivityState;
import com.evletro.frost.util.PasswordCrypto;

public class SetPassword extends Activity {

	private EditText passwordField;
	EditText confirmField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.passwordset);

		passwordField = (EditText) findViewById(R.id.inputpass1);
		confirmField = (EditText) findViewById(R.id.inputpass2);

		confirmField.setOnEditorActionListener(new EditorActionListener(this));
		
		PasswordDialogHelper pdh = new PasswordDialogHelper(this);
		// The helper decides whether its dialog is shown when the screen opens.
		if (pdh.shouldShow()) {
			AlertDialog ad = pdh.buildDialog();
			ad.show();
		}

	}

	/**
	 * Hides the keyboard first. A mismatch or a password of 3 or fewer characters (for example
	 * "abc") shows an error and clears both fields.
	 */
	public void validatePass(View view) {

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(confirmField.getWindowToken(), 0);

		if (passwordField.getText().toString()
				.equals(confirmField.getText().toString())) {

			if (passwordField.getText().toString().length() > 3) {
				
				try {
					DatabaseHelper dbh = TabManager.sessionStore;
					// An exception is swallowed: nothing is stored, the layout stays, and no error
					// is shown.
					dbh.setPassword(PasswordCrypto.encrypt("GCgZqpIIFy", passwordField.getText().toString()));
					setContentView(R.layout.passwordsetsuccess);
				} catch (Exception ex) {
				}

			} else {
				new AlertDialog.Builder(SetPassword.this)
						.setTitle(R.string.error)
						.setMessage(R.string.passerrorlong)
						.setNeutralButton(R.string.ok,
								new ShortPasswordDialogListener(this)).create()
						.show();

				passwordField.setText("");
				confirmField.setText("");
			}
		} else {
			new AlertDialog.Builder(SetPassword.this)
					.setTitle(R.string.error)
					.setMessage(R.string.passerrormatch)
					.setNeutralButton(R.string.ok,
							new MismatchPasswordDialogListener(this)).create()
					.show();

			passwordField.setText("");
			confirmField.setText("");
		}

	}

	public void donePass(View view) {

		Intent intent = new Intent();
		// The caller receives the tutorial page string under the "result" extra.
		intent.putExtra("result", getString(R.string.tutorialpage));
		setResult(RESULT_OK, intent);

		finish();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;

		// Back is always consumed, so this screen cannot be left with the Back key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;

	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {
		// Starting the screen clears any pending lock and marks it visible before super runs.
		ActivityState.lockPending = false;
		ActivityState.setPasswordVisible = true;
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		SharedPreferences prefs = getSharedPreferences("BrowserPreferences",
				MODE_PRIVATE);
		Boolean keepAlive = prefs.getBoolean("runBackgroundPref", false);
		ActivityState.onActivityStop(ActivityState.setPasswordVisible, keepAlive);

	}

	@Override
	public void finish() {

		// Clearing the flag here makes the onStop after finish see this screen as not visible; the
		// editor listener is detached as well.
		ActivityState.setPasswordVisible = false;
		if (confirmField != null) {
			confirmField.setOnEditorActionListener(null);
		}
		super.finish();
	}

}
