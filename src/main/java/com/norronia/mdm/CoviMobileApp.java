/*
 * Hosts the app's web front end in a WebView, but only after the device passes server checks. The
 * flow runs onCreate, an optional phone-state permission prompt, then initApp. initApp calls
 * checkDeviceRegistration, then validateDevice, then readPolicy, then initWebView, whose final
 * loadPage shows the first page. The page reaches native code through WebAppBridge
 * (window.HybridApp). Pickers, camera, recorder and downloads run as activities or AsyncTasks, and
 * their results come back through onActivityResult, keyed by request code, and are pushed into the
 * page with javascript: URLs. One static Timer drives the validation dot animation and then the
 * idle counter that can close the app. That counter and the back-press state are shared statics
 * that many paths reset.
 */
package com.norronia.mdm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norronia.mdm.MdmHelper.DeviceIdType;
import com.norronia.mdm.MdmHelper.DeviceStatus;
import com.norronia.mdm.MdmHelper.DialogAction;
import com.norronia.mdm.MdmHelper.UriSegment;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CoviMobileApp extends BaseActivity {
	private static String TAG = "CoviMobileApp";

	private ImageView homeButton;
	private ImageView backButton;
	private ImageView forwardButton;
	private ImageView refreshButton;
	private ImageView settingButton;
	private ImageView historyButton;
	private ImageView organizationButton;

	/**
	 * Set by createPhotoFile, createVideoFile and createAudioFile each time onShowFileChooser
	 * runs. When a capture app returns no Intent data, request code 101 uses the stored paths to
	 * find which temp file was written.
	 */
	private Uri photoUri;
	private Uri videoUri;
	private Uri audioUri;
	String photoPath;
	String videoPath;
	String audioPath;

	/**
	 * Saved by onGeolocationPermissionsShowPrompt so that onRequestPermissionsResult code 1005 can
	 * answer the same page origin after the system permission dialog closes.
	 */
	private GeolocationPermissions.Callback locationCallback;
	private String locationOrigin;

	/**
	 * Filled from the policy key "TempFileClear", which is true only when the value is exactly
	 * "1". It is static, so it can be read without an activity instance.
	 */
	private static boolean tempFileClear = false;

	public static boolean isTempFileClear() {
		return tempFileClear;
	}

	public static void setTempFileClear(boolean pol_TempFileClear) {
		tempFileClear = pol_TempFileClear;
	}

	/**
	 * Filled from policy "DocToImg". When true, FileDownloadTask sends supported files to a
	 * conversion viewer instead of saving them to the app folder.
	 */
	private boolean docToImg = false;

	public boolean isDocToImg() {
		return docToImg;
	}

	public void setDocToImg(boolean pol_DocToImg) {
		this.docToImg = pol_DocToImg;
	}

	/**
	 * Both come from policy through Boolean.parseBoolean, which returns true only for "true" in
	 * any letter case, so any other value means false. uidBind decides whether GetUidBindChk
	 * compares the login ID with the policy Uid.
	 */
	private boolean gwStatus = false;
	private boolean uidBind = false;
	/**
	 * Last WebView scroll offset that autoCloseTask saw. Comparing it on each tick lets scrolling
	 * count as user activity.
	 */
	private int scrollY = 0;
	/**
	 * Idle limit, counted in autoCloseTask ticks that run about every 1024 ms, so a value of 300
	 * closes the app after roughly 308 seconds.
	 */
	private int logOutTimeLimit;
	private boolean logOutAuto = false;
	private boolean logInAuto = false;
	/**
	 * Byte limits written by FlSelCam and FlSelRec and read by FileUploadTask. They are static
	 * because the upload task checks them after the camera or recorder activity returns.
	 */
	private static int maxFileSizeLimit;
	private static int totalUploadLimit;
	private static int usedUploadSize;
	public void setLogInAuto(boolean pol_LogInAuto) {this.logInAuto = pol_LogInAuto;}
	public void setLogOutTimeLimit(int pol_LogOutAutoTimeLimit) {this.logOutTimeLimit = pol_LogOutAutoTimeLimit;}
	public void setLogOutAuto(boolean pol_LogOutAuto) {this.logOutAuto = pol_LogOutAuto;}
	public void setScrollY(int scroll) {this.scrollY = scroll;}
	public void setGwStatus(boolean val) {this.gwStatus = val;}
	public void setUidBind(boolean val) {this.uidBind = val;}
	/**
	 * Number of idle ticks since the last touch, activity result, scroll or timer restart.
	 * autoCloseTask increments it and compares it with logOutTimeLimit.
	 */
	private static int autoCloseCounter = 0;
	/**
	 * When true, onResume cancels and restarts the idle timer once, then clears the flag.
	 */
	private static boolean resumeTimerPending = false;
	/**
	 * One timer serves two jobs. validateDevice first schedules the status-dot animation on it,
	 * and startTimer later replaces it with the idle counter. Any cancel() call stops whichever
	 * task is currently scheduled.
	 */
	private static Timer timer;

	public boolean isLogInAuto() {return logInAuto;}

	public boolean isGwStatus() {return gwStatus;}

	public boolean isUidBind() {return uidBind;}

	public int getScrollY() {return scrollY;}
	private String currentUrl = "";

	public String getCurrentUrl() {
		return currentUrl;
	}

	public boolean isLogOutAuto() {
		return logOutAuto;
	}

	/**
	 * Zeroes the idle counter and stops the timer. Before validateDevice has created a timer, the
	 * field is null and the NullPointerException is caught and logged.
	 */
	public static void resetAutoClose() {
		MdmHelper.logMessage(TAG, "ResetClose");
		CoviMobileApp.autoCloseCounter = 0;
		try {
			timer.cancel();
		} catch (Exception ex) {
			MdmHelper.logMessage(TAG, "ResetClose| catch:" + ex.toString());
		}
	}
	/**
	 * Zeroes the idle counter only. The timer keeps ticking, so the auto-close countdown starts
	 * again from zero.
	 */
	public static void resetIdleCounter() {
		MdmHelper.logMessage(TAG, "UpdateClose");
		CoviMobileApp.autoCloseCounter = 0;
	}

	/**
	 * statusText is used for more than status. The validation dots and the idle counter value are
	 * written into it, and timerTickTask and onPageFinished read back its text, looking for
	 * "....", to decide when to stop the timer.
	 */
	private TextView statusText = null;
	private ProgressBar progressBar = null;
	private android.app.ProgressDialog progressDialog = null;

	/**
	 * Public so that the upload task can read it through MdmHelper.app.defaultPrefs. directPrefs
	 * ("mDirect", multi-process mode) is cleared whenever the device turns out to be candidate,
	 * disabled or unregistered.
	 */
	public SharedPreferences defaultPrefs = null;
	private SharedPreferences directPrefs = null;
	public WebView webView = null;

	/**
	 * A partial wake lock acquired on the first finished page load and released only in onDestroy.
	 */
	private PowerManager.WakeLock wakeLock = null;
	private String deviceId = "";
	private String groupLink = "";
	private String userId = "";
	/**
	 * Set just before a downloaded file is opened in another app. The next onResume then restarts
	 * the idle timer and deletes temp files.
	 */
	private boolean returnFromSettingPending = false;
	/**
	 * Created on the thread that builds the activity, which is the main thread. Bridge methods and
	 * validateDevice post UI work through it.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * While true, loadPage sends the mobiletoken and mobileapphash headers. It is set by
	 * auto-login policy or by returning from settings with saved credentials, and cleared by the
	 * page's Logout call.
	 */
	private boolean backgroundLoginPending = false;

	/**
	 * Builds a pipe-joined string and encrypts it with MdmHelper.encryptString. The fields are the
	 * decrypted saved user ID, the decrypted password, the language code, the device ID, the
	 * current time as yyyy-MM-dd_HHmmss, and the package name, plus a trailing "|". Locale.US
	 * keeps the timestamp digits ASCII on every device. Any exception returns "", and that empty
	 * token is still sent as a header.
	 */
	private String getMobileToken() {
		String result = "";
		try {
			Date now = new Date(System.currentTimeMillis());
			SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US);

			String raw = (MdmHelper.decryptString(this.defaultPrefs.getString("setting_cred_uid", "")))
					+ "|" + (MdmHelper.decryptString(this.defaultPrefs.getString("setting_cred_pwd", ""))) + "|"
					+ MdmHelper.getLanguageCode() + "|"
					+ this.deviceId + "|"
					+ timestamp.format(now) + "|"
					+ this.getApplicationContext().getPackageName() + "|";

			MdmHelper.logMessage(TAG, "GetMobileToken");
			result = MdmHelper.encryptString(raw);
		} catch (Exception e) {MdmHelper.logMessage(TAG, "AddMobileToken|catch: " + e.toString());}
		return result;
	}

	/**
	 * Encrypts a fixed prefix plus the current timestamp. PCViewOpen appends the result to the URL
	 * it opens, so the opened page can receive a time-stamped value from the app.
	 */
	private String getPcViewToken() {
		String result = "";
		try {
			Date now = new Date(System.currentTimeMillis());
			SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US);

			String raw = "CoviHybrid_PCViewToken|" + timestamp.format(now);
			MdmHelper.logMessage(TAG, "GetMobileToken2| " + raw);
			result = MdmHelper.encryptString(raw);
		} catch (Exception e) {MdmHelper.logMessage(TAG, "GetMobileToken2|catch: " + e.toString());}
		return result;
	}

	/**
	 * Must run after setContentView(R.layout.main), because every view here comes from
	 * findViewById. It wires the bottom bar, configures the WebView, installs the bridge and both
	 * clients, and loads groupLink if one was given, otherwise the login page.
	 */
	private void initWebView() {
		MdmHelper.logMessage(TAG, "InitWebView");

		this.webView = findViewById(R.id.webview01);
		this.progressBar = findViewById(R.id.prBar);

		this.homeButton = findViewById(R.id.ivBtmHome);
		this.backButton = findViewById(R.id.ivBtmBack);
		this.forwardButton = findViewById(R.id.ivBtmForward);
		this.refreshButton = findViewById(R.id.ivBtmRefresh);
		this.settingButton = findViewById(R.id.ivBtmSetting);
		this.organizationButton = findViewById(R.id.ivBtmOrganization);
		this.historyButton = findViewById(R.id.ivBtmHistory);

		this.homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadPage(getString(R.string.Uri_MobileMain));
			}
		});

		// Routed through onBackPressed so that the back button gets the same two-press and
		// three-press timing rules as the hardware back key.
		this.backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		this.forwardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(webView.canGoForward()) webView.goForward();
			}
		});
		this.refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadPage(getString(R.string.Uri_MobileLink));
			}
		});
		this.organizationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadPage(getString(R.string.Uri_MobileOrganization));
			}
		});
		// Started with request code 2. onActivityResult case 2 reads what the settings screen did
		// from MdmHelper.getChunkPaths()[0].
		this.settingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(), Setting.class);
				startActivityForResult(i, 2);
			}
		});
		this.historyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getBaseContext(), MsgHistory.class));
			}
		});

		this.webView.setVerticalScrollBarEnabled(true);
		this.webView.setVerticalScrollbarOverlay(true);
		this.webView.requestFocus(View.FOCUS_DOWN);
		this.webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch counts as user activity and resets the idle counter. Returning false
				// leaves the event for the WebView to handle as usual.
				if(event.getPointerCount() > 0) {
					CoviMobileApp.resetIdleCounter();
				}

				int Action = event.getAction();
				switch (Action) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
				}

				return false;
			}
		});
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setGeolocationEnabled(true);

		this.webView.getSettings().setSupportZoom(true);
		this.webView.getSettings().setBuiltInZoomControls(true);
		this.webView.getSettings().setUseWideViewPort(true);

		this.webView.getSettings().setSaveFormData(false);

		// Raises text zoom to at least 100, so a system font scale below 100% does not shrink the
		// page text.
		if (this.webView.getSettings().getTextZoom() < 100)
			this.webView.getSettings().setTextZoom(100);

		// From Lollipop on, WebView blocks http subresources on https pages by default.
		// Compatibility mode lets some of them load.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		// Exposes WebAppBridge to page scripts as window.HybridApp. Only its @JavascriptInterface
		// methods can be called, and they run on a WebView background thread, not the UI thread.
		this.webView.addJavascriptInterface(new WebAppBridge(), "HybridApp");
		this.webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				super.onGeolocationPermissionsShowPrompt(origin, callback);

				callback.invoke(origin, true, false);
				locationCallback = callback;
				locationOrigin = origin;

				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
					if (getBaseContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
							PackageManager.PERMISSION_GRANTED
							&& getBaseContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
							PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
								Manifest.permission.ACCESS_FINE_LOCATION }, 1005);
					} else {
						locationCallback.invoke(locationOrigin, true, false);
					}
				}
			}

			//Alert 오버라이드
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result){
				// Replaces the blocking alert with a toast and confirms at once, so the page
				// script goes on. Returning true stops WebView from showing its own dialog.
				Toast.makeText(CoviMobileApp.this, message, Toast.LENGTH_SHORT).show();
				result.confirm();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(CoviMobileApp.this).setTitle(getString(R.string.APP_ALERT_TITLE))
						.setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										result.confirm();
									}
								}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										result.cancel();
									}
								}).create().show();
				return true;
			}

			// Shows the bar for any value below 100 and hides it at 100.
			public void onProgressChanged(WebView view, int progress) {
				if (progress != 100)
					progressBar.setVisibility(View.VISIBLE);
				if (progress == 100)
					progressBar.setVisibility(View.INVISIBLE);
				progressBar.setProgress(progress);
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				MdmHelper.logMessage("openFileChooser","For Android 5.0+");

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&& getBaseContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.CAMERA}, 1001);
					return false;
				}

				// A callback from an earlier chooser is dropped without an answer before the new
				// one is stored.
				if (CoviMobileApp.this.filePathCallback != null) {
					CoviMobileApp.this.filePathCallback = null;
				}
				CoviMobileApp.this.filePathCallback = filePathCallback;

				// Camera
				File photoFile = null;
				try {
					photoFile = createPhotoFile();
				} catch (IOException ex) {
					ex.printStackTrace();
				}

				// The FileProvider authority is the package name plus ".provider", the same
				// authority used when code 101 rebuilds the URI and when downloads and updates are
				// opened.
				photoUri = FileProvider.getUriForFile(getBaseContext(),
						getBaseContext().getPackageName() + ".provider", photoFile);
				Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);


				File videoFile = null;
				try {
					videoFile = createVideoFile();
				} catch (IOException ex) {
					ex.printStackTrace();
				}

				videoUri = FileProvider.getUriForFile(getBaseContext(),
						getBaseContext().getPackageName() + ".provider", videoFile);
				Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);


				File audioFile = null;
				try {
					audioFile = createAudioFile();
				} catch (IOException ex) {
					ex.printStackTrace();
				}

				audioUri = FileProvider.getUriForFile(getBaseContext(),
						getBaseContext().getPackageName() + ".provider", audioFile);
				Intent audioIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
				audioIntent.putExtra(MediaStore.EXTRA_OUTPUT, audioUri);


				// Passed as EXTRA_INITIAL_INTENTS, so the three capture apps appear in the same
				// chooser as the content pickers.
				Intent[] intentArray = {captureIntent, videoIntent, audioIntent};


				Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
				chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
				chooserIntent.setType("*/*");
				chooserIntent = Intent.createChooser(chooserIntent, "Select File");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);


				startActivityForResult(chooserIntent, 101);
				return true;
			}
		});
		this.webView.setWebViewClient(new CoviWebViewClient());

		try {
			// Adds a marker to the user agent so that the server can tell requests come from this
			// app.
			this.webView.getSettings().setUserAgentString(this.webView.getSettings().getUserAgentString() + " COVI_HYBRID(ANDROID) ");
		} catch (Exception e) {MdmHelper.logMessage(TAG, "InitWebView| catch: " + e.toString());}

		// Before Lollipop, cookie syncing goes through CookieSyncManager, which has to exist
		// before onPause, onResume and onPageFinished call getInstance().
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.createInstance(this);
		}

		this.loadPage(this.groupLink.isEmpty() ? this.getString(R.string.Uri_Login) : this.groupLink);
	}

	/**
	 * Loads with auth headers only while backgroundLoginPending is true. Those headers are null if
	 * getAuthHeaders failed. Exceptions are logged and swallowed, so a failed load leaves the
	 * current page in place.
	 */
	private void loadPage(String targetUrl) {
		try {
			if (this.backgroundLoginPending) {
				this.webView.loadUrl(targetUrl, this.getAuthHeaders());
			} else {
				this.webView.loadUrl(targetUrl, null);
			}

		} catch (Exception e) {MdmHelper.logMessage(TAG, "LoadUrlWevView| catch:" + e.toString());}
	}

	/**
	 * Skips about:blank. For other URLs it tells MdmHelper.navigateMenu and pushes the URL onto
	 * MdmHelper.tagStack, except javascript: URLs and URLs ending in "#". For example, ".../list#"
	 * is not pushed. An empty URL makes substring throw, which is caught. currentUrl is updated in
	 * every case, and onPageFinished uses it to skip repeated finishes for the same address.
	 */
	public void onUrlChanged(String url) {
		if (!url.contains("about:blank")) {
			MdmHelper.navigateMenu(CoviMobileApp.this, url);

			if (url.contains("javascript:") == false) {
				try {
					if (url.substring(url.length() - 1, url.length()).equals("#") == false)
						MdmHelper.tagStack.push(url);
				} catch (Exception ex) {
					MdmHelper.logMessage(TAG, "setUriPrev|catch:" + ex.toString());
				}
			}
		}

		CoviMobileApp.this.currentUrl = url;
	}

	/**
	 * Every value is read as a string and parsed here. If a key is absent or LogOutAutoTimeLimit
	 * is not numeric, the exception skips all later fields and shows an init-failure dialog that
	 * finishes the app. Background login is armed only when policy allows it, "set_login" is "1",
	 * and both saved credentials are non-empty.
	 */
	private void readPolicy(String response) {
		MdmHelper.logMessage(TAG, "ReadPolicy");

		// Replaces the shared chunk-path array with one null slot before the policy is applied.
		MdmHelper.setChunkPaths(new String[1]);
		try {
			JSONObject json = new JSONObject(response);
			this.setDocToImg(Boolean.parseBoolean(json.getString("DocToImg")));
			this.setTempFileClear(json.getString("TempFileClear").equals("1"));
			this.setLogInAuto(Boolean.parseBoolean(json.getString("LogInAuto")));
			if(this.isLogInAuto()
					&& this.defaultPrefs.getString("set_login", "").equals("1")
					&& !this.defaultPrefs.getString("setting_cred_uid", "").isEmpty()
					&& !this.defaultPrefs.getString("setting_cred_pwd", "").isEmpty()) {
				this.backgroundLoginPending = true;
			}
			MdmHelper.logMessage(TAG, "setPol_AutoLogIn| bgDoAutoLogin:" + this.backgroundLoginPending);
			this.setLogOutAuto(Boolean.parseBoolean(json.getString("LogOutAuto")));
			this.setLogOutTimeLimit(Integer.parseInt(json.getString("LogOutAutoTimeLimit")));
			this.setUidBind(Boolean.parseBoolean(json.getString("UidBind")));
			this.setGwStatus(Boolean.parseBoolean(json.getString("GWStatus")));
			this.userId = json.getString("Uid");
		} catch (Exception e) {
			MdmHelper.logMessage(TAG, "ReadPolicy| catch: " + e.toString());
			MdmHelper.showDialog(getString(R.string.lbl_ini) + " " + getString(R.string.lbl_fail)
					, getString(R.string.app_name) + getString(R.string.msg_inifail)
					, DialogAction.Finish);
		}
	}

	/**
	 * Order matters here. The device ID and the MdmHelper.app and Setting.app references come
	 * first, because later helpers use them. setContentView must run before validateDevice, which
	 * writes to statusText. readPolicy must run before initWebView, so that backgroundLoginPending
	 * is already set for the first loadPage. An "Error", "REG" or "CAND" result from
	 * checkDeviceRegistration stops setup, and the registration result then arrives in
	 * onActivityResult case 1.
	 */
	public void initApp() {
		this.deviceId = MdmHelper.getDeviceId(DeviceIdType.Any, getBaseContext());

		Intent intent = getIntent();
		if(intent.getStringExtra("groupLink") != null)
			this.groupLink = intent.getStringExtra("groupLink");

		try {
			MdmHelper.app = this;
			Setting.app = this;

			String userValidation = this.checkDeviceRegistration();

			if (userValidation.contains("Error") || userValidation.contains("REG") || userValidation.contains("CAND")) return;

			if (this.getString(R.string.MDM_USE_SPLASH).equals("Y")) {
				Intent splashIntent = new Intent(CoviMobileApp.this, SplashActivity.class);
				startActivity(splashIntent);
			}

			MdmHelper.createFolder(this.getBaseContext());

			// System의 언어설정 기본값으로 set_lng의 초기값 저장.
			String systemLng = Locale.getDefault().getDisplayLanguage().toLowerCase(Locale.US);
			String appLng = this.defaultPrefs.getString("set_lng", "");
			if(appLng.equals("-1") || appLng.equals("")) {
				if (systemLng.indexOf("ko") > -1 || systemLng.indexOf("한국어") > -1) appLng = "0";
				else appLng = "1";
				this.defaultPrefs.edit().putString("set_lng", appLng).commit();
			}
			MdmHelper.appLanguage = appLng.equals("0") ? MdmHelper.Language.Korean : MdmHelper.Language.English;
			MdmHelper.setLocale(this.getBaseContext(), MdmHelper.appLanguage);

			// 메시지 뱃지 카운트 - 앱 최초 실행시
			if(this.defaultPrefs.getInt("IS_FIRST", 0) == 0) {
				this.defaultPrefs.edit().putInt("BADGE_COUNT_UPDATE", 0).commit();
				this.defaultPrefs.edit().putInt("IS_FIRST", 1).commit();
			}
			MdmHelper.setBadgeCount(getBaseContext(), this.defaultPrefs.getInt("BADGE_COUNT_UPDATE", 0));

			this.setContentView(R.layout.main);

			this.statusText = findViewById(R.id.text01);

			// validateDevice returns the raw server JSON on success and "Error" when it has
			// already shown a dialog, finished, or started the update or registration flow.
			String policyResponse = this.validateDevice();
			if(policyResponse.equals("Error")) return;
			this.readPolicy(policyResponse);

			this.initWebView();
		} catch (Exception e) {
			MdmHelper.logMessage(TAG, "onCreate| catch:" + e.toString());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MdmHelper.logMessage(TAG, "onActivityResult| code:" + requestCode + ", result:" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);

		try {
			resetIdleCounter();

			switch (requestCode) {
				// Result of the registration screen. "Plf" equal to "Denied" exits the process.
				// Otherwise a JSON body is built by concatenation: user-entered extras go through
				// JSONObject.quote, and Build values are put between plain quotes. The body is
				// posted with the "REG" command.
				case 1:
					if (resultCode == RESULT_OK) {
						String userType = "";
						if(data.getStringExtra("Plf") != null) userType = data.getStringExtra("Plf");
						if (userType.equals("Denied")) {
							finish();
							MdmHelper.logMessage(TAG, "onActivityResult CASE1 -지원하지 않는 플랫폼으로 종료 ---------- finish");
							System.exit(-1);
						} else {
							String manufacturer = Build.BRAND;
							// Capitalises the first letter of the brand. For example, "samsung"
							// becomes "Samsung".
							manufacturer = manufacturer.substring(0, 1).toUpperCase(Locale.US) + manufacturer.substring(1);

							String jsonData = "{DvcId:" + JSONObject.quote(data.getStringExtra("DeviceID")) + ",";
							jsonData += "Uid:" + JSONObject.quote(data.getStringExtra("USER_ID")) + ",";
							jsonData += "Pwd:" + JSONObject.quote(data.getStringExtra("USER_PWD")) + ",";
							jsonData += "Brnd:\"" + Build.MODEL + "\",";
							jsonData += "Ven:\"" + manufacturer + "\",";
							jsonData += "Os:\"Android\",";
							jsonData += "OsFullName:\"Android\",";
							jsonData += "VerNm:\"" + Build.VERSION.RELEASE + "\",";
							jsonData += "VerCd:\"" + Build.ID + "\",";
							jsonData += "Note:" + JSONObject.quote(data.getStringExtra("Note")) + ",";
							// Only a device language of "en" sends "en-US". Every other language
							// sends "ko-KR".
							if (Locale.getDefault().getLanguage().toLowerCase(Locale.US).equals("en")) {
								jsonData += "Lng:\"en-US\"";
							} else {
								jsonData += "Lng:\"ko-KR\"";
							}
							jsonData += "}";

							String response = MdmHelper.postData(this.getString(R.string.Uri_Vld2),
									Integer.parseInt(this.getString(R.string.Uri_PORT)), "REG", jsonData);

							// A response containing "F:CONN:" means the post did not reach the
							// server. It gets a fixed failure dialog and is never parsed as JSON.
							if (response.contains("F:CONN:")) {
								MdmHelper.showDialog(getString(R.string.lbl_request) + " " + getString(R.string.lbl_fail)
										, getString(R.string.msg_device_cand_error), DialogAction.Finish);
							} else {
								JSONObject json = new JSONObject(response);
								String title = "";
								String msg = "";
								DialogAction act = DialogAction.Finish;
								// Every branch uses DialogAction.Finish, so the app closes after
								// any registration outcome. A Status that is not a DeviceStatus
								// name throws IllegalArgumentException, which the outer catch only
								// logs.
								switch (DeviceStatus.valueOf(json.getString("Status"))) {
									case Auto:
										title = getString(R.string.lbl_request) + " " + getString(R.string.lbl_complete);
										msg = getString(R.string.msg_device_reg_complete);
										break;
									case Candidated:
										title = getString(R.string.lbl_request) + " " + getString(R.string.lbl_complete);
										msg = getString(R.string.msg_device_cand_complete);
										break;
									case Invalid:
										title = getString(R.string.lbl_request) + " " + getString(R.string.lbl_fail);
										msg = getString(R.string.msg_device_cand_invalid);
										break;
									case Error:
									default:
										title = getString(R.string.lbl_request) + " " + getString(R.string.lbl_fail);
										msg = getString(R.string.msg_device_cand_error);
										break;
								}
								MdmHelper.showDialog(title, msg, act);
							}
						}
					} else {
						finish();
						MdmHelper.logMessage(TAG, "onActivityResult CASE1 -기기등록 신청안하고 종료 ---------- finish");
						return;
					}
					break;
				// 설정창
				case 2: {
					MdmHelper.logMessage(TAG, "onActivityResult| getResultLast:" + MdmHelper.getChunkPaths()[0]);
					String settingChkAct = MdmHelper.getChunkPaths()[0];

					if (settingChkAct == "RESET" || settingChkAct == "BACK") {
						// 설정창 호출
						Intent i = new Intent(this, Setting.class);
						startActivityForResult(i, 2);

						if (settingChkAct != "BACK") return;

						if (this.defaultPrefs.getString("set_login", "").equals("1")
								&& !this.defaultPrefs.getString("setting_cred_uid", "").isEmpty()
								&& !this.defaultPrefs.getString("setting_cred_pwd", "").isEmpty()) {
							// 백그라운드 자동로그인.
							this.backgroundLoginPending = true;
							this.loadPage(getString(R.string.Uri_Login));
						} else {
							if (webView.getUrl().toLowerCase(Locale.US).indexOf("website/login.aspx") > -1) {
								// Runs script in the current page. It fetches SetLoginLang.js from
								// the page's own server, then calls SetLoginLang with the app
								// language code.
								this.webView.loadUrl("javascript: $.getScript('/WebSite/MDM/Js/SetLoginLang.js',function(){SetLoginLang('"
										+ MdmHelper.getLanguageCode() + "');});");
							}
						}
					} else {
						if (this.defaultPrefs.getString("set_login", "").equals("1")
								&& !this.defaultPrefs.getString("setting_cred_uid", "").isEmpty()
								&& !this.defaultPrefs.getString("setting_cred_pwd", "").isEmpty()
								&& this.webView.getUrl().toLowerCase(Locale.US).indexOf("website/login.aspx") > -1) {
							this.backgroundLoginPending = true;

							if (webView == null || webView.getUrl().isEmpty()) return;

							this.loadPage(webView.getUrl());
						}
					}
					break;
				}
				// 업로드 파일 선택 결과
				case 11:
					if (resultCode == 1) {
						String msgString = "";
						if(data.getStringExtra("ERROR") != null) msgString = data.getStringExtra("ERROR").split("\\|")[1];
						MdmHelper.showMsgActivity(getString(R.string.APP_ALERT_TITLE), msgString, this.getBaseContext());
						return;
					}

					// Slot [1] holds the pipe-separated uploaded file URIs, and slot [0] holds the
					// pipe-separated folder info. Each file name has '+' turned into a space and
					// is split on "@@" into name and size. For example, "V:k$$a.png@@900" gives
					// the name "a.png" and size "900", with path "/<info[i]>/a.png". Names without
					// a "V:" or "M:" prefix use info[1]/info[2]/file/info[3] as the folder.
					String fileList = MdmHelper.getChunkPaths()[1];

					String[] list = fileList.split("\\|");
					String[] fileListInfo = MdmHelper.getChunkPaths()[0].split("\\|");

					for (int i = 0; i < list.length; i++) {

						String fileUri = MdmHelper.getUriSegment(list[i], UriSegment.FileNameAndExt);
						if (!fileUri.equals("")) {
							fileUri = fileUri.replace('+', ' ');

							String fileName = fileUri.split("\\@@")[0];
							String fileSize = fileUri.split("\\@@")[1];
							String rUrl;
							if (fileUri.startsWith("V:") || fileUri.startsWith("M:")) {
								fileName = fileName.substring((fileName.indexOf("$$") + 2), fileName.length());
								rUrl = String.format("/%1$s/%2$s", fileListInfo[i], fileName);
							} else {
								rUrl = String.format("/%1$s/%2$s", fileListInfo[1] + "/" + fileListInfo[2] + "/file" + "/" + fileListInfo[3], fileName);
							}
							/*
							웹으로 넘어가는 정보 정리
							1. 파일명
							2. ExtensionOnly
							3. 파일크기
							4. 업로드된 상대 경로
							*/
							String documentInfo = fileName + "|" + MdmHelper.getUriSegment(fileName, UriSegment.ExtensionOnly) + "|" + fileSize + "|"
									// 상대 URI
									+ rUrl + ";";

							// Each file is passed to the page's DrawImageTable as
							// "name|ext|size|path;", placed inside a single-quoted script string.
							this.webView.loadUrl("javascript: DrawImageTable('" + documentInfo + "');");
						}
					}
					break;
				// 이미지 / 동영상 / 녹음파일 선택
				case 100:
				case 101:

					skipLockCheck = true;

					File imgFile = new File(photoPath);
					boolean imgFileChk = imgFile.exists();
					File videoFile = new File(videoPath);
					boolean videoFileChk = videoFile.exists();
					File audioFile = new File(audioPath);
					boolean audioFileChk = audioFile.exists();

					if(requestCode == 100) {
						if(fileCallback == null) return;

						Uri result = null;
						if (data != null && resultCode == RESULT_OK) {
							result = data.getData();
						}
						fileCallback.onReceiveValue(result);
						fileCallback = null;
					}
					else if (requestCode == 101) {
						Uri[] results = new Uri[0];

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							if (resultCode == RESULT_OK) {
								if (data == null) {
									if (imgFileChk && imgFile.length() != 0) {
										photoUri = FileProvider.getUriForFile(getBaseContext(),
												getBaseContext().getPackageName() + ".provider", imgFile);
										results = new Uri[]{photoUri};
									} else if (videoFileChk && videoFile.length() != 0) {
										videoUri = FileProvider.getUriForFile(getBaseContext(),
												getBaseContext().getPackageName() + ".provider", videoFile);
										results = new Uri[]{videoUri};
									} else if (audioFileChk && audioFile.length() != 0) {
										audioUri = FileProvider.getUriForFile(getBaseContext(),
												getBaseContext().getPackageName() + ".provider", audioFile);
										results = new Uri[]{audioUri};
									}
									filePathCallback.onReceiveValue(results);
									filePathCallback = null;
								}
								else {
									if (data.getClipData() != null) {
										final int size = data.getClipData().getItemCount();

										results = new Uri[size];
										for (int i = 0; i < size; i++) {
											results[i] = data.getClipData()
													.getItemAt(i).getUri();
										}

										filePathCallback.onReceiveValue(results);
										filePathCallback = null;
									}
									else if (data.getData() != null) {
										results = new Uri[]{data.getData()};
										filePathCallback.onReceiveValue(results);
										filePathCallback = null;
									}
								}
							}
							else if (resultCode == RESULT_CANCELED) {
								filePathCallback.onReceiveValue(results);
							}
						}
						else {
							if (fileCallback == null) return;

							Uri result = null;
							if (data != null && resultCode == RESULT_OK) {
								result = data.getData();
							}
							fileCallback.onReceiveValue(result);
							fileCallback = null;
						}
					}

					// Calls super a second time and returns, skipping the final break.
					super.onActivityResult(requestCode, resultCode, data);
					return;
				// Camera result. The idle timer is restarted first. A result code of 0 is the user
				// cancelling. Any other non-OK code shows an error and closes the activity. On
				// success, the path in MdmHelper.getToken(), set by FlSelCam, is sent to the media
				// scanner and then uploaded by FileUploadTask.
				case 80:
					CoviMobileApp.this.startTimer();

					// 촬영 취소
					if (resultCode == 0) {
						return;
					}

					if (resultCode != RESULT_OK) {
						MdmHelper.showMsgActivity(CoviMobileApp.this.getString(R.string.lbl_fail), CoviMobileApp.this.getString(R.string.msg_camupload_error), CoviMobileApp.this);
						CoviMobileApp.this.finish();
						MdmHelper.logMessage(TAG, "onActivityResult CASE80 -사진촬영 후 종료 ---------- finish");
						return;
					}

					try {
						Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + MdmHelper.getToken()));
						CoviMobileApp.this.getBaseContext().sendBroadcast(scanIntent);

						new FileUploadTask().execute(MdmHelper.getToken());
					} catch (Exception e) {
						MdmHelper.showMsgActivity(CoviMobileApp.this.getString(R.string.lbl_fail), e.toString(), CoviMobileApp.this);
					}
					break;
				// Recorder result. It follows the same rules as case 80, using the path that
				// FlSelRec stored in MdmHelper.getToken().
				case 90:
					CoviMobileApp.this.startTimer();

					// 녹음 취소
					if (resultCode == 0) {
						return;
					}

					if (resultCode != RESULT_OK) {
						MdmHelper.showMsgActivity(CoviMobileApp.this.getString(R.string.lbl_fail), CoviMobileApp.this.getString(R.string.msg_recupload_error), CoviMobileApp.this);
						CoviMobileApp.this.finish();
						MdmHelper.logMessage(TAG, "onActivityResult CASE90 - 녹음 후 종료 ---------- finish");
						return;
					}

					try {
						MdmHelper.logMessage(TAG, "onActivityResult CASE90 - 녹음 후 1");

						Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + MdmHelper.getToken()));
						CoviMobileApp.this.getBaseContext().sendBroadcast(scanIntent);

						MdmHelper.logMessage(TAG, "onActivityResult CASE90 - 녹음 후 2 | " + MdmHelper.getToken() );

						new FileUploadTask().execute(MdmHelper.getToken());
					} catch (Exception e) {
						MdmHelper.showMsgActivity(CoviMobileApp.this.getString(R.string.lbl_fail), e.toString(), CoviMobileApp.this);
					}
					break;
				// Passes the UID, SHA1 and RandomValue extras to the page's setSmartCardM_Value,
				// but only while the login page is showing. A cancel is only logged.
				case 300:
					startTimer();

					if (resultCode == RESULT_OK) {
						String uid = data.getStringExtra("UID");
						String sha1 = data.getStringExtra("SHA1");
						String randomValue = data.getStringExtra("RandomValue");

						MdmHelper.logMessage(TAG, "스마트인증 후| RESULT_OK | " + uid);
						MdmHelper.logMessage(TAG, "스마트인증 후| RESULT_OK | " + sha1);
						MdmHelper.logMessage(TAG, "스마트인증 후| RESULT_OK | " + randomValue);

						if(webView.getUrl().toLowerCase().contains("/website/login.aspx"))
							webView.loadUrl("javascript: setSmartCardM_Value('" + uid + "','" + sha1 + "','" + randomValue + "');");
					} else if (resultCode == RESULT_CANCELED) {
						MdmHelper.logMessage(TAG, "스마트인증 후| RESULT_CANCELED");
					}

					return;
			}
		} catch (Exception e) {
			MdmHelper.logMessage(TAG, "onActivityResult| (" + requestCode + ")| catch: " + e.toString());
		}
	}

	@Override
	public void onBackPressed() {
		MdmHelper.logMessage(TAG, "onBackPressed");
		Date now = null;
		long diffInMS = 0;

		try {
			now = new Date();
			String webviewURI = webView.getUrl();
			if (webviewURI != null) webviewURI = webviewURI.toUpperCase(Locale.US);

			if (MdmHelper.lastRunDate != null) {
				diffInMS = (now.getTime() - MdmHelper.lastRunDate.getTime());
			}

			// Uri_MobileMain2 holds three "|"-separated main-page markers. A page that matches
			// none of them and has no "LOGIN" in its URL takes the inner-page path.
			if (webviewURI != null
					&& !webviewURI.toUpperCase(Locale.US).contains(getString(R.string.Uri_MobileMain2).split("\\|")[0].toUpperCase(Locale.US))
					&& !webviewURI.toUpperCase(Locale.US).contains(getString(R.string.Uri_MobileMain2).split("\\|")[1].toUpperCase(Locale.US))
					&& !webviewURI.toUpperCase(Locale.US).contains(getString(R.string.Uri_MobileMain2).split("\\|")[2].toUpperCase(Locale.US))
					&& webviewURI.toUpperCase(Locale.US).indexOf("LOGIN") == -1) {

				if (MdmHelper.lastRunDate != null && diffInMS < 2048) {
					if (MdmHelper.retryCount == 1) {
						MdmHelper.retryCount = 2;
						MdmHelper.lastRunDate = now;

						Toast.makeText(this, getString(R.string.msg_back_main), Toast.LENGTH_SHORT).show();
						if (webView.canGoBack()) {
							webView.goBack();
						}
						return;
					} else if (MdmHelper.retryCount == 2) {
						// 세 번째 뒤로가기: 메인 화면으로 이동
						MdmHelper.retryCount = 0;
						MdmHelper.lastRunDate = null;

						webView.stopLoading();
						loadPage(getString(R.string.Uri_MobileMain));
						return;
					}
				}

				// A first press, or one more than 2048 ms after the last, starts the sequence at 1
				// and just goes back.
				MdmHelper.lastRunDate = now;
				MdmHelper.retryCount = 1;
				if (webView.canGoBack()) {
					webView.goBack();
				}
				return;
			}
		} catch (Exception e) {MdmHelper.logMessage(TAG, "onBackPressed| catch:" + e.toString());}

		// Exit needs retryCount 0 and a recent press. Arriving from an inner page with retryCount
		// 1 therefore always gives the toast first.
		if (MdmHelper.lastRunDate == null || !(diffInMS < 2048)
				|| MdmHelper.retryCount != 0) {

			MdmHelper.retryCount = 0;
			MdmHelper.lastRunDate = now;
			Toast.makeText(this, getString(R.string.msg_back_finish), Toast.LENGTH_SHORT).show();
		} else {

			webView.stopLoading();
			MdmHelper.prepareFinish(this, this.getBaseContext());
			CoviMobileApp.resetAutoClose();
			this.finish();
			MdmHelper.logMessage(TAG, "ActionBack -클릭두번으로 종료 ---------- finish");
			System.exit(-1);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MdmHelper.logMessage(TAG, "onCreate");
		this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		this.directPrefs = getSharedPreferences("mDirect", Context.MODE_MULTI_PROCESS);

		if (this.defaultPrefs.getString("permission_alert", "N").equals("Y")) {
			initApp();
		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M
				&& getBaseContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.READ_PHONE_STATE }, 1004);
		} else {
			initApp();
		}
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("Wakelock")
	@Override
	public void onDestroy() {
		// Releases the wake lock from onPageFinished, zeroes the idle counter, and lets
		// MdmHelper.prepareFinish do its shutdown work.
		MdmHelper.logMessage(TAG,"onDestroy");
		if (this.wakeLock != null) {
			this.wakeLock.release();
			this.wakeLock = null;
		}

		CoviMobileApp.autoCloseCounter = 0;
		MdmHelper.prepareFinish(this, this.getBaseContext());
		super.onDestroy();
	}

	@Override
	public void onPause() {
		MdmHelper.logMessage(TAG,"onPause");
		super.onPause();
		if ((this.webView != null) && (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1001:
				if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(getBaseContext(), getString(R.string.msg_permission_camera_deny), Toast.LENGTH_SHORT).show();
				}
				break;
			case 1002:
				if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(getBaseContext(), getString(R.string.msg_permission_record_audio_deny), Toast.LENGTH_SHORT).show();
				}
				break;
			case 1003:
				if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(getBaseContext(), getString(R.string.msg_permission_read_external_storage_deny), Toast.LENGTH_SHORT).show();
				}
				break;
			case 1004:
				initApp();
				this.defaultPrefs.edit().putString("permission_alert", "Y").commit();
				break;
			case 1005:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					locationCallback.invoke(locationOrigin, true, false);
				} else {
					locationCallback.invoke(locationOrigin, false, false);
					Toast.makeText(getBaseContext(), getString(R.string.msg_permission_location_deny), Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	@Override
	public void onRestart() {
		MdmHelper.logMessage(TAG, "onRestart");
		super.onRestart();
	}

	@Override
	public void onResume() {
		MdmHelper.logMessage(TAG,"onResume");
		super.onResume();

		if ((this.webView != null) && (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) CookieSyncManager.getInstance().startSync();

		// After an external viewer opened from FileDownloadTask returns, the idle timer that was
		// cancelled before the viewer opened is restarted, and temp files are deleted.
		if (this.returnFromSettingPending) {
			this.returnFromSettingPending = false;

			this.startTimer();
			MdmHelper.deleteTempFiles(this.getBaseContext());
		}

		if (resumeTimerPending) {
			resumeTimerPending = false;
			timer.cancel();
			this.startTimer();
		}
	}

	@Override
	public void onStart() {
		MdmHelper.logMessage(TAG,"onStart");
		super.onStart();
	}

	@Override
	public void onStop(){
		MdmHelper.logMessage(TAG,"onStop");
		super.onStop();
	}

	/**
	 * Methods called by page scripts as HybridApp.Name(...). They run off the UI thread, so any
	 * work on the WebView or on activities started through the handler is posted to the main
	 * thread first.
	 */
	private class WebAppBridge {
		@JavascriptInterface
		public void CloseApproval() {
			MdmHelper.logMessage(TAG,"WebToApp| CloseApproval");
			CoviMobileApp.resetIdleCounter();

			CoviMobileApp.this.webView.post(new Runnable() {
				@Override
				public void run() {
					CoviMobileApp.this.onBackPressed();
				}
			});
		}

		@JavascriptInterface
		public void CloseMDM() {
			MdmHelper.logMessage(TAG,"WebToApp| CloseMDM");

			// WebView는 UI 스레드에서만 다룰 수 있어, 브리지 스레드에서 UI 스레드로 넘긴다
			CoviMobileApp.this.webView.post(new Runnable() {
				@Override
				public void run() {
					CoviMobileApp.this.webView.stopLoading();

					MdmHelper.prepareFinish(CoviMobileApp.this, CoviMobileApp.this.getBaseContext());
					CoviMobileApp.resetAutoClose();
					CoviMobileApp.this.finish();
					MdmHelper.logMessage(TAG, "CloseMDM - 종료버튼 클릭으로 종료 ---------- finish");
					System.exit(-1);
				}
			});
		}

		@JavascriptInterface
		public void FlDn(String fileUri, String fileName, String fileType, String fileId) {
			MdmHelper.logMessage(TAG,"WebToApp| FlDn | " + fileName + ", " + fileUri);
			MdmHelper.logMessage(TAG,"WebToApp| FlDn | " + fileType + ", " + fileId);

			if (!MdmHelper.getReady()) {
				MdmHelper.showMsgActivity(CoviMobileApp.this.getString(R.string.lbl_usb_inused), CoviMobileApp.this.getString(R.string.msg_usb_inused_noti), CoviMobileApp.this);
				return;
			}

			new FileDownloadTask().execute(fileUri, fileName, fileType, fileId);
		}

		@JavascriptInterface
		public void FlSel(final String sessionId, final int maxCount, final int currCount, final String extFilter, final String nameFilter, final int maxFileSize, final int limitFileSize, final int currFileSize, final int limitFileName) {
			MdmHelper.logMessage(TAG,"WebToApp| FlSel -FileInfo:"+sessionId+",최대개수:"+maxCount+",업로드된개수:"+currCount+",전체최대용량:"+maxFileSize+",개별최대용량:"+limitFileSize+",업로드된용량:"+currFileSize);

			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) return;

			if (CoviMobileApp.this.getBaseContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				CoviMobileApp.this.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 1003);
			} else {
				CoviMobileApp.this.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!MdmHelper.getReady()) {
							MdmHelper.showMsgActivity(CoviMobileApp.this.getString(R.string.lbl_usb_inused), CoviMobileApp.this.getString(R.string.msg_usb_inused_noti), CoviMobileApp.this);
							return;
						}
						try {
							Intent intent = new Intent();
							intent.setClass(CoviMobileApp.this, UpFileList.class);
							Bundle extras = new Bundle();
							extras.putString("SessionID", sessionId);
							extras.putInt("MaxCount", maxCount);
							extras.putInt("CurrCount", currCount);
							extras.putString("FileExtFilter", extFilter);
							extras.putString("FileNameFilter", nameFilter);
							extras.putInt("MaxFileSize", maxFileSize * 1024 * 1024);
							extras.putInt("LimitFileSize", limitFileSize * 1024 * 1024);
							extras.putInt("CurrFileSize", currFileSize);
							extras.putInt("LimitFileName", limitFileName);
							intent.putExtras(extras);
							CoviMobileApp.this.startActivityForResult(intent, 11);
						} catch (Exception ex) {
							MdmHelper.showMsgActivity(CoviMobileApp.this.getString(R.string.lbl_fail), ex.toString(), CoviMobileApp.this);
						}
					}
				});
			}
		}

		@JavascriptInterface
		public void FlSelCam(String sTask, String tName, int maxTotalMb, int maxFileMb, int currSize, int currSizeEtc) {
			MdmHelper.logMessage(TAG,"WebToApp|FlSelCam");

			if (!MdmHelper.getReady()) {
				MdmHelper.showMsgActivity(CoviMobileApp.this.getString(R.string.lbl_usb_inused), CoviMobileApp.this.getString(R.string.msg_usb_inused_noti), CoviMobileApp.this);
				return;
			}

			CoviMobileApp.totalUploadLimit = maxTotalMb * 1024 * 1024;
			CoviMobileApp.maxFileSizeLimit = maxFileMb * 1024 * 1024;
			CoviMobileApp.usedUploadSize = currSize;

			String fileName = Environment.getExternalStorageDirectory() + "/"
					+ CoviMobileApp.this.getString(R.string.APP_FOLDER_DIRECTORY) + "/";
			if (tName != null) {
				fileName += tName + "_";
			}
			fileName += MdmHelper.formatNow("") + ".png";

			MdmHelper.setTicket(sTask);
			MdmHelper.setToken(fileName);

			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) return;

			if (CoviMobileApp.this.getBaseContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				CoviMobileApp.this.requestPermissions(new String[] { Manifest.permission.CAMERA }, 1001);
			} else {
				Intent cameraIntent = new Intent(CoviMobileApp.this, UpCamera.class);
				CoviMobileApp.this.startActivityForResult(cameraIntent, 80);
			}
		}

		@JavascriptInterface
		public void FlSelRec(final String sTask, final String tName, int maxTotalMb, int maxFileMb, int currSize, int currSizeEtc) {
			MdmHelper.logMessage(TAG,"WebToApp|FlSelRec");

			if (!MdmHelper.getReady()) {
				MdmHelper.showMsgActivity(CoviMobileApp.this.getString(R.string.lbl_usb_inused), CoviMobileApp.this.getString(R.string.msg_usb_inused_noti), CoviMobileApp.this);
				return;
			}

			CoviMobileApp.totalUploadLimit = maxTotalMb * 1024 * 1024;
			CoviMobileApp.maxFileSizeLimit = maxFileMb * 1024 * 1024;
			CoviMobileApp.usedUploadSize = currSize;

			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) return;

			if (CoviMobileApp.this.getBaseContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				CoviMobileApp.this.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 1002);
			} else {
				CoviMobileApp.this.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!MdmHelper.getReady()) {
							MdmHelper.showMsgActivity(CoviMobileApp.this.getString(R.string.lbl_usb_inused), CoviMobileApp.this.getString(R.string.msg_usb_inused_noti), CoviMobileApp.this);
							return;
						}
						try {
							Intent intentRecord = new Intent(CoviMobileApp.this, UpRecord.class);

							Bundle recordedfileBd = new Bundle();
							String fileName = Environment.getExternalStorageDirectory() + "/"
									+ CoviMobileApp.this.getString(R.string.APP_FOLDER_DIRECTORY) + "/";
							if (tName != null) {
								fileName += tName + "_";
							}
							fileName += MdmHelper.formatNow("") + ".mp4";
							MdmHelper.setTicket(sTask);
							MdmHelper.setToken(fileName);
							recordedfileBd.putString("Path", fileName);
							CoviMobileApp.this.startActivityForResult(intentRecord, 90);
						} catch (Exception ex) {
							MdmHelper.showMsgActivity(CoviMobileApp.this.getString(R.string.lbl_fail), ex.toString(), CoviMobileApp.this);
						}
					}
				});
			}
		}

		@JavascriptInterface
		public String GetAndroidHash() {
			MdmHelper.logMessage(TAG,"WebToApp| GetAndroidHash");
			String apkHash = "";
			try {
				apkHash = MdmHelper.getApkHash(CoviMobileApp.this.getBaseContext());
			} catch (Exception e) {MdmHelper.logMessage(TAG, "WebToApp| GetAndroidHash-catch:" + e.toString());}
			return apkHash;
		}

		@JavascriptInterface
		public String GetAppLang() {
			MdmHelper.logMessage(TAG,"WebToApp| GetAppLang");
			return MdmHelper.getLanguageCode();
		}

		@JavascriptInterface
		public boolean GetUidBindChk(String USER_ID) {
			MdmHelper.logMessage(TAG,"WebToApp| GetUidBindChk");
			boolean bind = CoviMobileApp.this.isUidBind();
			boolean result = true;

			if (bind) {
				if (USER_ID != null) {
					if (!CoviMobileApp.this.userId.toUpperCase().equals(USER_ID.toUpperCase())) {
						MdmHelper.showMsgActivity(CoviMobileApp.this.getString(R.string.lbl_loginfail), CoviMobileApp.this.getString(R.string.msg_userIDdiff_desc), CoviMobileApp.this);
						result = false;
					}
				}
			}
			return result;
		}

		@JavascriptInterface
		public void Logout() {
			MdmHelper.logMessage(TAG,"WebToApp| Logout");
			CoviMobileApp.this.backgroundLoginPending = false;
		}

		@JavascriptInterface
		public void PCViewOpen(String pURL) {
			MdmHelper.logMessage(TAG,"PCViewOpen| pURL-" + pURL);

			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);

				if (pURL.contains("?")) {
					pURL = pURL + "&mobilepcview=" + MdmHelper.urlEncode(CoviMobileApp.this.getPcViewToken());
				} else {
					pURL = pURL + "?mobilepcview=" + MdmHelper.urlEncode(CoviMobileApp.this.getPcViewToken());
				}
				intent.setData(Uri.parse(pURL));
				CoviMobileApp.this.startActivity(intent);
			} catch (Exception ex) {
				MdmHelper.logMessage(TAG,"WebToApp| PCViewOpen catch - " + ex);
			}
		}

		@JavascriptInterface
		public void SetLoginIDLanguage(String sLoginID, String sLang) {
			MdmHelper.logMessage(TAG,"WebToApp| SetLoginIDLanguage - sLoginID: " + sLoginID + ", sLang: " + sLang);

			CoviMobileApp.this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(CoviMobileApp.this);
			CoviMobileApp.this.defaultPrefs.edit().putString("MailAttachedID", sLoginID).commit();

			String appLang;
			if (sLang.equalsIgnoreCase("ko")) {
				MdmHelper.appLanguage = MdmHelper.Language.Korean;
				appLang = "0";
			} else {
				MdmHelper.appLanguage = MdmHelper.Language.English;
				appLang = "1";
			}
			CoviMobileApp.this.defaultPrefs.edit().putString("set_lng", appLang).commit();
			MdmHelper.setLocale(CoviMobileApp.this.getBaseContext(), MdmHelper.appLanguage);
		}

		@JavascriptInterface
		public void mobilebrowseropen(String pURL) {
			MdmHelper.logMessage(TAG,"mobilebrowseropen| pURL-" + pURL);

			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(pURL));
				CoviMobileApp.this.startActivity(intent);
			} catch (Exception ex) {
				MdmHelper.logMessage(TAG,"WebToApp| mobilebrowseropen catch - " + ex);
			}
		}
	}

	/**
	 * onPreExecute shows a cancelable wait dialog. doInBackground checks the extension against a
	 * list for the given fileType, then either prepares a converter intent (when DocToImg is on)
	 * or downloads the file into the app folder. onPostExecute opens whatever was prepared and
	 * closes the dialog.
	 */
	class FileDownloadTask extends AsyncTask<String, Void, Void> {
		private android.app.ProgressDialog progressDialog;
		private boolean downloadSucceeded = false;
		private String errorMessage;
		private boolean isSupportedType = false;
		private Intent openIntent = null;
		private File targetFile = null;
		private String folder;
		private Bundle dc_extras = null;

		private String url;
		private String fileName;
		private String fileType;
		private String FlID;
		private String extOnly;

		protected Void doInBackground(String... params) {
			try {
				MdmHelper.logMessage(TAG,"AsyncTaskFileDownload| doInBackground");

				String URL_VLD = CoviMobileApp.this.getString(R.string.Uri_Vld2);

				url = params[0];
				fileName = params[1];
				fileType = params[2];
				FlID = params[3];

				folder = Environment.getExternalStorageDirectory() + "/"
						+ CoviMobileApp.this.getString(R.string.APP_FOLDER_DIRECTORY) + "/";
				CoviMobileApp.this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(CoviMobileApp.this);

				MdmHelper.createFolder(CoviMobileApp.this.getBaseContext());

				if (!MdmHelper.getReady()) {
					MdmHelper.showMsgActivity(CoviMobileApp.this.getString(R.string.lbl_usb_inused), CoviMobileApp.this.getString(R.string.msg_usb_inused_noti), CoviMobileApp.this);
					return null;
				}

				// File 다운로드시 허용되는 확장자가 있음
				extOnly = MdmHelper.getUriSegment(fileName, UriSegment.ExtensionOnly).toLowerCase(Locale.US);

				// The allowed extensions depend on fileType "0", "1" or "2". Any other type leaves
				// isSupportedType false. The comparison uses the lower-cased extension, so "PDF"
				// matches "pdf".
				if (fileType.equals("0")) {
					if (extOnly.equals("hwp") || extOnly.equals("pdf") || extOnly.equals("doc") || extOnly.equals("docx") || extOnly.equals("ppt") || extOnly.equals("pptx") || extOnly.equals("xls") || extOnly.equals("xlsx") || extOnly.equals("txt") || extOnly.equals("png") || extOnly.equals("jpg") || extOnly.equals("jpeg") || extOnly.equals("gif") || extOnly.equals("tif") || extOnly.equals("tiff")) {
						this.isSupportedType = true;
					}
				} else if (fileType.equals("1"))
				{
					if (extOnly.equals("hwp") || extOnly.equals("pdf") || extOnly.equals("doc") || extOnly.equals("docx") || extOnly.equals("ppt") || extOnly.equals("pptx") || extOnly.equals("xls") || extOnly.equals("xlsx") || extOnly.equals("txt") || extOnly.equals("png") || extOnly.equals("jpeg") || extOnly.equals("jpg") || extOnly.equals("gif") || extOnly.equals("tiff")) {
						this.isSupportedType = true;
					}
				} else if (fileType.equals("2"))
				{
					if (extOnly.equals("hwp") || extOnly.equals("pdf") || extOnly.equals("doc") || extOnly.equals("docx") || extOnly.equals("ppt") || extOnly.equals("pptx") || extOnly.equals("xls") || extOnly.equals("xlsx") || extOnly.equals("txt") || extOnly.equals("png") || extOnly.equals("bmp") || extOnly.equals("jpg") || extOnly.equals("gif") || extOnly.equals("tif") || extOnly.equals("dwg")) {
						this.isSupportedType = true;
					}
				}

				MdmHelper.logMessage(TAG,"AsyncTaskFileDownload| fullUri=>" + this.url);

				// With DocToImg on, only supported types continue. A "DCON" request is posted
				// first. Type 0 opens DocToImageConvert and type 1 opens DocToImageConvert1 with
				// FlID. Type 2 builds a viewer URL from the DCON response as viewer base + ext +
				// "/" + SourceType + "/" + encoded Url, and falls back to the install URI if that
				// response cannot be parsed.
				if (CoviMobileApp.this.isDocToImg()) {
					if (this.isSupportedType) {
						String sResp = "";
						try {
							sResp = MdmHelper.postData(URL_VLD, Integer.parseInt(CoviMobileApp.this.getString(R.string.Uri_PORT)),
									"DCON",
									"{"
										+"DvcId:\"" + CoviMobileApp.this.deviceId + "\","
										+"FullURL:\"" + this.url + "\""
										+"}"
							);
							MdmHelper.logMessage(TAG,"AsyncTaskFileDownload| sResp(파일변환): " + sResp);
						} catch (Exception ex) {
							MdmHelper.logMessage(TAG,"AsyncTaskFileDownload| catch(파일변환): " + ex.toString());
						}

						dc_extras = new Bundle();
						if (fileType.equals("0")) {
							dc_extras.putString("FullURI", this.url);
							this.openIntent = new Intent(CoviMobileApp.this, DocToImageConvert.class);
							this.openIntent.putExtras(dc_extras);
						} else if (fileType.equals("1")) {
							dc_extras.putString("FlID", FlID);
							dc_extras.putString("FullURI", this.url);

							this.openIntent = new Intent(CoviMobileApp.this, DocToImageConvert1.class);
							this.openIntent.putExtras(dc_extras);
						} else if (fileType.equals("2")) {
							MdmHelper.logMessage(TAG,"AsyncTaskFileDownload| type2 sResp: " + sResp);
							String sUrl = "";

							try {
								JSONObject json = new JSONObject(sResp);
								sUrl = CoviMobileApp.this.getString(R.string.Uri_DocConverterServer_type2_Viewer)
										+ extOnly
										+ "/" + json.getString("SourceType")
										+ "/" + URLEncoder.encode(json.getString("Url"), "UTF-8");
								MdmHelper.logMessage(TAG,"AsyncTaskFileDownload| type2 sUrl: " + sUrl);

								this.openIntent = new Intent();
								this.openIntent.setAction(Intent.ACTION_VIEW);
								this.openIntent.setData(Uri.parse(sUrl));
							} catch (Exception ex) {
								MdmHelper.logMessage(TAG,"WebToApp| AsyncTaskFileDownload-type2-catch - " + ex.toString());
								this.openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(CoviMobileApp.this.getString(R.string.Uri_DocConverterServer_type2_Install)));
							}
						}
					} else {
						MdmHelper.showMsgActivity(CoviMobileApp.this.getString(R.string.lbl_fail), CoviMobileApp.this.getString(R.string.msg_notsupported_download), CoviMobileApp.this);
					}
				} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
					if (CoviMobileApp.this.getBaseContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						CoviMobileApp.this.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1003);
					} else {
						try {
							String sResp = MdmHelper.postData(URL_VLD,
									Integer.parseInt(CoviMobileApp.this.getString(R.string.Uri_PORT)),
									"TRDT",
									"{"
										+"DvcId:\"" + CoviMobileApp.this.deviceId + "\","
										+"Type:\"FileDown\","
										+"FullURL:\"" + this.url + "\""
										+"}"
							);
							MdmHelper.logMessage(TAG,"AsyncTaskFileDownload| sResp(파일다운): " + sResp);
						} catch (Exception ex) {
							MdmHelper.logMessage(TAG,"AsyncTaskFileDownload| catch(파일다운): " + ex.toString());
						}

						try {
							// '+' 기호를 공백 인코딩(%20)으로 치환
							this.url = this.url.replace("+", "%20");

							// Resolves the target path and rejects names that land outside the app
							// folder. For example, "../x.apk" throws before any bytes are written.
							File downloadFile = new File(folder + fileName);
							String baseDir = new File(folder).getCanonicalPath() + File.separator;
							if (!downloadFile.getCanonicalPath().startsWith(baseDir)) {
								throw new IOException("Invalid file name: " + fileName);
							}

							MdmHelper.downloadFile(this.url, downloadFile);
							targetFile = downloadFile;
						} catch (IOException ex) {
							this.errorMessage = "IOException-" + ex.toString();
							MdmHelper.logMessage(TAG,"AsyncTaskFileDownload| catch: " + ex.toString());

							MdmHelper.showMsgActivity(CoviMobileApp.this.getString(R.string.lbl_fail), "doInBackground| " + ex.toString(), CoviMobileApp.this);
						} catch (ActivityNotFoundException ex) {
							this.errorMessage = "ActivityNotFoundException-" + ex.toString();
							MdmHelper.showMsgActivity(CoviMobileApp.this.getString(R.string.lbl_fail), "doInBackground| No proper application.", CoviMobileApp.this);
						}
					}
				}
				// Reached whenever no exception escapes to the outer catch, including the paths
				// where the inner catches already showed a message.
				this.downloadSucceeded = true;
			} catch (Exception ex) {
				MdmHelper.logMessage(TAG,"AsyncTaskFileDownload| catch: " + ex.toString());
			}
			return null;
		}

		/**
		 * When the download flag is false, errorMessage is shown. Otherwise, with DocToImg off,
		 * the saved file opens through a FileProvider URI with read and write grants, and an
		 * unsupported extension still gets a toast before the attempt. With DocToImg on, the
		 * prepared converter intent starts only for supported types.
		 */
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			if (!this.downloadSucceeded) {
				MdmHelper.showMsgActivity(CoviMobileApp.this.getString(R.string.lbl_fail), this.errorMessage, CoviMobileApp.this);
			} else {
				CoviMobileApp.skipLockCheck = true;

				if (!CoviMobileApp.this.isDocToImg()) {
					if (!this.isSupportedType) {
						Toast.makeText(CoviMobileApp.this.getBaseContext(), String.format(CoviMobileApp.this.getString(R.string.msg_notsupported_extension), CoviMobileApp.this.getString(R.string.APP_FOLDER_DIRECTORY)), Toast.LENGTH_LONG).show();
					}
					try {
						Uri uri = FileProvider.getUriForFile(CoviMobileApp.this.getBaseContext(), CoviMobileApp.this.getApplication().getPackageName() + ".provider", targetFile);
						String mimeType = MdmHelper.getMimeType(extOnly);

						this.openIntent = new Intent(Intent.ACTION_VIEW);
						this.openIntent.setAction(Intent.ACTION_VIEW);
						this.openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						this.openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						this.openIntent.setDataAndType(uri, mimeType);

						// Cancels the idle timer before handing off to the viewer, so time spent
						// in the other app does not count toward auto-close.
						// returnFromSettingPending makes onResume restart the timer.
						if (MdmHelper.isIntentSupported(this.openIntent)) {
							CoviMobileApp.this.returnFromSettingPending = true;
							timer.cancel();
							CoviMobileApp.this.startActivity(this.openIntent);
						} else {
							MdmHelper.showMsgActivity(CoviMobileApp.this.getString(R.string.lbl_fail), String.format(CoviMobileApp.this.getString(R.string.msg_notfound_app), CoviMobileApp.this.getString(R.string.APP_FOLDER_DIRECTORY)), CoviMobileApp.this);
						}
					} catch (Exception ex) {}
				} else if (this.isSupportedType) {
					CoviMobileApp.this.startActivity(this.openIntent);
				}
			}
			if (this.progressDialog != null) this.progressDialog.dismiss();
		}

		protected void onPreExecute() {
			super.onPreExecute();
			this.progressDialog = android.app.ProgressDialog.show(CoviMobileApp.this, "", CoviMobileApp.this.getString(R.string.msg_dataload_wait));
			this.progressDialog.setCancelable(true);
		}
	}

	/**
	 * Uploads one file as multipart/form-data to Uri_Upload plus the current ticket. The folder is
	 * remembered in "setting_fol_last". The per-file and total limits are checked before any
	 * connection opens. On success, onPostExecute adds the file to the page with DrawImageTable.
	 */
	class FileUploadTask extends AsyncTask<String, Void, Void> {
		private android.app.ProgressDialog progressDialog;
		private String errorMessage = "";
		private boolean uploadSucceeded = false;
		private int bytesRead = 0, bytesAvailable = 0, bufferSize = 0, fileSize = 0, allSize = 0;
		private int maxBufferSize = 1 * 1024 * 1024;
		private byte[] buffer = null;
		private String fName = "";

		private String urlString = "";
		private URL con_url = null;
		private HttpURLConnection con = null;
		private DataOutputStream dos = null;
		private File sourceFile = null;
		private FileInputStream fis = null;

		@Override
		protected Void doInBackground(String... params) {
			MdmHelper.logMessage(TAG, "AsyncTaskFileUpload| doInBackground");
			try {
				urlString = CoviMobileApp.this.getString(R.string.Uri_Upload) + MdmHelper.getTicket();

				fName = params[0];

				SharedPreferences.Editor spe = MdmHelper.app.defaultPrefs.edit();
				spe.putString("setting_fol_last", MdmHelper.getUriSegment(fName, UriSegment.FolderHierarchy));
				spe.commit();

				sourceFile = new File(fName);
				// The length is cast to int, so files of 2^31 bytes or more wrap around before the
				// limit checks.
				fileSize = (int)sourceFile.length();
				allSize = CoviMobileApp.usedUploadSize + fileSize;

				// The per-file limit is checked first, then the total. For example, with a 10 MB
				// total, 8 MB already used and a 5 MB file, the total check fails. Both checks use
				// msg_fileupload_maxsize with the limit that was exceeded.
				if (fileSize > CoviMobileApp.maxFileSizeLimit) {
					this.errorMessage = String.format(CoviMobileApp.this.getString(R.string.msg_fileupload_maxsize), MdmHelper.formatFileSize(CoviMobileApp.maxFileSizeLimit));
					return null;
				} else if (allSize > CoviMobileApp.totalUploadLimit) {
					this.errorMessage = String.format(CoviMobileApp.this.getString(R.string.msg_fileupload_maxsize), MdmHelper.formatFileSize(CoviMobileApp.totalUploadLimit));
					return null;
				}

				fis = new FileInputStream(sourceFile);

				con_url = new URL(urlString);
				con = (HttpURLConnection) con_url.openConnection();
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setUseCaches(false);
				// Chunk length 0 asks for the default chunk size, so the request body streams out
				// instead of being buffered whole.
				con.setChunkedStreamingMode(0);
				con.setRequestMethod("POST");
				con.setRequestProperty("Connection", "Keep-Alive");
				con.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");

				dos = new DataOutputStream(con.getOutputStream());
				dos.writeBytes("--" + "*****" + MdmHelper.lineSeparator);

				fName = URLEncoder.encode(MdmHelper.getUriSegment(fName, UriSegment.FileNameAndExt), "UTF-8");
				dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + fName + "\"" + MdmHelper.lineSeparator);
				dos.writeBytes(MdmHelper.lineSeparator);

				// Reads at most 1 MiB at a time, sized by available(). At end of file available()
				// is 0, the next read of 0 bytes returns 0, and the loop ends. A stream reporting
				// 0 at the start writes no file bytes.
				bytesAvailable = fis.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				buffer = new byte[bufferSize];
				bytesRead = fis.read(buffer, 0, bufferSize);

				while (bytesRead > 0) {
					dos.write(buffer, 0, bytesRead);
					bytesAvailable = fis.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = fis.read(buffer, 0, bufferSize);
				}

				dos.writeBytes(MdmHelper.lineSeparator);
				dos.writeBytes("--" + "*****" + "--" + MdmHelper.lineSeparator);
				dos.flush();
				dos.close();

				// The response body is read to the end so that the exchange completes. Its content
				// is not used.
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
				StringBuilder builder = new StringBuilder();
				String temp = "";
				while ((temp = in.readLine()) != null) {
					builder.append( temp + "\n" );
				}

				fis.close();

				this.uploadSucceeded = true;
			} catch (Exception ex) {
				MdmHelper.logMessage(TAG, "AsyncTaskFileUpload| doInBackground| catch:" + ex.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			if (this.uploadSucceeded) {
				// Only a non-empty file is reported. The page gets "name|ext|size|/ticket/name;",
				// with name and extension taken from the stored token path.
				if (fileSize > 0) {
					String fName = MdmHelper.getUriSegment(MdmHelper.getToken(), UriSegment.FileNameAndExt);
					String extOnly = MdmHelper.getUriSegment(MdmHelper.getToken(), UriSegment.ExtensionOnly);
					String rUrl = String.format("/%1$s/%2$s", MdmHelper.getTicket(), fName);
					String alldocList = fName + "|" + extOnly + "|" + fileSize + "|" + rUrl + ";";
					CoviMobileApp.this.webView.loadUrl("javascript: DrawImageTable('" + alldocList + "');");
				}
			} else {
				MdmHelper.showMsgActivity(CoviMobileApp.this.getString(R.string.lbl_fail), this.errorMessage, CoviMobileApp.this);
			}
			if (this.progressDialog != null) this.progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.progressDialog = android.app.ProgressDialog.show(CoviMobileApp.this, "", CoviMobileApp.this.getString(R.string.msg_dataload_wait));
			this.progressDialog.setCancelable(true);
		}
	}

	/**
	 * fileCallback answers request 100 with a single Uri. filePathCallback answers
	 * onShowFileChooser's request 101 with an array.
	 */
	private ValueCallback<Uri> fileCallback = null;
	private ValueCallback<Uri[]> filePathCallback = null;

	/**
	 * File.createTempFile inserts random characters between the prefix and the suffix, so two
	 * files made in the same second still differ. The file goes in the app's external Pictures
	 * directory, and its path is saved for request 101. The video and audio helpers below follow
	 * the same pattern.
	 */
	private File createPhotoFile() throws IOException
	{
		File photoFile = null;

		String fileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

		photoFile = File.createTempFile(fileName, ".jpg", getBaseContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));

		photoPath = photoFile.getAbsolutePath();

		return photoFile;
	}

	private File createVideoFile() throws IOException
	{
		File videoFile = null;

		String fileName = "MOV_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		videoFile = File.createTempFile(fileName, ".mp4", getBaseContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));

		videoPath = videoFile.getAbsolutePath();

		return videoFile;
	}

	private File createAudioFile() throws IOException
	{
		File audioFile = null;

		String fileName = "REC_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		audioFile = File.createTempFile(fileName, ".m4a", getBaseContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));

		audioPath = audioFile.getAbsolutePath();

		return audioFile;
	}

	/**
	 * homeHost is taken from Uri_MobileMain when the client is built. Only URLs on that host stay
	 * inside the WebView.
	 */
	private class CoviWebViewClient extends WebViewClient {
		private final String homeUrl = CoviMobileApp.this.getString(R.string.Uri_MobileMain);
		private final String homeHost = Uri.parse(homeUrl).getHost();

		// SSL 에러 시 로드 취소
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			MdmHelper.logMessage(TAG, "onReceivedSslError| error: " + error.toString());
			handler.cancel();
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			MdmHelper.logMessage(TAG,"onPageStarted| " + url);

			// Approval form pages start at 50% scale.
			if(url.contains("/Approval/Forms/")) {
				view.setInitialScale(50);
			}

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			MdmHelper.logMessage(TAG,"onPageFinished| " + url);

			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) CookieSyncManager.getInstance().sync();
			else CookieManager.getInstance().flush();

			try {
				CoviMobileApp.this.webView.setVisibility(View.VISIBLE);
				CoviMobileApp.this.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

				String loadedUrl = CoviMobileApp.this.webView.getUrl();
				if (loadedUrl.equals(CoviMobileApp.this.getCurrentUrl())) return;

				CoviMobileApp.this.onUrlChanged(loadedUrl);

				if (CoviMobileApp.this.wakeLock == null) {
					PowerManager pm = (PowerManager) CoviMobileApp.this.getSystemService(POWER_SERVICE);
					CoviMobileApp.this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "autologout");
					CoviMobileApp.this.wakeLock.acquire();
				}

				timer.cancel();
				CoviMobileApp.this.startTimer();
			} catch (Exception e) {MdmHelper.logMessage(TAG, "onPageFinished| catch: " + e.toString());}

			if(CoviMobileApp.this.progressBar.isShown()) CoviMobileApp.this.progressBar.setVisibility(View.INVISIBLE);

			// Cancels the timer only while the status line still shows validation dots. startTimer
			// replaces that text, so a running idle counter is not stopped here.
			if (CoviMobileApp.this.statusText.getText().toString().indexOf("....") > -1) timer.cancel();

			view.setVisibility(View.VISIBLE);
		}

		/**
		 * This older callback form only hides the progress bar. The failed page is left as WebView
		 * shows it.
		 */
		public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
			MdmHelper.logMessage(TAG,"onReceivedError| url: " + failingUrl + ", Description: " + description);

			if (CoviMobileApp.this.progressBar.isShown()) CoviMobileApp.this.progressBar.setVisibility(View.INVISIBLE);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Android N 이상에서 실행되며 API 24 미만 에서는 shouldOverrideUrlLoading(WebView view, String url) 에서 처리
			return handleUrl(view, request.getUrl().toString());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// API 24 미만에서 호출
			return handleUrl(view, url);
		}

		/**
		 * tel: opens the dialer, and mailto: and sms: open a send screen. Same-host URLs return
		 * false so the WebView loads them. Everything else, including other hosts and other
		 * schemes, goes to an external app.
		 */
		private boolean handleUrl(WebView view, String url) {
			if (url.startsWith("tel:")) {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
				return true;
			} else if (url.startsWith("mailto:") || url.startsWith("sms:")) {
				startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
				return true;
			} else if (isSameHost(url, this.homeHost)) {
				// 같은 도메인은 rewrite 처리 없음
				return false;
			} else {
				// 다른 도메인은 브라우저에서 연다: 인증 토큰과 HybridApp 브리지는 앱의 서버에만 준다
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		}

		/**
		 * Hosts are compared whole and ignoring case. A URL with no host returns false, and so
		 * does "a.host" checked against "host".
		 */
		private boolean isSameHost(String url, String host) {
			if (TextUtils.isEmpty(url)) {
				return false;
			}

			Uri uri = Uri.parse(url);
			return uri != null
					&& !TextUtils.isEmpty(uri.getHost())
					&& uri.getHost().equalsIgnoreCase(host);
		}
	}

	/**
	 * Any exception returns null instead of a partial map. loadPage then loads without headers.
	 */
	private HashMap<String, String> getAuthHeaders() {
		HashMap<String, String> result = new HashMap<>();

		try {
			result.put("mobiletoken", this.getMobileToken());
			result.put("mobileapphash", MdmHelper.getApkHash(this.getBaseContext()));
		} catch (Exception e) {
			MdmHelper.logMessage(TAG, "AddMobileToken|catch: " + e.toString());
			result = null;
		}

		return result;
	}

	/**
	 * Posts "REGCHK" with the device ID. A registered device returns the raw response after the
	 * push ID is synced: it is registered when the server has "NA", or when the current token
	 * differs, but never with a null token. Not registered with "Cnadidated" true gives "CAND" and
	 * finishes. Otherwise the registration screen opens with code 1 and "REG" is returned.
	 * Connection failures and parse errors show a dialog and give "Error".
	 */
	private String checkDeviceRegistration() {
		String result = "Error";
		// REGCHK 응답의 Registered / Cnadidated 확인

		String ur = this.getString(R.string.Uri_Vld2);
		try {
			String r2 = MdmHelper.postData(ur, Integer.parseInt(this.getString(R.string.Uri_PORT)), "REGCHK",
					"{DvcId:\"" + this.deviceId + "\"}");
			MdmHelper.logMessage(TAG, "DeviceRegChk| Response: " + r2);

			if (r2.indexOf("F:CONN:") > -1) {
				MdmHelper.showDialog(this.getString(R.string.lbl_connection) + " " + this.getString(R.string.lbl_fail)
						, String.format(this.getString(R.string.msg_conn_unreachable_desc), this.getString(R.string.app_name))
						, DialogAction.Finish);
			} else {
				JSONObject jObject = new JSONObject(r2);
				if (jObject.getBoolean("Registered")) {
					// getToken can return null while the instance ID is not yet available, and
					// both branches skip registration in that case.
					String registrationId = FirebaseInstanceId.getInstance().getToken();
					if(jObject.getString("PushID").equals("NA")) {
						if (registrationId != null) {
							FCMIDService.registerPushId(this.getBaseContext(), registrationId);
						}
					}
					else {
						String oldPushId = jObject.getString("PushID");
						if ((registrationId == null || (registrationId != null && !oldPushId.equals(registrationId))) && registrationId != null) {
							FCMIDService.registerPushId(this.getBaseContext(), registrationId);
						}
					}

					return r2;
				} else {
					if (jObject.getBoolean("Cnadidated")) {
						this.directPrefs.edit().clear().commit();
						MdmHelper.showMsgActivity(this.getString(R.string.lbl_device_candidated), this.getString(R.string.msg_device_cand_wait), this);
						this.finish();
						return "CAND";
					} else {
						this.directPrefs.edit().clear().commit();
						Intent i = new Intent(this, CoviMobileAppReg.class);
						startActivityForResult(i, 1);
						return "REG";
					}
				}
			}
		} catch (Exception e) {
			MdmHelper.logMessage(TAG, "DeviceRegChk| catch 2: " + e.toString());
			MdmHelper.showDialog(getString(R.string.lbl_connection) + " " + getString(R.string.lbl_fail)
					, String.format(getString(R.string.msg_conn_unreachable_desc), getString(R.string.app_name))
					, DialogAction.Finish);
		}


		return result;
	}

	/**
	 * Posts "VLD" with the device ID, OS release and installed app version. An outdated version
	 * opens the update dialog. A failed connection shows a dialog. Candidate, disabled and
	 * unregistered states finish the activity or redirect it. Any other status, including unknown
	 * names, continues. On success it starts the status-dot timer and returns the JSON for
	 * readPolicy.
	 */
	private String validateDevice() {
		String result = "";
		String response;

		MdmHelper.logMessage(TAG, "DeviceStatusChk");

		try {
			this.statusText.setText("Your device's ID \"" + this.deviceId + "\" being validated..");
			String URL_VLD = this.getString(R.string.Uri_Vld2);

			String version = MdmHelper.getAppVersion(getBaseContext());

			response = MdmHelper.postData(URL_VLD, Integer.parseInt(this.getString(R.string.Uri_PORT)), "VLD",
					"{DvcId:\"" + this.deviceId + "\",VerName:\"" + Build.VERSION.RELEASE + "\",InstalledAppVer:\"" + version + "\"}"
			);

			result = response;
			JSONObject jObject = new JSONObject(result);

			// AppVer holds a nested JSON string, keyed by the APP_VERSION resource. When
			// compareVersion is false for the server value and the installed version, the update
			// dialog is shown.
			JSONObject json = new JSONObject(jObject.getString("AppVer"));
			if (!MdmHelper.compareVersion(json.getString(this.getString(R.string.APP_VERSION)), version)) {
				this.showUpdateDialog();
				return "Error";
			}

			if (jObject.getString("Status").indexOf("F:CONN:") > -1) {
				MdmHelper.logMessage(TAG, "DeviceStatusChk| F:CONN");

				// The dialog is posted through mainHandler, not shown in place, and the method
				// returns "Error" straight away.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						MdmHelper.showDialog(getString(R.string.lbl_connection) + " " + getString(R.string.lbl_fail)
								, String.format(getString(R.string.msg_conn_unreachable_desc), getString(R.string.app_name))
								, DialogAction.Finish);
					}
				});

				return "Error";
			} else {
				MdmHelper.savePolicy(jObject, this);

				try {
					switch (DeviceStatus.valueOf(jObject.getString("Status"))) {
						case Candidated:
							this.directPrefs.edit().clear().commit();
							MdmHelper.showMsgActivity(this.getString(R.string.lbl_device_candidated), this.getString(R.string.msg_device_cand_wait), this);
							this.finish();
							MdmHelper.logMessage(TAG, "DeviceStatusChk| Candidated 종료 ---------- finish");
							return "Error";
						case Disabled:
							this.directPrefs.edit().clear().commit();
							MdmHelper.showMsgActivity(this.getString(R.string.lbl_device_disabled), this.getString(R.string.msg_device_disabled_desc), this);
							this.finish();
							MdmHelper.logMessage(TAG, "DeviceStatusChk| Disabled 종료 ---------- finish");
							return "Error";
						case Unregistered:
							this.directPrefs.edit().clear().commit();
							this.statusText.setText("Unregistered user. Please register your device first.");
							Intent i = new Intent(this, CoviMobileAppReg.class);
							startActivityForResult(i, 1);
							return "Error";
						default:
							break;
					}
				} catch (java.lang.IllegalArgumentException ex) {
					MdmHelper.logMessage(TAG, "DeviceStatusChk|switch catch: " + ex.toString());
				}
			}
		} catch (Exception e) {
			MdmHelper.logMessage(TAG, "DeviceStatusChk|catch: " + e.toString());

			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					MdmHelper.showDialog(getString(R.string.lbl_connection) + " " + getString(R.string.lbl_fail)
							, String.format(getString(R.string.msg_conn_unreachable_desc), getString(R.string.app_name))
							, DialogAction.Finish);
				}
			});

			return "Error";
		}

		// This is where the static timer is first created. The first tick comes after 4096 ms,
		// then one every 1024 ms.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				CoviMobileApp.this.postTimerTick();
			}
		}, 4096, 1024);

		this.statusText.setText(this.getString(R.string.msg_valid_proceed));
		return response;
	}

	/**
	 * Runs on the UI thread through postTimerTick, because TimerTask runs on the timer's own
	 * thread. Each tick adds one "." until the text contains "....". The next tick then cancels
	 * the timer and clears the text.
	 */
	private Runnable timerTickTask = new Runnable() {
		@Override
		public void run() {
			try {
				if (CoviMobileApp.this.statusText.getText().toString().indexOf("....") == -1) {
					String temp = CoviMobileApp.this.statusText.getText() + ".";
					CoviMobileApp.this.statusText.setText(temp);
				} else {
					timer.cancel();
					CoviMobileApp.this.statusText.setText("");
				}
			} catch (Exception ex) {
				MdmHelper.logMessage(TAG, "Timer_Tick catch: " + ex.toString());
			}
		}
	};

	private void postTimerTick() {
		runOnUiThread(timerTickTask);
	}

	/**
	 * The idle ticks start 1024 ms after the reset and repeat every 1024 ms on a fresh timer, with
	 * the counter reset to zero.
	 */
	private void startTimer() {
		MdmHelper.logMessage(TAG, "TimerReset");
		try {
			// 이전 타이머가 남아 있으면 멈춘다: 타이머가 겹치면 카운터가 빨리 올라 일찍 자동 종료된다
			if (timer != null) timer.cancel();
			timer = new Timer();
			this.statusText.setText("null (TimerReset)");

			CoviMobileApp.autoCloseCounter = 0;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					CoviMobileApp.this.onAutoCloseTick();
				}
			}, 1024, 1024);
		} catch (Exception ex) {
			MdmHelper.logMessage(TAG, "TimerReset| catch: " + ex.toString());
		}
	}

	/**
	 * Adds one per tick. With LogOutAuto on, a limit of 300 shows toasts at counts 290 and 295 and
	 * closes the app at count 301. With it off, reaching the limit only resets the counter. A
	 * scroll counts as activity only when the saved offset is non-zero and has changed: going from
	 * 0 to 500 is not counted on that tick, but a later move from 500 to 800 is.
	 */
	private Runnable autoCloseTask = new Runnable() {
		@Override
		public void run() {
			try {
				CoviMobileApp.autoCloseCounter += 1;

				if (CoviMobileApp.this.isLogOutAuto()) {
					final int remainSeconds = CoviMobileApp.this.logOutTimeLimit - CoviMobileApp.autoCloseCounter;
					if (remainSeconds == 10 || remainSeconds == 5) {
						Toast.makeText(CoviMobileApp.this.getBaseContext(), String.format(CoviMobileApp.this.getString(R.string.msg_autoclose_noti), remainSeconds, CoviMobileApp.this.getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
					}
				}

				if (CoviMobileApp.autoCloseCounter > CoviMobileApp.this.logOutTimeLimit) {
					if (CoviMobileApp.this.isLogOutAuto()) {
						MdmHelper.prepareFinish(CoviMobileApp.this, CoviMobileApp.this.getBaseContext());
						timer.cancel();
						CoviMobileApp.this.finish();
						MdmHelper.logMessage(TAG, "ActivityChkAct 자동종료 정책으로 종료 ---------- finish");
						System.exit(-1);
						return;
					} else {
						CoviMobileApp.resetIdleCounter();
						return;
					}
				}

				if (CoviMobileApp.this.getScrollY() != 0) {
					if (CoviMobileApp.this.getScrollY() != CoviMobileApp.this.webView.getScrollY()) {
						CoviMobileApp.resetIdleCounter();
						CoviMobileApp.this.setScrollY(CoviMobileApp.this.webView.getScrollY());
						CoviMobileApp.this.statusText.setText(CoviMobileApp.autoCloseCounter + "");
						return;
					}
				}

				CoviMobileApp.this.setScrollY(CoviMobileApp.this.webView.getScrollY());
				CoviMobileApp.this.statusText.setText(CoviMobileApp.autoCloseCounter + "");
			} catch (Exception e) {MdmHelper.logMessage(TAG, "ActivityChkAct| catch:" + e.toString());}
		}
	};

	private void onAutoCloseTick() {
		runOnUiThread(autoCloseTask);
	}

	private void startAppUpdate() {
		MdmHelper.logMessage(TAG, "AppUpdate");
		Intent intent;

		if (this.getString(R.string.Uri_AppUpdate).startsWith("market://")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.Uri_AppUpdate)));
		} else {
			try {
				MdmHelper.createFolder(this.getBaseContext());

				progressDialog = new android.app.ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.msg_update_wait));
				Drawable pWaitIcon = getResources().getDrawable(R.drawable.procircle);
				progressDialog.setIndeterminateDrawable(pWaitIcon);
				progressDialog.show();

				new Thread(new Runnable() {
					public void run() {
						String exestorage = Environment.getExternalStorageDirectory() + "/"
								+ CoviMobileApp.this.getString(R.string.APP_FOLDER_DIRECTORY) + "/"
								+ CoviMobileApp.this.getString(R.string.MDM_APK_NAME);

						String url = CoviMobileApp.this.getString(R.string.Uri_AppUpdate) + CoviMobileApp.this.getString(R.string.MDM_APK_NAME);

						try {
							File targetFile = new File(exestorage);
							MdmHelper.downloadFile(url, targetFile);

							// Android 7부터 file:// URI는 앱 밖으로 넘길 수 없어 FileProvider로 넘긴다
							Intent installIntent = new Intent(Intent.ACTION_VIEW);
							installIntent.setDataAndType(FileProvider.getUriForFile(CoviMobileApp.this.getBaseContext(), getPackageName() + ".provider", targetFile), "application/vnd.android.package-archive");
							installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							progressDialog.dismiss();
							startActivity(installIntent);
						} catch (Exception ex) {
							MdmHelper.logMessage(TAG, "AppUpdate| catch: " + ex.toString());
							progressDialog.dismiss();
							MdmHelper.showMsgActivity(getString(R.string.lbl_fail), ex.toString(), CoviMobileApp.this);
						}
					}
				}).start();

				return;
			} catch (Exception ex) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.Uri_AppUpdate)));
			}
		}

		startActivity(intent);
	}

	/**
	 * The dialog cannot be dismissed with back. Confirm starts startAppUpdate, and cancel closes
	 * the activity. Setup already stopped when validateDevice returned "Error", so the WebView is
	 * never built on this path.
	 */
	private void showUpdateDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getString(R.string.msg_update_confirm)).setCancelable(false)
				.setPositiveButton(getString(R.string.lbl_confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							startAppUpdate();
						} catch (Exception ex) {ex.printStackTrace();}
					}
				}).setNegativeButton(getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						CoviMobileApp.this.finish();
					}
				});
		AlertDialog alertdialog = alert.create();
		alertdialog.show();
	}
}
