/*
 * Base list screen that fetches table rows from the server, shows them in a RecyclerView and pages
 * through them with previous and next menu buttons. Every fetch goes through getFilteredAction,
 * which sends a row range (except for no-limit actions) followed by the current filter values. The
 * reply comes back in onActionComplete, which stores the raw text, sets the next button from the
 * row count and passes the text to the subclass's executeTask. A filter screen launched from the
 * menu returns new values and restarts at page 0. Page, button states, filters and, for paged
 * actions, the last result survive recreation.
 */
package com.privirex.bizcloud.helper;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.filter.FilterActivity;
import com.privirex.bizcloud.filter.FilterActivity.TableFilter;
import com.privirex.bizcloud.helper.ServerActionHelper.ServerAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

@SuppressWarnings("squid:S00107")
public abstract class RecyclerActivity extends BaseActivity {

    /**
     * Keys for the saved instance state bundle.
     */
    private static final String SAVE_KEY = "com.privirex.bizcloud.TableActivity.SAVE_KEY";
    private static final String CURRENT_PAGE_KEY = "com.privirex.bizcloud.TableActivity.CURRENT_PAGE_KEY";
    private static final String NEXT_BUTTON_KEY = "com.privirex.bizcloud.TableActivity.NEXT_BUTTON_KEY";
    private static final String PREVIOUS_BUTTON_KEY = "com.privirex.bizcloud.TableActivity.PREVIOUS_BUTTON_KEY";
    private static final String FILTER_KEY = "com.privirex.bizcloud.helper.RecyclerActivity.FILTER_KEY";

    /**
     * Rows per page; a reply with exactly this many rows is taken to mean another page may follow.
     */
    protected static final int PAGE_SIZE = 50;

    /**
     * Actions requested without the row-range parameters. They have no paging, and their results
     * are not written to the saved state.
     */
    private static final ServerAction[] SERVER_ACTION_NO_LIMIT = new ServerAction[]{
            ServerAction.HR_ELEAVE_TRANSACTION,
            ServerAction.POS_BRANCH_ITEM_SALES,
            ServerAction.POS_CATEGORY_BY_DETAIL,
            ServerAction.POS_ITEM_SALES_BY_TYPE,
            ServerAction.REPORT_ELEAVE_REPORT,
            ServerAction.REPORT_ELEAVE_EARN_REPORT,
            ServerAction.REPORT_LEAVE_REPORT,
            ServerAction.ELEAVE_LEAVE_CALENDAR,
            ServerAction.ECLAIM_CLAIM_LIST,
            ServerAction.ECLAIM_REPORT_SUMMARY,
            ServerAction.ECLAIM_REPORT_CLAIM_TYPE,
            ServerAction.MY_ATTENDANCE,
            ServerAction.CLOCK_IN_DETAIL,
            ServerAction.ATTENDANCE_SUMMARY,
            ServerAction.REPORT_UPL_REPORT,
            ServerAction.REPORT_ELEAVE_LEAVE_BALANCE_REPORT,
            ServerAction.REPORT_LOGIN_HISTORY
    };

    /**
     * Raw text of the last result. For paged actions it is saved with the instance state and
     * replayed in onResume.
     */
    private String mSaveData = "";

    protected RecyclerView mRecyclerView;

    protected MaterialProgressBar mProgressBar;

    /**
     * Zero-based page index; page 2 covers rows 101 to 150.
     */
    protected int mCurrentPage = 0;

    protected MenuItem previousButton;
    protected MenuItem nextButton;
    Drawable previousIcon;
    Drawable nextIcon;

    /**
     * Restored or default enable states, applied by loadButtonState once the menu items exist.
     */
    private boolean isPreviousEnabled;
    private boolean isNextEnabled;
    /**
     * Set when there is no saved state or no saved result, so the fetch happens once and not after
     * a restore that can replay the result.
     */
    private boolean isFirstCreate = false;

