package com.norronia.mdm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Stack;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

public class MdmHelper {
    public static Stack<String> tagStack = new Stack<>();
    /**
     * Read by getLanguageCode; setLocale does not update it, so the field and the active locale
     * are set separately. Null counts as English.
     */
    public static Language appLanguage;
    /**
     * Host object used as a Context and as the dialog owner by navigateMenu, showDialog and
     * isIntentSupported; it starts null, and while it is null those methods fail with an exception
     * that their catch blocks log, and isIntentSupported returns false.
     */
    public static CoviMobileApp app = null;
    public static Date lastRunDate = null;
    public static int retryCount = 0;
    public static String lineSeparator = "\r\n";
    /**
     * Set and read through setChunkPaths and getChunkPaths; splitFileChunks returns its list
     * instead of storing it here. The array is kept by reference.
     */
    private static String[] chunkPaths;
    /**
     * Gate for logMessage; while false, nothing reaches logcat.
     */
    private static boolean loggingEnabled = true;
    /**
     * Both start as "" so getToken and getTicket return an empty string, not null, until a setter
     * runs.
     */
    private static String token = "";
    private static String ticket = "";
    /**
     * Tag passed by most methods to logMessage, which adds its own prefix and brackets around it.
     */
    private static String logTag = "Lib";
    /**
     * Returned by getReady; no code in the class assigns it, so getReady returns true.
     */
    private static boolean ready = true;

    /**
     * Korean maps to "ko" and Locale.KOREAN; every other value, English included, falls back to
     * the English code and locale.
     */
    enum Language {
        English,
        Korean
    }

    enum DeviceStatus {
        Candidated,
        Disabled,
        Error,
        Invalid,
        Lost,
        Unregistered,
        Auto
    }

    /**
     * Which identifier getDeviceId resolves when no id is cached: IMEI keeps the telephony device
     * id, USIM the SIM serial number, Android the ANDROID_ID setting, and Any tries those three in
     * that order, ending with "" when all are empty.
     */
    enum DeviceIdType {
        IMEI,
        USIM,
        Android,
        Any
    }

    /**
     * Finish makes showDialog modal and finishes app when confirmed; Null leaves a cancelable
     * dialog whose button only closes it.
     */
    enum DialogAction {
        Finish,
        Null
    }

    /**
     * Which part getUriSegment returns; for "/docs/plans/report.pdf" these give, in order,
     * "/docs/plans/report.pdf", "/docs/plans/", "plans", "report.pdf", "report" and "pdf".
     */
    enum UriSegment {
        FullPath,
        FolderHierarchy,
        FolderNameOnly,
        FileNameAndExt,
        FileNameOnly,
        ExtensionOnly
    }

    /**
     * Constant names are the lowercase extensions themselves, so getMimeType can look one up with
     * valueOf; an extension missing from this list makes valueOf throw, and getMimeType then
     * returns "".
     */
    enum MimeType {
        accdb,
        ai,
        aif,
        aifc,
        aiff,
        amr,
        application,
        au,
        avi,
        bin,
        bmp,
        cab,
        ccad,
        cdf,
        csh,
        css,
        deploy,
        doc,
        docm,
        docx,
        dvi,
        dwg,
        dxf,
        eps,
        etx,
        gif,
        gzip,
        htm,
        html,
        hwp,
        ief,
        jpe,
        jpeg,
        jpg,
        js,
        latex,
        log,
        man,
        manifest,
        me,
        mif,
        mdb,
        mov,
        movie,
        mp4,
        mpe,
        mpeg,
        mpg,
        ms,
        pbm,
        pdf,
        pgm,
        png,
        pnm,
        ppm,
        ppt,
        pptm,
        pptx,
        ps,
        pub,
        qt,
        ras,
        rgb,
        roff,
        rtf,
        rtx,
        snd,
        src,
        svg,
        t,
        tcl,
        tex,
        texi,
        texinfo,
        tif,
        tiff,
        tr,
        tsv,
        txt,
        wav,
        xaml,
        xap,
        xbap,
        xbm,
        xpm,
        xht,
        xhtml,
        xls,
        xlsm,
        xlsx,
        xml,
        xps,
        xsl,
        xwd,
        zip,
        mp3,
        wma
    }

    public static String getLanguageCode() {
        logMessage(logTag, "GetAppLang");
        return appLanguage == Language.Korean ? "ko" : "en";
    }

    /**
     * Picks a unit by binary thresholds (1024, 1024², 1024³) and divides to one decimal place with
     * ROUND_UP, which for these positive sizes moves away from zero: 1536 gives "1.5 KB", and 1025
     * gives "1.1 KB" because 1.0009… is rounded up.
     */
    public static String formatFileSize(int size) {
        BigDecimal bigDecimal = new BigDecimal(size);
        String result = "";
        try {
            // Zero reads as "Empty"; a negative size matches none of the branches and leaves the
            // result "", since the ranges below start at 1.
            if (size == 0) {
                result = "Empty";
            }
            if (size > 0 && size < 1024) {
                result = String.format(Locale.US, "%d bytes", size);
            }
            if (size >= 1024 && size < Math.pow(1024.0, 2.0)) {
                result = bigDecimal.divide(new BigDecimal(1024), 1, BigDecimal.ROUND_UP) + " KB";
            }
            if (size >= Math.pow(1024.0, 2.0) && size < Math.pow(1024.0, 3.0)) {
                result = bigDecimal.divide(new BigDecimal(Math.pow(1024.0, 2.0)), 1, BigDecimal.ROUND_UP) + " MB";
            }
            // An int tops out just under 1024³ × 2, so this branch yields at most "2.0 GB"
            // (2147483647 / 1073741824 = 1.99… rounded up).
            if (size >= Math.pow(1024.0, 3.0)) {
                result = bigDecimal.divide(new BigDecimal(Math.pow(1024.0, 3.0)), 1, BigDecimal.ROUND_UP) + " GB";
            }
        } catch (Exception e) {
            logMessage(logTag, "FormattedFileSize| catch:" + e.toString());
        }
        return result;
    }

