/*
 * A ListView with one checked row, moved by moveControlledSelection and scrolled into view. After
 * its children are drawn, it paints a translucent rectangle over the checked row.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose selection is moved one row at a time by a controller, and drawn over its row.
 */
public class CustomSelectorListView extends ListView {

    private final Paint selectionPaint = new Paint();

    public CustomSelectorListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_SINGLE);
        selectionPaint.setColor(0x661E88E5);
    }

    /**
     * The first move selects the first row. Later moves go one row forward or back, and stop at
     * the ends of the list.
     */
    public void moveControlledSelection(boolean forward) {
        if (getCount() == 0) {
            return;
        }
        int position = getCheckedItemPosition();
        // With no row checked yet, either direction selects row 0. Otherwise the step is clamped,
        // so with 5 rows and row 4 checked, a forward move stays at 4.
        position = position == INVALID_POSITION ? 0 : Math.max(0, Math.min(getCount() - 1, position + (forward ? 1 : -1)));
        setItemChecked(position, true);
        smoothScrollToPosition(position);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The checked position minus the first visible one gives the child index. With no checked
        // row, or one that is off screen, the index is out of range, getChildAt returns null and
        // nothing is drawn.
        View row = getChildAt(getCheckedItemPosition() - getFirstVisiblePosition());
        if (row != null) {
            canvas.drawRect(row.getLeft(), row.getTop(), row.getRight(), row.getBottom(), selectionPaint);
        }
    }
}
