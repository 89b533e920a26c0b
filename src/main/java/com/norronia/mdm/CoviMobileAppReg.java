/*
 * Runs device registration in three server steps, each posted from an AsyncTask with the reply
 * handled back on the UI thread. onCreate posts a PLF platform check; any accepted reply wires the
 * screen button to showRegisterDialog, while a rejection shows an alert that returns Plf set to
 * Denied. The credential dialog posts AUTOLOGIN and, on a valid status, keeps the user id in the
 * mDirect_REG preferences and the password in regPassword before opening showSmsDialog. The OTP
 * dialog posts CHKOTP with that stored id and, on OK, hands device id, user id and password back
 * to the caller as RESULT_OK.
 */
package com.norronia.mdm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

//// MDM
//....단말기가 단말관리 등록 과정을 처리한다. (OTP 사용) (회사권한부여)

public class CoviMobileAppReg extends Activity {
    private String logTag = "CoviMobileAppReg";
    private Dialog regDialog = null;
    private TextView statusText = null;
    private EditText userIdField = null, passwordField = null;
    /**
     * Set only after AUTOLOGIN answers valid, and read when CHKOTP answers OK; it lives only in
     * this object, and a null value is sent back as an empty string.
     */
    private String regPassword = null;
    private ImageButton regButton = null, okButton = null, cancelButton = null;
    /**
     * Assigned in onCreate; both dialog handlers read or write it, and they can only be reached
     * through the button wired in onCreate's reply handler, so it is set by then.
     */
    SharedPreferences prefs = null;

