/*
 * Runs the app's settings screen: automatic login with credentials checked by a server, the
 * app-lock entry, the UI language, and a version entry that downloads and installs an update.
 * onCreate loads the preference XML and finds each entry by comparing its visible title with
 * localized strings. It then attaches listeners, which also reset the app-wide idle counter.
 * Switching automatic login on opens a credential dialog. On success the dialog stores encrypted
 * credentials and opens the unlock configuration. On failure it finishes the screen with "RESET"
 * in slot 0 of the shared chunk-path array and sets a static flag that reopens the dialog on the
 * next onCreate. Language changes finish the screen with "BACK" in that slot.
 */
package com.norronia.mdm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

public class Setting extends PreferenceActivity {

    /**
     * Default shared preferences, assigned in onCreate, showAutoLoginDialog and resetCredentials;
     * the dialog button handlers read this field, so it must be set before they run.
     */
    SharedPreferences prefs;
    /**
     * Created on the UI thread in downloadUpdate and dismissed from the worker thread on each of
     * the three ways the download ends.
     */
    ProgressDialog progressDialog = null;

    private String tag = "Setting";

    /**
     * Static application reference set outside this class; onCreate only asks it about automatic
     * login when it is not null.
     */
    public static CoviMobileApp app;

	/**
	 * Filled by the title scan in onCreate; the dialog and list handlers enable or disable it when
	 * login succeeds, is cancelled or is switched off.
	 */
	private Preference appLockPreference = null;
	/**
	 * Static so it outlives the finish() after a failed login: the next Setting instance sees it
	 * in onCreate and reopens the credential dialog once.
	 */
	private static boolean autoLoginPending;

