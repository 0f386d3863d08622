/*
 * Stands in for antistatic.spinnerwheel.AbstractWheel (android-spinnerwheel, not served): a plain
 * vertical wheel. It keeps the current item, draws it with its neighbours from the adapter's item
 * views, moves one item per item height of vertical drag and tells its listeners of each change.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWheel extends View {
    /**
     * Fixed at three rows in this stub; the library's wheel lets the number of visible items be
     * set with setVisibleItems.
     */
    private static final int VISIBLE_ITEMS = 3;

    private AbstractWheelTextAdapter adapter;
    private final List<View> itemViews = new ArrayList<View>();
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private int currentItem;
    private int itemHeight = 1;
    private float dragStartY;
    private int dragStartItem;

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
        adapter = viewAdapter;
        itemViews.clear();
        for (int i = 0; i < adapter.getItemsCount(); i++)
            itemViews.add(adapter.getItem(i));
        // The new items may be fewer than the old ones.
        currentItem = Math.max(0, Math.min(currentItem, itemViews.size() - 1));
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** An index outside the adapter's items is ignored. */
    public void setCurrentItem(int index) {
        if (index < 0 || index >= itemViews.size() || index == currentItem)
            return;
        int old = currentItem;
        currentItem = index;
        invalidate();
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners))
            listener.onChanged(this, old, index);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        itemHeight = 1;
        for (View item : itemViews) {
            item.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            width = Math.max(width, item.getMeasuredWidth());
            itemHeight = Math.max(itemHeight, item.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        itemHeight = Math.max(1, (getMeasuredHeight() - getPaddingTop() - getPaddingBottom()) / VISIBLE_ITEMS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        for (int row = 0; row < VISIBLE_ITEMS; row++) {
            int index = currentItem - VISIBLE_ITEMS / 2 + row;
            if (index < 0 || index >= itemViews.size())
                continue;
            View item = itemViews.get(index);
            item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            item.layout(0, 0, width, itemHeight);
            int saved = canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + row * itemHeight);
            // Neighbours are dimmed so the current item stands out.
            canvas.saveLayerAlpha(0, 0, width, itemHeight, index == currentItem ? 255 : 100);
            item.draw(canvas);
            canvas.restoreToCount(saved);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null)
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                dragStartY = event.getY();
                dragStartItem = currentItem;
                return true;
            case MotionEvent.ACTION_MOVE:
            // In this stub the item steps straight along with the finger and stops where it is on
            // release; the library's wheel scrolls, flings and settles with animation.
            case MotionEvent.ACTION_UP:
                // Dragging up moves on to the next item, dragging down back to the previous one.
                int steps = Math.round((dragStartY - event.getY()) / itemHeight);
                setCurrentItem(Math.max(0, Math.min(dragStartItem + steps, itemViews.size() - 1)));
                return true;
            default:
                return true;
        }
    }
}
