package com.talvovex.floatify.sort;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged by their handle to a new place and, when removal is enabled,
 * swiped away. It only reports, in adapter positions; the callers move or remove the data.
 */
public class Sort_List extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    DropListener dropListener;
    RemoveListener removeListener;
    Sort_Controller controller;
    boolean dragEnabled = true;

    public Sort_List(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setFloatViewManager(Sort_Controller controller) {
        this.controller = controller;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }
}
