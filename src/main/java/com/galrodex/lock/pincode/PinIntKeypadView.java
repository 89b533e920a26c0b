/*
 * Draws one keypad key, either a digit or an icon such as the back key, configured from styled
 * attributes. onDraw tags the view "keyboard_<n>" or "keyboard_back" and registers the view as its
 * own click listener. onClick parses the tag back into an int and forwards it to KeyClickListener.
 * A key therefore responds to clicks only after it has been drawn at least once.
 */
package com.galrodex.lock.pincode;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class PinIntKeypadView extends View implements View.OnClickListener {
    /**
     * -1 means no digit is drawn; the tag then becomes "keyboard_back".
     */
    private int number;
    private Drawable icon;
    private TextPaint textPaint;
    private float textWidth;
    private float textHeight;
    private KeyClickListener keyListener;

    public PinIntKeypadView(Context context) {
        this(context, null);
    }

    public PinIntKeypadView(Context context, AttributeSet attrs) {
        this(context, attrs, AttrRes.PinIntKeypadViewStyle);
    }

    /**
     * Attributes are read only when present, so number stays -1 and icon stays null otherwise.
     * recycle returns the TypedArray to the framework pool.
     */
    public PinIntKeypadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.number = -1;
        this.textPaint = new TextPaint();
        TypedArray a = this.getContext().obtainStyledAttributes(attrs, StyleableRes.PinIntKeypadView, defStyle, 0);
        if (a.hasValue(StyleableRes.PinIntKeypadView_pl_keypad_number)) {
            this.number = a.getInteger(StyleableRes.PinIntKeypadView_pl_keypad_number, 0);
        }

        if (a.hasValue(StyleableRes.PinIntKeypadView_pl_keypad_icon)) {
            this.icon = a.getDrawable(StyleableRes.PinIntKeypadView_pl_keypad_icon);
        }

        a.recycle();
    }

    public int dpToPx(float dp) {
        // Truncates toward zero: 10 dp at density 1.5 gives 15 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public int getNumber() {
        return this.number;
    }

    @Override
    public void onClick(View v) {
        int score = -1;
        // The tag comes from onDraw, so getTag is non-null only after the first draw.
        String tag = v.getTag().toString().replace("keyboard_", "");

        try {
            // "back" fails to parse and is swallowed, leaving score at -1, which
            // PinRoundView.updateInput treats as delete.
            score = Integer.parseInt(tag);
        } catch (Exception ignored) {
        }

        if (this.keyListener != null) {
            this.keyListener.onKeyClick(score);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The tag and listener are reapplied on every draw, so they follow the current number
        // after a setNumber call.
        this.setTag("keyboard_" + (this.number < 0 ? "back" : this.number));
        this.setOnClickListener(this);
        int paddingLeft = this.getPaddingLeft();
        int paddingTop = this.getPaddingTop();
        int paddingRight = this.getPaddingRight();
        int paddingBottom = this.getPaddingBottom();
        int contentWidth = this.getWidth() - paddingLeft - paddingRight;
        int contentHeight = this.getHeight() - paddingTop - paddingBottom;
        if (this.number > -1) {
            this.textPaint = new TextPaint();
            this.textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            this.textPaint.setTextAlign(Paint.Align.LEFT);
            this.textPaint.setTextSize(this.getResources().getDimension(DimenRes.pl_pinnumber_font_size));
            this.textWidth = this.textPaint.measureText("" + this.number);
            Paint.FontMetrics metrics = this.textPaint.getFontMetrics();
            this.textHeight = metrics.descent - metrics.ascent;
            // x centers the text: content width 100, no padding and text width 20 give x 40. y is
            // the baseline at the content bottom minus the text height: height 100 and text height
            // 30 give 70.
            canvas.drawText("" + this.number, (contentWidth + paddingLeft - this.textWidth) / 2.0F, paddingTop + contentHeight - this.textHeight, this.textPaint);
        }

        if (this.icon != null) {
            int width = this.getMeasuredWidth() - paddingLeft - paddingRight;
            int height = this.getMeasuredHeight() - paddingTop - paddingBottom;
            // Centers the icon in the measured content area: measured width 120 and icon width 40
            // give startX 40 and endX 80. Padding is subtracted from the size but not added to the
            // offset.
            int startX = (int) ((width - this.getResources().getDimension(DimenRes.pl_pinnumber_icon_size_width)) / 2.0F);
            int startY = (int) ((height - this.getResources().getDimension(DimenRes.pl_pinnumber_icon_size)) / 2.0F);
            int endX = (int) this.getResources().getDimension(DimenRes.pl_pinnumber_icon_size_width) + startX;
            int endY = (int) this.getResources().getDimension(DimenRes.pl_pinnumber_icon_size) + startY;
            this.icon.setBounds(startX, startY, endX, endY);
            this.icon.draw(canvas);
        }

    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
        this.invalidate();
        this.requestLayout();
    }

    public void setNumber(int number) {
        this.number = number;
        this.invalidate();
        this.requestLayout();
    }

    /**
     * Holds a single listener; a later call replaces the previous one.
     */
    public void setPinIntKeypadViewClickListener(KeyClickListener keyListener) {
        this.keyListener = keyListener;
    }

    public interface KeyClickListener {
        void onKeyClick(int digit);
    }
}
