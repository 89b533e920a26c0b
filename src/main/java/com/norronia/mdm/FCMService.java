/*
 * Turns an FCM data message into a badge update, a plain message or a link message. The link and
 * body values default to empty when absent; with no link, an APPRCNT body sets the badge count and
 * any other body is shown, while a link is shown together with its body.
 */
package com.norronia.mdm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMService extends FirebaseMessagingService {
    private static String logTag = "FCMService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        MdmHelper.logMessage(logTag, "onMessageReceived| From: " + remoteMessage.getFrom());

        String sLink = "";
        String sMsg = "";


        // Only the data payload is read; with none, both values stay empty and nothing is shown.
        if (remoteMessage.getData().size() > 0) {
            MdmHelper.logMessage(logTag, "onMessageReceived| Message data payload: " + remoteMessage.getData());
            sLink = (remoteMessage.getData().get("link") == null) ? "" : remoteMessage.getData().get("link");
            sMsg = (remoteMessage.getData().get("body") == null) ? "" : remoteMessage.getData().get("body");
        }

        MdmHelper.logMessage(logTag, "onMessageReceived| getNotification: " + sLink + ", sMsg: " + sMsg);

        if (sLink.equals("")) {
            if (!sMsg.equals("")) {
                // The length must exceed 8 and the first seven chars must be APPRCNT; e.g.
                // APPRCNT|5 passes and the text after the first | gives a count of 5. A tail that
                // is not an integer makes parseInt throw.
                if ((sMsg.length() > 8) && (sMsg.substring(0, 7).equals("APPRCNT"))) {
                    sMsg = sMsg.substring(sMsg.indexOf("|") + 1, sMsg.length());
                    int iCnt = Integer.parseInt(sMsg);
                    MdmHelper.logMessage(logTag, "onMessageReceived| (APPRCNT) | COUNT: " + iCnt);
                    MdmHelper.setBadgeCount(getBaseContext(), iCnt);
                    // 카운트 삽입
                } else {
                    MdmHelper.showMessage(sMsg, 0, getBaseContext());
                }
            }
        } else {
            // A link without a body is dropped.
            if (!sMsg.equals("")) {
                MdmHelper.showLinkMessage(sMsg, sLink, 0, getBaseContext());
            }
        }
    }
}
