/*
 * Supplies the shared shell for screens built on it: setContentView wraps each subclass layout in
 * a base drawer layout with a toolbar, a left list of menu rows and a right list of user
 * shortcuts. The menu comes from the server as HTML and is cached in SharedPreferences.
 * generateMenuNew flattens it into folder, sub-folder and command rows, whose target screens come
 * from the MenuNavigation label-to-class map and whose icons come from HeaderIcon's map. Shortcuts
 * live in one list that the activity and ShortcutAdapter share; they are restored from preferences
 * in setContentView and written back in onPause. A subclass must call super.onCreate before
 * setContentView(int), and setContentView(int) must run before onResume, because each step reads
 * fields the one before it fills; server replies for the menu and the contact list come back
 * through onActionComplete.
 */
package com.privirex.bizcloud.helper;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.privirex.bizcloud.AccountListActivity;
import com.privirex.bizcloud.IncomeStatementActivity;
import com.privirex.bizcloud.InventoryListActivity;
import com.privirex.bizcloud.MainActivity;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.ReceiptActivity;
import com.privirex.bizcloud.SurveillanceActivity;
import com.privirex.bizcloud.activity.ActivityListActivity;
import com.privirex.bizcloud.activity.CaseListActivity;
import com.privirex.bizcloud.activity.CaseNewActivity;
import com.privirex.bizcloud.activity.CaseTypeActivity;
import com.privirex.bizcloud.activity.EventCategoryActivity;
import com.privirex.bizcloud.activity.EventListActivity;
import com.privirex.bizcloud.activity.NewEventActivity;
import com.privirex.bizcloud.activity.NewTaskActivity;
import com.privirex.bizcloud.activity.QuotationListActivity;
import com.privirex.bizcloud.activity.QuotationNewActivity;
import com.privirex.bizcloud.activity.ServiceCaseListActivity;
import com.privirex.bizcloud.activity.ServiceCaseNewActivity;
import com.privirex.bizcloud.activity.ServiceRecordListActivity;
import com.privirex.bizcloud.activity.ServiceRecordNewActivity;
import com.privirex.bizcloud.activity.TaskListActivity;
import com.privirex.bizcloud.contacts.ContactListActivity;
import com.privirex.bizcloud.contacts.NewContactActivity;
import com.privirex.bizcloud.contacts.TransactionHistoryActivity;
import com.privirex.bizcloud.eclaim.ApplyClaimActivity;
import com.privirex.bizcloud.eclaim.ClaimTypeActivity;
import com.privirex.bizcloud.eclaim.EclaimApprovalListActivity;
import com.privirex.bizcloud.eclaim.EclaimListActivity;
import com.privirex.bizcloud.eclaim.EclaimReportClaimTypeActivity;
import com.privirex.bizcloud.eclaim.EclaimReportSummaryActivity;
import com.privirex.bizcloud.eclaim.MyEclaimActivity;
import com.privirex.bizcloud.eleave.ApplyLeaveActivity;
import com.privirex.bizcloud.eleave.ClaimLeaveActivity;
import com.privirex.bizcloud.eleave.ClaimLeaveListActivity;
import com.privirex.bizcloud.eleave.LeaveApprovalActivity;
import com.privirex.bizcloud.eleave.LeaveCalendarActivity;
import com.privirex.bizcloud.eleave.LeaveClaimApprovalActivity;
import com.privirex.bizcloud.eleave.LeaveHistoryActivity;
import com.privirex.bizcloud.eleave.LeavePolicyActivity;
import com.privirex.bizcloud.eleave.LeaveTypeActivity;
import com.privirex.bizcloud.employee.AttendanceListActivity;
import com.privirex.bizcloud.employee.AttendanceSummaryActivity;
import com.privirex.bizcloud.employee.AttendanceTypeActivity;
import com.privirex.bizcloud.employee.ClockInDetailActivity;
import com.privirex.bizcloud.employee.EmployeeAttendanceSummaryActivity;
import com.privirex.bizcloud.employee.EmployeeListActivity;
import com.privirex.bizcloud.employee.EmployeeTypeActivity;
import com.privirex.bizcloud.employee.LocationActivity;
import com.privirex.bizcloud.employee.MemoListActivity;
import com.privirex.bizcloud.employee.MyAttendanceActivity;
import com.privirex.bizcloud.employee.MyWorkDayActivity;
import com.privirex.bizcloud.employee.PersonalPayrollActivity;
import com.privirex.bizcloud.employee.SalesTargetActivity;
import com.privirex.bizcloud.employee.YearsOfServicesActivity;
import com.privirex.bizcloud.file.FileListActivity;
import com.privirex.bizcloud.file.HandbookActivity;
import com.privirex.bizcloud.file.UploadFileActivity;
import com.privirex.bizcloud.hr.CompanyEventActivity;
import com.privirex.bizcloud.hr.IncomeListActivity;
import com.privirex.bizcloud.hr.LeaveTransactionActivity;
import com.privirex.bizcloud.hr.WorkPatternActivity;
import com.privirex.bizcloud.item.BarcodeSetupActivity;
import com.privirex.bizcloud.item.ItemCategoryActivity;
import com.privirex.bizcloud.item.ItemGroupActivity;
import com.privirex.bizcloud.item.ItemListActivity;
import com.privirex.bizcloud.item.ItemOnHandSummaryActivity;
import com.privirex.bizcloud.item.ItemSerialNumberActivity;
import com.privirex.bizcloud.item.ItemSetActivity;
import com.privirex.bizcloud.item.ItemTypeActivity;
import com.privirex.bizcloud.item.ItemUnitActivity;
import com.privirex.bizcloud.membership.AffiliateItemActivity;
import com.privirex.bizcloud.membership.AffiliateModelActivity;
import com.privirex.bizcloud.membership.MembershipCategoryActivity;
import com.privirex.bizcloud.pos.posreport.PosBranchItemSalesActivity;
import com.privirex.bizcloud.pos.posreport.PosCategoryActivity;
import com.privirex.bizcloud.pos.posreport.PosCategoryByDetailActivity;
import com.privirex.bizcloud.pos.posreport.PosCustomerActivity;
import com.privirex.bizcloud.pos.posreport.PosItemActivity;
import com.privirex.bizcloud.pos.posreport.PosItemSalesByTypeActivity;
import com.privirex.bizcloud.pos.posreport.PosPaymentTypeActivity;
import com.privirex.bizcloud.pos.posreport.PosProfitActivity;
import com.privirex.bizcloud.pos.posreport.PosServiceByActivity;
import com.privirex.bizcloud.pos.posreport.PosServiceByDetailActivity;
import com.privirex.bizcloud.pos.posreport.PosZReportActivity;
import com.privirex.bizcloud.receivables.CreditNoteActivity;
import com.privirex.bizcloud.receivables.DebitNoteActivity;
import com.privirex.bizcloud.receivables.TransactionSummaryActivity;
import com.privirex.bizcloud.receivables.cashSales.CashSalesActivity;
import com.privirex.bizcloud.receivables.cashSales.SummaryActivity;
import com.privirex.bizcloud.receivables.deliveryOrder.DeliveryOrderActivity;
import com.privirex.bizcloud.receivables.deliveryOrder.ServiceDeliveryRecordActivity;
import com.privirex.bizcloud.receivables.invoice.InvoiceItemReportActivity;
import com.privirex.bizcloud.receivables.invoice.InvoiceListActivity;
import com.privirex.bizcloud.receivables.reports.AgingSummaryActivity;
import com.privirex.bizcloud.receivables.reports.PriceHistoryActivity;
import com.privirex.bizcloud.receivables.reports.StatementAccountActivity;
import com.privirex.bizcloud.receivables.salesOrder.ItemReportActivity;
import com.privirex.bizcloud.receivables.salesOrder.OutstandingActivity;
import com.privirex.bizcloud.receivables.salesOrder.SalesOrderActivity;
import com.privirex.bizcloud.receivables.salesOrder.SalespersonReportActivity;
import com.privirex.bizcloud.receivables.salesReport.CustomerSalesReportActivity;
import com.privirex.bizcloud.receivables.salesReport.SalesPaymentTypeActivity;
import com.privirex.bizcloud.receivables.salesReport.SalesReportActivity;
import com.privirex.bizcloud.receivables.salesReport.SalesReportDetailActivity;
import com.privirex.bizcloud.receivables.salesReport.SalesSummaryActivity;
import com.privirex.bizcloud.report.EleaveEarnReportActivity;
import com.privirex.bizcloud.report.EleaveLeaveBalanceReportActivity;
import com.privirex.bizcloud.report.EleaveReportActivity;
import com.privirex.bizcloud.report.EleaveUplReportActivity;
import com.privirex.bizcloud.report.LeaveReportActivity;
import com.privirex.bizcloud.report.LoginHistoryReportActivity;
import com.privirex.bizcloud.settings.SettingsActivity;
import com.privirex.bizcloud.vendor.VendorListActivity;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * A subclass that overrides onActionComplete without calling super leaves the server's MENU and
 * CONTACT_LIST replies unhandled, so a fresh menu never reaches the drawer and contactList is
 * never filled.
 */
