/*
 * Draws a row of pinLength dots, filled for digits already entered and hollow-coloured for the
 * rest. The view keeps the entered digits in inputCode, which updateInput grows and shrinks.
 * Completion is detected in onDraw rather than in updateInput: after updateInput invalidates, a
 * draw with a full list in Correct or InputING mode passes the live list to PinCodeListener. Dot
 * positions come from onSizeChanged.
 */
package com.galrodex.lock.pincode;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

public class PinRoundView extends View {

    private String TAG = "PinRoundView";
    private int pinLength;
    private final Paint dotPaint;
    private float startX;
    private float centerY;
    private float dotSpacing;
    private int dotSize;
    private PinRoundView.DisplayMode displayMode;
    private PinCodeListener pinCodeListener;
    /**
     * Passed directly to the listener, so a listener must copy it before reset clears it.
     */
    private ArrayList<Integer> inputCode;

    public PinRoundView(Context context) {
        this(context, null);
    }

    public PinRoundView(Context context, AttributeSet attrs) {
        this(context, attrs, AttrRes.PinRoundViewStyle);
    }

    public PinRoundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.pinLength = 4;
        this.dotPaint = new Paint();
        this.dotSize = 0;
        this.displayMode = PinRoundView.DisplayMode.Correct;
        TypedArray a = this.getContext().obtainStyledAttributes(attrs, StyleableRes.PinRoundView, defStyle, 0);
        // Defaults to 4 when the attribute is absent.
        this.pinLength = a.getInteger(StyleableRes.PinRoundView_pl_pincode_length, 4);
        this.dotSize = this.getResources().getDimensionPixelSize(DimenRes.pl_pinround_dot_size);
        a.recycle();
        this.dotPaint.setAntiAlias(true);
        this.dotPaint.setDither(true);
        inputCode = new ArrayList<>();
    }

    private int getDotColor(boolean isHoloDot) {
        // Positions not yet entered use the background colour; entered ones use the primary dark
        // colour.
        return this.getResources().getColor(isHoloDot ? ColorRes.colorBackgroundBase : ColorRes.colorPrimaryDark);
    }

    private void drawDot(Canvas canvas, float centerX, float centerY, float radius, boolean isHoloDot, float alpha) {
        this.dotPaint.setColor(this.getDotColor(isHoloDot));
        this.dotPaint.setAlpha((int) (alpha * 255.0F));
        canvas.drawCircle(centerX, centerY, radius, this.dotPaint);
    }

    private float getDotCenterX(int index) {
        // Worked example: dotSize 20 and pinLength 4 give spacing 50. In a 300 px view with no
        // padding, startX is 50, so dot 0 is centered at 75 and dot 3 at 225.
        return this.startX + this.getPaddingLeft() + index * this.dotSpacing + this.dotSpacing / 2.0F;
    }

    public interface PinCodeListener {
        void onPinCodeEntered(ArrayList<Integer> code);
    }

    public enum DisplayMode {
        Correct,
        InputING,
        Wrong
    }

    private void clearInput() {
        inputCode.clear();
        // Returning to Correct lets a later full entry trigger the listener again.
        displayMode = PinRoundView.DisplayMode.Correct;
        this.invalidate();
    }

    private float getCenterYForRow() {
        return this.getPaddingTop() + this.centerY;
    }

    private int getInputCodeLength() {
        return inputCode.size();
    }


    public void setPinCodeListener(PinCodeListener pinCodeListener) {
        this.pinCodeListener = pinCodeListener;
    }

    public void reset() {
        this.clearInput();
    }

    /**
     * -1 removes the last digit and is ignored when the list is empty. Other values are ignored
     * once pinLength digits are entered. invalidate leads to onDraw, which is where completion is
     * reported.
     */
    public void updateInput(int code) {
        Log.e(TAG, "notifyPinCodeChange");
        int inputLength = this.getInputCodeLength();
        if (code == -1) {  //delete
            if (inputLength <= 0)
                return;
            this.inputCode.remove(inputCode.size() - 1);
        } else {  //input
            if (inputLength >= pinLength)
                return;
            this.inputCode.add(code);
        }
        invalidate();
    }

    public PinRoundView.DisplayMode getDisplayMode() {
        return displayMode;
    }

    public int getLength() {
        return pinLength;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < pinLength; i++) {
            // Dot i is drawn hollow when i >= entered count, so the first N dots are filled.
            // dotSize / 2 is integer division, so 15 gives radius 7.
            this.drawDot(canvas, this.getDotCenterX(i), this.getCenterYForRow(), dotSize / 2, i >= getInputCodeLength(), 1.0F);
        }
        // Fires on every draw while the list is full and the mode is not Wrong;
        // PinCodeSetActivity's setStage resets the list, which stops it. pinCodeListener must be
        // set before a full entry is drawn.
        if ((this.displayMode == DisplayMode.Correct || this.displayMode == DisplayMode.InputING) && this.getInputCodeLength() == pinLength) {
            pinCodeListener.onPinCodeEntered(this.inputCode);
        }

    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        // The total row width is always ten dot sizes, whatever pinLength is. startX uses int
        // division, so an odd remainder such as 101 gives 50.
        int dotsWidth = this.dotSize * 10;
        this.dotSpacing = (float) dotsWidth / pinLength;
        this.centerY = (yNew - this.getPaddingTop() - this.getPaddingBottom()) / 2.0F;
        this.startX = (xNew - this.getPaddingLeft() - this.getPaddingRight() - dotsWidth) / 2;
    }


    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        this.invalidate();
    }


    public void setInputEnabled(boolean inputEnabled) {

    }

    /**
     * Recomputes spacing with the current size and redraws; digits already entered beyond the new
     * length are not trimmed.
     */
    public void setLength(int length) {
        this.pinLength = length;
        this.onSizeChanged(this.getWidth(), this.getHeight(), this.getWidth(), this.getHeight());
        this.invalidate();
    }
}
