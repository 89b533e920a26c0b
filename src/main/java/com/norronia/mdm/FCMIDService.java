/*
 * Sends the device's push token to the server with the PUSH command, either when registerPushId is
 * called directly or when Firebase reports a new token and permission_alert is Y.
 */
package com.norronia.mdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMIDService extends FirebaseInstanceIdService {
    private static String logTag = "FCMIDService";

    /**
     * Builds the request and posts it on the calling thread, with Enabled fixed at 1 and an empty
     * Note.
     */
    public static void registerPushId(final Context context, String sNewToken) {
        MdmHelper.logMessage(logTag, "IdRegHandler");

        String cmdParm = "";

        cmdParm = "{";
        cmdParm += "DvcId:\"" + MdmHelper.getDeviceId(MdmHelper.DeviceIdType.Any, context) + "\",";
        cmdParm += "BcRegId:\"" + sNewToken + "\",";
        cmdParm += "Enabled:\"1\",";
        cmdParm += "Note:\"\"";
        cmdParm += "}";

        MdmHelper.postData(context.getString(R.string.Uri_Vld2), Integer.parseInt(context.getString(R.string.Uri_PORT)), "PUSH", cmdParm);
    }

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        MdmHelper.logMessage(logTag, "onTokenRefresh| Refreshed token: " + refreshedToken);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The preference defaults to N, so a device that never set it sends nothing on refresh.
        if (prefs.getString("permission_alert", "N").equals("Y")) {
            // Push 변경 사항 서버 전송
            registerPushId(getBaseContext(), refreshedToken);
        }
    }
}