public abstract class BaseActivity extends AppCompatActivity implements ServerActionHelper.OnActionCompleteListener {
    public static final String SAVE_KEY = "com.privirex.bizcloud.DetailFragment.SAVED_DATA";
    public static final String INPUT_KEY = "com.privirex.bizcloud.BaseActivity.INPUT_KEY";
    /**
     * Milliseconds for the two slide animations that showMenu starts.
     */
    private static final int ANIMATION_DURATION = 250;

    protected ActionBar mActionBar;
    protected DrawerLayout mDrawerLayout;
    /**
     * Both titles are set from the activity title in setContentView; the drawer listener switches
     * between them as the drawer closes and opens.
     */
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;
    private ActionBarDrawerToggle mDrawerToggle;
    protected RecyclerView mDrawerList;
    protected SharedPreferences mSharedPreferences;
    /**
     * Left drawer adapter in accordion mode. onResume fills it from the cached menu, or
     * onActionComplete fills it from a fresh reply, so setContentView must have created it before
     * onResume runs.
     */
    private BaseAdapter mDrawerAdapter;
    private List<BaseAdapter.Item> mMenuList;
    /**
     * The same list object ShortcutAdapter holds, so an entry added here or removed in the adapter
     * changes what onPause saves.
     */
    protected List<ShortcutItem> mShortcutItems;
    protected CustomExpandableListView mDrawerShortcuts;
    private ShortcutAdapter mShortcutAdapter;
    private DrawerLayout mFullLayout;
    private FrameLayout mContentFrame;
    private NavigationView mNavigationView;
    /**
     * True while the navigation view is off screen. showMenu and hideMenu flip it, and
     * toggleNavigationMenu reads it; it starts true to match initNavigationMenu moving the view
     * off screen.
     */
    private boolean isHide = true;
    /**
     * The two maps are filled only by the MenuNavigation and HeaderIcon enum constructors, each
     * keyed by a label plus a trailing "~~1". Calling either enum's static lookup method loads
     * that enum first, so its entries are in place before the first lookup.
     */
    private final static Map<String, Class<? extends Activity>> mMenuNameToClassMap = new HashMap<>();
    private final static Map<String, Integer> mMenuNameToIconMap = new HashMap<>();

    protected ServerActionHelper mServerActionHelper;
    protected ProgressBar mProgressBar;
    protected ServerActionHelper.ServerAction mTableServerAction;


    /**
     * Shows the "body" extra of each local broadcast as a long toast; it only receives between the
     * registration in onResume and the unregistration in onPause.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(BaseActivity.this, intent.getStringExtra("body"), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent so the base layout can become the window's root. The subclass
        // layout is then attached inside its content frame, so subclass views sit inside the
        // drawer shell.
        mFullLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_base, null);
        mContentFrame = mFullLayout.findViewById(R.id.content_frame);
        getLayoutInflater().inflate(layoutResID, mContentFrame, true);
        // findViewById can only find views from either layout after this call, which is why the
        // toolbar, drawer and lists are looked up below it.
        super.setContentView(mFullLayout);

        // Set the Action Bar to the view defined in toolbar.xml
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // Makes the toolbar the action bar, so getSupportActionBar below returns it and taps on
        // its home icon reach onOptionsItemSelected.
        setSupportActionBar(toolbar);

        mActionBar = getSupportActionBar();

        // Title and Drawer Title are set to the activity title
        mTitle = mDrawerTitle = getTitle();

        // Link the DrawerLayout to the variable mDrawerLayout
        mDrawerLayout = findViewById(R.id.drawer_layout);

        // The drawer toggle links the mDrawerLayout and the mActionBar, managing the animation for the app icon as the user slides the drawer in and out
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                if (mActionBar != null) mActionBar.setTitle(mTitle);
                // Invalidating the options menu makes onPrepareOptionsMenu run again after each
                // drawer transition.
                supportInvalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (mActionBar != null) mActionBar.setTitle(mDrawerTitle);
                supportInvalidateOptionsMenu();
            }
        };

        // Get the navigation menu
        initNavigationMenu();

        // Link the drawerlayout to the togglebutton
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        mMenuList = new ArrayList<>();
        // Tapping a row opens its target screen through onMenuItemSelected. The adapter gets its
        // rows later, in onResume or onActionComplete.
        mDrawerAdapter = new BaseAdapter(this, (view, item) -> onMenuItemSelected(item));
        mDrawerAdapter.setMode(BaseAdapter.MODE_ACCORDION);
        // Reads saved shortcuts through mSharedPreferences, which onCreate sets, so this must run
        // after super.onCreate.
        mShortcutItems = getShortcutItems();
        mShortcutAdapter = new ShortcutAdapter(mShortcutItems);

        mDrawerList = findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(mDrawerAdapter);
        // A RecyclerView shows no rows until it has a layout manager; this one lays the menu rows
        // out in a single vertical list.
        mDrawerList.setLayoutManager(new LinearLayoutManager(this));

        mDrawerShortcuts = findViewById(R.id.right_drawer);
        // The right drawer shows each shortcut as a group row of the expandable adapter, between a
        // header row and a hint row.
        mDrawerShortcuts.setAdapter(mShortcutAdapter);

        // With home enabled, tapping the toolbar's home icon sends android.R.id.home to
        // onOptionsItemSelected, which slides the navigation view in or out.
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
    }

    /**
     * Get the navigation view and move it off screen
     */
    private void initNavigationMenu() {
        mNavigationView = findViewById(R.id.navigation_view);
        // Posted so it runs after layout; before layout getWidth returns 0 and the view would not
        // move. Shifting it left by its own full width puts it off screen, matching isHide's
        // starting value of true.
        mNavigationView.post(() -> mNavigationView.setTranslationX(-mNavigationView.getWidth()));
    }

