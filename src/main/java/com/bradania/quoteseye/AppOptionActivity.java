/*
 * Shows the app's preference screen, labels the update entry with the installed version, and
 * handles clicks on the update, about and feedback entries. The update check runs on a worker
 * thread behind a non-cancelable spinner. It then returns to the UI thread to either pass a newer
 * version to app.service or report the outcome in a dialog.
 */
package com.bradania.quoteseye;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import app.util.TextUtils2;
import app.util.UpdateChecker;

import telrotia.ui.UiUtils;

public class AppOptionActivity extends PreferenceActivity
{
    private QuotesEyeApp app;
	private ProgressDialog progressDialog = null;
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {    	
		super.onCreate(savedInstanceState);
		
        app = (QuotesEyeApp)getApplicationContext();
		// Preferences are read and written under the shared-preferences name "perference"; other
		// code using them must use the same name.
		getPreferenceManager().setSharedPreferencesName("perference");
		addPreferencesFromResource(R.xml.preferences);

		TextUtils2.TextHolder newVersionString = new TextUtils2.TextHolder(); 
		// The summary changes only when readPackageInfo succeeds; the other two holders it fills
		// are discarded.
		if(UpdateChecker.readPackageInfo(this, newVersionString, new TextUtils2.TextHolder(), new TextUtils2.IntHolder()))
		{
			Preference updatePref = findPreference("pref_update");
			updatePref.setSummary(getString(R.string.pref_current_version) + newVersionString.text);
		}
    }
    
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) 
    {
    	final String key = preference.getKey();
    	
        if(null != key)
        {
        	if(key.equals("pref_update"))
        	{
        		// The dialog is not cancelable, so it stays until the worker thread in
        		// checkForUpdate dismisses it.
        		progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.progress_main_string));
                progressDialog.setCancelable(false);
                progressDialog.show();
                
                checkForUpdate();
        	}
        	else if(key.equals("pref_about"))
        	{
        		app.showWebsiteDialog(this);
        	}
        	else if(key.equals("pref_feedback"))
        	{
        		app.sendFeedback(this);
        	}
        }
     
        // Every click, handled or not, still goes to the superclass so normal preference behaviour
        // runs.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

	
    private void checkForUpdate()
    {
    	// The network check runs off the UI thread; the 1000 ms and 100 ms pauses only let the
    	// spinner show its two messages in turn.
    	new Thread()
    	{
			public void run()
			{
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
				
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						progressDialog.setMessage(getString(R.string.progress_version_menu));
					}
				});
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
			
				UpdateChecker.UpdateInfo info = new UpdateChecker.UpdateInfo();
				final int result = UpdateChecker.checkForUpdate(AppOptionActivity.this, 
						"http://www.vendor.example/software/update/quoteseye_android.xml", info);
 
				progressDialog.dismiss();
				
				runOnUiThread(new Runnable()
				{
					int result;
					UpdateChecker.UpdateInfo info;

					// Stores the result and info in this runnable's own fields and returns it, so
					// it can be built and posted in one expression.
					Runnable setInstance(int result, UpdateChecker.UpdateInfo info) 
					{
						this.result = result;
						this.info = info;
						
						return this;
					}
					
					@Override
					public void run()
					{
						// 2: a newer version exists, 1: already up to date, 0: the check failed
						if(result == 2)
						{
							// Only a newer version is handed to app.service, and that also closes
							// the settings screen.
							app.service.onCheckResult(result, info);
							finish();
						}
						else
						{
							String message = result == 1 ?
									getString(R.string.up_to_date) : getString(R.string.check_network);

							UiUtils.showDialogWithTitle(AppOptionActivity.this, getString(R.string.check_version), message, getString(R.string.alert_confirm));
						}
					}    	        	
				}.setInstance(result, info));
			}
		}.start();
    }
}
