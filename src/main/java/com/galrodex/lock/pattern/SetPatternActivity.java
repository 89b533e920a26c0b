/*
 * Runs a two-round pattern setup as a small state machine over Stage. Draw keeps the first
 * pattern, Confirm and ConfirmWrong compare each later pattern with it, and ConfirmCorrect
 * delivers it and closes the screen. PatternView events arrive through the PatternListener
 * methods, which move the stage. setStage then updates the message, the view and the result
 * together. The stage and the first pattern survive recreation through the saved-instance bundle.
 */
package com.galrodex.lock.pattern;

import android.os.Bundle;
import android.view.View;

import com.galrodex.lock.pincode.AccessibilityAnnouncer;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for a new pattern twice: the first drawing is kept, the second must match it. A match calls
 * onPatternSet and finishes with RESULT_OK; the left button cancels.
 */
public class SetPatternActivity extends BasePatternActivity implements PatternView.PatternListener {
    private Stage stage;
    private List<PatternView.Cell> firstPattern;

    /**
     * Each call rewrites the message, but announces it for accessibility only when the stage
     * really changes, so repeated wrong attempts are not announced again.
     */
    private void setStage(Stage newStage) {
        Stage oldStage = stage;
        stage = newStage;
        messageView.setText(newStage.titleRes);
        switch (stage) {
            case Draw:
            case Confirm:
                patternView.clearPattern();
                break;
            case ConfirmWrong:
                patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                // Marks the attempt as wrong. The view is cleared later through
                // clearPatternDelayed rather than at once.
                clearPatternDelayed();
                break;
            case ConfirmCorrect:
                // Subclasses receive firstPattern in onPatternSet, which the confirming drawing
                // has just equalled, before the result is set and the screen finishes.
                onPatternSet(firstPattern);
                setResult(RESULT_OK);
                finish();
                break;
        }

        if (oldStage != stage) {
            AccessibilityAnnouncer.announce(messageView, messageView.getText());
        }
    }

    @Override
    public void onPatternStart() {
        cancelClearPattern();
        // A new drawing always starts in Correct colours, even right after a wrong attempt.
        patternView.setDisplayMode(PatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternCleared() {
        cancelClearPattern();
    }

    @Override
    public void onPatternCellAdded(List<PatternView.Cell> pattern) {
    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {
        switch (stage) {
            case Draw:
                // Copied into a new list of its own, so firstPattern never shares the list passed
                // in.
                firstPattern = new ArrayList<>(pattern);
                setStage(Stage.Confirm);
                break;
            case Confirm:
            case ConfirmWrong:
                // Patterns match when they hold the same Cell instances in the same order.
                // ConfirmWrong keeps accepting new tries, so the user can retry without starting
                // over.
                setStage(pattern.equals(firstPattern) ? Stage.ConfirmCorrect : Stage.ConfirmWrong);
                break;
            default:
                // Reached for ConfirmCorrect, after which the activity has already called finish.
                throw new IllegalStateException("Unexpected stage " + stage + " when drawing the pattern.");
        }
    }

    /**
     * Hook for subclasses that does nothing here.
     */
    protected void onPatternSet(List<PatternView.Cell> pattern) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        patternView.setOnPatternListener(this);
        leftButton.setText(StringRes.pl_cancel);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        rightButton.setVisibility(View.GONE);

        // The saved stage is entered again through setStage, so the message and the view match it.
        // For example, a saved Confirm clears the view and shows the redraw prompt.
        Stage stage = Stage.Draw;
        if (savedInstanceState != null) {
            String patternBase64 = savedInstanceState.getString("pattern");
            if (patternBase64 != null) {
                firstPattern = PatternUtils.decodePattern(patternBase64);
            }
            // The stage is saved by ordinal, so reordering the enum changes what an existing saved
            // state restores to.
            stage = Stage.values()[savedInstanceState.getInt("stage")];
        }
        setStage(stage);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("stage", stage.ordinal());
        // firstPattern is null until the first drawing, so a state saved in Draw has no pattern
        // key.
        if (firstPattern != null) {
            outState.putString("pattern", PatternUtils.encodePattern(firstPattern));
        }
    }

    private enum Stage {
        Draw(StringRes.pl_draw_pattern),
        Confirm(StringRes.pl_redraw_pattern_to_confirm),
        ConfirmWrong(StringRes.pl_wrong_pattern),
        ConfirmCorrect(StringRes.pl_pattern_confirmed);

        public final int titleRes;

        Stage(int titleRes) {
            this.titleRes = titleRes;
        }
    }
}
