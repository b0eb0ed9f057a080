/*
 * Runs a login screen: fields are prefilled from AppSettings, a non-empty username and password
 * start a LoginTask, and the task's result either closes the activity or shows an error dialog.
 * The task encodes the credentials as GBK, waits one second, then calls
 * AppSettings.userService.login on a background thread. It stores the returned userid and days in
 * AppSettings and fetches a session text into AppSettings.sessionToken. A separate thread
 * publishes progress values until the shared volatile cancelled flag is set. The loginTask field
 * allows only one attempt at a time and is cleared when the task finishes or is cancelled.
 */
package com.bradania.quoteseye;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import app.util.Downloader;
import app.util.TextUtils2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import telrotia.ui.UiUtils;
import retrofit2.Call;
import retrofit2.Response;

public class LoginActivity extends Activity {

	public class LoginTask extends AsyncTask<Void, Integer, Boolean> {

		/**
		 * Volatile because the progress thread reads it while the background and main threads
		 * write it; once true, the progress loop ends.
		 */
		volatile boolean cancelled = false;
		private final String username;
		private final String password;
		/**
		 * Set before doInBackground returns false, then read on the main thread in onPostExecute
		 * for the dialog.
		 */
		private String errorMessage;

		LoginTask(String username, String password) {
			this.username = username;
			this.password = password;
		}

		@Override
		protected void onCancelled() {
			// Setting the flag stops the progress thread; clearing loginTask below lets
			// attemptLogin start a new attempt.
			this.cancelled = true;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}

			loginTask = null;
			showProgress(false);
			setFormEnabled(true);
		}

