/*
 * Shows an app-lock settings menu with one row for a PIN and one for a pattern. Each row says
 * whether that method is on, according to the shared preferences, and tapping it opens that
 * method's own settings screen. Leaving with Back is refused until at least one method is on.
 */
package com.norronia.mdm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ConfigUnlockActivity extends BaseActivity {

    TextView titleView = null;
    TextView summaryView = null;


    /**
     * Reads config_ul_pincode and config_ul_pattern, both defaulting to false, so a fresh install
     * shows both as off. The title and summary fields are reused for the pattern row once the PIN
     * row is filled.
     */
    private void refreshSummaries(){
        titleView = findViewById(R.id.config_pincode_title);
        titleView.setText("비밀번호");
        summaryView = findViewById(R.id.config_pincode_summary);
        boolean checked = preferences.getBoolean("config_ul_pincode", false);
        if(checked == true) {
            summaryView.setText("사용");
        } else {
            summaryView.setText("사용 안함");
        }

        LinearLayout lyPinCode = findViewById(R.id.ly_pincode);
        // Each call replaces the row's click listener, so repeated refreshes leave one handler per
        // row.
        lyPinCode.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {

            Intent mainIntent = new Intent(ConfigUnlockActivity.this, ConfigUnlockPinCodeActivity.class);
            startActivity(mainIntent);
        }
        });


        titleView = findViewById(R.id.config_pattern_title);
        titleView.setText("패턴");
        summaryView = findViewById(R.id.config_pattern_summary);
        
        checked = preferences.getBoolean("config_ul_pattern", false);
        if(checked == true) {
            summaryView.setText("사용");
        } else {
            summaryView.setText("사용 안함");
        }

        LinearLayout lyPattern = findViewById(R.id.ly_pattern);
        lyPattern.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

                Intent mainIntent = new Intent(ConfigUnlockActivity.this, ConfigUnlockPatternActivity.class);
                startActivity(mainIntent);
            }
        });


    }





  @Override protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_config_unlock);

    refreshSummaries();
  }

  @Override protected void onResume() {
    super.onResume();

    // Re-reads both flags after returning from a per-method screen that may have changed them. On
    // first launch this runs right after the call in onCreate.
    refreshSummaries();

  }

  @Override public void onBackPressed() {
    log("onBackPressed");
    boolean ulPattern = preferences.getBoolean("config_ul_pattern", false);
    boolean ulPincode = preferences.getBoolean("config_ul_pincode", false);

    // Without the super call the activity stays open, and a toast asks the user to set an app
    // lock.
    if(ulPattern || ulPincode) {
        super.onBackPressed();
    } else {
        Toast.makeText(ConfigUnlockActivity.this, "앱 잠금을 설정하세요.", Toast.LENGTH_SHORT).show();
    }


  }



}
