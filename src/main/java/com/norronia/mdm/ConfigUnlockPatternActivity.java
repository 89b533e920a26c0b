/*
 * Settings screen for pattern unlock: a switch turns it on or off, and a Change row, usable only
 * while it is on, reopens pattern setup. Turning it on also writes the PIN flag off and clears the
 * stored PIN, then launches setup marked From Setting. Turning it off clears the stored pattern.
 * Back is refused while the flag is on but no pattern is stored, for example when setup was left
 * unfinished.
 */
package com.norronia.mdm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ConfigUnlockPatternActivity extends BaseActivity {

    /**
     * A disabled LinearLayout does not run its click listener, so the Change row reacts only while
     * the pattern is on; the text colour dims it to match.
     */
    private void setPatternEnabled(boolean bEnable){
        LinearLayout lyPattern = findViewById(R.id.ly_pattern);
        TextView txtChange = findViewById(R.id.txt_change);
        if(bEnable) {
            lyPattern.setEnabled(true);
            txtChange.setTextColor(getResources().getColor(R.color.colorTextBlack));
        } else {
            lyPattern.setEnabled(false);
            txtChange.setTextColor(getResources().getColor(R.color.colorBackgroundBase));
        }
    }

    /**
     * Runs from both onCreate and onResume, so the switch and row follow the stored flag when
     * setup returns.
     */
    private void bindControls(){

        LinearLayout lyPattern = findViewById(R.id.ly_pattern);
        lyPattern.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {

                Intent ulPattern = new Intent(ConfigUnlockPatternActivity.this, ULPatternSetActivity.class);
                ulPattern.putExtra("From", "Change");
                startActivity(ulPattern);
            }
        });

        // On the first bind the checked state is restored before the listener is attached, so
        // restoring it does not launch setup. On later binds the switch already holds that state,
        // and setChecked notifies only on a change.
        SwitchCompat swUsePattern = findViewById(R.id.config_ul_pattern);
        boolean checked = preferences.getBoolean("config_ul_pattern", false);

        if(checked == true) {
            swUsePattern.setChecked(true);
            setPatternEnabled(true);
        } else {
            setPatternEnabled(false);
        }

        swUsePattern.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // commit writes synchronously, so the flag is stored before setup starts and before
            // onBackPressed reads it.
            preferences.edit().putBoolean("config_ul_pattern", isChecked).commit();
            if(isChecked == true){
                // Writing !isChecked here always stores false, so switching the pattern on leaves
                // the PIN flag off.
                preferences.edit().putBoolean("config_ul_pincode", !isChecked).commit();
                PinCodeStore.clear(ConfigUnlockPatternActivity.this);
            }

            if(isChecked == true) {
                setPatternEnabled(true);

                Intent ulPattern = new Intent(ConfigUnlockPatternActivity.this, ULPatternSetActivity.class);
                // From is Setting for first-time setup, against Change from the row.
                ulPattern.putExtra("From", "Setting");
                startActivity(ulPattern);

            } else {
                setPatternEnabled(false);
                PatternStore.clear(ConfigUnlockPatternActivity.this.getBaseContext());
            }

        } 
        });
    }




    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_config_unlock_pattern);

        bindControls();

    }

    @Override protected void onResume(){
        super.onResume();

        bindControls();

    }

    @Override public void onBackPressed() {
        boolean ulPattern = preferences.getBoolean("config_ul_pattern", false);
        boolean isSet = PatternStore.isSet(getBaseContext());
        // Flag on but nothing stored: stay on this screen and ask for a pattern.
        if(ulPattern && !isSet){
            Toast.makeText(ConfigUnlockPatternActivity.this, "패턴을 설정 해주세요.", Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }



}
