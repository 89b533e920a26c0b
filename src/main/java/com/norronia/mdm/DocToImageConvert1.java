/*
 * Opens a file through the converter server in a WebView, sending the FlID extra as fid and the
 * encoded FullURI extra as filePath, with fixed convertType, sync and fileType parameters.
 * ConvertPollTask shows a progress dialog and checks the static pageLoaded flag once a second on a
 * worker thread. Only ConvertPageClient's onPageFinished sets the flag, so the dialog closes when
 * a page finishes or after the tick limit.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class DocToImageConvert1 extends Activity {
    private WebView webView;
    private String convertUrl;
    private String logTag = "DocToImageConvert1";

    private String flId;
    private String fullUri;
    static boolean pageLoaded;

    class ConvertPollTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        /**
         * Counts one-second sleeps; the loop ends after the 102nd sleep, about 102 seconds, if no
         * page has finished.
         */
        int elapsedTicks = 0;

        @Override
        protected Void doInBackground(Void... params) {
            try
            {
                while (true)
                {
                    // Checked only after each sleep, so the dialog shows for at least one second.
                    Thread.sleep(1 * 1000);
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
                            DocToImageConvert1.this,
                            "",
                            getString(R.string.lbl_inprogress) + "...\n" + getString(R.string.msg_wait));
            // Back can close the dialog early while the worker loop runs on to its own exit.
            progressDialog.setCancelable(true);
            // Cleared before the worker starts so a value left by an earlier screen does not end
            // the wait at once.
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

            // Every finished page ends the wait; page starts here only log.
            pageLoaded = true;
            MdmHelper.logMessage(logTag, "onPageFinished| URL => " + url);
        }

        // 페이지 로딩중 이벤트
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            MdmHelper.logMessage(logTag, "onPageStarted| URL => " + url);
        }

        // SSL 인증서 오류 시 로딩 취소
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            MdmHelper.logMessage(logTag, "onReceivedError| error: " + error.toString());
            // Cancelling stops the load at a certificate error instead of proceeding.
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
        // Only a missing extras Bundle throws here; a Bundle without FlID or FullURI yields null
        // values without an exception.
        try {
            Intent mIntent = getIntent();
            Bundle extras = mIntent.getExtras();

            flId = extras.getString("FlID");
            fullUri = extras.getString("FullURI");
        } catch (Exception ex) {
            MdmHelper.showDialog(getString(R.string.lbl_attached) + " " + getString(R.string.lbl_read), getString(R.string.msg_attached_notready), MdmHelper.DialogAction.Null);
            finish();
            return;
        }

        setContentView(R.layout.doc_to_image_convert);

        webView = this.findViewById(R.id.webView);
        // Requests a 1 percent initial scale, so with the wide viewport the page opens as far
        // zoomed out as the WebView allows.
        webView.setInitialScale(1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.setWebChromeClient(new WebChromeClient() {
            // An alert becomes a toast and is confirmed at once; returning true suppresses the
            // WebView's own dialog.
            public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
                Toast.makeText(DocToImageConvert1.this, message, Toast.LENGTH_SHORT).show();
                result.confirm();
                return true;
            };

            // The script's confirm stays pending until a button calls confirm or cancel on the
            // result.
            public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result) {
                new AlertDialog.Builder(DocToImageConvert1.this)
                        .setTitle(DocToImageConvert1.this.getString(R.string.APP_ALERT_TITLE))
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
                // Each touch resets the idle counter; returning false passes the touch on to the
                // WebView.
                CoviMobileApp.resetIdleCounter();
                return false;
            }
        });

        // 파일 변환
        try {
            convertUrl = getString(R.string.Uri_DocConverterServer);
            // flId is appended as given, while fullUri is URL-encoded; e.g. FlID 42 gives
            // ?fid=42&convertType=1&sync=true&fileType=URL&filePath= followed by the encoded
            // FullURI.
            convertUrl += "?fid=" + flId + "&convertType=1&sync=true";
            convertUrl += "&fileType=URL&filePath=" + MdmHelper.urlEncode(fullUri);

            MdmHelper.logMessage(logTag, "onCreate| loadURL:" + convertUrl);
            webView.loadUrl(convertUrl);

            // Started after the load so the progress dialog covers the conversion.
            ConvertPollTask task = new ConvertPollTask();
            task.execute();

        } catch (Exception ex) {
        }
    }
}
