/*
 * A touch listener that turns gestures on a Sort_List row into a drag or a swipe. ACTION_DOWN
 * records the row under the finger and decides whether a drag starts. MOVE events shift the row
 * with translationY for a drag or translationX for a swipe. UP resets the translation and reports
 * a drop or a removal through the list's listeners. The list's own fields (dragEnabled,
 * dropListener, removeListener) are read on each event, and the position and row recorded on DOWN
 * stay in use until the next DOWN.
 */
package com.talvovex.floatify.sort;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch handling of a Sort_List: a touch on a row's drag handle drags the row, and the drop is
 * reported; with removal enabled, a sideways swipe of a third of the row's width removes it. Other
 * touches are left to the list, so taps and long presses still reach its listeners.
 */
public class Sort_Controller implements View.OnTouchListener {

    /** The drag starts when the finger moves after touching the handle. */
    public static final int ON_DRAG = 1;

    private final Sort_List list;
    private int handleId;
    private boolean removeEnabled, sortEnabled;
    /**
     * ON_DRAG is the only mode this code checks for; with any other value, no drag ever starts.
     */
    private int dragInitMode = ON_DRAG;

    /**
     * The adapter position under the last DOWN, or -1 when the touch was not over a row.
     */
    private int position = -1;
    private View row;
    private float downX, downY;
    private boolean dragging, swiping;

    public Sort_Controller(Sort_List list) {
        this.list = list;
    }

    public void setDragHandleId(int id) {
        handleId = id;
    }

    public void setRemoveEnabled(boolean enabled) {
        removeEnabled = enabled;
    }

    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        dragInitMode = mode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        int x = (int) e.getX(), y = (int) e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // pointToPosition returns -1 off any row. getChildAt needs an index among the
                // visible children, hence the subtraction of the first visible position.
                position = list.pointToPosition(x, y);
                row = position < 0 ? null : list.getChildAt(position - list.getFirstVisiblePosition());
                downX = x;
                downY = y;
                swiping = false;
                // A drag needs a row, sorting enabled on both this controller and the list,
                // ON_DRAG mode, and a touch inside the handle view.
                dragging = row != null && sortEnabled && list.dragEnabled && dragInitMode == ON_DRAG && onHandle(x, y);
                // The gesture is claimed only for a drag. Otherwise the list keeps the events, so
                // taps and long presses still work and a swipe can still be detected later.
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    row.setTranslationY(y - downY);
                    return true;
                }
                if (row != null && removeEnabled && !swiping) {
                    int slop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
                    // A swipe begins once the sideways move exceeds the touch slop and is larger
                    // than the vertical move. Once begun, it stays a swipe until UP or CANCEL.
                    swiping = Math.abs(x - downX) > slop && Math.abs(x - downX) > Math.abs(y - downY);
                    // The pending long press is cancelled, so a swipe does not also trigger the
                    // list's long-click.
                    if (swiping) list.cancelLongPress();
                }
                if (swiping) {
                    row.setTranslationX(x - downX);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    finish();
                    // The target row is found at the list's horizontal centre and the finger's
                    // height, so a finger resting on the row's edge still finds it.
                    int to = list.pointToPosition(list.getWidth() / 2, y);
                    // If no row is found, a point above the list (y < 0) drops at the first
                    // visible position, and anything else drops at the last item; for example, y =
                    // -10 gives getFirstVisiblePosition().
                    if (to < 0) to = y < 0 ? list.getFirstVisiblePosition() : list.getCount() - 1;
                    if (list.dropListener != null) list.dropListener.drop(position, to);
                    return true;
                }
                if (swiping) {
                    // The row must have moved more than a third of its width; for a 900 px row
                    // that is over 300 px. A shorter swipe just springs back.
                    boolean away = Math.abs(x - downX) > row.getWidth() / 3;
                    finish();
                    if (away && list.removeListener != null) list.removeListener.remove(position);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                finish();
                // A cancelled gesture reports nothing and leaves the event unclaimed.
                return false;
        }
        return false;
    }

    private boolean onHandle(int x, int y) {
        View handle = row.findViewById(handleId);
        if (handle == null) return false;
        Rect r = new Rect();
        handle.getDrawingRect(r);
        list.offsetDescendantRectToMyCoords(handle, r);
        // The handle's rectangle is mapped into the list's coordinates before it is tested against
        // the touch point.
        return r.contains(x, y);
    }

    /**
     * Only the translation and the gesture flags are reset. position and row are replaced on the
     * next DOWN.
     */
    private void finish() {
        if (row != null) {
            row.setTranslationX(0);
            row.setTranslationY(0);
        }
        dragging = swiping = false;
    }
}