    /**
     * The id is cached under "DeviceID" in the multi-process preferences file: when a non-empty
     * value other than the "NA" default is stored, it is returned as is and deviceIdType is
     * ignored, so the type matters only while nothing is cached.
     */
    public static String getDeviceId(DeviceIdType deviceIdType, Context context) {
        String deviceId;
        SharedPreferences sharedPreferences = context.getSharedPreferences("mDirect", Context.MODE_MULTI_PROCESS);
        String savedId = sharedPreferences.getString("DeviceID", "NA");
        try {
            if (savedId.equals("NA") || savedId.length() <= 0) {
                // All three candidates are read up front, so a SecurityException from
                // TelephonyManager, as thrown without the phone-state permission, sends every type
                // to the ANDROID_ID fallback in the catch.
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String resolvedId = telephonyManager.getDeviceId();
                String simSerialNumber = telephonyManager.getSimSerialNumber();
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // For IMEI none of the branches below runs, and the telephony device id read above
                // is kept.
                if (deviceIdType != DeviceIdType.IMEI) {
                    if (deviceIdType != DeviceIdType.USIM) {
                        if (deviceIdType == DeviceIdType.Android) {
                            resolvedId = androidId;
                        } else if (deviceIdType == DeviceIdType.Any) {
                            // Any keeps the device id when present and otherwise falls back to the
                            // SIM serial, then ANDROID_ID, then "": a null device id with an empty
                            // SIM serial ends with ANDROID_ID.
                            if (resolvedId == null || resolvedId.isEmpty()) {
                                if (simSerialNumber != null && !simSerialNumber.isEmpty()) {
                                    resolvedId = simSerialNumber;
                                } else if (androidId != null && !androidId.isEmpty()) {
                                    resolvedId = androidId;
                                } else {
                                    resolvedId = "";
                                }
                            }
                        }
                    } else {
                        resolvedId = simSerialNumber;
                    }
                }
                deviceId = resolvedId;
            } else {
                deviceId = savedId;
            }
        } catch (Exception e) {
            // Any exception, including one raised while resolving, falls back to ANDROID_ID, which
            // is then cached below like any other result.
            logMessage(logTag, "DeviceIDGet| catch:" + e.toString());
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // commit writes synchronously before returning, so another process reading the file right
        // after sees the id; a null id is stored as a removal, so the next call resolves again.
        sharedPreferences.edit().putString("DeviceID", deviceId).commit();
        return deviceId;
    }

    /**
     * Prefixes 30 zeros and keeps the last length characters: padLeft("7", 2) is "07", while a
     * value longer than length loses its leading characters, so padLeft("123", 2) is "23". A
     * length greater than the value's length plus 30 makes substring throw.
     */
    public static String padLeft(String value, int length) {
        String padded = "000000000000000000000000000000" + value;
        return padded.substring(padded.length() - length, padded.length());
    }

    /**
     * Either branch blocks the calling thread for the whole exchange and returns the reply text or
     * an "F:CONN:" string.
     */
    public static String postData(String url, int port, String mode, String data) {
        logMessage(logTag, "HtpPst");
        try {
            // Replaces the calling thread's StrictMode policy with one that logs disk reads and
            // writes but permits network use, so the blocking request below is allowed even on the
            // main thread; a failure to set it is ignored.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().permitNetwork().build());
        } catch (Exception unused) {
        }
        return url.contains("https://") ? httpsPostData(url, mode, data) : httpPostData(url, mode, data);
    }

    /**
     * Returns the input path unchanged whenever parsing or indexing fails, e.g. for a path with no
     * segments, where get(size - 1) becomes get(-1) and throws.
     */
    public static String getUriSegment(String path, UriSegment uriSegment) {
        String result = path;
        try {
            Uri uri = Uri.parse(path);
            int size = uri.getPathSegments().size();
            String lastSegment = uri.getPathSegments().get(size - 1);
            switch (uriSegment) {
                case FileNameAndExt:
                    result = lastSegment;
                    break;
                case ExtensionOnly:
                    // A name without a dot gives lastIndexOf -1, so the whole name is returned:
                    // "README" yields "README".
                    result = lastSegment.substring(lastSegment.lastIndexOf(".") + 1);
                    break;
                case FolderNameOnly:
                    // A single-segment path has no parent segment; get(-1) throws and the catch
                    // returns the input path.
                    result = uri.getPathSegments().get(size - 2);
                    break;
                case FolderHierarchy:
                    result = uri.getPath().replace(lastSegment, "");
                    break;
                case FullPath:
                    result = uri.getPath();
                    break;
                case FileNameOnly:
                    // Only the last dot counts: "archive.tar.gz" yields "archive.tar".
                    result = lastSegment.lastIndexOf(".") == -1 ? lastSegment : lastSegment.substring(0, lastSegment.lastIndexOf("."));
                    break;
                default:
                    result = "";
                    break;
            }
        } catch (Exception e) {
            logMessage(logTag, "SegmentGet| catch:" + e.toString());
        }
        return result;
    }

    /**
     * Posts one request to baseUrl plus the endpoint for mode, returning the reply text, the
     * unwrapped "Response" field, or "F:CONN:" followed by the exception text. The first eleven
     * mode words are matched case-sensitively, while CONVERT, AUTOLOGIN and CHKOTP are matched in
     * any case.
     */
    public static String httpPostData(String baseUrl, String mode, String data) {
        String url;
        if (mode.equals("REGCHK")) {
            url = baseUrl + "regcheck";
        } else if (mode.equals("VLD")) {
            url = baseUrl + "policy";
        } else if (mode.equals("DCON")) {
            url = baseUrl + "device_fileView";
        } else if (mode.equals("TRDT")) {
            url = baseUrl + "device_fileDownload";
        } else if (mode.equals("PLF")) {
            url = baseUrl + "plfcheck";
        } else if (mode.equals("PUSH")) {
            url = baseUrl + "pushid";
        } else if (mode.equals("APPINST")) {
            url = baseUrl + "notiinstall";
        } else if (mode.equals("GPS")) {
            url = baseUrl + "device_location";
        } else if (mode.equals("LOSS")) {
            url = baseUrl + "loss";
        } else if (mode.equals("WIP")) {
            url = baseUrl + "wipe";
        } else if (mode.equals("REG")) {
            url = baseUrl + "device_register";
        } else if (mode.toUpperCase().equals("CONVERT")) {
            url = baseUrl;
        } else if (mode.toUpperCase().equals("AUTOLOGIN")) {
            url = baseUrl + "device_autologin";
        } else if (mode.toUpperCase().equals("CHKOTP")) {
            url = baseUrl + "otpcheck";
        } else {
            // Any other mode is appended as the endpoint name itself, which is how the device_*
            // words from navigateMenu reach the server.
            url = baseUrl + mode;
        }
        // Payloads carry credentials and the request key, so only their sizes are logged
        logMessage(logTag, "==================================================");
        logMessage(logTag, "HttpPostData| sUrl : " + url);
        logMessage(logTag, "HttpPostData| mod : " + mode);
        logMessage(logTag, "HttpPostData| data: " + (data == null ? 0 : data.length()) + " chars");
        String result;
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setDefaultUseCaches(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setReadTimeout(30000);
            // CONVERT sends data untouched, as JSON text, to baseUrl itself; every other mode
            // sends a form body.
            httpURLConnection.setRequestProperty("content-type", mode.toUpperCase().equals("CONVERT") ? "text/json" : "application/x-www-form-urlencoded");
            StringBuffer stringBuffer = new StringBuffer();
            if (mode.toUpperCase().equals("CONVERT")) {
                stringBuffer.append(data);
            } else {
                // A new key per request: data is parsed as JSON, serialized again, encrypted with
                // that key, and the key travels beside it as the key field. If data is not valid
                // JSON, stringToJson returns null, toString throws, and the method returns an
                // "F:CONN:" string before any connection is opened.
                String requestKey = PayloadCrypto.generateKey();
                stringBuffer.append("data");
                stringBuffer.append("=");
                stringBuffer.append(PayloadCrypto.encrypt(stringToJson(data).toString(), requestKey));
                stringBuffer.append("&");
                stringBuffer.append("key");
                stringBuffer.append("=");
                stringBuffer.append(requestKey);
            }
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpURLConnection.getOutputStream(), "UTF-8");
            PrintWriter printWriter = new PrintWriter(outputStreamWriter);
            printWriter.write(stringBuffer.toString());
            printWriter.flush();
            // Closing the writer ends the request body; getInputStream below then sends the
            // request and waits for the reply, each read limited by the 30-second timeout.
            printWriter.close();
            logMessage(logTag, "HttpPostData| send Data: " + stringBuffer.length() + " chars");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
            StringBuilder responseBuilder = new StringBuilder();
            // Reads the whole reply, rejoining lines with "\n"; the trailing newline does not
            // disturb the JSON parsing below.
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                responseBuilder.append(readLine + "\n");
            }
            bufferedReader.close();
            httpURLConnection.disconnect();
            String response = responseBuilder.toString();
            // Except for CONVERT, the reply is an envelope whose "Data" field is decrypted with
            // the "key" field it carries, mirroring the request.
            if (!mode.toUpperCase().equals("CONVERT")) {
                JSONObject envelope = new JSONObject(response);
                response = PayloadCrypto.decrypt(envelope.getString("Data"), envelope.getString("key"));
            }
            logMessage(logTag, "HttpPostData| return Data: " + (response == null ? 0 : response.length()) + " chars");
            // Every reply, in every mode, must be a JSON object at this point; one that is not
            // throws and becomes an "F:CONN:" result.
            JSONObject responseJson = new JSONObject(response);
            // REG, CONVERT, AUTOLOGIN and CHKOTP hand back the whole JSON text; other modes return
            // the "Response" field when "Result" is exactly "OK", and "F:CONN:ERROR" otherwise.
            // REG is compared case-sensitively here and above, so "reg" is posted to baseUrl +
            // "reg" and unwrapped.
            if (!mode.equals("REG") && !mode.toUpperCase().equals("CONVERT") && !mode.toUpperCase().equals("AUTOLOGIN") && !mode.toUpperCase().equals("CHKOTP")) {
                response = responseJson.getString("Result").equals("OK") ? responseJson.getString("Response") : "F:CONN:ERROR";
            }
            result = response;
        } catch (Exception e) {
            logMessage(logTag, "HttpPostData| catch: " + e.toString());
            // Callers can test for failure by the "F:CONN:" prefix, which "F:CONN:ERROR" also
            // begins with.
            result = "F:CONN:" + e.toString();
        }
        logMessage(logTag, "HttpPostData| return(" + mode + "): " + (result == null ? 0 : result.length()) + " chars");
        return result;
    }

    /**
     * Clears local data in a fixed order: WebView cache, the two WebView databases, the app's
     * internal data folder, its external data folder, then the temp files in the shared app
     * folder. Everything runs in one try, so the first exception skips every later step.
     */
    public static void prepareFinish(Activity activity, Context context) {
        logMessage(logTag, "FinishPrepare");
        try {
            if (activity != null) {
                WebView webView = activity.findViewById(R.id.webview01);
                if (webView != null) {
                    webView.clearCache(true);
                }
            }
            context.deleteDatabase("webview.db");
            context.deleteDatabase("webviewCache.db");
            String filesDir = context.getFilesDir().toString();
            // getFilesDir ends in "/files"; cutting those 6 characters leaves the package's data
            // folder, which deletePackageFolder empties while keeping its files and shared_prefs
            // subfolders.
            deletePackageFolder(filesDir.substring(0, filesDir.length() - 6));
            // getExternalFilesDir returns null when external storage is unavailable; the resulting
            // exception ends the method before the temp-folder cleanup.
            String externalFilesDir = context.getExternalFilesDir(null).toString();
            deletePackageFolder(externalFilesDir.substring(0, externalFilesDir.length() - 6));
            File appFolder = new File("" + Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.APP_FOLDER_DIRECTORY) + "/");
            // Same cleanup as deleteTempFiles: only top-level entries are removed, and the
            // push-history file name and any name containing the log file name are kept.
            if (CoviMobileApp.isTempFileClear() && appFolder.exists()) {
                int deletedCount = 0;
                for (File child : appFolder.listFiles()) {
                    if (!child.getName().equals(context.getString(R.string.PUSH_HISTORY_TXT)) && !child.getName().contains(context.getString(R.string.LOG_TXT))) {
                        logMessage("mDirect|", "FinishPrepare| del: " + child.getName());
                        child.delete();
                        deletedCount++;
                    }
                }
                // deletedCount counts delete attempts, not successes, so any attempt triggers the
                // media-mounted broadcast that asks for external storage to be rescanned.
                if (deletedCount > 0) {
                    context.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
            }
        } catch (Exception e) {
            logMessage(logTag, "FinishPrepare| catch: " + e.toString());
        }
    }

    /**
     * When app reports gateway status, posts the device id and the opened URL to the server under
     * a device_* mode chosen from the URL; the reply is discarded and any failure is only logged.
     */
    public static void navigateMenu(Activity activity, String url) {
        // Matching is done on the uppercased URL, so "/Mail/" and "/mail/" both count.
        String upperUrl = url.toUpperCase(Locale.US);
        try {
            if (app.isGwStatus()) {
                String serverUrl = app.getString(R.string.Uri_Vld2);
                Context baseContext = activity.getBaseContext();
                JSONObject payload = new JSONObject();
                // JSONObject.put drops a key whose value is null; String.valueOf sends the text
                // "null" instead, so DvcId is present in every payload.
                payload.put("DvcId", String.valueOf(getDeviceId(DeviceIdType.Any, baseContext)));
                payload.put("FullURL", url);
                String payloadText = payload.toString();
                String menuMode = "device_etc";
                // The first matching fragment wins: ".../mail/main.do" contains both "/MAIL/" and
                // "/MAIN.", and the earlier MAIN check gives device_main; a URL matching none
                // keeps device_etc.
                if (upperUrl.indexOf("/MAIN.") > -1) {
                    menuMode = "device_main";
                } else if (upperUrl.indexOf("/MAIL/") > -1) {
                    menuMode = "device_mail";
                } else if (upperUrl.indexOf("/APPROVAL/") > -1) {
                    menuMode = "device_approval";
                } else if (upperUrl.indexOf("/BOARD/") > -1) {
                    menuMode = "device_board";
                } else if (upperUrl.indexOf("/SCHEDULE/") > -1) {
                    menuMode = "device_schedule";
                } else if (upperUrl.indexOf("/ORGANIZATION/") > -1) {
                    menuMode = "device_organization";
                } else if (upperUrl.indexOf("/CONFIGURATION/") > -1) {
                    menuMode = "device_configuration";
                }
                // The port resource must parse as an integer, or NumberFormatException ends the
                // call before anything is sent.
                postData(serverUrl, Integer.parseInt(app.getString(R.string.Uri_PORT)), menuMode, payloadText);
            }
        } catch (Exception e) {
            logMessage(logTag, "MenuNavi| catch:" + e.toString());
        }
    }

    /**
     * Creates the shared app folder on external storage if missing, then makes sure the
     * push-history file exists in internal storage; createNewFile leaves an existing file
     * untouched, and a directory at that path makes the method return early.
     */
    public static void createFolder(Context context) {
        try {
            File folder = new File("" + Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.APP_FOLDER_DIRECTORY) + "/");
            if (!folder.isDirectory()) {
                folder.mkdirs();
            }
            File historyFile = historyFile(context);
            if (historyFile.isDirectory()) {
                return;
            }
            historyFile.createNewFile();
        } catch (Exception e) {
            logMessage(logTag, "CreateFolder| catch:" + e.toString());
        }
    }

    /**
     * Stores the count in the default preferences, then broadcasts it with the package and main
     * class names from resources so launchers that handle this action can draw the badge; the
     * stored value is written whether or not any launcher listens.
     */
    public static void setBadgeCount(Context context, int count) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("BADGE_COUNT_UPDATE", count).commit();
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", count);
            intent.putExtra("badge_count_package_name", context.getString(R.string.MDM_PACKAGE_NAME));
            intent.putExtra("badge_count_class_name", context.getString(R.string.MDM_MAIN_NAME));
            context.sendBroadcast(intent);
        } catch (Exception e) {
            logMessage(logTag, "setBadgeCnt_Approval| catch: " + e.toString());
        }
    }

    /**
     * Changes both the process-wide default Locale and the resource configuration, so
     * String.format defaults and the app's strings follow the chosen language; appLanguage is left
     * as it was.
     */
    public static void setLocale(Context context, Language language) {
        Locale locale;
        logMessage(logTag, "LocaleSet| lng:" + language.toString());
        Configuration configuration = context.getResources().getConfiguration();
        try {
            switch (language) {
                case Korean:
                    Locale.setDefault(Locale.KOREAN);
                    locale = Locale.KOREAN;
                    configuration.locale = locale;
                    break;
                default:
                    Locale.setDefault(Locale.ENGLISH);
                    locale = Locale.ENGLISH;
                    configuration.locale = locale;
                    break;
            }
            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        } catch (Exception e) {
            logMessage(logTag, "LocaleSet| catch:" + e.toString());
        }
    }

    /**
     * Depth-first delete under path that spares any folder whose path contains "shared_prefs" or
     * "/files" (checked case-insensitively on entry, so that whole subtree survives) and any file
     * whose path contains "com.google." or "cookies". After its children, the folder itself is
     * deleted, which fails and logs false when something inside was kept. Example: a data folder
     * holding cache, databases, files and shared_prefs ends with cache and databases gone, and
     * files, shared_prefs and the data folder itself still present.
     */
    private static void deletePackageFolder(String path) {
        if (path.toLowerCase(Locale.US).contains("shared_prefs") || path.toLowerCase(Locale.US).contains("/files")) {
            return;
        }
        logMessage(logTag, "deletePackageFolder| " + path);
        File folder = new File(path);
        if (folder.exists()) {
            // list() returns null for a non-directory or an I/O error; both are handled like an
            // empty folder, and the folder itself is still passed to delete.
            String[] list = folder.list();
            if (list != null && list.length > 0) {
                for (String name : list) {
                    String childPath = path + "/" + name;
                    File child = new File(childPath);
                    if (child.isDirectory()) {
                        deletePackageFolder(childPath);
                    } else if (!child.toString().contains("com.google.") && !child.toString().toLowerCase(Locale.US).contains("cookies")) {
                        boolean childDeleted = child.delete();
                        logMessage(logTag, "deletePackageFolder| 01/ del(" + childDeleted + "): " + child.toString());
                    }
                }
            }
            File self = new File(path);
            boolean deleted = self.delete();
            logMessage(logTag, "deletePackageFolder| 02/ del(" + deleted + "): " + self.toString());
        }
    }

    /**
     * Posts a notification that opens MsgShow with Title, Msg and NotiId extras, then records the
     * message in the push-history file; any failure stops the remaining steps and is only logged.
     */
    public static void showMessage(String message, int idOffset, Context context) {
        logMessage(logTag, "MsgShowGen");
        Random random = new Random();
        try {
            Intent intent = new Intent(context, MsgShow.class);
            Bundle bundle = new Bundle();
            String title = context.getString(R.string.APP_ALERT_TITLE);
            // formatNow("") gives "yyyyMMddHHmmss", so substring(8) is HHmmss: at 14:05:09 the id
            // is 140509 plus idOffset. Two messages in the same second with the same offset share
            // an id, and the second replaces the first in the tray.
            int notificationId = Integer.parseInt(formatNow("").substring(8)) + idOffset;
            bundle.putString("Title", title);
            bundle.putString("Msg", message);
            bundle.putInt("NotiId", notificationId);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // Request codes are drawn from 0–299; with FLAG_UPDATE_CURRENT, a clash with a
            // still-pending intent for MsgShow replaces that intent's extras with these.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, random.nextInt(300), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            String channelId = "Channel_" + title;
            String appName = context.getString(R.string.app_name);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Android 8.0 and later require a channel, here named after the alert title and
            // created on every call; creating a channel whose id already exists does not add a
            // second one.
            NotificationCompat.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new NotificationCompat.Builder(context, channelId) : new NotificationCompat.Builder(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder.setSmallIcon(R.mipmap.icon);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setAutoCancel(true);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setContentIntent(pendingIntent);
            notificationManager.notify(notificationId, builder.build());
            // The history entry is the message, "|", and a minute-precision local timestamp.
            saveHistory(message + "|" + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(System.currentTimeMillis())), context);
        } catch (Exception e) {
            logMessage(logTag, "MsgShowGen| catch: " + e.toString());
        }
    }

    /**
     * Appends entry to the push-history file followed by "@@", so stored entries are separated by
     * that marker and an entry that contains "@@" would read back as two.
     */
    public static void saveHistory(String entry, Context context) {
        try {
            File file = historyFile(context);
            // Append mode keeps every earlier entry; the file grows with each message.
            FileOutputStream fileOutputStream = new FileOutputStream(file, true);
            try {
                FileWriter fileWriter = new FileWriter(fileOutputStream.getFD());
                fileWriter.write(entry + "@@");
                fileWriter.close();
            } catch (Exception e) {
                logMessage(logTag, "SaveHistory| catch1:" + e.toString());
            } finally {
                fileOutputStream.getFD().sync();
                fileOutputStream.close();
            }
        } catch (Exception e2) {
            logMessage(logTag, "SaveHistory| catch2:" + e2.toString());
        }
    }

    /** The push history file, in the app's own storage, which other apps can neither read nor change. */
    public static File historyFile(Context context) {
        return new File(context.getFilesDir(), context.getString(R.string.PUSH_HISTORY_TXT));
    }

    /** Whether a link is a page of the app's own server (Uri_LinkChk right after the scheme), to open in the app. */
    public static boolean isAppLink(String link, Context context) {
        String site = context.getString(R.string.Uri_LinkChk);
        return link.startsWith("http://" + site) || link.startsWith("https://" + site);
    }

    /**
     * Same flow as showMessage, with a Link extra for MsgShow and a history entry prefixed
     * "LINK|".
     */
    public static void showLinkMessage(String message, String link, int idOffset, Context context) {
        logMessage(logTag, "MsgShowLink");
        Random random = new Random();
        try {
            Intent intent = new Intent(context, MsgShow.class);
            Bundle bundle = new Bundle();
            String title = context.getString(R.string.APP_ALERT_TITLE);
            int notificationId = Integer.parseInt(formatNow("").substring(8)) + idOffset;
            // to-do notifications share one fixed id
            int finalId = message.startsWith("Todo:") ? 555 : notificationId;
            bundle.putString("Title", title);
            bundle.putString("Msg", message);
            bundle.putString("Link", link);
            bundle.putInt("NotiId", finalId);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, random.nextInt(300), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            String channelId = "Channel_" + title;
            String appName = context.getString(R.string.app_name);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new NotificationCompat.Builder(context, channelId) : new NotificationCompat.Builder(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder.setSmallIcon(R.mipmap.icon);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setAutoCancel(true);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setContentIntent(pendingIntent);
            notificationManager.notify(finalId, builder.build());
            Date date = new Date(System.currentTimeMillis());
            // Four "|"-separated fields after the prefix: message, link and time; a message or
            // link containing "|" shifts the fields for anything that splits on it.
            saveHistory("LINK|" + message + "|" + link + "|" + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date), context);
        } catch (Exception e) {
            logMessage(logTag, "MsgShowGen| catch: " + e.toString());
        }
    }

    /**
     * Opens MsgShow directly, without a notification, after a fixed 200 ms pause on the calling
     * thread.
     */
    public static void showMsgActivity(String title, String message, Context context) {
        logMessage(logTag, "DlgShow1| title:" + title + ", msg:" + message + ", context:" + context);
        boolean newTask = true;
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
            logMessage(logTag, "DlgShow1| catch:" + e.toString());
        }
        Intent intent = new Intent(context, MsgShow.class);
        Bundle bundle = new Bundle();
        bundle.putString("Title", title);
        bundle.putString("Msg", message);
        intent.putExtras(bundle);
        // For the disabled and lost titles NEW_TASK is left out, so context must then be an
        // Activity; startActivity from any other Context without NEW_TASK throws, and this method
        // does not catch it.
        if (title.contains(context.getString(R.string.lbl_device_disabled)) || title.contains(context.getString(R.string.lbl_device_lost))) {
            newTask = false;
        }
        intent.setFlags(newTask ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP : Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Shows an AlertDialog owned by app after a 200 ms pause, so it has to be called on app's UI
     * thread; errors, including a null app, are only logged.
     */
    public static void showDialog(String title, final String message, DialogAction dialogAction) {
        logMessage(logTag, "DlgShow2| title:" + title + ", msg:" + message + ", enmgAction:" + dialogAction);
        try {
            Thread.sleep(200L);
            AlertDialog.Builder builder;
            switch (dialogAction) {
                case Finish:
                    // A Finish dialog cannot be dismissed by Back or an outside tap; its button
                    // finishes app and then logs.
                    builder = new AlertDialog.Builder(app).setTitle(title).setMessage(message).setPositiveButton(app.getString(R.string.lbl_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            MdmHelper.app.finish();
                            MdmHelper.logMessage("mDirect|", "DlgShow-" + message + " ---------- finish");
                        }
                    }).setCancelable(false);
                    break;
                default:
                    builder = new AlertDialog.Builder(app).setTitle(title).setMessage(message).setPositiveButton(app.getString(R.string.lbl_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                        }
                    });
                    break;
            }
            builder.show();
        } catch (Exception e) {
            logMessage(logTag, "DlgShow2| catch:" + e.toString());
        }
    }

    public static void savePolicy(JSONObject policy, Context context) {
        logMessage(logTag, "SavePol| jsn:" + policy);
        SharedPreferences.Editor edit = context.getSharedPreferences("mDirect", Context.MODE_MULTI_PROCESS).edit();
        try {
            edit.putString("Status", policy.getString("Status"));
            // Boolean.parseBoolean is true only for "true" in any case, so "1", "yes" or "" read
            // as false, unlike the loc* flags below, which are true only for "1".
            edit.putBoolean("AntiVir", Boolean.parseBoolean(policy.getString("AntiVir")));
            edit.putString("AntivirList", policy.getString("AntivirList"));
            edit.putBoolean("Rooting", Boolean.parseBoolean(policy.getString("Rooting")));
            edit.putBoolean("Screen", Boolean.parseBoolean(policy.getString("Screen")));
            edit.putBoolean("SpecExplicit", Boolean.parseBoolean(policy.getString("SpecExplicit")));
            // Some keys are renamed on the way: SslVpn becomes SSLVPN, the WifiIntranet fields
            // become Intranet, IntranetAps and IntranetSelective, WifiInternet becomes Internet,
            // and PolTime becomes readPol below.
            edit.putBoolean("SSLVPN", Boolean.parseBoolean(policy.getString("SslVpn")));
            edit.putBoolean("Intranet", Boolean.parseBoolean(policy.getString("WifiIntranet")));
            edit.putString("IntranetAps", policy.getString("WifiIntranetAps"));
            edit.putBoolean("IntranetSelective", Boolean.parseBoolean(policy.getString("WifiIntranetSelective")));
            edit.putBoolean("Internet", Boolean.parseBoolean(policy.getString("WifiInternet")));
            edit.putBoolean("AppBlock", Boolean.parseBoolean(policy.getString("AppBlock")));
            edit.putString("BlockAppList", policy.getString("BlockAppList"));
            edit.putBoolean("NecessaryAppInstall", Boolean.parseBoolean(policy.getString("NecessaryAppInstall")));
            edit.putString("NecessaryAppList", policy.getString("NecessaryAppList"));
            edit.putBoolean("UnauthorizedAppDel", Boolean.parseBoolean(policy.getString("UnauthorizedAppDel")));
            edit.putString("UnauthorizedAppList", policy.getString("UnauthorizedAppList"));
            edit.putBoolean("DisCam", Boolean.parseBoolean(policy.getString("DisCam")));
            edit.putBoolean("DisRec", Boolean.parseBoolean(policy.getString("DisRec")));
            edit.putBoolean("DisBlu", Boolean.parseBoolean(policy.getString("DisBlu")));
            edit.putBoolean("DisWifi", Boolean.parseBoolean(policy.getString("DisWifi")));
            edit.putBoolean("Dis3g", Boolean.parseBoolean(policy.getString("Dis3g")));
            edit.putBoolean("DisUsb", Boolean.parseBoolean(policy.getString("DisUsb")));
            edit.putBoolean("DisTethe", Boolean.parseBoolean(policy.getString("DisTethe")));
            edit.putInt("sDisCam", Integer.parseInt(policy.getString("sDisCam")));
            edit.putInt("eDisCam", Integer.parseInt(policy.getString("eDisCam")));
            edit.putInt("sDisRec", Integer.parseInt(policy.getString("sDisRec")));
            edit.putInt("eDisRec", Integer.parseInt(policy.getString("eDisRec")));
            edit.putInt("sDisBlu", Integer.parseInt(policy.getString("sDisBlu")));
            edit.putInt("eDisBlu", Integer.parseInt(policy.getString("eDisBlu")));
            edit.putInt("sDisWifi", Integer.parseInt(policy.getString("sDisWifi")));
            edit.putInt("eDisWifi", Integer.parseInt(policy.getString("eDisWifi")));
            edit.putInt("sDis3g", Integer.parseInt(policy.getString("sDis3g")));
            edit.putInt("eDis3g", Integer.parseInt(policy.getString("eDis3g")));
            edit.putInt("sDisUsb", Integer.parseInt(policy.getString("sDisUsb")));
            edit.putInt("eDisUsb", Integer.parseInt(policy.getString("eDisUsb")));
            edit.putInt("sDisTethe", Integer.parseInt(policy.getString("sDisTethe")));
            edit.putInt("eDisTethe", Integer.parseInt(policy.getString("eDisTethe")));
            edit.putBoolean("locDisCam", policy.getString("locDisCam").equals("1"));
            edit.putBoolean("locDisRec", policy.getString("locDisRec").equals("1"));
            edit.putBoolean("locDisBlu", policy.getString("locDisBlu").equals("1"));
            edit.putBoolean("locDisWifi", policy.getString("locDisWifi").equals("1"));
            edit.putBoolean("locDis3g", policy.getString("locDis3g").equals("1"));
            edit.putBoolean("locDisUsb", policy.getString("locDisUsb").equals("1"));
            edit.putBoolean("locDisTethe", policy.getString("locDisTethe").equals("1"));
            edit.putInt("readPol", Integer.parseInt(policy.getString("PolTime")));
            edit.putString("Location", policy.getString("Location"));
            edit.putBoolean("firstRun", false);
            edit.putBoolean("svcNotiUp", false);
            // AppVer holds JSON text of its own; the value stored is its entry keyed by this app's
            // APP_VERSION resource, and a missing entry throws and cancels the whole save.
            edit.putString("AppVer", new JSONObject(policy.getString("AppVer")).getString(context.getString(R.string.APP_VERSION)));
            // Local time of the save, to the second.
            edit.putString("Now", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis())));
            edit.commit();
        } catch (Exception e) {
            logMessage(logTag, "SavePol| catch:" + e.toString());
        }
    }

    public static void setChunkPaths(String[] paths) {
        chunkPaths = paths;
    }

    /**
     * True when at least one activity accepts intent with CATEGORY_DEFAULT matching, that is, one
     * startActivity could launch; a null app or any query failure gives false.
     */
    public static boolean isIntentSupported(Intent intent) {
        boolean supported = false;
        try {
            if (app.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                supported = true;
            }
        } catch (Exception e) {
            logMessage(logTag, "TypeSupp| catch:" + e.toString());
        }
        return supported;
    }

    /**
     * Returns true when baseVersion is at most currentVersion. A dotless base compares the two as
     * whole integers, so "9" against "10" is true. Dotted versions must have the same number of
     * parts or the result is false; each pair of parts is zero-padded to the wider of the two, and
     * the parts are joined into one number per side.
     */
    public static boolean compareVersion(String baseVersion, String currentVersion) {
        logMessage(logTag, "CompareVer 2| verBase:" + baseVersion + ", verCurr:" + currentVersion);
        boolean result = false;
        try {
            if (baseVersion.indexOf(".") == -1) {
                result = Integer.parseInt(baseVersion) <= Integer.parseInt(currentVersion);
            } else {
                String[] baseParts = baseVersion.split("\\.");
                String[] currentParts = currentVersion.split("\\.");
                // For "1.9.0" against "1.10.0" the parts become 1/1, 09/10 and 0/0, giving 1090 ≤
                // 1100, true; "1.2" against "1.2.1" has unequal part counts and gives false.
                if (baseParts.length == currentParts.length) {
                    String baseKey = "";
                    String currentKey = "";
                    for (int i = 0; i < baseParts.length; i++) {
                        if (baseParts[i].length() > currentParts[i].length()) {
                            baseKey = baseKey + padLeft(baseParts[i], baseParts[i].length());
                            currentKey = currentKey + padLeft(currentParts[i], baseParts[i].length());
                        } else {
                            baseKey = baseKey + padLeft(baseParts[i], currentParts[i].length());
                            currentKey = currentKey + padLeft(currentParts[i], currentParts[i].length());
                        }
                    }
                    // Joined keys too long for an int, or non-numeric parts, throw
                    // NumberFormatException and give false; so does a dotted currentVersion
                    // against a dotless base.
                    result = Integer.parseInt(baseKey) <= Integer.parseInt(currentKey);
                }
            }
        } catch (Exception e) {
            logMessage(logTag, "CompareVer 2| catch:" + e.toString());
        }
        logMessage(logTag, "CompareVer 2| return:" + result);
        return result;
    }

    /**
     * Hashes the installed APK file with SHA-256, encrypts the hex digest, joins APP_VERSION and
     * that ciphertext with "|", and encrypts the pair again. A failure before the end returns
     * "NA"; a failed encryption instead passes its input through unchanged, as encryptString does.
     */
    public static String getApkHash(Context context) {
        String hash = "NA";
        try {
            String sourceDir = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).applicationInfo.sourceDir;
            FileInputStream fileInputStream = new FileInputStream(sourceDir);
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.reset();
            // Streams the file in 2 KiB blocks, passing to the digest only the bytes each read
            // returned.
            byte[] buffer = new byte[2048];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                messageDigest.update(buffer, 0, read);
            }
            fileInputStream.close();
            byte[] digest = messageDigest.digest();
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Adding 256 gives a three-digit hex number whose first digit is dropped, so every
                // byte becomes exactly two lowercase digits: 0x0a gives 266, "10a", then "0a".
                stringBuffer.append(Integer.toString((digest[i] & 255) + 256, 16).substring(1));
            }
            hash = stringBuffer.toString();
            String encryptedHash = encryptString(hash);
            logMessage(logTag, "GetAPKHash|sRet 1: " + encryptedHash);
            hash = encryptString(context.getString(R.string.APP_VERSION) + "|" + encryptedHash);
        } catch (Exception e) {
            logMessage(logTag, "GetAPKHash|catch: " + e.getMessage());
        }
        logMessage(logTag, "GetAPKHash|sRet: " + hash);
        return hash;
    }

    /**
     * Decrypts with Des3Cipher under the class's two fixed strings, the same pair encryptString
     * uses; on any failure it logs the message and returns text unchanged, so the caller gets the
     * input back rather than an error.
     */
    public static String decryptString(String text) {
        try {
            text = new Des3Cipher("KEY_PLACEHOLDER_24CHARS!", "IV_PLACE").decrypt(text);
        } catch (Exception e) {
            logMessage(logTag, e.getMessage());
        }
        return text;
    }

    /**
     * Writes at info level, with tag and message wrapped in brackets.
     */
    public static void logMessage(String tag, String message) {
        if (loggingEnabled) {
            Log.i("[mDirect|" + tag + "]", ":[" + message + "]");
        }
    }

    /**
     * Same mode table, payload wrapping and reply handling as httpPostData, over HTTPS with a host
     * check added.
     */
    public static String httpsPostData(String baseUrl, String mode, String data) {
        String url;
        if (mode.equals("REGCHK")) {
            url = baseUrl + "regcheck";
        } else if (mode.equals("VLD")) {
            url = baseUrl + "policy";
        } else if (mode.equals("DCON")) {
            url = baseUrl + "device_fileView";
        } else if (mode.equals("TRDT")) {
            url = baseUrl + "device_fileDownload";
        } else if (mode.equals("PLF")) {
            url = baseUrl + "plfcheck";
        } else if (mode.equals("PUSH")) {
            url = baseUrl + "pushid";
        } else if (mode.equals("APPINST")) {
            url = baseUrl + "notiinstall";
        } else if (mode.equals("GPS")) {
            url = baseUrl + "device_location";
        } else if (mode.equals("LOSS")) {
            url = baseUrl + "loss";
        } else if (mode.equals("WIP")) {
            url = baseUrl + "wipe";
        } else if (mode.equals("REG")) {
            url = baseUrl + "device_register";
        } else if (mode.toUpperCase().equals("CONVERT")) {
            url = baseUrl;
        } else if (mode.toUpperCase().equals("AUTOLOGIN")) {
            url = baseUrl + "device_autologin";
        } else if (mode.toUpperCase().equals("CHKOTP")) {
            url = baseUrl + "otpcheck";
        } else {
            url = baseUrl + mode;
        }
        // Payloads carry credentials and the request key, so only their sizes are logged
        logMessage(logTag, "==================================================");
        logMessage(logTag, "HttpPostDatahttps| url: " + url);
        logMessage(logTag, "HttpPostDatahttps| mod : " + mode);
        logMessage(logTag, "HttpPostDatahttps| data: " + (data == null ? 0 : data.length()) + " chars");
        String result;
        try {
            URL requestUrl = new URL(url);
            // Installs a fresh TLS context as the process-wide default socket factory before each
            // connection; see useDefaultSslContext.
            useDefaultSslContext();
            // Only the host part of each fixed URL is kept, so the ports and paths in them play no
            // role in the check.
            final String pushHost = Uri.parse("https://push.corp.example:8443/").getHost();
            final String testHost = Uri.parse("https://mdmtest.corp.example:8443/").getHost();
            final String mdmHost = Uri.parse("https://mdm.corp.example/").getHost();
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) requestUrl.openConnection();
            // A server name must be one of the three hosts and also pass the platform's default
            // verifier for the presented certificate; anything else fails the connection, which
            // surfaces as an exception and an "F:CONN:" result.
            httpsURLConnection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession sslSession) {
                    return (pushHost.equals(hostname) || testHost.equals(hostname) || mdmHost.equals(hostname))
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
                }
            });
            httpsURLConnection.setDefaultUseCaches(false);
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setDoOutput(true);
            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setReadTimeout(30000);
            httpsURLConnection.setRequestProperty("content-type", mode.toUpperCase().equals("CONVERT") ? "text/json" : "application/x-www-form-urlencoded");
            StringBuffer stringBuffer = new StringBuffer();
            if (mode.toUpperCase().equals("CONVERT")) {
                stringBuffer.append(data);
            } else {
                String requestKey = PayloadCrypto.generateKey();
                stringBuffer.append("data");
                stringBuffer.append("=");
                stringBuffer.append(PayloadCrypto.encrypt(stringToJson(data).toString(), requestKey));
                stringBuffer.append("&");
                stringBuffer.append("key");
                stringBuffer.append("=");
                stringBuffer.append(requestKey);
            }
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpsURLConnection.getOutputStream(), "UTF-8");
            PrintWriter printWriter = new PrintWriter(outputStreamWriter);
            printWriter.write(stringBuffer.toString());
            printWriter.flush();
            printWriter.close();
            logMessage(logTag, "HttpPostDatahttps| send Data: " + stringBuffer.length() + " chars");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream(), "UTF-8"));
            StringBuilder responseBuilder = new StringBuilder();
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                responseBuilder.append(readLine + "\n");
            }
            bufferedReader.close();
            httpsURLConnection.disconnect();
            String response = responseBuilder.toString();
            if (!mode.toUpperCase().equals("CONVERT")) {
                JSONObject envelope = new JSONObject(response);
                response = PayloadCrypto.decrypt(envelope.getString("Data"), envelope.getString("key"));
            }
            logMessage(logTag, "HttpPostDatahttps| return Data: " + (response == null ? 0 : response.length()) + " chars");
            JSONObject responseJson = new JSONObject(response);
            if (!mode.equals("REG") && !mode.toUpperCase().equals("CONVERT") && !mode.toUpperCase().equals("AUTOLOGIN") && !mode.toUpperCase().equals("CHKOTP")) {
                response = responseJson.getString("Result").equals("OK") ? responseJson.getString("Response") : "F:CONN:ERROR";
            }
            result = response;
        } catch (Exception e) {
            logMessage(logTag, "HttpPostDatahttps| catch: " + e.toString());
            result = "F:CONN:" + e.toString();
        }
        logMessage(logTag, "HttpPostDatahttps| return(" + mode + "): " + (result == null ? 0 : result.length()) + " chars");
        return result;
    }

    public static boolean getReady() {
        return ready;
    }

    /**
     * Copies the file at path into numbered chunk files beside it and returns their paths in
     * order. For "/x/report.pdf" the chunks are "/x/report_pdf.chunk1", "/x/report_pdf.chunk2" and
     * so on; a path without a dot makes the name building throw, and the result is then no pieces.
     */
    public static String[] splitFileChunks(String path, int chunkSize) {
        logMessage(logTag, "FileChunk| sPth:" + path);
        String chunkList = "";
        try {
            File file = new File(path);
            RandomAccessFile source = new RandomAccessFile(file, "r");
            byte[] buffer = new byte[40960];
            // Reads at most 4096 bytes per block; each block is copied into an array of exactly
            // the bytes read, so write(buffer) below writes no bytes left over from an earlier
            // read.
            int read = source.read(buffer, 0, 4096);
            int chunkIndex = 1;
            if (read != -1 && read < 40960) {
                byte[] trimmed = new byte[read];
                for (int i = 0; i < read; i++) {
                    trimmed[i] = buffer[i];
                }
                buffer = trimmed;
            }
            while (read != -1) {
                String basePath = path.substring(0, path.lastIndexOf(".")) + path.substring(path.lastIndexOf(".")).replace(".", "_");
                String chunkPath = basePath + ".chunk" + chunkIndex;
                chunkList = chunkList + chunkPath + "|";
                RandomAccessFile chunkFile = new RandomAccessFile(new File(chunkPath), "rw");
                long written = 0L;
                // A chunk is closed once at least chunkSize bytes are in it, so it can run over by
                // up to one block: with 4096-byte blocks and chunkSize 10000, a chunk takes three
                // blocks, 12288 bytes.
                while (read != -1 && written < chunkSize) {
                    chunkFile.write(buffer);
                    written += buffer.length;
                    read = source.read(buffer, 0, read);
                    if (read != -1 && read < buffer.length) {
                        byte[] trimmed = new byte[read];
                        for (int i = 0; i < read; i++) {
                            trimmed[i] = buffer[i];
                        }
                        buffer = trimmed;
                    }
                }
                chunkFile.close();
                chunkIndex++;
            }
            source.close();
        } catch (Exception e) {
            logMessage(logTag, "FileChunk| catch: " + e.toString());
        }
        // An empty file, or one that could not be read, gives no pieces
        return chunkList.isEmpty() ? new String[0] : chunkList.substring(0, chunkList.lastIndexOf("|")).split("\\|");
    }

    public static String getToken() {
        return token;
    }

    /** Saves what the URL answers into target, read to its end, whether or not the server gives a length. */
    public static void downloadFile(String url, File target) throws IOException {
        // Unlike most helpers here, failures reach the caller as IOException; try-with-resources
        // closes both streams either way, and FileOutputStream truncates an existing target before
        // writing.
        try (InputStream in = new URL(url).openStream(); FileOutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Encrypts with Des3Cipher under the same two fixed strings as decryptString; on failure it
     * logs and returns text unchanged.
     */
    public static String encryptString(String text) {
        try {
            text = new Des3Cipher("KEY_PLACEHOLDER_24CHARS!", "IV_PLACE").encrypt(text);
        } catch (Exception e) {
            logMessage(logTag, e.getMessage());
        }
        return text;
    }

    /**
     * Does nothing unless CoviMobileApp.isTempFileClear() is true; then removes the top-level
     * entries of the shared app folder, keeping the push-history file name and names containing
     * the log file name, and broadcasts a media rescan if any delete was tried.
     */
    public static void deleteTempFiles(Context context) {
        logMessage(logTag, "TempFileDel");
        try {
            boolean isTempFileClear = CoviMobileApp.isTempFileClear();
            File folder = new File("" + Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.APP_FOLDER_DIRECTORY) + "/");
            if (isTempFileClear && folder.exists()) {
                int deletedCount = 0;
                // listFiles returns null when the folder cannot be listed; the loop then throws
                // and the catch logs it.
                for (File child : folder.listFiles()) {
                    if (!child.getName().equals(context.getString(R.string.PUSH_HISTORY_TXT)) && !child.getName().contains(context.getString(R.string.LOG_TXT))) {
                        logMessage("mDirect|", "TempFileDel| del: " + child.getName());
                        child.delete();
                        deletedCount++;
                    }
                }
                if (deletedCount > 0) {
                    context.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
            }
        } catch (Exception e) {
            logMessage(logTag, "TempFileDel| catch:" + e.toString());
        }
    }

    /**
     * Returns the installed versionName, or "Error" when the package lookup fails; versionName
     * itself is null if the manifest sets none.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logMessage(logTag, "installedAppVer| catch : " + e.toString());
            return "Error";
        }
    }

    /**
     * Lowercases with Locale.US so "PDF" and "pdf" both give "application/pdf"; an unlisted
     * extension, or one with a leading dot such as ".pdf", makes valueOf throw and returns "". The
     * strings come back exactly as listed, so jpg gives "image/jpg" while jpe and jpeg give
     * "image/jpeg".
     */
    public static String getMimeType(String extension) {
        String mimeType = "";
        logMessage(logTag, "MimeGet");
        String lowerExtension = extension.toLowerCase(Locale.US);
        try {
            switch (MimeType.valueOf(lowerExtension)) {
                case accdb:
                case mdb:
                    mimeType = "application/msaccess";
                    break;
                case csh:
                    mimeType = "application/x-csh";
                    break;
                case dvi:
                    mimeType = "application/x-dvi";
                    break;
                case gzip:
                    mimeType = "multipart/x-gzip";
                    break;
                case latex:
                    mimeType = "application/x-latex";
                    break;
                case man:
                    mimeType = "application/x-troff-man";
                    break;
                case me:
                    mimeType = "application/x-troff-me";
                    break;
                case mif:
                    mimeType = "application/x-mif";
                    break;
                case ms:
                    mimeType = "application/x-troff-ms";
                    break;
                case ppt:
                    mimeType = "application/vnd.ms-powerpoint";
                    break;
                case pptm:
                case pptx:
                    mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                    break;
                case pub:
                    mimeType = "application/x-mspublisher";
                    break;
                case rtf:
                    mimeType = "application/rtf";
                    break;
                case tcl:
                    mimeType = "application/x-tcl";
                    break;
                case tex:
                    mimeType = "application/x-tex";
                    break;
                case texi:
                case texinfo:
                    mimeType = "application/x-texinfo";
                    break;
                case xls:
                    mimeType = "application/vnd.ms-excel";
                    break;
                case xlsm:
                case xlsx:
                    mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                    break;
                case zip:
                    mimeType = "multipart/x-zip";
                    break;
                case manifest:
                    mimeType = "application/manifest";
                    break;
                case application:
                    mimeType = "application/x-ms-application";
                    break;
                case cab:
                    mimeType = "application/vnd.ms-cab-compressed";
                    break;
                case docm:
                case docx:
                    mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                    break;
                case xps:
                    mimeType = "application/vnd.ms-xpsdocument";
                    break;
                case ccad:
                    mimeType = "application/clariscad";
                    break;
                case dwg:
                    mimeType = "application/acad";
                    break;
                case dxf:
                    mimeType = "application/dxf";
                    break;
                case js:
                    mimeType = "application/x-javascript";
                    break;
                case amr:
                    mimeType = "audio/amr";
                    break;
                case au:
                case snd:
                    mimeType = "audio/basic";
                    break;
                case wav:
                    mimeType = "audio/x-wav";
                    break;
                case aif:
                case aifc:
                case aiff:
                    mimeType = "audio/x-aiff";
                    break;
                case src:
                    mimeType = "application/x-wais-source";
                    break;
                case xaml:
                    mimeType = "application/xaml+xml";
                    break;
                case xap:
                    mimeType = "application/x-silverlight-app";
                    break;
                case xbap:
                    mimeType = "application/x-ms-xbap";
                    break;
                case xht:
                case xhtml:
                    mimeType = "application/xhtml+xml";
                    break;
                case bin:
                case deploy:
                    mimeType = "application/octet-stream";
                    break;
                case rgb:
                    mimeType = "image/x-rgb";
                    break;
                case pdf:
                    mimeType = "application/pdf";
                    break;
                case xsl:
                    mimeType = "text/xsl";
                    break;
                case hwp:
                    mimeType = "application/haansofthwp";
                    break;
                case jpe:
                case jpeg:
                    mimeType = "image/jpeg";
                    break;
                case jpg:
                    mimeType = "image/jpg";
                    break;
                case tif:
                case tiff:
                    mimeType = "image/tiff";
                    break;
                case bmp:
                    mimeType = "image/bmp";
                    break;
                case gif:
                    mimeType = "image/gif";
                    break;
                case ief:
                    mimeType = "image/ief";
                    break;
                case pgm:
                    mimeType = "image/x-portable-graymap";
                    break;
                case pnm:
                    mimeType = "image/x-portable-anymap";
                    break;
                case ppm:
                    mimeType = "image/x-portable-pixmap";
                    break;
                case ras:
                    mimeType = "image/x-cmu-raster";
                    break;
                case svg:
                    mimeType = "image/svg+xml";
                    break;
                case xbm:
                    mimeType = "image/x-xbitmap";
                    break;
                case png:
                    mimeType = "image/png";
                    break;
                case pbm:
                    mimeType = "image/x-portable-bitmap";
                    break;
                case xpm:
                    mimeType = "image/x-xpixmap";
                    break;
                case xwd:
                    mimeType = "image/x-xwindowdump";
                    break;
                case doc:
                    mimeType = "application/msword";
                    break;
                case mp4:
                    mimeType = "video/mp4";
                    break;
                case avi:
                    mimeType = "video/x-msvideo";
                    break;
                case mov:
                case qt:
                    mimeType = "video/quicktime";
                    break;
                case movie:
                    mimeType = "video/x-sgi-movie";
                    break;
                case mpe:
                case mpeg:
                case mpg:
                    mimeType = "video/mpeg";
                    break;
                case eps:
                case ps:
                    mimeType = "application/postscript";
                    break;
                case ai:
                    mimeType = "application/postscript";
                    break;
                case roff:
                case t:
                case tr:
                    mimeType = "application/x-troff";
                    break;
                case etx:
                    mimeType = "text/x-setext";
                    break;
                case cdf:
                    mimeType = "application/x-cdf";
                    break;
                case xml:
                    mimeType = "text/xml";
                    break;
                case css:
                    mimeType = "text/css";
                    break;
                case html:
                    mimeType = "text/html";
                    break;
                case htm:
                case log:
                    mimeType = "text/html";
                    break;
                case rtx:
                    mimeType = "text/richtext";
                    break;
                case tsv:
                    mimeType = "text/tab-separated-values";
                    break;
                case txt:
                    mimeType = "text/plain";
                    break;
                case mp3:
                    mimeType = "audio/mp3";
                    break;
                case wma:
                    mimeType = "audio/x-ms-wma";
                    break;
                // Every MimeType constant has a case above, so this is reached only by a constant
                // added to the enum without one, and "" is then returned.
                default:
                    break;
            }
        } catch (Exception e) {
            logMessage(logTag, "MimeGet| catch:" + e.toString());
        }
        return mimeType;
    }

    /**
     * Returns the stored array itself, or null before setChunkPaths is called.
     */
    public static String[] getChunkPaths() {
        return chunkPaths;
    }

    public static String getTicket() {
        return ticket;
    }

    /**
     * Builds the current local time from Calendar with separator between the date parts: "-" gives
     * "yyyy-MM-dd HH:mm:ss", "" gives "yyyyMMddHHmmss" with no space, and any other separator is
     * also used between the time parts, so "/" gives "yyyy/MM/dd HH/mm/ss".
     */
    public static String formatNow(String separator) {
        String result = "";
        try {
            if (separator.equals(null)) {
                separator = "-";
            }
            String timeSeparator = separator.equals("-") ? ":" : separator;
            String dateTimeGap = separator.equals("") ? "" : " ";
            Calendar calendar = Calendar.getInstance();
            String year = calendar.get(Calendar.YEAR) + separator;
            // Calendar months start at 0, hence the +1; padLeft makes each field two digits, so 9
            // becomes "09".
            String month = padLeft((calendar.get(Calendar.MONTH) + 1) + "", 2);
            String withMonth = year + month + separator;
            String day = padLeft(calendar.get(Calendar.DAY_OF_MONTH) + "", 2);
            String withDay = withMonth + day + dateTimeGap;
            result = withDay + padLeft(calendar.get(Calendar.HOUR_OF_DAY) + "", 2) + timeSeparator + padLeft(calendar.get(Calendar.MINUTE) + "", 2) + timeSeparator + padLeft(calendar.get(Calendar.SECOND) + "", 2);
        } catch (Exception e) {
            logMessage(logTag, "NowGet| catch:" + e.toString());
        }
        return result;
    }

    /**
     * Form-encodes text as UTF-8, then turns "+" into "%20" and restores ! ' ( ) and ~, matching
     * JavaScript's encodeURIComponent: "a b(1)!" becomes "a%20b(1)!", while a literal "+" stays
     * "%2B".
     */
    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException unused) {
            return text;
        }
    }

    /**
     * init with null key and trust managers uses the platform defaults, so certificates are
     * checked against the system trust store; the resulting factory becomes the default for every
     * HttpsURLConnection created later in the process. On failure the stack trace is printed and
     * the previous default stays.
     */
    private static void useDefaultSslContext() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setToken(String value) {
        token = value;
    }

    public static void setTicket(String value) {
        ticket = value;
    }

    /**
     * Returns null instead of throwing when text is not valid JSON; the post methods call toString
     * on the result, so bad input ends there as an "F:CONN:" string.
     */
    public static JSONObject stringToJson(String text) {
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            logMessage(logTag, "stringTojson| catch: " + e.toString());
            json = null;
        }
        return json;
    }
}
