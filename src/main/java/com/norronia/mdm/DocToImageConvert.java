/*
 * Shows a document through the converter server in a WebView: the FullURI extra is unescaped,
 * encoded as the url query value of the converter address and loaded. While it loads,
 * ConvertPollTask holds a progress dialog and checks the static pageLoaded flag every five seconds
 * on a worker thread. ConvertPageClient sets that flag on the UI thread when a page finishes or
 * when a result or error page starts, which lets the task end and dismiss the dialog.
 */
package com.norronia.mdm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Locale;

//// Docs (MDM)
//....Web Page 화면(첨부 Viewer) : Portal 파일변환서버로부터 파일을 받아서 이미지화한다.

public class DocToImageConvert extends Activity {
    private WebView webView;
    private String logTag = "DocToImageConvert";
    private String loadedUrl = "";

    private String fullUrl;
    /**
     * Written by the page client on the UI thread and read by the poll task's worker thread, hence
     * volatile; being static, it is shared by every instance of this screen.
     */
    static volatile boolean pageLoaded;

    /**
     * Keeps a progress dialog up until the page reports loaded or the tick limit passes, whichever
     * comes first.
     */
    class ConvertPollTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        /**
         * Counts five-second sleeps; the loop ends once it exceeds 100, which happens after the
         * 102nd sleep, about 510 seconds.
         */
        int elapsedTicks = 0;

        @Override
        protected Void doInBackground(Void... params) {
            try
            {
                while (true)
                {
                    // The flag is read only after a sleep, so the dialog stays up at least five
                    // seconds even for a fast page.
                    Thread.sleep(5 * 1000);
                    if (pageLoaded) {
                        break;
                    }
                    if (elapsedTicks > 100) {
                        break;
                    }
                    ++elapsedTicks;
                }
            }
            catch (Exception ex)
            {
                // An interruption ends the wait early; onPostExecute still dismisses the dialog.
                MdmHelper.logMessage(logTag, "MyAsyncTask| catch: " + ex.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null) progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog
                    .show(
                            DocToImageConvert.this,
                            "",
                            getString(R.string.lbl_inprogress) + "...\n" + getString(R.string.msg_wait));
            // Back can close the dialog early, but the worker loop keeps running to its own exit.
            progressDialog.setCancelable(true);
            // Reset here, on the UI thread before the worker starts, so a true value left by an
            // earlier load does not end the wait at once.
            pageLoaded = false;
        }
    }

    class ConvertPageClient extends WebViewClient {
        public ConvertPageClient(Context ctx)
        {
        }

        // 페이지 로딩 완료 이벤트
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            MdmHelper.logMessage(logTag, "onPageFinished| URL => " + url);
            // Any finished page ends the wait.
            pageLoaded = true;
        }

        // 페이지 로딩중 이벤트
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            MdmHelper.logMessage(logTag, "onPageStarted| URL => " + url);
            // The URL is upper-cased with Locale.US before matching, so a path with convertOutput
            // or alert/error.htm in any case ends the wait as soon as that page starts loading.
            if ((url.toUpperCase(Locale.US).contains("CONVERTOUTPUT")) || (url.toUpperCase(Locale.US).contains("ALERT/ERROR.HTM"))) { pageLoaded = true; }
        }

        // SSL 인증서 오류 시 로딩 취소
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            MdmHelper.logMessage(logTag, "onReceivedError");
            // Cancelling stops the load instead of proceeding past the certificate error.
            handler.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras or a missing FullURI throw here, which shows the "not ready" dialog and
        // closes the screen.
        try {
            Intent mIntent = getIntent();
            Bundle extras = mIntent.getExtras();

            fullUrl = extras.getString("FullURI");
            // HTML-escaped input is undone, e.g. "a?x=1&amp;y=2%20b" becomes "a?x=1&y=2 b".
            fullUrl = fullUrl.replace("&amp;", "&");
            fullUrl = fullUrl.replace("%20", " ");
        } catch (Exception ex) {
            MdmHelper.showDialog(getString(R.string.lbl_attached) + " " + getString(R.string.lbl_read), getString(R.string.msg_attached_notready), MdmHelper.DialogAction.Null);
            finish();
            return;
        }

        setContentView(R.layout.doc_to_image_convert);

        webView = this.findViewById(R.id.webView);
        // JavaScript is on so the converter page's scripts run; their alert and confirm calls go
        // to the chrome client below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // The cache is cleared and then bypassed, so each open fetches the converted page afresh.
        webView.clearCache(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setSupportZoom(true); // [ Zoom 기능 - 1 ]
        webView.getSettings().setBuiltInZoomControls(true); // [ Zoom 기능 - 2 ]
        webView.setWebChromeClient(new WebChromeClient() {
            // An alert becomes a toast and is confirmed at once; returning true keeps the WebView
            // from showing its own dialog.
            public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
                Toast.makeText(DocToImageConvert.this, message, Toast.LENGTH_SHORT).show();
                result.confirm();
                return true;
            };

            // The script's confirm stays pending until one of the two buttons calls confirm or
            // cancel on the result.
            public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result) {
                new AlertDialog.Builder(DocToImageConvert.this)
                        .setTitle(DocToImageConvert.this.getString(R.string.APP_ALERT_TITLE))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                }).create().show();
                return true;
            };

            // progress bar 관련 이벤트 처리
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
        webView.setWebViewClient(new ConvertPageClient(this));

        // 마지막 Active Time을 갱신한다.
        webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch resets the app's idle counter; returning false lets the WebView still
                // handle the touch for scrolling and zoom.
                CoviMobileApp.resetIdleCounter();
                return false;
            }
        });

        loadedUrl = getString(R.string.Uri_DocConverterServer);
        // fullUrl, decoded above, is encoded as one query value, so its own query stays inside it.
        loadedUrl += "?url=" + MdmHelper.urlEncode(fullUrl);

        webView.loadUrl(loadedUrl);
        MdmHelper.logMessage(logTag, "onCreate| loadURL:" + loadedUrl);

        // Started right after the load so the progress dialog covers the conversion.
        ConvertPollTask task = new ConvertPollTask();
        task.execute();
    }
}
