/*
 * Handles a tapped notification: it reads the title, message, link and notification id from the
 * starting intent and removes that notification. A link the app recognizes is handed to
 * CoviMobileApp as the groupLink extra, and an http or https link goes to an external viewer; in
 * both cases the activity finishes at once. With no link, or one that matches neither, it shows
 * the title and message in a dialog whose confirm button closes the screen.
 */
package com.norronia.mdm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

public class MsgShow extends Activity {
	
	private String tag = "MsgShow"; 
	private int notiId = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		MdmHelper.logMessage(tag, "onCreate");
 		super.onCreate(savedInstanceState);
	    // Must run before any content is added to the window, which is why it comes right after
	    // super.onCreate.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
		String noti_title = intent.getStringExtra("Title");
		String noti_msg = intent.getStringExtra("Msg");
		String noti_uri = intent.getStringExtra("Link");
		notiId = intent.getIntExtra("NotiId", 0);
		
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelled up front so the notification is gone whichever path follows; the id falls back
		// to 0 when the extra is missing.
		nm.cancel(notiId);
		
		
		if(noti_uri != null && !noti_uri.equals("")){
			try {

				if(MdmHelper.isAppLink(noti_uri, this)){					
					
					Intent appIntent = new Intent(this, CoviMobileApp.class);
					appIntent.putExtra("groupLink", noti_uri);
					// These flags start or raise the main activity's task and clear the activities
					// above it, so the link opens there instead of in a second copy.
					appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				              | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					startActivity(appIntent);
					this.finish();
					return;
				}else if(noti_uri.contains("http://") || noti_uri.contains("https://")){
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(noti_uri));
	    			startActivity(myIntent);
	    			this.finish();
	    			return;
				}
				
	    		
			} catch (Exception e) {
				MdmHelper.logMessage(tag, "onCreate| catch:"+e.toString());
				// If anything fails while routing the link, the screen closes without showing the
				// dialog.
				nm.cancel(notiId);
				this.finish();
				return;
			}
			
    	}
    	
    		AlertDialog dialog=null;
    		AlertDialog.Builder builder = null;	
    		
	        builder = new AlertDialog.Builder(this);
	        
	        dialog = builder.setTitle(noti_title)
	        				.setIcon(R.mipmap.icon)
	        				.setMessage(noti_msg)
	                        .setPositiveButton(getString(R.string.lbl_confirm), 
	                            new DialogInterface.OnClickListener() { 
	                                public void onClick(DialogInterface dialog, int whichButton) { 
	                                	// Only notifications posted with id 444 bring the main app
	                                	// forward on confirm; for any other id the dialog just
	                                	// closes.
	                                	if(notiId == 444){
	                                		Intent intent = new Intent(MsgShow.this,CoviMobileApp.class);
	                                   	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
									                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	                                   	    startActivity(intent);
	                                   	}
	                                   	dialog.dismiss();
	                                   	finish();
        	                   
	                                } 
	                            }) 
	        				.show();
    	    
       }
}