    /**
     * Registered in onCreate because registerForActivityResult must be called before the activity
     * is started.
     */
    private ActivityResultLauncher<Intent> showFilterLauncher;

    /**
     * Filter values in filterArray order, appended after the row range in every request.
     */
    protected ArrayList<String> filterValues;
    /**
     * Starts empty so the loops over it do nothing when the action defines no filters.
     */
    private TableFilter[] filterArray = new TableFilter[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // getString gives null when no result was saved, for example for no-limit actions.
            // That makes isFirstCreate true, so onResume fetches again.
            mSaveData = savedInstanceState.getString(SAVE_KEY);
            isFirstCreate = mSaveData == null;
            mCurrentPage = savedInstanceState.getInt(CURRENT_PAGE_KEY);
            isPreviousEnabled = savedInstanceState.getBoolean(PREVIOUS_BUTTON_KEY);
            isNextEnabled = savedInstanceState.getBoolean(NEXT_BUTTON_KEY);
            filterValues = savedInstanceState.getStringArrayList(FILTER_KEY);
        } else {
            isFirstCreate = true;
            isPreviousEnabled = false;
            isNextEnabled = false;
            filterValues = new ArrayList<>();
        }

        // Canceled or data-less results are ignored. Otherwise the stored result and page are
        // reset, and filterValues is rebuilt from the extras whose keys match filter tags. Tags
        // missing from the result are skipped.
        showFilterLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if(result.getResultCode() == RESULT_CANCELED || result.getData() == null) {
                return;
            }

            // Clearing the stored text keeps onResume, which follows a returned result, from
            // replaying the old rows.
            mSaveData = "";
            mCurrentPage = 0;
            // The menu may not be built yet when the result arrives.
            if(previousButton != null) {
                disableButton(previousButton);
            }

            filterValues = new ArrayList<>();

            for(TableFilter filter : filterArray) {
                if(result.getData().hasExtra(filter.tag)) {
                    System.out.println(result.getData().getStringExtra(filter.tag));
                    filterValues.add(result.getData().getStringExtra(filter.tag));
                }
            }

            getFilteredAction(filterValues);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        mRecyclerView = findViewById(android.R.id.list);

        mProgressBar = findViewById(R.id.progress_bar);

        // Filters are read on every resume; a null from getFilters keeps the array from before.
        if (mTableServerAction.getFilters() != null) {
            filterArray = mTableServerAction.getFilters();
        }

        // Replays the stored result, for example after recreation, instead of requesting it again.
        if (!TextUtils.isEmpty(mSaveData)) {
            executeTask(mSaveData);
        }

        // On first create the filter list is empty, so only the row range is sent.
        if (isFirstCreate) {
            getFilteredAction(filterValues);
            // Cleared so later resumes only replay the stored result and do not fetch again.
            isFirstCreate = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.table_display, menu);

        previousButton = menu.findItem(R.id.action_show_previous);
        previousIcon = ContextCompat.getDrawable(this, R.drawable.ic_action_back);

        nextButton = menu.findItem(R.id.action_show_next);
        nextIcon = ContextCompat.getDrawable(this, R.drawable.ic_action_forward);

        // Applies the saved or default enable states to the freshly inflated items.
        loadButtonState();

