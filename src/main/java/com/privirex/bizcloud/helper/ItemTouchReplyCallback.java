package com.privirex.bizcloud.helper;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe-to-reply: a row dragged to the right by a quarter of its width and let go springs back
 * and onSwiped(viewHolder, ItemTouchHelper.RIGHT) is called; the row is never removed.
 */
public abstract class ItemTouchReplyCallback extends ItemTouchHelper.SimpleCallback {

    private boolean swipeBack = false;

    public ItemTouchReplyCallback() {
        super(0, ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    /**
     * Reports no swipe direction when the finger was lifted, so the row returns to its place.
     */
    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        if (swipeBack) {
            swipeBack = false;
            return 0;
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        float maxShift = viewHolder.itemView.getWidth() / 4f;
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            setTouchListener(recyclerView, viewHolder, dX >= maxShift);
        }
        super.onChildDraw(c, recyclerView, viewHolder, Math.min(dX, maxShift), dY, actionState, isCurrentlyActive);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setTouchListener(RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final boolean reply) {
        recyclerView.setOnTouchListener((v, event) -> {
            swipeBack = event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP;
            if (swipeBack) {
                recyclerView.setOnTouchListener(null);
                if (reply) onSwiped(viewHolder, ItemTouchHelper.RIGHT);
            }
            return false;
        });
    }
}
