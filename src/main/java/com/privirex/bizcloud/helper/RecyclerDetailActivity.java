/*
 * Paged list screen that inflates the detail menu in place of the table menu. It also holds a lock
 * flag and a listener for lock toggles.
 */
package com.privirex.bizcloud.helper;

import android.view.Menu;

import androidx.core.content.ContextCompat;

import com.privirex.bizcloud.R;

public abstract class RecyclerDetailActivity extends RecyclerActivity {

    /**
     * Static, so it is shared by every instance, and each new instance resets it to locked.
     */
    protected static boolean isLocked;
    protected RecyclerDetailActivityListener listener;

    public RecyclerDetailActivity() {
        super();
        isLocked = true;
    }

    /**
     * Replaces any listener set before.
     */
    public void setListener(final RecyclerDetailActivityListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The rest repeats the base menu setup, so the detail menu must also contain both
        // navigation items for paging and saved button state to work.
        getMenuInflater().inflate(R.menu.table_details_display, menu);

        previousButton = menu.findItem(R.id.action_show_previous);
        previousIcon = ContextCompat.getDrawable(this, R.drawable.ic_action_back);

        nextButton = menu.findItem(R.id.action_show_next);
        nextIcon = ContextCompat.getDrawable(this, R.drawable.ic_action_forward);

        loadButtonState();

        return true;
    }

    public interface RecyclerDetailActivityListener {
        void onToggleLock(final boolean isLocked);
    }
}