        return true;
    }

    /**
     * Both items must already be found; onCreateOptionsMenu calls this only after setting them.
     */
    void loadButtonState() {
        if (isPreviousEnabled) {
            enableButton(previousButton);
        } else {
            disableButton(previousButton);
        }

        if (isNextEnabled) {
            enableButton(nextButton);
        } else {
            disableButton(nextButton);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // The hardware menu key is reported as unhandled without passing it to the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_show_previous) {
            // Previous does nothing on page 0, and stepping back to page 0 greys the button.
            if (mCurrentPage > 0) {
                mCurrentPage--;
                if (mCurrentPage == 0) {
                    disableButton(previousButton);
                }
                getFilteredAction(filterValues);
            }
        } else if (id == R.id.action_show_next) {
            // Next has no upper bound here; it can only be tapped while enabled, which
            // onActionComplete allows only after a full page.
            mCurrentPage++;
            enableButton(previousButton);
            getFilteredAction(filterValues);
        } else if (id == R.id.action_show_top) {
            mRecyclerView.scrollToPosition(0);
        } else if (id == R.id.action_show_filter) {
            Intent intent = new Intent(this, FilterActivity.class);
            ArrayList<String> filterStringList = new ArrayList<>();

            // Only filters with a fragment are listed for the filter screen, while the current
            // values go along for it to prefill.
            for (TableFilter filter : filterArray) {
                if (filter.hasFragment) {
                    filterStringList.add(filter.tag);
                }
            }

            intent.putStringArrayListExtra("com.privirex.bizcloud.FilterActivity.FILTER_LIST", filterStringList);
            intent.putStringArrayListExtra("com.privirex.bizcloud.filter.FilterActivity.FILTER_VALUES", filterValues);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            showFilterLauncher.launch(intent);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if (!Arrays.asList(SERVER_ACTION_NO_LIMIT).contains(mTableServerAction)) {
            outState.putString(SAVE_KEY, mSaveData);
        }
        outState.putInt(CURRENT_PAGE_KEY, mCurrentPage);
        // If the menu was never created, both buttons are saved as disabled.
        outState.putBoolean(PREVIOUS_BUTTON_KEY, previousButton != null && previousButton.isEnabled());
        outState.putBoolean(NEXT_BUTTON_KEY, nextButton != null && nextButton.isEnabled());
        outState.putStringArrayList(FILTER_KEY, filterValues);

        super.onSaveInstanceState(outState);
    }

    /**
     * Greys the icon with a SRC_IN tint; the item is expected to have an icon.
     */
    private void disableButton(MenuItem item) {
        item.setEnabled(false);
        item.getIcon().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
    }

    private void enableButton(MenuItem item) {
        item.setEnabled(true);
        item.getIcon().clearColorFilter();
    }

    /**
     * Builds the request arguments: for page 2 they are "101" and "150", followed by each filter
     * value in order, while no-limit actions get only the filter values. The progress bar stays
     * visible until onActionComplete hides it.
     */
    protected void getFilteredAction(final List<String> filterList) {
        List<String> params = new ArrayList<>();

        if (!Arrays.asList(SERVER_ACTION_NO_LIMIT).contains(mTableServerAction)) {
            params.add(Integer.toString(mCurrentPage * PAGE_SIZE + 1));
            params.add(Integer.toString(mCurrentPage * PAGE_SIZE + PAGE_SIZE));
        }

        if (filterList != null) {
            params.addAll(filterList);
        }

        mServerActionHelper.getAction(mTableServerAction, params.toArray(new String[0]));

        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    protected abstract void executeTask(final String data);

    /**
     * Turns a position on the current page into a 1-based overall row number: page 2, position 0
     * gives 101.
     */
    protected int getIndex(final int position) {
        return mCurrentPage * PAGE_SIZE + position + 1;
    }

    @Override
    public void onActionComplete(final ServerAction serverAction, final String results, final boolean isSuccess) {
        super.onActionComplete(serverAction, results, isSuccess);

        // Replies for other actions are left to the superclass only.
        if (serverAction == mTableServerAction) {
            mSaveData = results;

            // Next starts disabled and is enabled only when the reply splits into exactly
            // PAGE_SIZE entries. For example, 50 rows enable it, while 37 rows mark the last page.
            if (nextButton != null) {
                disableButton(nextButton);
            }

            if (!TextUtils.isEmpty(results)) {
                String[] array = FormatHelper.splitLevel2InputString(results);

                if (array.length == PAGE_SIZE) {
                    if (nextButton != null) {
                        enableButton(nextButton);
                    }
                }
            }

            // Empty replies still reach executeTask, so the subclass can clear its list.
            executeTask(results);

            mProgressBar.setVisibility(View.GONE);
        }
    }
}
