/*
 * Holds the app's global settings and paths in static fields and persists them in a private
 * SharedPreferences file. loadSettings reads every preference into the fields, bumps and writes
 * back the use counter and repairs a non-positive poll time. saveSettings writes the alarm, poll
 * and login fields back. initPaths fills the file paths and creates the REST user service, so it
 * must run before anything reads those paths or userService. Two helpers map a signed amount to an
 * up, down or flat colour.
 */
package com.bradania.quoteseye;

import model.Amount;

import app.util.AesUtil;
import app.util.FileUtil;
import app.util.TextUtils2;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.util.Base64;

public final class AppSettings {
	public static boolean savePassword = true;
    public static boolean autoLogin = true;
    public static String username, password;
    public static String lastSelection = "-1";
    public static boolean alarmUseSound = false, alarmUseVibrate = false;
    public static int pollTime = 10;
    public static String sdcardDir, dataDir, documentsDir, apkPath;
    public static String stockFilePath, depotHistoryPath;
    public static QuoteUserService userService;
    public static int retryCount = 0;
    public static String sessionToken;
    public static int useCount = 0;
    
    /**
     * Name of the preferences file shared by loadSettings and saveSettings; the PREF_ keys below
     * are the entries inside it.
     */
    private static final String SETTING_KEY = "perference";
    private static final String PREF_ALARM_USE_SOUND = "pref_alarm_use_sound";
    private static final String PREF_ALARM_USE_VIBRATE = "pref_alarm_use_vibrate";
    private static final String PREF_DATA_POLL_TIME = "pref_data_poll_time";
    private static final String PREF_FREQUENCE_OF_USE = "pref_FrequencyOfUse";
    private static final String PREF_LOGIN_USERNAME = "pref_login_Username";
    private static final String PREF_LOGIN_PASSWORD = "pref_login_Password";
    private static final String PREF_LOGIN_SAVEPASSWORD = "pref_login_SavePwd";
    private static final String PREF_LOGIN_AUTOLOGIN = "pref_login_AutoLogin";
    
    
    /**
     * Returns the plain credential, or an empty string when the input is empty or when any step of
     * decoding or decryption throws, so callers never see an exception.
     */
    public static String decryptCredential(String cred, boolean isOldEncrypt){
    	if ((TextUtils2.isEmpty(cred))) {
			return "";
		} else {
			try {
				byte[] decryptData = null;
				if (isOldEncrypt) {
					decryptData = AesUtil.decrypt(AesUtil.encrypt(cred.getBytes(), "YOUR_16_BYTE_KEY".getBytes()), "YOUR_16_BYTE_KEY".getBytes());
				} else {
					// New-format credentials are Base64 text that is decoded to bytes before AES
					// decryption.
					decryptData = AesUtil.decrypt(Base64.decode(cred.getBytes(), Base64.DEFAULT), "YOUR_16_BYTE_KEY".getBytes());
				}
				return new String(decryptData);
			} catch (Exception e) {
				return "";
			}
		}
    }
    
	public static void saveSettings(Application app) {
		// Save user settings.
		SharedPreferences sharedPreferences = app.getSharedPreferences(AppSettings.SETTING_KEY, app.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(PREF_ALARM_USE_SOUND, alarmUseSound);
		editor.putBoolean(PREF_ALARM_USE_VIBRATE, alarmUseVibrate);
		editor.putString(PREF_DATA_POLL_TIME, Integer.toString(pollTime));
		editor.putString(PREF_LOGIN_USERNAME, username);
		editor.putString(PREF_LOGIN_PASSWORD, password);
		editor.putBoolean(PREF_LOGIN_SAVEPASSWORD, savePassword);
		editor.putBoolean(PREF_LOGIN_AUTOLOGIN, autoLogin);
		// useCount is not written here; loadSettings persists it itself.
		editor.commit();
	}
	
	public static void initPaths(Application app) {
		dataDir = app.getFilesDir().getPath();
		sdcardDir = Environment.getExternalStorageDirectory().getPath() + "/";
		documentsDir = sdcardDir + "My Documents/";
		depotHistoryPath = dataDir + "/depothistory.xml";
        stockFilePath = dataDir + "/mystock.xml";
        // The APK path stays empty when the downloads directory cannot be created, so callers can
        // test for an empty string.
        if (FileUtil.createDirectory(sdcardDir + "downloads/", true)) {
            apkPath = sdcardDir + "downloads/winlottery.apk"; //Hard code here.
        } else {
            apkPath = "";
        }
        userService = ApiClient.getInstance().createService("http://quotes.example:6060", QuoteUserService.class, true);
	}
	
	public static void loadSettings(Application app) {
		SharedPreferences sharedPreferences = app.getSharedPreferences(AppSettings.SETTING_KEY, app.MODE_PRIVATE);
		// Try to read user settings.
		alarmUseSound = sharedPreferences.getBoolean(PREF_ALARM_USE_SOUND, true);
		alarmUseVibrate = sharedPreferences.getBoolean(PREF_ALARM_USE_VIBRATE, true);
		pollTime = TextUtils2.parseInt(sharedPreferences.getString(PREF_DATA_POLL_TIME, "10"));
		// Each load counts as one use: a stored 4 becomes 5 here and is written back below.
		useCount = sharedPreferences.getInt(PREF_FREQUENCE_OF_USE, 0) + 1;
        username = sharedPreferences.getString(PREF_LOGIN_USERNAME, "");
        password = sharedPreferences.getString(PREF_LOGIN_PASSWORD, "");
        savePassword = sharedPreferences.getBoolean(PREF_LOGIN_SAVEPASSWORD, true);
        autoLogin = sharedPreferences.getBoolean(PREF_LOGIN_AUTOLOGIN, true);
        
        //Save to settings.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PREF_FREQUENCE_OF_USE, useCount);
        // A poll time of zero or less is replaced by 10, and that repaired value is stored so the
        // next load reads 10.
        if (pollTime <= 0) {
            pollTime = 10;
            editor.putString(PREF_DATA_POLL_TIME, Integer.toString(pollTime));
        }
        editor.commit();
	}
	
	public static int changeColorRes(Amount value) {
		// The ±0.0001 band treats tiny rounding noise as no change: 0.00005 yields the flat colour
		// and 0.0002 the up colour.
		if (value.getValue() > 0.0001) {
			return R.color.DepotItemFlagUp;
		} else if (value.getValue() < -0.0001) {
			return R.color.DepotItemFlagDown;
		} else {
			return R.color.DepotItemFlagDraw;
		}
	}
	
	/**
	 * Uses the same thresholds as changeColorRes but returns a literal colour: red for a rise,
	 * green for a fall, light grey otherwise.
	 */
	public static int changeColor(Amount value) {
		if (value.getValue() > 0.0001)
		{
			return Color.rgb(238, 32, 32);
		}
		else if (value.getValue() < -0.0001)
		{
			return Color.rgb(32, 238, 32);
		}
		else
		{
			return Color.rgb(228, 228, 228);
		}
	}
}
