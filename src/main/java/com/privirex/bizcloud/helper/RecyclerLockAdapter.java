/*
 * Base list adapter that starts locked and keeps an isLocked flag; the detail activity updates it
 * through onToggleLock, and subclasses decide how rows respond when locked.
 */
package com.privirex.bizcloud.helper;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base recycler adapter to handle lock toggle
 */
public abstract class RecyclerLockAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements View.OnClickListener, RecyclerDetailActivity.RecyclerDetailActivityListener {

    protected boolean isLocked = true;

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onToggleLock(boolean locked) {
        isLocked = locked;
    }
}