	/**
	 * True only when the archive parses, carries at least one signature, names this app's package,
	 * and its signature array equals the installed one element by element, in the same order and
	 * count; a failed lookup of the installed package also yields false.
	 */
	private boolean isSignedAsThisApp(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archived = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archived == null || archived.signatures == null || archived.signatures.length == 0
				|| !getPackageName().equals(archived.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archived.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void downloadUpdate() {
		String storePath = getString(R.string.Uri_AppUpdate);
        if (storePath.startsWith("market://") )
        {
        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.Uri_AppUpdate)));
			startActivity(intent);
        }
        else {
            try {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.msg_wait));
                progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.procircle));
                progressDialog.show();

                Thread updateThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The URL is the base string followed directly by the APK name with no
                        // separator added, so any "/" must already end the base; the file is saved
                        // in the app folder on external storage under the same name.
                        String fnLocalSavePath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.APP_FOLDER_DIRECTORY) + "/" + getString(R.string.MDM_APK_NAME);
                        String fnURL = getString(R.string.Uri_AppUpdate) + getString(R.string.MDM_APK_NAME);
                        try {
                            File file = new File(fnLocalSavePath);
                            // This blocking download runs on the worker thread, so the UI thread
                            // stays free while the progress dialog shows.
                            MdmHelper.downloadFile(fnURL, file);

                            // An archive for another package or with other signatures is removed
                            // and the dialog closed, with no message shown.
                            if (!isSignedAsThisApp(file)) {
                                file.delete();
                                progressDialog.dismiss();
                                return;
                            }

                            // From Android 7 a file:// URI may not leave the app, so the
                            // archive goes to the installer through the FileProvider.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(FileProvider.getUriForFile(getBaseContext(), getPackageName() + ".provider", file), "application/vnd.android.package-archive");
                            // Without this grant the installer could not read the content URI that
                            // the provider hands out.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            progressDialog.dismiss();
                            startActivity(intent);
                        } catch (Exception e) {
                            // Any failure from the download, the provider lookup or starting the
                            // installer closes the dialog and shows the exception text.
                            progressDialog.dismiss();
                            MdmHelper.showMsgActivity(getString(R.string.lbl_fail), e.toString(), Setting.this);
                        }
                    }
                });
                updateThread.start();
            } catch (Exception e) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.Uri_AppUpdate)));
                startActivity(intent);
            }
        }
	}

    /**
     * Prefills both fields with the decrypted stored credentials, and confirming validates them
     * with the server. Each way out of the dialog (confirm, the cancel button or another cancel)
     * decides whether automatic login stays on.
     */
    private void showAutoLoginDialog() {
        MdmHelper.logMessage(tag, "AutoLoginInfoShow");

        // input auto login info
        LayoutInflater factory = LayoutInflater.from(Setting.this);
        final View view = factory.inflate(R.layout.autologin, null);

        prefs = PreferenceManager.getDefaultSharedPreferences(Setting.this);
        final EditText editTextUserid = view.findViewById(R.id.et_userid);

        // Credentials are kept encrypted in preferences, so they are decrypted for display here
        // and encrypted again on save.
        editTextUserid.setText(MdmHelper.decryptString(prefs.getString("setting_cred_uid", "")));

        final EditText editTextPassword = view.findViewById(R.id.et_pwd);
        editTextPassword.setText(MdmHelper.decryptString(prefs.getString("setting_cred_pwd", "")));


        new AlertDialog.Builder(Setting.this)
                .setView(view)
                .setPositiveButton(R.string.lbl_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SharedPreferences.Editor editor = prefs.edit();
                        String resultMsg = "";
                        String userId = editTextUserid.getText().toString();
                        String userPw = editTextPassword.getText().toString();
                        boolean isOK = false;

                        // An empty user id or password shows a toast and leaves isOK false, which
                        // takes the same failure path below as a rejected login.
                        if (userId.equals(""))
                        {
                            Toast.makeText(getBaseContext(), getString(R.string.msg_userID_no), Toast.LENGTH_SHORT).show();
                            isOK = false;
                        }
                        else if (userPw.equals(""))
                        {
                            Toast.makeText(getBaseContext(), getString(R.string.msg_userPW_no), Toast.LENGTH_SHORT).show();
                            isOK = false;
                        }
                        else
                        {

                            // device id
                            String jsonBodyParam = "{";
                            String sValue = MdmHelper.getDeviceId(MdmHelper.DeviceIdType.Any, getBaseContext());;
                            jsonBodyParam += "DvcId:" + "\"" + sValue + "\"" + ", ";

                            // user id
                            sValue = userId;
                            jsonBodyParam += "Uid:" + JSONObject.quote(sValue) + ", ";

                            // user pw
                            sValue = userPw;
                            jsonBodyParam += "Pwd:" + JSONObject.quote(sValue);

                            jsonBodyParam += "}";

                            // The port comes from a string resource parsed as a decimal integer;
                            // the returned string is parsed as JSON just below.
                            String sResult = MdmHelper.postData(
                                    getString(R.string.Uri_Vld2),
                                    Integer.parseInt(getString(R.string.Uri_PORT)),
                                    "AUTOLOGIN",
                                    jsonBodyParam);

                            // A Status equal to "valid", ignoring case, is success, and any other
                            // status shows Msg as a failure. A reply that is not JSON or lacks
                            // Status leaves isOK false with a blank toast. A valid Status with no
                            // Msg still counts as success, because isOK is set before Msg is read.
                            try {
                                JSONObject jObject = new JSONObject(sResult);

                                String serverResult = jObject.getString("Status");
                                if (serverResult.equalsIgnoreCase("valid"))
                                {
                                    isOK = true;
                                    resultMsg = jObject.getString("Msg");
                                }
                                else
                                {
                                    isOK = false;
                                    resultMsg = jObject.getString("Msg");
                                }
                            }
                            catch(Exception e)
                            {
                                resultMsg = "";
                            }

                            if (!isOK) {
                                Toast.makeText(getBaseContext(), resultMsg, Toast.LENGTH_SHORT).show();
                            }

                        }

                        // On failure the static flag makes the next onCreate reopen this dialog,
                        // slot 0 of the chunk-path array becomes "RESET" and the screen finishes;
                        // onCreate later replaces that array with a fresh one.
                        if (!isOK ) {
                            autoLoginPending = true;
                            MdmHelper.getChunkPaths()[0] = "RESET";
                            finish();
                        }
                        else {
                            // On success this returns RESULT_OK with the launching intent and
                            // saves the typed credentials encrypted. They are committed
                            // synchronously before the app-lock entry is enabled and the unlock
                            // configuration screen opens.
                            Intent data = getIntent();
                            setResult(RESULT_OK, data);

                            // These read the same two fields as userId and userPw, so the saved
                            // values are what the server accepted.
                            editor.putString("setting_cred_uid", MdmHelper.encryptString(((EditText) view.findViewById(R.id.et_userid)).getText().toString()));
                            editor.putString("setting_cred_pwd", MdmHelper.encryptString(((EditText) view.findViewById(R.id.et_pwd)).getText().toString()));
                            editor.commit();

                            appLockPreference.setEnabled(true);

                            CoviMobileApp.resetIdleCounter();

                            Intent intent = new Intent(Setting.this, ConfigUnlockActivity.class);
                            startActivity(intent);
                        }
                    }
                })
                .setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
                    // Only when either stored credential is empty does cancelling switch automatic
                    // login off. In that case "set_login" becomes "0", both credentials are
                    // cleared, slot 0 becomes "RESET", the screen finishes and app lock is
                    // disabled. If both are already stored, cancelling keeps them and leaves the
                    // flag unchanged.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SharedPreferences.Editor editor = prefs.edit();

                        if (prefs.getString("setting_cred_uid", "").isEmpty() || prefs.getString("setting_cred_pwd", "").isEmpty()) {
                            editor.putString("set_login", "0");
                            editor.putString("setting_cred_uid", "");
                            editor.putString("setting_cred_pwd", "");
                            editor.commit();

                            MdmHelper.getChunkPaths()[0] = "RESET";
                            finish();
                            appLockPreference.setEnabled(false);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the dialog by the back key or any other cancel follows the same
                    // rule as the cancel button.
                    public void onCancel(DialogInterface dialog) {
                        SharedPreferences.Editor editor = prefs.edit();

                        if (prefs.getString("setting_cred_uid", "").isEmpty() || prefs.getString("setting_cred_pwd", "").isEmpty()) {
                            editor.putString("set_login", "0");
                            editor.putString("setting_cred_uid", "");
                            editor.putString("setting_cred_pwd", "");
                            editor.commit();

                            MdmHelper.getChunkPaths()[0] = "RESET";
                            finish();
                            appLockPreference.setEnabled(false);
                        }
                    }
                })
                .show();
    }

    /**
     * Reads "set_login" with "0" as its default, so a missing flag also counts as automatic login
     * off and wipes the stored credentials.
     */
    private void resetCredentials()
    {
        MdmHelper.logMessage(tag, "ResetPasswordWhenNonAuto");

        SharedPreferences.Editor editor = null;
        prefs = PreferenceManager.getDefaultSharedPreferences(Setting.this);
        editor = prefs.edit();

        String autoLoginFlag = prefs.getString("set_login", "0");

        if (autoLoginFlag.equals("0")) {
            //assign null if not "auto-login"
            editor.putString("setting_cred_uid", "");
            editor.putString("setting_cred_pwd", "");
            editor.commit();
        }
    }

    /**
     * Credentials are wiped unless automatic login is on, and RESULT_OK is set before super
     * finishes the activity, since a result set after finishing would not reach the caller.
     */
    @Override
    public void onBackPressed() {
        MdmHelper.logMessage(tag, "onBackPressed");

        //reset credentials if not "auto-login"
        resetCredentials();
        setResult(RESULT_OK);
        super.onBackPressed();
    }

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        MdmHelper.logMessage(tag, "onCreate");

		try {
			MdmHelper.setLocale(getBaseContext(), MdmHelper.appLanguage);
			
			// A fresh two-slot chunk-path array of empty strings replaces whatever an earlier
			// screen left there; the listeners below write "RESET" or "BACK" into slot 0 before
			// finishing.
			MdmHelper.setChunkPaths(new String[2]);
			MdmHelper.getChunkPaths()[0] = "";
			MdmHelper.getChunkPaths()[1] = "";
			
			addPreferencesFromResource(R.xml.setting);

			ListPreference loginPreference = null;
			Preference appLockPreference = null;
			ListPreference languagePreference = null;
			Preference verPreference = null;

			// The root adapter yields the top-level preferences in order. Entries are matched by
			// their displayed titles against the current locale's strings, not by key, so changing
			// a title string on only one side leaves that entry unfound.
			ListAdapter rootAdapter = this.getPreferenceScreen().getRootAdapter();

			prefs = PreferenceManager.getDefaultSharedPreferences(this);

			for (int i = 0; i < rootAdapter.getCount(); i++) {
				Object tempObj = rootAdapter.getItem(i);

				if (tempObj instanceof ListPreference) {
					ListPreference tempLst = (ListPreference) tempObj;
					
					try {
						// A list without a dialog title throws here on toString(), and the empty
						// catch skips that entry.
						String dialogTitle = tempLst.getDialogTitle().toString();

						if (dialogTitle.equals(getString(R.string.lbl_loginsetting)))
							loginPreference = tempLst;
						else if (dialogTitle.equals(getString(R.string.lbl_language)))
							languagePreference = tempLst;
					} catch (Exception e) {

					}
				} else if (tempObj instanceof Preference) {
					Preference tempPref = (Preference) tempObj;
					String title = tempPref.getTitle().toString();

					if (title.equals(getString(R.string.lbl_version))) {
						verPreference = tempPref;
					} else if (!title.equals(getString(R.string.lbl_pushreset)) && title.equals(getString(R.string.lbl_AppLock))) {
						appLockPreference = tempPref;
						this.appLockPreference = appLockPreference;
					}
				}
			}

            if (app != null && !app.isLogInAuto()) {
                loginPreference.setEnabled(false);
                loginPreference.setSelectable(false);
            }

			// Each entry below is used without a null check. If the scan did not find one, it
			// throws, the outer catch logs it, and no listener after that point is attached.
			loginPreference
			        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				        @Override
				        public boolean onPreferenceChange(
                                Preference preference, Object newValue) {

                            CoviMobileApp.resetIdleCounter();

                            // "0" turns automatic login off: credentials are cleared and
                            // committed, then the PIN and pattern unlock flags are cleared and
                            // committed, and app lock is disabled. Any other value opens the
                            // credential dialog. Returning true lets the list keep the new value
                            // either way.
                            if (newValue.toString().equals("0")) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("setting_cred_uid", "");
                                editor.putString("setting_cred_pwd", "");

                                editor.commit();

                                editor.putBoolean("config_ul_pincode", false);
                                editor.putBoolean("config_ul_pattern", false);
                                editor.commit();

                                Setting.this.appLockPreference.setEnabled(false);
                            }
                            else {

                                /* 자동으로 들어온 경우 */
                                showAutoLoginDialog();
                            }
                            return true;
				        }
			        });

			// onclick lister add
			loginPreference
			        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				        @Override
				        public boolean onPreferenceClick(
                                Preference preference) {
                            CoviMobileApp.resetIdleCounter();
                            return false;
				        }
			        });

			// This flag is set when the previous instance finished after a failed login; clearing
			// it first makes the dialog reopen only once.
			if (autoLoginPending) {
				autoLoginPending = false;
				showAutoLoginDialog();
			}

			// App lock is usable only when "set_login" is exactly "1"; a missing flag reads as ""
			// and disables it.
			String autoLoginFlag = prefs.getString("set_login", "");
	    	
			if (autoLoginFlag.equals("1"))
				appLockPreference.setEnabled(true);
			else
				appLockPreference.setEnabled(false);

		    // Returning false after starting the activity lets the default click handling run as
		    // well.
		    appLockPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			        @Override
					public boolean onPreferenceClick(Preference preference) {
                        CoviMobileApp.resetIdleCounter();

				        Intent intent = new Intent(Setting.this, ConfigUnlockActivity.class);
				        startActivity(intent);

						return false;
					}
				});

						
			languagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						    
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {

                    CoviMobileApp.resetIdleCounter();

                    // "0" selects Korean and any other value English. The locale is applied to the
                    // app and to this activity's base context, then the screen finishes with
                    // "BACK" in slot 0.
                    MdmHelper.appLanguage = newValue.toString().equals("0") ? MdmHelper.Language.Korean : MdmHelper.Language.English;

                    MdmHelper.setLocale(app, MdmHelper.appLanguage);
                    MdmHelper.setLocale(getBaseContext(), MdmHelper.appLanguage);
                    MdmHelper.getChunkPaths()[0] = "BACK";
                    finish();

                    return true;
				}
			});

			languagePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
                    CoviMobileApp.resetIdleCounter();
                    return false;
				}
			});
				        
			try {
				verPreference.setSummary(getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException e) {
				verPreference.setSummary("0.0.0.0");
				MdmHelper.logMessage(tag, "onCreate| catch(4.버전): " + e.toString());
			}
                    
			// onclick lister add
			verPreference
			        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				        @Override
				        public boolean onPreferenceClick(Preference preference) {
                            // This click resets the auto-close timer rather than the idle counter
                            // before starting the update.
                            CoviMobileApp.resetAutoClose();

                            downloadUpdate();

							return false;
				        }
			        });

			// Every touch on the list counts as activity; returning false leaves scrolling and
			// clicks to the list.
			getListView().setOnTouchListener(
                    new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            CoviMobileApp.resetIdleCounter();
                            return false;
                        }

                    }
            );

		} catch (Exception e) {
			MdmHelper.logMessage(tag,"onCreate| catch:" + e.toString());
		}
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MdmHelper.logMessage(tag, "onPrepareOptionsMenu");
        // Preparing the options menu also counts as activity for the idle counter.
        CoviMobileApp.resetIdleCounter();

        return super.onPrepareOptionsMenu(menu);
    }

}
