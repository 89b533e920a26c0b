/*
 * Lets the user draw a new unlock pattern with the base set-pattern screen and passes the
 * resulting cells to PatternStore.save, the store that the confirm and unlock screens match
 * against.
 */
package com.norronia.mdm;

import android.content.Intent;
import android.os.Bundle;

import com.galrodex.lock.pattern.PatternView;
import com.galrodex.lock.pattern.SetPatternActivity;

import java.util.List;

public class ULPatternSetActivity  extends SetPatternActivity {

    @Override
    protected void onPatternSet(List<PatternView.Cell> pattern) {
        PatternStore.save(pattern, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String from = intent.getStringExtra("From");
    }
}