		@Override
		protected void onPreExecute() {
			// The form is disabled before the request starts, so the fields cannot change while a
			// login is in flight.
			setFormEnabled(false);
			showProgress(true);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {

			Thread thread = new Thread() {
				@Override
				public void run() {
					// The pre-increment then modulo makes the values run 1, 2, …, 99, 0, 1, …; at
					// one value per 10 ms, a full sweep of the bar takes about one second.
					for (int progress = 1; !cancelled; progress = (++progress)
							% 100) {
						LoginTask.this.publishProgress(progress);
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
						}

					}
				}
			};
			thread.start();
			RESTfulDataBean.LicenseInfo ret = null;
			
			String encodedUsername = username;
			String encodedPassword = password;
			try {
				// If GBK is unsupported, the raw username and password set above are sent
				// unchanged.
				encodedUsername = URLEncoder.encode(username, "GBK");
				encodedPassword = URLEncoder.encode(password, "GBK");
			} catch (UnsupportedEncodingException e0) {
			}	// 转换为GBK编码
			
			try {
				// cancel(true) from the back key interrupts this sleep, and the task then returns
				// false without contacting the server.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return false;
			}

			try {
				Call<RESTfulDataResult> serviceCall = AppSettings.userService.login("login_auth", encodedUsername, encodedPassword, "mobile", 1);
				// A blocking call, which is allowed here because doInBackground runs off the main
				// thread.
				Response<RESTfulDataResult> serviceResult = serviceCall.execute();
				// Stops the progress loop as soon as any response arrives, before the body is
				// checked.
				this.cancelled = true;
				if (serviceResult.body() == null) {
					errorMessage = getString(R.string.error_connect_server);
					return false;
				}
				// An IOException skips this line and leaves ret null, so the check below reports
				// it as a connection error.
				ret = serviceResult.body().ParseToBean(RESTfulDataBean.LicenseInfo.class);
			} catch (IOException e) {
				// Stop the progress thread
				this.cancelled = true;
			}

			if (ret == null) {
				// Connection failed
				this.errorMessage = getString(R.string
						.error_connect_server);
				return false;
			}

			// A parsed reply with reg false means the server rejected the license, which gets a
			// different message from a connection failure.
			if (ret.reg == false) {
				// invalid userid or username
				this.errorMessage = getString(R.string
						.error_invalid_license);
				return false;
			}

			AppSettings.lastSelection = ret.userid;
			AppSettings.retryCount = ret.days;
			
			// Prepare session instance
			TextUtils2.TextHolder ts = new TextUtils2.TextHolder();
			
			// With userid "abc", the URL ends in "?userid=abc&serviceid=1"; the userid is inserted
			// as it stands.
			String url = String.format("%s?userid=%s&serviceid=%d", "http://www.stockapp.example/stock/backup.php", AppSettings.lastSelection, Integer.valueOf(1));
			Downloader.fetchText(url, ts);
			// Whatever fetchText leaves in ts.text becomes the session token; the task reports
			// success either way.
			AppSettings.sessionToken = ts.text;
			
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			progressBar.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// On success, finish() closes the screen. On failure, the password field gets focus
			// and the stored error message is shown.
			loginTask = null;
			showProgress(false);
			setFormEnabled(true);

			if (success) {
				finish();
			} else {
				passwordField.requestFocus();
				UiUtils.showDialogWithTitle(LoginActivity.this, getString(R.string.login_failed),
						this.errorMessage,
						getString(R.string.string_ok));
			}
		}
	}

	// UI references.
	private EditText usernameField;
	private EditText passwordField;
	private CheckBox rememberPasswordBox;
	private CheckBox autoLoginBox;
	private ProgressBar progressBar;

	/**
	 * Keep track of the login task to ensure we can cancel it if requested.
	 */
	private LoginTask loginTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// Set up the login form.
		boolean autoLoginFromMainActivity = getIntent().getBooleanExtra(
				"EnableAutoLogin", false);

		usernameField = findViewById(R.id.EditTextUsername);
		passwordField = findViewById(R.id.EditTextPassword);
		rememberPasswordBox = findViewById(R.id.CheckBoxRememberPassword);
		autoLoginBox = findViewById(R.id.CheckBoxAutoLogin);
		progressBar = findViewById(R.id.ProgressBarLogin);

		// Hide some login buttons
		((Button) findViewById(R.id.ButtonLoginWX)).setVisibility(View.INVISIBLE);
		((Button) findViewById(R.id.ButtonLoginWB)).setVisibility(View.INVISIBLE);
		((Button) findViewById(R.id.ButtonLoginQQ)).setBackgroundResource(R.drawable.button_reversed_abc_holo_light);

		((Button) findViewById(R.id.ButtonLoginLocal))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						attemptLogin();
					}
				});

		((Button) findViewById(R.id.ButtonSignUp))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri uri = Uri
								.parse("http://www.stockapp.example/shop/user.php?act=register");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					}
				});

		rememberPasswordBox.setChecked(AppSettings.savePassword);
		autoLoginBox.setChecked(AppSettings.autoLogin);
		usernameField.setText(AppSettings.username);
		if (TextUtils.isEmpty(AppSettings.username)) {
			usernameField.requestFocus();
		}
		// The saved password is only filled in when "remember password" was on.
		if (AppSettings.savePassword) {
			passwordField.setText(AppSettings.password);
		}
		if (!TextUtils2.isEmpty(AppSettings.username)
				&& !TextUtils2.isEmpty(AppSettings.password)
				&& autoLoginFromMainActivity && AppSettings.autoLogin) {
			attemptLogin();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If a login is running, the back key cancels it and is consumed, so the screen stays
		// open. Otherwise back behaves normally. The auto-login box is saved in both cases.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppSettings.autoLogin = autoLoginBox.isChecked();
			if (loginTask != null) {
				loginTask.cancel(true);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setFormEnabled(boolean enabled) {
		usernameField.setEnabled(enabled);
		passwordField.setEnabled(enabled);
		rememberPasswordBox.setEnabled(enabled);
		autoLoginBox.setEnabled(enabled);
		findViewById(R.id.ButtonLoginLocal).setEnabled(enabled);
		findViewById(R.id.ButtonSignUp).setEnabled(enabled);
	}

	/**
	 * Attempts to sign in with the account specified by the login form.
	 * If a field is empty, it gets the focus and no actual login attempt
	 * is made.
	 */
	public void attemptLogin() {
		// Ignores taps while an attempt is already running.
		if (loginTask != null) {
			return;
		}

		// The form values are written to AppSettings before validation, so empty input is stored
		// too.
		AppSettings.username = usernameField.getText().toString();
		AppSettings.password = passwordField.getText().toString();
		AppSettings.savePassword = rememberPasswordBox.isChecked();
		AppSettings.autoLogin = autoLoginBox.isChecked();

		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(AppSettings.password)) {
			focusView = passwordField;
		}

		// The username is checked after the password, so when both are empty the username field
		// gets focus.
		if (TextUtils.isEmpty(AppSettings.username)) {
			focusView = usernameField;
		}

		if (focusView != null) {
			// Something goes wrong
			focusView.requestFocus();
		} else {
			// Kick off a background task to perform the user login attempt.
			loginTask = new LoginTask(AppSettings.username,
					AppSettings.password);
			loginTask.execute((Void) null);
		}
	}

	/**
	 * Shows or hides the progress bar.
	 */
	public void showProgress(final boolean show) {
		progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
}