    /**
     * Navigate to new Activity depends on clicked menu item
     *
     * @param item for the true Intent
     */
    private void onMenuItemSelected(BaseAdapter.Item item) {
        // A row with no target class opens nothing when tapped.
        if (item.getAction() != null)
            startActivity(new Intent(BaseActivity.this, item.getAction()));
    }

    /**
     * Slides the menu view left by its own width and the content back to 0 at the same time. It
     * returns the menu's animator, which has already started.
     */
    public ObjectAnimator hideMenu(View menuView, View contentView) {
        isHide = true;

        ObjectAnimator animator = ObjectAnimator.ofFloat(menuView, "translationX", -menuView.getWidth());
        animator.setDuration(300);
        animator.start();

        ObjectAnimator animatorContent = ObjectAnimator.ofFloat(contentView, "translationX", 0);
        animatorContent.setDuration(300);
        animatorContent.start();

        return animator;
    }

    /**
     * Moves the menu view to 0 and pushes the content right by the menu's width, so the menu
     * appears beside the content rather than over it. Example: with a 280 px wide menu, the menu
     * ends at translationX 0 and the content at 280.
     */
    public ObjectAnimator showMenu(View menuView, View contentView) {
        isHide = false;

        ObjectAnimator animator = ObjectAnimator.ofFloat(menuView, "translationX", 0);
        animator.setDuration(ANIMATION_DURATION);
        animator.start();

        ObjectAnimator animatorContent = ObjectAnimator.ofFloat(contentView, "translationX", menuView.getWidth());
        animatorContent.setDuration(ANIMATION_DURATION);
        animatorContent.start();

        return animator;
    }

