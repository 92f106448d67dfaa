/*
 * Makes a WebView act as a nested-scrolling child so a scrolling parent can share its vertical
 * drags. Every NestedScrollingChild call is delegated to one NestedScrollingChildHelper.
 * onTouchEvent starts a nested scroll on down and stops it on up, cancel or pointer changes. On
 * each move it offers the drag to the parent before and after the page's share, and shifts the
 * event by however far the view moved in the window, so WebView sees steady coordinates.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    private NestedScrollingChildHelper childHelper;
    private int lastMotionY;
    /**
     * Reused output array for the view's window shift, filled by the helper; index 1 is the
     * vertical shift.
     */
    private final int[] scrollOffset = new int[2];
    /**
     * Reused output array for what the parent consumed during pre-scroll; index 1 holds the
     * vertical amount.
     */
    private final int[] scrollConsumed = new int[2];
    /**
     * Sum of window shifts over the current gesture, reset on each ACTION_DOWN.
     */
    private int totalScrollOffset;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrolling();
    }

    private void initScrolling() {
        // The helper must exist before setNestedScrollingEnabled, which delegates to it.
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int y;
        boolean result = false;

        // The copy is taken before event is shifted below, so on moves shiftedEvent carries only
        // this event's shifts, not totalScrollOffset.
        MotionEvent shiftedEvent = MotionEvent.obtain(event);
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            totalScrollOffset = 0;
        }

        // The raw y is read before the offset is applied, so lastMotionY tracks unshifted touch
        // positions.
        y = (int) event.getY();
        event.offsetLocation(0, totalScrollOffset);

        // Actions not listed here, such as hover, leave result false and never reach WebView.
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                lastMotionY = y;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(event);
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopNestedScroll();
                result = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE: {
                // A positive delta means the finger moved up. Example: lastMotionY 500 and y 480
                // give 20.
                int deltaY = lastMotionY - y;

                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // If the parent consumes 12 of 20, the page keeps 8.
                    deltaY -= scrollConsumed[1];
                    shiftedEvent.offsetLocation(0, scrollOffset[1]);
                    totalScrollOffset += scrollOffset[1];
                }

                int oldY = getScrollY();
                lastMotionY = y - scrollOffset[1];
                // Only the top edge is clamped. Example: scrollY 5 with delta -8 gives 0, so
                // dyConsumed is -5 and dyUnconsumed -3, which goes to the parent. This figure is
                // computed here; the page itself scrolls only through WebView's handling of
                // shiftedEvent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    // Subtracting the shift keeps the next delta from counting the view's own
                    // window movement as finger motion.
                    lastMotionY -= scrollOffset[1];
                    shiftedEvent.offsetLocation(0, scrollOffset[1]);
                    totalScrollOffset += scrollOffset[1];
                }

                result = super.onTouchEvent(shiftedEvent);
                break;
            }
        }

        shiftedEvent.recycle();
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        // Start and stop both pass TYPE_TOUCH, so they act on the same nested scroll.
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
