/*
 * An ImageView whose background is a state list, rebuilt whenever the selected colour changes, and
 * whose onDraw adds one line of text over the image. The text comes from the android:text
 * attribute or from setTextToDisplay. The selected colour comes from a colour resource or, through
 * setPlayerIdx, from a table of deck colours. One optional listener hears of each size change both
 * before and after the view handles it.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that also draws a text, centred between its paddings. Its background shows the
 * selected state in the player's colour and the normal state in grey.
 */
public class CrossButton extends ImageView {

    public interface OnButtonSizeChangedListener {
        void onButtonSizeWillChange(int w, int h, int oldw, int oldh);

        void onButtonSizeHasChanged(int w, int h, int oldw, int oldh);
    }

    /**
     * The grey used for every state that is not selected.
     */
    private static final int NORMAL_COLOR = 0xFF424242;
    /**
     * The selected colours of the two decks. Other players use the colour given to the
     * constructor.
     */
    private static final int[] PLAYER_COLORS = {0xFF1565C0, 0xFFC62828};

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept so that setPlayerIdx can fall back to it for indexes outside the table.
     */
    private final int givenSelectedColor;
    private String textToDisplay = "";
    private OnButtonSizeChangedListener onButtonSizeChangedListener = null;

    public CrossButton(Context context, AttributeSet attrs) {
        this(context, attrs, com.facebook.ads.R.color.abc_search_url_text_pressed);
    }

    /**
     * @param selectedColorId the colour resource of the selected state
     */
    public CrossButton(Context context, AttributeSet attrs, int selectedColorId) {
        super(context, attrs);
        // Reads the standard text attribute from the layout, and a missing attribute leaves the
        // text empty.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        if (a.getText(0) != null) {
            textToDisplay = a.getText(0).toString();
        }
        a.recycle();
        givenSelectedColor = context.getResources().getColor(selectedColorId);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setClickable(true);
        setSelectedColor(givenSelectedColor);
    }

    private void setSelectedColor(int color) {
        StateListDrawable background = new StateListDrawable();
        // The selected state is added first because a state list uses the first state that
        // matches, and the empty state set matches every state.
        background.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(color));
        background.addState(new int[0], new ColorDrawable(NORMAL_COLOR));
        setBackground(background);
    }

    public void setPlayerIdx(int playerIdx) {
        // Index 0 or 1 picks a deck colour, while any other index, negative ones included, uses
        // the constructor's colour.
        setSelectedColor(playerIdx >= 0 && playerIdx < PLAYER_COLORS.length ? PLAYER_COLORS[playerIdx] : givenSelectedColor);
    }

    public void setTextToDisplay(String text) {
        textToDisplay = text == null ? "" : text;
        invalidate();
    }

    public String getTextToDisplay() {
        return textToDisplay;
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setOnButtonSizeChangedListener(OnButtonSizeChangedListener listener) {
        onButtonSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (onButtonSizeChangedListener != null) {
            onButtonSizeChangedListener.onButtonSizeWillChange(w, h, oldw, oldh);
        }
        super.onSizeChanged(w, h, oldw, oldh);
        if (onButtonSizeChangedListener != null) {
            onButtonSizeChangedListener.onButtonSizeHasChanged(w, h, oldw, oldh);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (textToDisplay.isEmpty()) {
            return;
        }
        // The text starts at 14 sp, converted to pixels with the scaled density so that it follows
        // the user's font size.
        float size = 14 * getResources().getDisplayMetrics().scaledDensity;
        textPaint.setTextSize(size);
        float available = getWidth() - getPaddingLeft() - getPaddingRight();
        float width = textPaint.measureText(textToDisplay);
        // A text wider than the room between the paddings is shrunk to fit.
        if (width > available && available > 0) {
            // The size shrinks in proportion: with 100 px of room and a text 140 px wide, 14 sp
            // becomes 10 sp. It shrinks only when the room is positive.
            textPaint.setTextSize(size * available / width);
        }
        float x = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f;
        // Ascent is negative and descent is positive, so subtracting their mean puts the middle of
        // the glyphs on the view's vertical centre.
        float y = getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2f;
        canvas.drawText(textToDisplay, x, y, textPaint);
    }
}