    /** Adds the drawer entry as a shortcut opening its screen; the right drawer shows it at once. */
    boolean addShortcut(BaseAdapter.Item item) {
        ShortcutItem shortcutItem = new ShortcutItem(item.getTitle(), new Intent(this, item.getAction()));
        // ShortcutItem equality compares names only, so a second entry with the same title is not
        // added even if it opens a different screen. The method returns true either way.
        if (!mShortcutItems.contains(shortcutItem)) mShortcutItems.add(shortcutItem);
        mShortcutAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Rebuilds the list from the string getShortcutString saved: the stored text is split into
     * entries, each entry into a name and an Intent URI, and the URI goes through Intent.parseUri.
     * An entry whose URI fails to parse is logged and dropped, and the remaining entries still
     * load.
     */
    private List<ShortcutItem> getShortcutItems() {
        String savedShortcutString = mSharedPreferences.getString(getString(R.string.saved_shortcuts), "");
        List<ShortcutItem> shortcutItems = new ArrayList<>();
        String[] shortcutStrings = FormatHelper.splitLevel2InputString(savedShortcutString);
        for (String shortcutString : shortcutStrings) {
            String[] shortcutValues = FormatHelper.splitInputString(shortcutString);
            try {
                // Index 0 is the name and index 1 the URI, the order ShortcutItem.toString writes
                // them in; flag 0 here matches the toUri(0) used there.
                shortcutItems.add(new ShortcutItem(shortcutValues[0], Intent.parseUri(shortcutValues[1], 0)));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return shortcutItems;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView and onResume both need these two fields, so a subclass must call
        // super.onCreate before setContentView(int).
        mServerActionHelper = new ServerActionHelper(this);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

    }
    /**
     * Static, so every screen built on this class shares it for the life of the process. The first
     * onResume in the process drops the cached menu to force one fresh download, and later screens
     * reuse the cache.
     */
    private static boolean sRefreshMenu = true;

    @Override
    protected void onResume() {
        super.onResume();
        // The action string must match the one used by the sender of these broadcasts exactly, or
        // no message reaches this receiver. Registered on every resume, as onPause unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.privirex.bizcloud.helper.BizCloudFirebaseMessagingService.INTENT_FILTER_MESSAGE"));
        if (sRefreshMenu) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.remove(getString(R.string.saved_menu));
            editor.apply();
            sRefreshMenu = false;
        }
        // An empty cache, either just cleared above or still empty after an empty MENU reply,
        // triggers a server request. The reply arrives in onActionComplete, which caches it and
        // fills the drawer.
        String menuString = mSharedPreferences.getString(getString(R.string.saved_menu), "");
        if (TextUtils.isEmpty(menuString)) {
            // Sends the saved username and password; a missing value goes as an empty string.
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.MENU,
                    mSharedPreferences.getString(getString(R.string.saved_username), ""),
                    mSharedPreferences.getString(getString(R.string.saved_password), ""));
        } else {
            // A cached menu is parsed again on each resume, so the drawer is rebuilt without a
            // network call.
            mDrawerAdapter.setItems(generateMenuNew(menuString));
        }
        // Looked up on each resume; findViewById returns null if neither layout has a progress_bar
        // view.
        mProgressBar = findViewById(R.id.progress_bar);
        // The contact list is requested on every resume, and the shared contactList is replaced
        // when the reply arrives.
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.CONTACT_LIST);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // syncState uses mDrawerToggle, which exists only if setContentView(int) ran during
        // onCreate.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Open or close the Navigation Drawer when toggle button is clicked
        if (item.getItemId() == android.R.id.home) toggleNavigationMenu();
        // The home tap is not passed to mDrawerToggle. toggleNavigationMenu slides the navigation
        // view instead, and the item still goes on to super.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks the direction from isHide, so successive calls alternate between showing and hiding.
     * Both animations move the navigation view and the content frame found in setContentView.
     */
    protected void toggleNavigationMenu() {
        if (isHide) {
            showMenu(mNavigationView, mContentFrame);
        } else {
            hideMenu(mNavigationView, mContentFrame);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Shortcuts are saved on every pause, so additions and deletions made while the screen was
        // in front persist even if no later callback runs.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(getString(R.string.saved_shortcuts), getShortcutString());
        editor.apply();
        // Paired with the registration in onResume, so broadcast toasts only appear while this
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Writes each shortcut in its toString form and joins the entries with "(^|^)".
     * getShortcutItems splits this back, so the joiner and the "~~" inside toString must match the
     * separators FormatHelper splits on. An empty list gives an empty string.
     */
    private String getShortcutString() {
        List<String> shortcutStrings = new ArrayList<>();
        for (ShortcutItem shortcutItem : mShortcutItems) {
            shortcutStrings.add(shortcutItem.toString());
        }
        return TextUtils.join("(^|^)", shortcutStrings);
    }

    /**
     * Flattens the nested HTML menu into one list in display order: each top-level entry is
     * followed by its sub-entries, and each sub-entry by its own children. Sub-folders with no
     * child that opens a screen are dropped.
     */
    protected List<BaseAdapter.Item> generateMenuNew(String menuString) {
        Document document = Jsoup.parse(menuString);
        // Jsoup returns matches in document order, so first() is the first entry of the outermost
        // list, and generateItems walks its siblings to collect the rest of the top level.
        Elements allMenu = document.select("ul>li");
        List<BaseAdapter.Item> menuList = generateItems(allMenu.first());
        // Walks backwards so that inserting children right after entry i-1 leaves the entries
        // still to be visited, at lower indices, where they were. Example: with top-level [A, B],
        // B's children go in at index 2, giving [A, B, b1]; then A's children go in at index 1,
        // giving [A, a1, B, b1].
        for (int i = menuList.size(); i > 0; --i) {
            BaseAdapter.Item item = menuList.get(i - 1);
            // Children are tagged as commands and labelled with this top-level title as their
            // parent. generateItems keeps only sub-folders and rows with a known target class.
            List<BaseAdapter.Item> subMenuList = generateItems(item.getElement().select("ul>li").first(), item.getTitle(), NavigationMenuType.COMMAND);
            for (int j = subMenuList.size(); j > 0; --j) {
                BaseAdapter.Item subMenuItem = subMenuList.get(j - 1);
                if (subMenuItem.getElement() == null) continue;
                // Grandchildren also carry the top-level title as their parent, not the
                // sub-folder's title, and are tagged as sub-commands.
                List<BaseAdapter.Item> subSubMenuList = generateItems(subMenuItem.getElement().select("ul>li").first(), item.getTitle(), NavigationMenuType.SUBCOMMAND);

                // Set as soon as any grandchild has a target class; the loop stops at the first
                // one it finds.
                boolean hasAction = false;
                for (BaseAdapter.Item subSubMenuItem : subSubMenuList) {
                    if (subSubMenuItem.getAction() != null) {
                        hasAction = true;
                        break;
                    }
                }
                // A sub-folder stays only if at least one child opens a screen, and then its
                // children follow it; otherwise it is removed at j-1, which shifts only rows
                // already handled. A command's children are inserted after it unconditionally.
                if (subMenuItem.getItemType() == BaseAdapter.SUBFOLDER) {
                    if (hasAction) subMenuList.addAll(j, subSubMenuList);
                    else subMenuList.remove(j - 1);
                } else {
                    subMenuList.addAll(j, subSubMenuList);
                }
            }
            // Inserts the finished sub-list right after the top-level entry at i-1.
            menuList.addAll(i, subMenuList);
        }
        return menuList;
    }

    /**
     * Builds top-level folder rows from an entry and all its following siblings; a null start
     * gives an empty list. Each entry's first link text is split into a title at index 0 and an id
     * at index 1, and the full text is the key for its icon.
     */
    private List<BaseAdapter.Item> generateItems(Element element) {
        List<BaseAdapter.Item> items = new ArrayList<>();
        Elements menuElements = new Elements();
        while (element != null) {
            menuElements.add(element);
            element = element.nextElementSibling();
        }
        for (Element menuElementItem : menuElements) {
            Elements menuLinkElements = menuElementItem.select("a[href]");
            // List items without a link are skipped rather than turned into blank rows.
            if (menuLinkElements.first() == null) continue;
            String menuString = menuLinkElements.first().ownText();
            String[] menuStringValues = FormatHelper.splitInputString(menuString);
            // Text whose second part is missing or not an integer throws here, and this method
            // does not catch the exception.
            int id = Integer.parseInt(menuStringValues[1]);
            String title = menuStringValues[0];
            // getIconFromName returns -1 when HeaderIcon has no entry for the full text.
            BaseAdapter.Item menuItem = new BaseAdapter.Item(id, title, HeaderIcon.getIconFromName(menuString), true, menuElementItem, NavigationMenuType.FOLDER);
            items.add(menuItem);
        }
        return items;
    }

    /**
     * Builds rows under a parent title. An entry with exactly one link gets the given entryType;
     * one with more becomes a sub-folder, because select also counts links in nested entries. The
     * target class is looked up by the full link text.
     */
    private List<BaseAdapter.Item> generateItems(Element element, String parent, NavigationMenuType entryType) {
        List<BaseAdapter.Item> items = new ArrayList<>();
        Elements menuElements = new Elements();
        while (element != null) {
            menuElements.add(element);
            element = element.nextElementSibling();
        }

        for (Element menuElementItem : menuElements) {
            Elements menuLinkElements = menuElementItem.select("a[href]");

            if (menuLinkElements.first() == null) continue;
            String menuString = menuLinkElements.first().ownText();
            String[] menuStringValues = FormatHelper.splitInputString(menuString);
            int id = Integer.parseInt(menuStringValues[1]);
            String title = menuStringValues[0];
            BaseAdapter.Item menuItem;
            // Example: a list item whose link text is "Invoice List~~1759~~1" and which has no
            // nested links becomes a row of entryType with InvoiceListActivity as its target,
            // since MenuNavigation registered that exact key.
            menuItem = new BaseAdapter.Item(id, parent, title, HeaderIcon.getIconFromName(menuString), (menuLinkElements.size() == 1 ? entryType : NavigationMenuType.SUBFOLDER), menuElementItem, MenuNavigation.getClassFromName(menuString));

            // Rows that are neither sub-folders nor linked to a known screen are dropped, so menu
            // entries without a matching class never appear.
            if (menuItem.getItemType() == NavigationMenuType.SUBFOLDER.getValue() || menuItem.getAction() != null) {
                items.add(menuItem);
            }
        }

        return items;
    }

    private List<NavigationItem> generateNavigationItems(Element element, Boolean trimEmpty) {
        List<NavigationItem> navigationItems = new ArrayList<>();
        Elements menuElements = new Elements();
        while (element != null) {
            menuElements.add(element);
            element = element.nextElementSibling();
        }
        for (Element menuElementItem : menuElements) {
            Elements menuLinkElements = menuElementItem.select("a[href]");
            if (menuLinkElements.first() == null) continue;
            String menuString = menuLinkElements.first().ownText();
            Class<?> className = MenuNavigation.getClassFromName(menuString);
            NavigationItem menuItem = new NavigationItem(menuString.split("~~")[0], menuElementItem);
            if (className != null) {
                menuItem.setIntent(new Intent(BaseActivity.this, className));
            }


            navigationItems.add(menuItem);
        }
        return navigationItems;
    }

    /**
     * Hide keyboard
     */
    protected void hideKeyboard() {
        // Does nothing when no view has focus, because the window token is taken from the focused
        // view.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Static and shared by every screen. It is null until the first CONTACT_LIST reply, and each
     * reply replaces it with a new list.
     */
    protected static List<Customer> contactList;

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {

        switch (serverAction) {
            case MENU:
                // An empty menu reply leaves the cache empty, so the next onResume asks the server
                // again.
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(this, "Error. Empty Menu.", Toast.LENGTH_SHORT).show();
                    break;
                }
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putString(getString(R.string.saved_menu), result);
                editor.apply();
                // Caches the raw HTML before parsing it, so later resumes rebuild the drawer from
                // preferences without a request.
                mDrawerAdapter.setItems(generateMenuNew(result));
                mDrawerAdapter.notifyItemRangeChanged(0, mDrawerAdapter.getItemCount());
                break;
            case CONTACT_LIST:
                contactList = new ArrayList<>();
                String contactArray[] = FormatHelper.splitLevel2InputString(result);
                // A record needs more than five fields or it is skipped; index 5 gives the id and
                // index 3 the name.
                for (int i = 0; i < contactArray.length; i++) {
                    String valueArray[] = FormatHelper.splitInputString(contactArray[i]);
                    if (valueArray.length > 5) {
                        // The address is not read from the record. It is built from the record's
                        // position counted from 1, and skipped records still count. Example: the
                        // third record, i = 2, gets "address03"; the tenth gets "address010".
                        Customer customer = new Customer(valueArray[5], valueArray[3], "address0" + (i + 1));
                        contactList.add(customer);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Immutable contact entry built in onActionComplete; its constructor is package-private, so
     * only code in this package can create one.
     */
    public static class Customer {
        private final String customer_uuid;
        private final String customer;
        private final String address;

        Customer(String uuid, String customer, String address) {
            this.customer_uuid = uuid;
            this.customer = customer;
            this.address = address;
        }

        public String getCustomer_uuid() {
            return customer_uuid;
        }

        public String getCustomer() {
            return customer;
        }

        public String getAddress() {
            return address;
        }
    }

    /**
     * Shows the shortcuts as childless groups, with a bold header row first and an italic hint row
     * last, so the group count is the list size plus 2. Example: 3 shortcuts give 5 groups,
     * positions 1 to 3 show list indices 0 to 2 and position 4 is the hint. An empty list still
     * shows the header and the hint.
     */
    class ShortcutAdapter extends BaseExpandableListAdapter {
        /**
         * Holds the list it was given, not a copy, so changes made through the activity or through
         * this adapter show up in both.
         */
        private final List<ShortcutItem> mShortcutItems;

        ShortcutAdapter(List<ShortcutItem> shortcutItems) {
            mShortcutItems = shortcutItems;
        }

        @Override
        public int getGroupCount() {
            return mShortcutItems.size() + 2;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Takes a list index, not a displayed position; getGroupView subtracts 1 for the
            // header row before calling it.
            return mShortcutItems.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            ShortcutItem shortcutItem;
            // Position 0 is the header and the last position is the hint; every other position
            // shows the stored shortcut one place earlier in the list.
            if (groupPosition == 0) {
                shortcutItem = new ShortcutItem("SHORTCUTS", null);
            } else if (groupPosition == getGroupCount() - 1) {
                shortcutItem = new ShortcutItem("Long press menu items to add. " +
                        "Long press shortcuts to delete.", null);
            } else {
                shortcutItem = (ShortcutItem) getGroup(groupPosition - 1);
            }

            // A reused view keeps the listeners and typeface of the row it showed before, so both
            // are reset below for every row, including the header and the hint.
            if (convertView == null) {
                convertView = getLayoutInflater()
                        .inflate(R.layout.drawer_menu_item, parent, false);
            }

            // Header and hint rows are built with a null intent, and clearing the listeners stops
            // a recycled view from opening or deleting a shortcut from those rows.
            if (shortcutItem.getIntent() == null) {
                convertView.setOnClickListener(null);
                convertView.setOnLongClickListener(null);
            } else {
                convertView.setOnClickListener(v -> startActivity(shortcutItem.getIntent()));
                convertView.setOnLongClickListener(v -> {
                    // Deletion waits for confirmation: only the positive button removes the entry.
                    // Since the list is shared, onPause then saves the list without it.
                    new AlertDialog.Builder(v.getContext())
                            .setTitle("Delete Shortcut?")
                            .setNegativeButton(android.R.string.no, null)
                            .setPositiveButton(android.R.string.yes,
                                    (dialog, which) -> {
                                        // Group 0 is the header, so shortcuts start at group 1
                                        mShortcutItems.remove(groupPosition - 1);
                                        mShortcutAdapter.notifyDataSetChanged();
                                    }).show();

                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;

                });
            }


            TextView headerTextView = convertView
                    .findViewById(R.id.drawer_menu_item_text);

            headerTextView.setText(shortcutItem.getName());
            if (groupPosition == 0) {
                headerTextView.setTypeface(Typeface.DEFAULT_BOLD);
            } else if (groupPosition == getGroupCount() - 1) {
                headerTextView.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
            } else {
                headerTextView.setTypeface(Typeface.DEFAULT);
            }

            return convertView;

        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }

    /**
     * Pairs a display name with the Intent it opens. Header and hint rows use a null intent and
     * are only created in getGroupView, never stored in the list.
     */
    protected static class ShortcutItem {
        private final String name;
        private final Intent intent;

        ShortcutItem(String name, Intent intent) {
            this.name = name;
            this.intent = intent;
        }

        String getName() {
            return name;
        }

        Intent getIntent() {
            return intent;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ShortcutItem that = (ShortcutItem) o;
            // Equality and hash use the name alone, so contains in addShortcut treats two
            // shortcuts with the same title as one.
            return Objects.equals(name, that.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name);
        }

        @NonNull
        @Override
        public String toString() {
            // Written as the name, "~~" and the intent's URI, the form getShortcutItems parses
            // back. Calling this on an item with a null intent throws a NullPointerException.
            return name + "~~" + intent.toUri(0);
        }
    }

    /*
     * Headers Icons
     *
     */
    enum HeaderIcon {
        /**
         * Maps menu labels to drawable icons. Lookups pass the full link text, so each constant's
         * label is registered with a trailing "~~1"; ADMIN, for example, is stored under
         * "Admin~~20~~1".
         */
        ADMIN("Admin~~20", R.drawable.ic_action_admin),
        FILE("File~~3088", R.drawable.ic_action_file),
        MESSENGER("Messenger~~1333", R.drawable.ic_action_messenger),
        OMNI_CHANNEL("Omni Channel~~1333", R.drawable.ic_action_omni_channel),
        CONTACTS("Contacts~~1853", R.drawable.ic_action_contacts),
        CREDIT("Credit~~2785", R.drawable.ic_action_credit),
        ACTIVITY("Activity~~203", R.drawable.ic_action_activity),
        QUOTATION("Quotation~~435", R.drawable.ic_action_quotation),
        EVENTS("Events~~493", R.drawable.ic_action_events),
        CASES("Cases~~1289", R.drawable.ic_action_cases),
        TASKS("Tasks~~1229", R.drawable.ic_action_tasks),
        SERVICES("Services~~2945", R.drawable.ic_action_services),
        ELEAVE("e-Leave~~1411", R.drawable.ic_action_eleave),
        LEAVE_SETTING("Leave Setting~~2803", R.drawable.ic_action_setup),
        ECLAIM("e-Claim~~1191", R.drawable.ic_action_eclaim),
        ECLAIM_SETTING("e-Claim Setting~~2913", R.drawable.ic_action_setup),
        PRODUCTION("Production~~2636", R.drawable.ic_action_production),
        MEMBERSHIP("Membership~~1327", R.drawable.ic_action_membership),
        MEMBERS("Members~~1339", R.drawable.ic_action_members),
        RECURRENCE("Recurrence~~1327", R.drawable.ic_action_recurrence),
        RECURRENCE_RECURRENCE("Recurrence~~1339", R.drawable.ic_action_recurrence),
        AFFILIATE_MODEL("Affiliate Model~~2447", R.drawable.ic_action_affiliate_model),
        EMPLOYEE("Employee~~1095", R.drawable.ic_action_employee),
        PAYROLL("Payroll~~2261", R.drawable.ic_action_payroll),
        INFO("Info~~3602", R.drawable.ic_info),
        ATTENDANCE("Attendance~~2257", R.drawable.ic_action_attendance),
        EMPLOYEE_REPORT("Report~~1413", R.drawable.ic_action_report),
        VENDOR("Vendor~~1671", R.drawable.ic_action_vendor),
        LEDGER("Ledger~~154", R.drawable.ic_action_ledger),
        CHART_OF_ACCOUNT("Chart of Account~~2439", R.drawable.ic_action_chart_of_account),
        FINANCIAL_STATEMENT("Financial Statement~~365", R.drawable.ic_action_financial_statement),
        PAYABLES("Payables~~1293", R.drawable.ic_action_payables),
        RECEIVABLES("Receivables~~1629", R.drawable.ic_action_receivables),
        SALES_ORDER("Sales Order~~1745", R.drawable.ic_action_sales_order),
        DELIVERY_ORDER("Delivery Order~~1753", R.drawable.ic_action_delivery_order),
        INVOICE("Invoice~~1757", R.drawable.ic_action_invoice),
        CASH_SALES("Cash Sales~~2566", R.drawable.ic_action_cash_sales),
        CREDIT_NOTE("Credit Note~~2541", R.drawable.ic_action_note),
        DEBIT_NOTE("Debit Note~~1871", R.drawable.ic_action_note),
        RECEIVABLES_REPORTS("Reports~~1767", R.drawable.ic_action_report),
        SALES_REPORT("Sales Report~~2734", R.drawable.ic_action_sales_report),
        ITEM("Item~~159", R.drawable.ic_action_item),
        LOCATION("Location~~2309", R.drawable.ic_action_location),
        ITEM_SETUP("Setup~~2873", R.drawable.ic_action_setup),
        ITEM_ITEM("Item~~201", R.drawable.ic_action_item_item),
        POS("P.O.S~~187", R.drawable.ic_action_pos),
        POINT_OF_SALES("Point Of Sales~~423", R.drawable.ic_action_point_of_sales),
        POS_REPORT("POS Report~~2791", R.drawable.ic_action_report),
        HR("HR~~337", R.drawable.ic_action_hr),
        COMPANY_SETTING("Company Setting~~2171", R.drawable.ic_action_company_setting),
        PAYROLL_SETTING("Payroll Setting~~2263", R.drawable.ic_action_payroll),
        WORK_PATTERN("Work Pattern~~2281", R.drawable.ic_action_work_pattern),
        ELEAVE_TRANSACTION("eLeave Transaction~~2679", R.drawable.ic_action_eleave_transaction),
        REPORT("Report~~905", R.drawable.ic_action_report),;

        HeaderIcon(String menuName, int icon) {
            // Each constructor runs once, when the enum is first used, so the shared map is filled
            // before getIconFromName's first lookup. If two constants had the same label, the
            // later one's icon would replace the earlier one's.
            mMenuNameToIconMap.put(String.format("%s~~1", menuName), icon);
        }

        static int getIconFromName(String menuName) {
            Integer value = mMenuNameToIconMap.get(menuName);
            // Unknown text returns -1 instead of a drawable id.
            return value != null ? value : -1;
        }
    }

    /**
     * Menu Number Enum
     */
    public enum MenuNavigation {
        /**
         * Maps each menu label to the screen it opens. As with HeaderIcon, the stored key is the
         * label plus "~~1", so HOME answers to "Home~~2614~~1". Several labels share one screen;
         * Logout and Edit Password, for example, both open SettingsActivity.
         */
        HOME("Home~~2614", MainActivity.class),
        SETTINGS("Logout~~2317", SettingsActivity.class),
        EDIT_PASSWORD("Edit Password~~2453", SettingsActivity.class),
        RECEIPT("Receipt List~~186", ReceiptActivity.class),
        FILE_FILE_LIST("File List~~3089", FileListActivity.class),
        FILE_HANDBOOK("e-Handbook~~3336", HandbookActivity.class),
        FILE_UPLOAD_FILE("Upload File~~3090", UploadFileActivity.class),
        CONTACTS_LIST_ALL("Contact List All~~1855", ContactListActivity.class),
        CONTACTS_NEW_CONTACT("New Contact~~1857", NewContactActivity.class),
        CONTACT_TRANSACTION_HISTORY("Transaction History~~2709", TransactionHistoryActivity.class),
        ACTIVITY_NEW_QUOTATION("New Quotation~~2149", QuotationNewActivity.class),
        ACTIVITY_QUOTATION_LIST("Quotation List~~437", QuotationListActivity.class),
        ACTIVITY_NEW_EVENT("New Event~~20999999999999999", NewEventActivity.class),
        ACTIVITY_EVENT_LIST("Event List~~2105", EventListActivity.class),
        ACTIVITY_EVENT_CATEGORY("Event Category~~537", EventCategoryActivity.class),
        ACTIVITY_NEW_CASE("New Case~~2159", CaseNewActivity.class),
        ACTIVITY_CASE_LIST("Case List~~2153", CaseListActivity.class),
        ACTIVITY_CASE_TYPE("Case Type~~2684", CaseTypeActivity.class),
        ACTIVITY_NEW_TASK("New Task~~209799999999999999", NewTaskActivity.class),
        ACTIVITY_TASK_LIST("Task List~~2095", TaskListActivity.class),
        ACTIVITY_ACTIVITY_LIST("Activity List~~3338", ActivityListActivity.class),
        ACTIVITY_CALENDAR("Activity Calendar~~2805", LeaveCalendarActivity.class),
        ACTIVITY_NEW_SERVICE_CASE("New Service Case~~2949", ServiceCaseNewActivity.class),
        ACTIVITY_SERVICE_CASE_LIST("Service Case List~~2947", ServiceCaseListActivity.class),
        ACTIVITY_NEW_SERVICE_RECORD("New Service Record~~3120", ServiceRecordNewActivity.class),
        ACTIVITY_SERVICE_RECORD_LIST("Service Record List~~3121", ServiceRecordListActivity.class),
        ELEAVE_LEAVE_HISTORY("Application History~~1077", LeaveHistoryActivity.class),
        ELEAVE_LEAVE_POLICY("Leave Policy~~1479", LeavePolicyActivity.class),
        ELEAVE_CLAIM_LEAVE("Claim Leave~~3314", ClaimLeaveActivity.class),
        ELEAVE_CLAIM_LEAVE_LIST("Claim Leave List~~3316", ClaimLeaveListActivity.class),
        ELEAVE_APPLY_LEAVE("Apply Leave~~1425", ApplyLeaveActivity.class),
        ELEAVE_LEAVE_CALENDAR("Leave Calendar~~1099", LeaveCalendarActivity.class),
        ELEAVE_LEAVE_APPROVAL("Leave Approval~~1079", LeaveApprovalActivity.class),
        ELEAVE_LEAVE_TYPE("Leave Type~~1111", LeaveTypeActivity.class),
        ELEAVE_LEAVE_CLAIM_APPROVAL("Leave Claim Approval~~3480", LeaveClaimApprovalActivity.class),
        ECLAIM_MY_ECLAIM("My e-Claim~~1551", MyEclaimActivity.class),
        ECLAIM_APPLY_CLAIM("Apply Claim~~2957", ApplyClaimActivity.class),
        ECLAIM_CLAIM_TYPE("e-Claim Type~~2955", ClaimTypeActivity.class),
        ECLAIM_LIST("e-Claim List~~2981", EclaimListActivity.class),
        ECLAIM_APPROVAL_LIST("e-Claim Approval~~1741", EclaimApprovalListActivity.class),
        ECLAIM_REPORT_SUMMARY("Summary~~3464", EclaimReportSummaryActivity.class),
        ECLAIM_REPORT_CLAIM_TYPE("Claim Type~~3466", EclaimReportClaimTypeActivity.class),
        MEMBERSHIP_CATEGORY("Recurrence Category~~643", MembershipCategoryActivity.class),
        MEMBERSHIP_AFFILIATE_MODEL("Affiliate Model List~~1991", AffiliateModelActivity.class),
        MEMBERSHIP_AFFILIATE_ITEM("Affiliate Item List~~2451", AffiliateItemActivity.class),
        EMPLOYEE_LIST("Employee List~~1097", EmployeeListActivity.class),
        EMPLOYEE_TYPE("Employee Type~~1005", EmployeeTypeActivity.class),
        EMPLOYEE_PERSONAL_PAYROLL("Personal Payroll~~3122", PersonalPayrollActivity.class),
        EMPLOYEE_ATTENDANCE_SUMMARY("Time Attendance Monitoring~~3588", EmployeeAttendanceSummaryActivity.class),
        INFO_LIST("Info List~~3604", MemoListActivity.class),
        MY_ATTENDANCE("My Attendance~~3440", MyAttendanceActivity.class),
        MY_WORK_DAY("My Work Day~~3446", MyWorkDayActivity.class),
        ATTENDANCE_LIST("Attendance List~~2259", AttendanceListActivity.class),
        ATTENDANCE_SUMMARY("Attendance Summary~~2897", AttendanceSummaryActivity.class),
        CLOCK_IN_DETAIL("Clock in Detail~~3384", ClockInDetailActivity.class),
        ATTENDANCE_LOCATION("Location Setting~~2891", LocationActivity.class),
        ATTENDANCE_TYPE("Attendance Type~~3078", AttendanceTypeActivity.class),
        YEARS_OF_SERVICES("Years of Services~~3592", YearsOfServicesActivity.class),
        SALES_TARGET("Sales Target rpt~~2781", SalesTargetActivity.class),
        ACCOUNT_LIST("Account List~~157", AccountListActivity.class),
        LEDGER_FINANCIAL_STATEMENT_INCOME_STATEMENT("Income Statement~~367", IncomeStatementActivity.class),
        VENDOR_LIST("Vendors List~~1675", VendorListActivity.class),
        RECEIVABLES_SALES_ORDER("Sales Order List~~1747", SalesOrderActivity.class),
        RECEIVABLES_SALES_ORDER_ITEM_REPORT("Item Report~~2769", ItemReportActivity.class),
        RECEIVABLES_SALES_ORDER_SALESPERSON_REPORT("Salesperson Report~~2770", SalespersonReportActivity.class),
        RECEIVABLES_SALES_ORDER_OUTSTANDING("S.O Outstanding~~2729", OutstandingActivity.class),
        RECEIVABLES_DELIVERY_ORDER("Delivery Order List~~1755", DeliveryOrderActivity.class),
        /**
         * Written with full package names because the same simple class names are already imported
         * from the salesOrder package.
         */
        RECEIVABLES_DELIVERY_ORDER_OUTSTANDING("Outstanding~~2590", com.privirex.bizcloud.receivables.deliveryOrder.OutstandingActivity.class),
        RECEIVABLES_DELIVERY_ORDER_ITEM_REPORT("Item Report~~2767", com.privirex.bizcloud.receivables.deliveryOrder.ItemReportActivity.class),
        RECEIVABLES_DELIVERY_ORDER_SALESPERSON_REPORT("Salesperson Report~~2768", com.privirex.bizcloud.receivables.deliveryOrder.SalespersonReportActivity.class),
        RECEIVABLES_DELIVERY_ORDER_SERVICE_DELIVERY_RECORD("Service Delivery Record~~2594", ServiceDeliveryRecordActivity.class),
        RECEIVABLES_INVOICE_LIST("Invoice List~~1759", InvoiceListActivity.class),
        RECEIVABLES_INVOICE_ITEM_REPORT("Item Report~~2765", InvoiceItemReportActivity.class),
        RECEIVABLES_CASH_SALES_LIST("Cash Sales List~~2630", CashSalesActivity.class),
        RECEIVABLES_CASH_SALES_ITEM_REPORT("Item Report~~2771", com.privirex.bizcloud.receivables.cashSales.ItemReportActivity.class),
        RECEIVABLES_CASH_SALES_SALESPERSON_REPORT("Salesperson Report~~2772", com.privirex.bizcloud.receivables.cashSales.SalespersonReportActivity.class),
        RECEIVABLES_CASH_SALES_SUMMARY("Cash Sales Summary~~2573", SummaryActivity.class),
        RECEIVABLES_CREDIT_NOTE_LIST("A/R Credit Note List~~1869", CreditNoteActivity.class),
        RECEIVABLES_DEBIT_NOTE_LIST("A/R Debit Note List~~2553", DebitNoteActivity.class),
        RECEIVABLES_REPORT_STATEMENT_OF_ACCOUNT("Statement of Account~~1777", StatementAccountActivity.class),
        RECEIVABLES_REPORT_AGING_REPORT_SUMMARY("Aging Report Summary~~2583", AgingSummaryActivity.class),
        RECEIVABLES_REPORT_PRICE_HISTORY("Price History Report~~2784", PriceHistoryActivity.class),
        RECEIVABLES_REPORT_TRANSACTION_SUMMARY("Transaction Summary~~2662", TransactionSummaryActivity.class),
        RECEIVABLES_SALES_REPORT("Sales Report~~2279", SalesReportActivity.class),
        RECEIVABLES_SALES_SUMMARY("Sales Summary~~2397", SalesSummaryActivity.class),
        RECEIVABLES_CUSTOMER_SALES_REPORT("Customer Sales Rpt~~2672", CustomerSalesReportActivity.class),
        RECEIVABLES_SALES_REPORT_DETAIL("Sales Report Detail~~2648", SalesReportDetailActivity.class),
        RECEIVABLES_SALES_PAYMENT_TYPE("Sales By Payment Type~~2676", SalesPaymentTypeActivity.class),
        ITEM_INVENTORY_LIST("Inventory List~~2311", InventoryListActivity.class),
        ITEM_ON_HAND_SUMMARY("On hand summary~~2644", ItemOnHandSummaryActivity.class),
        ITEM_LIST("Item List~~219", ItemListActivity.class),
        ITEM_SERIAL_NUMBER("Item Serial Number~~2437", ItemSerialNumberActivity.class),
        ITEM_CATEGORY("Item Category~~233", ItemCategoryActivity.class),
        ITEM_TYPE("Item type~~2673", ItemTypeActivity.class),
        ITEM_SET("Item Set~~2875", ItemSetActivity.class),
        ITEM_GROUP("Item Group~~2740", ItemGroupActivity.class),
        ITEM_UNIT("Item Unit~~2885", ItemUnitActivity.class),
        ITEM_BARCODE_SETUP("Barcode Setup~~2877", BarcodeSetupActivity.class),
        POS_PROFIT("Profit~~2879", PosProfitActivity.class),
        POS_BRANCH_ITEM_SALES("Branch Item Sales~~3132", PosBranchItemSalesActivity.class),
        POS_CATEGORY("Category~~2793", PosCategoryActivity.class),
        POS_CATEGORY_BY_DETAIL("Category By Detail~~3037", PosCategoryByDetailActivity.class),
        POS_CUSTOMER("Customer~~2839", PosCustomerActivity.class),
        POS_ITEM("Item~~2847", PosItemActivity.class),
        POS_ITEM_SALES_BY_TYPE("Item Sales By Type~~3055", PosItemSalesByTypeActivity.class),
        POS_PAYMENT_TYPE("Payment Type~~2853", PosPaymentTypeActivity.class),
        POS_SERVICE_BY("Service By~~2859", PosServiceByActivity.class),
        POS_SERVICE_BY_DETAIL("Service By Detail~~2865", PosServiceByDetailActivity.class),
        POS_Z_REPORT("Z Report~~3117", PosZReportActivity.class),
        HR_COMPANY_EVENT("Company Event List~~523", CompanyEventActivity.class),
        HR_INCOME_LIST("Income List~~2247", IncomeListActivity.class),
        HR_WORK_PATTERN("List of Work Pattern~~2287", WorkPatternActivity.class),
        HR_LEAVE_TRANSACTION("eLeave Transaction ~~2683", LeaveTransactionActivity.class),
        SURVEILLANCE("Surveillance~~2887", SurveillanceActivity.class),
        REPORT_ELEAVE_REPORT("E-Leave Report~~2289", EleaveReportActivity.class),
        REPORT_UPL_REPORT("UPL Report~~2650", EleaveUplReportActivity.class),
        REPORT_ELEAVE_EARN_REPORT("Earn Leave~~3290", EleaveEarnReportActivity.class),
        REPORT_ELEAVE_LEAVE_BALANCE_REPORT("Leave Balance~~3444", EleaveLeaveBalanceReportActivity.class),
        REPORT_LEAVE_REPORT("Leave Report~~907", LeaveReportActivity.class),
        LOGIN_HISTORY_REPORT("Login History~~911", LoginHistoryReportActivity.class);


        /**
         * The screen this entry opens, returned by getMClass for code that holds a constant rather
         * than a label.
         */
        private final Class<? extends Activity> mClass;

        MenuNavigation(String mMenuName, Class<? extends Activity> mClass) {
            this.mClass = mClass;
            // Registers the class under the label plus "~~1"; a later constant with the same label
            // would replace the earlier one's class.
            mMenuNameToClassMap.put(String.format("%s~~1", mMenuName), mClass);
        }

        public Class<? extends Activity> getMClass() {
            return mClass;
        }

        static Class<? extends Activity> getClassFromName(String mMenuName) {
            // Returns null for text with no entry, which leaves a row without a target:
            // generateItems then drops it unless it is a sub-folder.
            return mMenuNameToClassMap.get(mMenuName);
        }
    }
}
