/*
 * Settings screen for PIN unlock: a switch turns it on or off, and a Change row, usable only while
 * it is on, reopens PIN setup. Turning it on also writes the pattern flag off and clears the
 * stored pattern, then launches setup marked From Setting. Turning it off clears the stored PIN.
 * Back is refused while the flag is on but no PIN is stored, for example when setup was left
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

public class ConfigUnlockPinCodeActivity extends BaseActivity {

    /**
     * A disabled LinearLayout does not run its click listener, so the Change row reacts only while
     * the PIN is on; the text colour dims it to match.
     */
    private void setPinCodeEnabled(boolean bEnable){
        LinearLayout lyPincode = findViewById(R.id.ly_pincode);
        TextView txtChange = findViewById(R.id.txt_change);
        if(bEnable) {
            lyPincode.setEnabled(true);
            txtChange.setTextColor(getResources().getColor(R.color.colorTextBlack));
        } else {
            lyPincode.setEnabled(false);
            txtChange.setTextColor(getResources().getColor(R.color.colorBackgroundBase));
        }
    }

    /**
     * Runs from both onCreate and onResume, so the switch and row follow the stored flag when
     * setup returns.
     */
    private void bindControls(){

        LinearLayout lyPincode = findViewById(R.id.ly_pincode);
        lyPincode.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {

                Intent ulPincode = new Intent(ConfigUnlockPinCodeActivity.this, ULPinCodeSetActivity.class);
                ulPincode.putExtra("From", "Change");
                startActivity(ulPincode);
            }
        });

        // On the first bind the checked state is restored before the listener is attached, so
        // restoring it does not launch setup. On later binds the switch already holds that state,
        // and setChecked notifies only on a change.
        SwitchCompat swUsePincode = findViewById(R.id.config_ul_pincode);
        boolean checked = preferences.getBoolean("config_ul_pincode", false);

        if(checked == true) {
            swUsePincode.setChecked(checked);
            setPinCodeEnabled(true);
        } else {
            setPinCodeEnabled(false);
        }

        swUsePincode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // commit writes synchronously, so the flag is stored before setup starts and before
            // onBackPressed reads it.
            preferences.edit().putBoolean("config_ul_pincode", isChecked).commit();
            if(isChecked == true){
                // Writing !isChecked here always stores false, so switching the PIN on leaves the
                // pattern flag off.
                preferences.edit().putBoolean("config_ul_pattern", !isChecked).commit();
                PatternStore.clear(ConfigUnlockPinCodeActivity.this);
            }

            if(isChecked == true) {
                setPinCodeEnabled(true);

                Intent ulPincode = new Intent(ConfigUnlockPinCodeActivity.this, ULPinCodeSetActivity.class);
                // From is Setting for first-time setup, against Change from the row.
                ulPincode.putExtra("From", "Setting");
                startActivity(ulPincode);

            } else {
                setPinCodeEnabled(false);
                PinCodeStore.clear(ConfigUnlockPinCodeActivity.this.getBaseContext());
            }

        } 
        });
    }




    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_config_unlock_pincode);

        bindControls();

    }

    @Override protected void onResume(){
        super.onResume();

        bindControls();

    }

    @Override public void onBackPressed() {
        boolean ulPincode = preferences.getBoolean("config_ul_pincode", false);
        boolean isSet = PinCodeStore.isSet(getBaseContext());

        // Flag on but nothing stored: stay on this screen and ask for a PIN.
        if(ulPincode && !isSet){
            Toast.makeText(ConfigUnlockPinCodeActivity.this, "비밀번호를 설정 해주세요.", Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }



}
