// Stand-in for ScrollingPagerIndicator (ru.tinkoff.scrollingpagerindicator), written for this
// app: dots under a horizontal RecyclerView, one per item, the current one in another colour.
package ru.tinkoff.scrollingpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * The current item is the first one completely visible (or, when none is, the first visible one)
 * in the RecyclerView's LinearLayoutManager. The dots are redrawn when the list scrolls or its
 * adapter's data changes.
 */
public class ScrollingPagerIndicator extends View {

    /**
     * Dot colours and sizes are fixed here and the XML attributes passed in are ignored, unlike
     * the library, which reads dot colours and size from those attributes.
     */
    private static final int DOT_COLOR = 0xFFBDBDBD;
    private static final int SELECTED_DOT_COLOR = Color.DKGRAY;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotSize;
    private final float spacing;
    private RecyclerView recyclerView;

    public ScrollingPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        dotSize = 6 * density;
        spacing = 8 * density;
    }

    /**
     * Follows the list's scrolling and the data of the adapter it has now.
     */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                invalidate();
            }
        });
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    requestLayout();
                    invalidate();
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    onChanged();
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    onChanged();
                }
            });
        }
        requestLayout();
        invalidate();
    }

    private int itemCount() {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return 0;
        }
        return recyclerView.getAdapter().getItemCount();
    }

    private int currentItem() {
        if (recyclerView == null || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return -1;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        return position != RecyclerView.NO_POSITION ? position : layoutManager.findFirstVisibleItemPosition();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This stub draws one dot per item with no upper limit, so the width grows with the item
        // count, unlike the library, which shows at most a set number of visible dots and scrolls
        // them.
        int width = Math.round(itemCount() * (dotSize + spacing)) + getPaddingLeft() + getPaddingRight();
        int height = Math.round(dotSize) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = itemCount();
        int current = currentItem();
        float step = dotSize + spacing;
        float x = (getWidth() - count * step) / 2f + step / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? SELECTED_DOT_COLOR : DOT_COLOR);
            canvas.drawCircle(x + i * step, y, dotSize / 2f, paint);
        }
    }

}
