/*
 * These Robolectric tests cover the login flow from the main screen through LoginActivity. Each
 * test creates its own AppHost, because one test must write the saved user before the app starts.
 * openLogin reaches the screen through the popup menu, and refusedWithInvalidLicence polls for the
 * failure dialog. Whether a request went out is judged by the server's count of matching request
 * strings, read before and after, since requests from earlier tests in the same run are counted
 * too.
 */
package com.bradania.quoteseye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The login, against the stand-in's user server, which refuses every licence. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	AppHost host;

	@After
	public void end() {
		// host stays null when a test fails before creating one.
		if (host != null) {
			host.close();
		}
	}

	/**
	 * The app's preferences file, with its name as it stands; the tests read and write the login
	 * keys there.
	 */
	SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("perference", Context.MODE_PRIVATE);
	}

	/** The login screen that the popup menu's login opens. */
	LoginActivity openLogin() {
		host.main.get().findViewById(R.id.MenuButton).performClick();
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.login_btn).performClick();
		// the latest started: the menu's, after the start's login
		Intent intent = shadowOf(host.main.get()).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		// The menu's login carries no auto-login extra, unlike the one sent at start.
		assertFalse(intent.hasExtra("EnableAutoLogin"));
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	boolean refusedWithInvalidLicence() {
		// Both title and message must match the app's strings, and the check polls up to 10000 for
		// the dialog to appear.
		String title = host.app.getString(R.string.login_failed), refused = host.app.getString(R.string.error_invalid_license);
		return AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())
				&& refused.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000);
	}

	@Test
	public void aLoginFromThePopupMenuEndsInTheInvalidLicenceMessage() {
		host = new AppHost();
		// The count is read first, so requests from earlier tests don't affect the check of
		// exactly one more.
		int sent = AppHost.server().count("act=login_auth&username=alice&password=secret");
		LoginActivity login = openLogin();
		type(login, R.id.EditTextUsername, "alice");
		type(login, R.id.EditTextPassword, "secret");
		login.findViewById(R.id.ButtonLoginLocal).performClick();

		assertTrue(refusedWithInvalidLicence());
		assertEquals(sent + 1, AppHost.server().count("act=login_auth&username=alice&password=secret"));
		// After a refused login, AppSettings.lastSelection is set to "-1".
		assertEquals("-1", AppSettings.lastSelection);
		assertFalse(login.isFinishing());
		// On failure the screen stays open and moves focus to the password field.
		assertTrue(login.findViewById(R.id.EditTextPassword).isFocused());
	}

	@Test
	public void aStartWithAutoLoginLogsInWithTheSavedUser() {
		// Committed before the AppHost exists, so the start finds a saved user and opens the login
		// with auto-login.
		settings().edit().putString("pref_login_Username", "bob").putString("pref_login_Password", "pw").commit();
		host = new AppHost();
		Intent intent = shadowOf(host.main.get()).getNextStartedActivityForResult().intent;
		assertTrue(intent.getBooleanExtra("EnableAutoLogin", false));
		// setup alone runs the auto-login; no button is clicked.
		Robolectric.buildActivity(LoginActivity.class, intent).setup();
		assertTrue(refusedWithInvalidLicence());
		// Greater than zero rather than an exact count, because the count spans every test in the
		// run.
		assertTrue(AppHost.server().count("username=bob&password=pw") > 0);
	}

	@Test
	public void anEmptyNameOrPasswordTakesTheFocusAndSendsNothing() {
		host = new AppHost();
		int sent = AppHost.server().count("act=login_auth");
		LoginActivity login = openLogin();
		// The name is left empty, so focus moves to the name field.
		type(login, R.id.EditTextPassword, "secret");
		login.findViewById(R.id.ButtonLoginLocal).performClick();
		assertTrue(login.findViewById(R.id.EditTextUsername).isFocused());

		type(login, R.id.EditTextUsername, "alice");
		type(login, R.id.EditTextPassword, "");
		login.findViewById(R.id.ButtonLoginLocal).performClick();
		assertTrue(login.findViewById(R.id.EditTextPassword).isFocused());
		// The wait gives any request time to reach the server before the count is compared.
		AppHost.idle(1500);
		assertEquals(sent, AppHost.server().count("act=login_auth"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theRememberAndAutoLoginBoxesAreKeptInTheSettings() {
		host = new AppHost();
		LoginActivity login = openLogin();
		((CheckBox) login.findViewById(R.id.CheckBoxRememberPassword)).setChecked(false);
		((CheckBox) login.findViewById(R.id.CheckBoxAutoLogin)).setChecked(false);
		type(login, R.id.EditTextUsername, "alice");
		type(login, R.id.EditTextPassword, "secret");
		login.findViewById(R.id.ButtonLoginLocal).performClick();
		assertTrue(refusedWithInvalidLicence());
		// A full Back press, down and up, finishes the screen; the cancelled result then goes to
		// the main screen.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing());
		shadowOf(host.main.get()).receiveResult(login.getIntent(), Activity.RESULT_CANCELED, null);
		// Both boxes are saved as off; the true default would make the checks fail if nothing were
		// written.
		assertFalse(settings().getBoolean("pref_login_SavePwd", true));
		assertFalse(settings().getBoolean("pref_login_AutoLogin", true));

		// The loop drains every start recorded so far, so that after the restart the check sees
		// only new starts.
		while (shadowOf(host.main.get()).getNextStartedActivityForResult() != null) {
			// the starts so far are seen
		}
		host.close();
		// Runs the application's start-up code again before a new host is built, so the saved
		// settings are read afresh.
		host.app.onCreate();
		host = new AppHost();
		// With auto-login off, the new start opens no login screen.
		assertNull(shadowOf(host.main.get()).getNextStartedActivityForResult());
		login = openLogin();
		assertFalse(((CheckBox) login.findViewById(R.id.CheckBoxRememberPassword)).isChecked());
		assertFalse(((CheckBox) login.findViewById(R.id.CheckBoxAutoLogin)).isChecked());
		assertEquals("alice", ((EditText) login.findViewById(R.id.EditTextUsername)).getText().toString());
		// The name is kept but the password is not, because remember-password is off.
		assertEquals("", ((EditText) login.findViewById(R.id.EditTextPassword)).getText().toString());
	}

	@Test
	public void signUpOpensTheRegisterPage() {
		host = new AppHost();
		LoginActivity login = openLogin();
		login.findViewById(R.id.ButtonSignUp).performClick();
		Intent page = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://www.stockapp.example/shop/user.php?act=register", page.getDataString());
	}

	@Test
	public void theStartReportsTheUserCountToTheStandIn() throws InterruptedException {
		// the reports of the starts of earlier tests arrive within 5 s of their start
		Thread.sleep(5500);
		// The count is taken after the wait, so only the new start's report can raise it by
		// exactly one.
		int reports = AppHost.server().count("act=usercount");
		host = new AppHost();
		assertTrue(AppHost.idleUntil(() -> AppHost.server().count("act=usercount&device=mobile&serviceid=6") == reports + 1, 8000));
	}
}