    /**
     * Builds a new credential dialog on each call; the OK handler checks the fields, posts
     * AUTOLOGIN and, on success, swaps this dialog for the OTP dialog, while a failure leaves it
     * open for another try.
     */
    protected void showRegisterDialog() {
        MdmHelper.logMessage(logTag, "add");

        regDialog = new Dialog(this);
        regDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        regDialog.setCancelable(true);
        regDialog.setContentView(R.layout.reginput);

        userIdField = regDialog.findViewById(R.id.et_userid);
        passwordField = regDialog.findViewById(R.id.et_pwd);
        EditText noteField = regDialog.findViewById(R.id.et_Note);

        okButton = regDialog.findViewById(R.id.imgbtnreg_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The user id is checked before the password, so when both are empty only the user
                // id message is shown; either empty field stops here without any request.
                String sUId = userIdField.getText().toString();
                if (sUId.equals(""))
                {
                    Toast.makeText(getBaseContext(), getString(R.string.msg_userID_no), Toast.LENGTH_SHORT).show();
                    return;
                }
                else if (passwordField.getText().toString().equals(""))
                {
                    Toast.makeText(getBaseContext(), getString(R.string.msg_userPW_no), Toast.LENGTH_SHORT).show();
                    return;
                }

                // 서버로 회사 권한 체크 수행
                String cmdParm = "{DvcId:\"" + MdmHelper.getDeviceId(MdmHelper.DeviceIdType.Any, getBaseContext()) + "\", ";
                // Typed values go through JSONObject.quote, which wraps them in quotes and escapes
                // quotes and backslashes, so a password a"b goes out as "a\"b"; the device id is
                // placed between literal quotes as it is.
                cmdParm += "Uid:" + JSONObject.quote(userIdField.getText().toString()) + ", ";
                cmdParm += "Pwd:" + JSONObject.quote(passwordField.getText().toString()) + ", ";
                // CheckPol and SendSMS are fixed at N and Y on every AUTOLOGIN request.
                cmdParm += "CheckPol:\"N\", ";
                cmdParm += "SendSMS:\"Y\"";
                cmdParm += "}";
                // 서버 응답을 기다리는 동안 화면이 멈추지 않도록 작업 스레드에서 보낸다
                new AsyncTask<String, Void, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        // The port is kept as a string resource and parsed on each call; a value
                        // that is not an integer makes parseInt throw on the worker thread.
                        return MdmHelper.postData(getString(R.string.Uri_Vld2), Integer.parseInt(getString(R.string.Uri_PORT)), "AUTOLOGIN", params[0]);
                    }

                    @Override
                    protected void onPostExecute(String sRes) {
                        String sMsg = "", sStatus = "";
                        // If the reply does not parse or has no Status, sStatus stays "" and the else
                        // branch says the server could not be reached. If only Msg is missing, the Status
                        // already read still counts.
                        try {
                            JSONObject json = new JSONObject(sRes);
                            sStatus = json.getString("Status");
                            sMsg = json.getString("Msg");
                        } catch (Exception e) {
                            sMsg = String.format(getString(R.string.msg_conn_unreachable_desc), getString(R.string.app_name));
                        }

                        // The match ignores case, so VALID or Valid also pass.
                        if (sStatus.equalsIgnoreCase("valid")) {
                            // 사용자 정보 저장 사용자ID, 패스워드 저장 (임시)
                            prefs.edit().putString("reg_temp_id", userIdField.getText().toString()).commit();
                            regPassword = passwordField.getText().toString();
                            // Any stored reg_temp_pw entry is removed, so the password is kept
                            // only in regPassword.
                            prefs.edit().remove("reg_temp_pw").commit();

                            // Dismissing first leaves only the OTP dialog on screen.
                            regDialog.dismiss();
                            showSmsDialog();
                        }
                        else {
                            Toast.makeText(getBaseContext(), sMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute(cmdParm);

            }
        });
        cancelButton = regDialog.findViewById(R.id.imgbtnreg_cancle);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel only closes the dialog; the activity stays open and the screen button can
                // open a fresh one.
                regDialog.dismiss();
            }
        });

        regDialog.show();
    }

    private Dialog smsDialog = null;
    private EditText otpField = null;
    private Button otpOkButton = null, otpCancelButton = null;

    /**
     * Builds a new OTP dialog on each call; it relies on reg_temp_id having been stored by the
     * credential step.
     */
    protected void showSmsDialog() {
        MdmHelper.logMessage(logTag, "addSMS");

        smsDialog = new Dialog(this);
        smsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        smsDialog.setCancelable(true);
        smsDialog.setContentView(R.layout.reginput_sms);

        otpField = smsDialog.findViewById(R.id.dt_otp);

        otpOkButton = smsDialog.findViewById(R.id.btnotp_ok);
        otpOkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // An empty code shows a message and sends nothing.
                if (otpField.getText().toString().equals("")) {
                    Toast.makeText(getBaseContext(), getString(R.string.msg_OTP_no), Toast.LENGTH_SHORT).show();
                    return;
                }

                // 서버로 OTP 확인 수행
                String cmdParm = "{Uid:" + JSONObject.quote(prefs.getString("reg_temp_id", "")) + ", ";
                cmdParm += "OTP:" + JSONObject.quote(otpField.getText().toString());
                cmdParm += "}";
                new AsyncTask<String, Void, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        return MdmHelper.postData(getString(R.string.Uri_Vld2), Integer.parseInt(getString(R.string.Uri_PORT)), "CHKOTP", params[0]);
                    }

                    @Override
                    protected void onPostExecute(String sRes) {
                        // Unlike the credential step, a reply that does not parse or lacks Status
                        // or Msg goes to the catch, which only logs and closes the OTP dialog with
                        // no message to the user.
                        try {
                            JSONObject json = new JSONObject(sRes);
                            String sStatus = json.getString("Status");
                            String sMsg = json.getString("Msg");
                            // Compared without case, so ok also passes; any other status shows the
                            // server's Msg and keeps the dialog open.
                            if (sStatus.equalsIgnoreCase("OK")) {
                                // The extras are added to the intent that started this activity,
                                // so any extras it already held go back to the caller too.
                                Intent mIntent = getIntent();
                                mIntent.putExtra("DeviceID", MdmHelper.getDeviceId(MdmHelper.DeviceIdType.Any, getBaseContext()).toString());
                                mIntent.putExtra("USER_ID", prefs.getString("reg_temp_id", ""));
                                mIntent.putExtra("USER_PWD", (regPassword == null) ? "" : regPassword);
                                mIntent.putExtra("Note", "");

                                setResult(RESULT_OK, mIntent);
                                // finish does not end this method, so the dismiss below still
                                // runs.
                                finish();

                                smsDialog.dismiss();
                            } else {
                                Toast.makeText(getBaseContext(), sMsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (Exception e)
                        {
                            MdmHelper.logMessage(logTag, "addSMS| catch:" + e.toString());
                            smsDialog.dismiss();
                        }
                    }
                }.execute(cmdParm);
            }
        });
        otpCancelButton = smsDialog.findViewById(R.id.btnotp_cancle);
        otpCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // After closing the OTP dialog, a retry starts again from the credential dialog
                // through the screen button.
                smsDialog.dismiss();
            }
        });

        smsDialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows the confirm layout at once, but the register button does nothing until the PLF reply
     * arrives and is accepted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MdmHelper.logMessage(logTag, "onCreate");

        setContentView(R.layout.regconfirm);

        // Must be assigned before any dialog opens, as both dialogs use it.
        prefs = getSharedPreferences("mDirect_REG", MODE_MULTI_PROCESS);

        // 단말기 체크: 서버 응답을 기다리는 동안 화면이 멈추지 않도록 작업 스레드에서 보낸다
        String cmdParm = "{OSName:\"Android\",VerName:\"" + Build.VERSION.RELEASE + "\"}";
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                return MdmHelper.postData(getString(R.string.Uri_Vld2), Integer.parseInt(getString(R.string.Uri_PORT)), "PLF", params[0]);
            }

            @Override
            protected void onPostExecute(String sRes) {
                // The reply is not parsed; any text other than 0 or the empty string counts as a
                // supported platform.
                if (!sRes.equals("0") && !sRes.equals("")) {
                    statusText = findViewById(R.id.tvreg); //회사권한 받기로 버튼에 들어가는 문장
                    regButton = findViewById(R.id.imgbtnreg);

                    String sDisplayLang = Locale.getDefault().toString();
                    // Locale.toString gives values like ko_KR, which contain ko; other locales
                    // keep the layout's own text.
                    if((sDisplayLang.indexOf("ko") != -1) || (sDisplayLang.indexOf("한국어") != -1)){
                        //회사권한 받기 for 문장 색상 부분변경
                        String sMsg = getString(R.string.msg_device_unregistered);
                        // The message is split by fixed offsets: chars 0–9 white, 10–15 orange, then the
                        // rest white. The text must be at least 16 chars, or substring throws.
                        String sHtml = "<font color=#ffffff>" + sMsg.substring(0, 10) + "</font> ";
                        sHtml += "<font color=#ff6e2e>" + sMsg.substring(10, 16) + "</font>";
                        sHtml += "<font color=#ffffff>" + sMsg.substring(16) + "</font>";
                        statusText.setText(Html.fromHtml(sHtml));
                    }

                    // The button is wired only in this branch, so after a rejection it never opens
                    // the credential dialog.
                    regButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            showRegisterDialog();
                        }
                    });

                } else {
                    // The alert cannot be cancelled, so its confirm button is the only way out of
                    // it.
                    new AlertDialog.Builder(CoviMobileAppReg.this)
                            .setTitle(getString(R.string.lbl_access) + " " + getString(R.string.lbl_denied)).setCancelable(false).setMessage(
                            getString(R.string.msg_notsupported_platform)).setPositiveButton(
                            R.string.lbl_confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    Intent mIntent = getIntent();
                                    mIntent.putExtra("Plf", "Denied");
                                    // Denial also returns RESULT_OK; the caller tells it apart by
                                    // the Plf extra set to Denied.
                                    setResult(RESULT_OK, mIntent);
                                    finish();
                                }
                            }).show();
                }
            }
        }.execute(cmdParm);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
