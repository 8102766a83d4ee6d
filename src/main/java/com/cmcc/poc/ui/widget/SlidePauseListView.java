/*
 * Tracks one touch gesture at a time. ACTION_DOWN picks the row under the finger and closes any
 * other open row. A move that is mostly sideways and past the touch slop scrolls that row's
 * content by up to its delete button's width, and ACTION_UP or ACTION_CANCEL snaps the row fully
 * open or shut. Gestures that never turn sideways reach ListView unchanged. The scroll listener
 * pauses image loading during flings but not during slow scrolls.
 */
package com.cmcc.poc.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

/**
 * A list of SlideListItem rows: a sideways swipe slides a row open to show its delete button, and
 * image loading pauses while the list flings.
 */
public class SlidePauseListView extends ListView {
    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * Row under the current gesture; null when the finger lands outside any SlideListItem, which
     * makes the gesture an ordinary list touch.
     */
    private SlideListItem slideItem;
    /**
     * The one row currently slid open, or null when all rows are shut.
     */
    private SlideListItem openItem;
    private boolean sliding;

    public SlidePauseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
    }

    /** Slides the open row shut. */
    public void slideBack() {
        if (openItem != null) {
            openItem.scrollTo(0, 0);
            openItem = null;
        }
    }

    private int deleteWidth(SlideListItem item) {
        View delete = item.getBtnDelete();
        return delete == null ? 0 : delete.getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                sliding = false;
                // pointToPosition gives an adapter position, and subtracting the first visible
                // position turns it into a child index; when the touch is off every row,
                // getChildAt returns null.
                View child = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
                slideItem = child instanceof SlideListItem ? (SlideListItem) child : null;
                if (openItem != null && openItem != slideItem) {
                    slideBack();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = downX - ev.getX();
                // dx is positive when the finger moves left. Once sliding has started it
                // continues, even if the move turns vertical.
                if (slideItem != null && (sliding || (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)))) {
                    sliding = true;
                    int start = slideItem == openItem ? deleteWidth(slideItem) : 0;
                    // The drag starts from the button width when the row is already open and is
                    // clamped to 0 through that width. For example, with a 200-pixel button and an
                    // open row, a 50-pixel drag to the right gives 200 - 50 = 150.
                    slideItem.scrollTo((int) Math.max(0, Math.min(deleteWidth(slideItem), start + dx)), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (sliding) {
                    sliding = false;
                    // The row snaps open once it is past half the button width; for example, 120 >
                    // 200 / 2 opens it.
                    boolean open = slideItem.getScrollX() > deleteWidth(slideItem) / 2;
                    slideItem.scrollTo(open ? deleteWidth(slideItem) : 0, 0);
                    openItem = open ? slideItem : null;
                    // ListView receives a cancel copy of the event, so it drops the press it began
                    // on ACTION_DOWN and does not click the row.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
