/*
 * Tests the item and inventory screens as alice of company DEMO. Each screen is opened from the
 * drawer and checked by its shown text and by the requests logged by Backend.running(). text lays
 * the whole window out tall and reads it through AppDriver.visibleText. waitShows polls that text
 * while letting the main looper's clock run. Searches follow a fixed order: openSearch shows the
 * filter rows and taps one filter's value, the value is set in a dialog or a picked screen, and
 * search then submits with the same menu item.
 */
package com.privirex.bizcloud.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.InventoryListActivity;
import com.privirex.bizcloud.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;

import javax.imageio.ImageIO;

import backend.Backend;

/** Items and inventory, reached from the drawer as alice (company DEMO), answered by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ItemTest {
    /**
     * Every logged request has this text right after the request name, so the request prefixes
     * below are built with it.
     */
    private static final String KEY = "key=k7f3a9c2e1d04b58";
    /**
     * An opaque colour that fills the fake photo. Reading it back from the image button shows
     * which photo is on display.
     */
    private static final int PHOTO = 0xFF2050D0;
    /**
     * The uuid of the Milk Frother item, which its file requests carry.
     */
    private static final String FROTHER = "1e7a0c01-0001-4c01-a001-17e000000003";

    @Before
    public void setUp() throws Exception {
        AppDriver.prepare();
    }

    /** The list's row opens the detail, whose tabs show the item's record and prices. */
    @Test
    public void itemRowOpensDetailTabs() {
        Activity list = open("Item List", ItemListActivity.class);
        // Texts joined with a newline must appear next to each other, which ties a name to its
        // category.
        waitShows(list, "Espresso Machine X200\nAppliances", "Milk Frother", "Vendors : 3");
        assertTrue(logged("get_rpt_itemlist " + KEY + " limitFr=1 limitTo=50"));

        // Tapping a row returns the detail screen already started.
        Activity detail = tapRow(list, "Coffee Beans 1kg");
        assertEquals(ItemDetailActivity.class, detail.getClass());
        TabLayout tabs = detail.findViewById(R.id.tabs);
        // Six tabs: the first page shows without a tap, and the others are reached through tab.
        assertEquals(6, tabs.getTabCount());
        waitShows(detail, "Item Code\nITM-002", "Manufacturing Code\nCB-MED-1K", "Type\nStock Item", "Consignment\nYes",
                "Asset\nNo", "Usage Unit\nBAG", "Tax Enable\nNo", "Reload Credit Amount\n5.00");
        tab(detail, "GL Account", "Sales GL\n4000-020 Sales - Coffee", "COGS GL\n5000-020 COGS - Coffee");
        tab(detail, "Composite Item", "Not Allow Partial Delivery\nNo", "Allow Real Time Packing\nYes");
        tab(detail, "Affiliate Model", "Common Affiliate Model\nCoffee Club", "Level 1 Only\nYes", "Payment Type\nCredit");
        tab(detail, "Prices", "Head Office", "10 BAG", "55.00", "36.20");
        // The detail request and the price request both name the tapped item by its uuid.
        String item = "itemuuid=1e7a0c01-0001-4c01-a001-17e000000002";
        assertTrue(logged("get_rpt_itemlistdtl " + KEY + " " + item));
        assertTrue(logged("get_rpt_item_price " + KEY + " " + item));
    }

    /** A camera photo is uploaded from the Files tab, shown, its reply titles a dialog, and the next download returns it. */
    @Test
    public void cameraPhotoIsUploadedAndDownloadedNext() throws Exception {
        // Registers an activity for ACTION_IMAGE_CAPTURE, so the app finds a camera it can start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Activity list = open("Item List", ItemListActivity.class);
        waitShows(list, "Milk Frother");
        Activity detail = tapRow(list, "Milk Frother");
        ImageButton image = filesTab(detail);
        // Opening the Files tab requests the item's stored file.
        assertTrue(AppDriver.waitFor(() -> logged("download_inv_file " + KEY + " itemuuid=" + FROTHER)));
        // A cancelled camera uploads nothing.
        image.performClick();
        // No camera runs. The captured intent is answered with a cancel and no data.
        ShadowActivity.IntentForResult cancelled = shadowOf(detail).getNextStartedActivityForResult();
        shadowOf(detail).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        AppDriver.settle();
        assertFalse(logged("upload_file " + KEY + " itemuuid=" + FROTHER));

        image.performClick();
        ShadowActivity.IntentForResult capture = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The app passes an output uri, and the photo goes to the file that uri names.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes its photo to the file behind the output uri.
        BufferedImage photo = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) photo.setRGB(x, y, PHOTO);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(photo, "jpg", jpeg);
        // Writes the JPEG into the app's external Pictures folder under the last path segment of
        // the uri, which is where the test places the camera's output.
        try (FileOutputStream file = new FileOutputStream(new File(detail.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()))) {
            file.write(jpeg.toByteArray());
        }
        // Kept so that the wait below notices a new dialog rather than an older one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // RESULT_OK comes with an empty intent, because the photo is in the file and not in the
        // result.
        shadowOf(detail).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

        // The button shows the photo at once, before the upload is answered.
        assertEquals(PHOTO, pixel(image));
        assertTrue(AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before));
        String title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
        // The reply names the file File 1.jpg and gives its byte count, which depends on the JPEG
        // encoding.
        assertTrue(title, title.matches("Uploaded File 1.jpg \\(\\d+ bytes\\)"));
        // The request carries the file part as imgfile, and its byte count, which follows, is not
        // checked.
        assertTrue(logged("upload_file " + KEY + " itemuuid=" + FROTHER + " imgfile=File 1.jpg file:imgfile="));

        // Opening the item again downloads its file anew, and the download now returns the
        // uploaded photo.
        Activity again = tapRow(list, "Milk Frother");
        ImageButton shown = filesTab(again);
        assertTrue(AppDriver.waitFor(() -> pixel(shown) == PHOTO));
    }

    /** Serial numbers, then searched by a status from the spinner. */
    @Test
    public void serialNumbersSearchedByStatus() {
        Activity list = open("Item Serial Number", ItemSerialNumberActivity.class);
        waitShows(list, "SN-X200-0001", "SN-X200-0002", "SN-MF-0107", "Head Office\nLoc : Showroom", "Reference\nGRN-0101");
        openSearch(list, "Status");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.dialog_spinner)).setSelection(2);
        ok(dialog);
        search(list);

        String shown = waitShows(list, "Sold\nSN-X200-0002", "Sales\nINV-2044");
        assertFalse(shown, shown.contains("SN-X200-0001"));
        assertTrue(logged("get_rpt_voucher " + KEY + " limitFr=1 limitTo=50 status=Sold"));
    }

    /** A parent "0" is no parent; the flags read as Yes/No. */
    @Test
    public void categoriesShowParentOnlyWhenSet() {
        Activity list = open("Item Category", ItemCategoryActivity.class);
        String shown = waitShows(list, "Accessories\nAppliances\nFrothers, cups and tampers", "Consumables\nBeans, milk and syrups");
        // A parent of 0 would show as a line of its own.
        assertFalse(shown, shown.contains("\n0\n"));
        assertTrue(shown, shown.contains("Online Only\nYes"));
    }

    /** Types in name order, whatever the server's order. */
    @Test
    public void typesAreSortedByName() {
        Activity list = open("Item type", ItemTypeActivity.class);
        // A single string in this order proves the rows are sorted by name.
        waitShows(list, "Machine\nSerial controlled equipment\nService\nLabour and repairs\nStock Item\nKept in inventory");
    }

    /** Sets (price as money), groups (currency "0" left out), units and barcode setups. */
    @Test
    public void setupListsShowTheirRows() {
        waitShows(open("Item Set", ItemSetActivity.class), "Barista Starter Set", "3,150.50", "Monthly Beans Pack\nPenang Branch\nCoffee Beans 1kg");
        String groups = waitShows(open("Item Group", ItemGroupActivity.class), "Premium Machines", "MYR 2,500.00", "Daily Supplies");
        // A group whose currency is 0 shows a blank currency, which leaves a leading space, as in
        // " 45.90" against "MYR 2,500.00".
        assertTrue(groups, groups.contains("\n 45.90\n"));
        waitShows(open("Item Unit", ItemUnitActivity.class), "PCS\nSingle piece", "UNIT\nWhole machine");
        waitShows(open("Barcode Setup", BarcodeSetupActivity.class), "Weighing Scale EAN-13", "Shelf Label Code 128");
        assertTrue(logged("get_rpt_barcode " + KEY + " limitFr=1 limitTo=50"));
    }

    /** On-hand rows, then searched by this month's dates and part of an item name. */
    @Test
    public void onHandSearchedByDatesAndItemName() {
        Activity list = open("On hand summary", ItemOnHandSummaryActivity.class);
        waitShows(list, "Espresso Machine X200", "Milk Frother", "Coffee Beans 1kg\nPenang Warehouse\nCB-MED-1K", "4,344.00");
        // A search that matches nothing empties the list.
        searchItemName(list, "grinder");
        // Waits until the emptied list shows, because the search is answered by a request.
        assertTrue(AppDriver.waitFor(() -> !text(list).contains("Milk Frother")));
        assertFalse(text(list).contains("Coffee Beans 1kg"));
        searchItemName(list, "beans");

        String shown = waitShows(list, "Coffee Beans 1kg");
        assertFalse(shown, shown.contains("Espresso Machine X200"));
        // The default dates run from the first to the last day of the current month, so a 30-day
        // month gives day 1 to day 30. The item name is sent as itemcode.
        LocalDate today = LocalDate.now();
        assertTrue(logged("get_rpt_inventory_onhand " + KEY + " limitFr=1 limitTo=50 dateFr=" + today.withDayOfMonth(1)
                + " dateTo=" + today.withDayOfMonth(today.lengthOfMonth()) + " itemcode=beans"));
    }

    /**
     * Types the name into the Item Name dialog, confirms it and runs the search.
     */
    private static void searchItemName(Activity list, String name) {
        openSearch(list, "Item Name");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edittext)).setText(name);
        ok(dialog);
        search(list);
    }

    /** The company's inventory locations, then those of a branch picked in the branch list. */
    @Test
    public void inventoryListSearchedByBranch() {
        Activity list = open("Inventory List", InventoryListActivity.class);
        String all = waitShows(list, "Head Office Store", "Head Office Showroom", "Penang Warehouse\nLocation ID\nLS03");
        assertFalse(all, all.contains("Solo Back Room"));
        openSearch(list, "Branch");
        // The Branch filter starts the branch list for a result, and the test starts that screen
        // itself.
        ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        Activity branches = AppDriver.start(pick.intent);
        waitShows(branches, "Head Office", "Penang Branch");
        tapRow(branches, "Penang Branch");
        // Picking a branch finishes the branch list with a result, which is handed back to the
        // inventory list.
        assertTrue(branches.isFinishing());
        shadowOf(list).receiveResult(pick.intent, shadowOf(branches).getResultCode(), shadowOf(branches).getResultIntent());
        search(list);

        String shown = waitShows(list, "Penang Warehouse");
        assertFalse(shown, shown.contains("Head Office Store"));
        // The picked branch is sent as branchuuid.
        assertTrue(logged("get_rpt_inv_loc " + KEY + " limitFr=1 limitTo=50 branchuuid=9b0a5e1d-b001-4f01-b001-b4a000000002"));
    }

    /** Signs in as alice and opens the drawer entry. */
    private static Activity open(String title, Class<? extends Activity> type) {
        // Waits for the saved menu, from which the drawer is built, before opening the entry, and
        // then checks the class of the opened screen.
        Activity home = AppDriver.signIn("alice", "alice123", "DEMO");
        assertNotNull(home);
        assertTrue(AppDriver.waitFor(() -> !AppDriver.prefs().getString(home.getString(R.string.saved_menu), "").isEmpty()));
        Activity screen = AppDriver.openFromDrawer(home, title);
        assertEquals(type, screen.getClass());
        return screen;
    }

    /** Lays the screen out tall enough for every row and returns its shown text. */
    private static String text(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // Keeps the window's width once it has been laid out, and uses 1080 before that. A fixed
        // height of 8000 pixels lets lists bind every row.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() > 0 ? root.getWidth() : 1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        return AppDriver.visibleText(screen);
    }

    /** Waits (letting the clock run, for scrolls) until the screen shows every text and returns what it shows. */
    private static String waitShows(Activity screen, String... texts) {
        // A one-element array lets the lambda hand back the last text it read.
        String[] shown = {""};
        AppDriver.waitFor(() -> {
            // Each poll runs the clock for 100 ms, so posted scrolls and delayed work happen
            // between reads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The text is read once per poll, and every wanted text is checked against it.
            return Arrays.stream(texts).allMatch((shown[0] = text(screen))::contains);
        });
        // Asserts each text with the whole shown text as the message, so a timeout reports what
        // was on screen.
        for (String text : texts) assertTrue(shown[0], shown[0].contains(text));
        return shown[0];
    }

    /** Taps the dialog's OK, whose listener runs from the main looper. */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the list row that shows the text and returns the screen it started, if any. */
    private static Activity tapRow(Activity screen, String text) {
        // Lays the screen out so that rows past the first screenful exist.
        text(screen);
        View view = find(screen.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        view.performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Returns null when the tap started no screen.
        return next == null ? null : AppDriver.start(next);
    }

    /**
     * Searches depth first for a shown TextView whose text equals the given text exactly.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the tab and waits until its page shows the texts. */
    private static void tab(Activity detail, String title, String... texts) {
        TabLayout tabs = detail.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Selects every tab with this title, because the loop does not stop at the first
            // match.
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) tabs.getTabAt(i).select();
        }
        waitShows(detail, texts);
    }

    private static ImageButton filesTab(Activity detail) {
        // With no texts to wait for, waitShows returns after a single poll.
        tab(detail, "Files");
        ImageButton[] image = new ImageButton[1];
        // Waits until the image button exists and is shown on the Files page.
        assertTrue(AppDriver.waitFor(() -> (image[0] = detail.findViewById(R.id.item_detail_file_1)) != null && image[0].isShown()));
        return image[0];
    }

    /** A pixel of the image that the button shows. */
    private static int pixel(ImageButton button) {
        // The photo is a single colour, so a pixel well inside the 64 by 48 bitmap is enough.
        return ((BitmapDrawable) button.getDrawable()).getBitmap().getPixel(10, 10);
    }

    /** Opens the search screen from the list's menu and taps the value of the filter with this label. */
    private static void openSearch(Activity list, String label) {
        // The search menu item shows the filter rows, each with a search_parameter label and a
        // search_value view.
        shadowOf(list).clickMenuItem(R.id.action_search);
        AppDriver.settle();
        ViewGroup rows = list.findViewById(R.id.search_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.search_parameter)).getText().toString())) {
                // Tapping the value opens its editor, either a dialog or a screen started for a
                // result.
                row.findViewById(R.id.search_value).performClick();
                return;
            }
        }
        // Reached when no filter row has the label.
        throw new AssertionError("no filter " + label);
    }

    private static void search(Activity list) {
        // A second tap on the search item runs the search with the filters that were set.
        shadowOf(list).clickMenuItem(R.id.action_search);
        AppDriver.settle();
    }

    private static boolean logged(String request) {
        // Matches any logged request that starts with the text, so parameters after it are
        // ignored.
        return Backend.running().requests().stream().anyMatch(r -> r.startsWith(request));
    }
}
