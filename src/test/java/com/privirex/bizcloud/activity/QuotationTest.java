/*
 * Drives the quotation screens as a signed-in user: the list and its date search, the detail tabs
 * with the lock action and PDF download, and the new-quotation form with its line figures and
 * totals. The form test picks items into the line list, types each line's figures, leaves and
 * comes back, then reads the recomputed lines and totals. It decodes the gzip and Base64 payload
 * of the add request with payload(). The text() overloads read one TextView's trimmed text by id,
 * from a window or from a single line view.
 */
package com.privirex.bizcloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper.ServerAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.Map;

/** Quotations from the drawer: list, date search, detail tabs and the PDF link. */
@RunWith(RobolectricTestRunner.class)
public class QuotationTest extends CrmTestBase {
    /**
     * Id of QT-0001: the detail, item and PDF requests must end with it, and the new quotation
     * sends it as its parent.
     */
    private static final String QT1 = "5a0e0001-0001-4a01-9a01-000000000001";

    /** The stand-in's rows, then a date search that sends its range and shows what falls in it. */
    @Test
    public void listAndDateSearch() {
        Activity list = open("alice", "alice123", "Quotation List");
        // Opening the list sends an empty date range after limitFr=1 limitTo=50.
        assertTrue(last("get_rpt_quotationlist ").endsWith("limitFr=1 limitTo=50 dateFr= dateTo="));
        assertTrue(rows(list).contains("QT-0001|2026-11-05|Office Network Upgrade|Status|Draft|Total|12,500.00|Branch|Head Office"
                + "|Person in Charge|Alice Tan|Contact|Acme Trading Sdn Bhd|Attention|Mr. Lee|Entry By|alice"));

        String sent = search(list, "get_rpt_quotationlist", () -> {
            pickDate(list, "From Date", "2026-11-15");
            pickDate(list, "To Date", "2026-12-31");
        });
        assertTrue(sent, sent.endsWith("limitFr=1 limitTo=50 dateFr=2026-11-15 dateTo=2026-12-31"));
        // The refresh is asynchronous, so the test waits until QT-0001, dated before the range,
        // has gone, then reads the rows once for the checks below.
        assertTrue(AppDriver.waitFor(() -> rows(list).stream().noneMatch(r -> r.startsWith("QT-0001|"))));
        List<String> found = rows(list);
        assertTrue(found.stream().anyMatch(r -> r.startsWith("QT-0002|2026-11-20|POS Terminals Rollout")));
        assertTrue(found.stream().anyMatch(r -> r.startsWith("QT-0003|2026-12-03|Warehouse Shelving")));
    }

    /**
     * A row opens the Header and Details tabs of that quotation; Download opens the PDF link, which
     * is served.
     */
    @Test
    public void detailTabsAndPdfLink() throws Exception {
        Activity detail = tapRow(open("alice", "alice123", "Quotation List"), "QT-0001");
        // Tab 0 is read once Ship To appears; the multi-line address is compared using the
        // platform's line separator.
        String header = page(detail, 0, "Ship To");
        assertTrue(header, header.startsWith("Quotation No.|QT-0001|Title|Office Network Upgrade|Customer|Acme Trading Sdn Bhd"
                + "|Attention|Mr. Lee|Parent Quotation|Quotation Date|2026-11-05|Currency|MYR|Sales Person|Alice Tan|Status|Draft"));
        assertTrue(header, header.contains("Note|Includes installation|Hidden Note|Margin 18%|Ship To|Lot 5 Jalan Ampang"
                + System.lineSeparator() + "50450 Kuala Lumpur"));
        assertTrue(last("get_rpt_quotationdtl ").endsWith("quoteuuid=" + QT1));

        // The lock action flips its own title and icon.
        MenuItem lock = shadowOf(detail).getOptionsMenu().findItem(R.id.action_lock);
        // The lock item starts as Unlock and each selection flips it, so two selections bring it
        // back.
        assertEquals("Unlock", lock.getTitle().toString());
        detail.onOptionsItemSelected(lock);
        assertEquals("Lock", lock.getTitle().toString());
        detail.onOptionsItemSelected(lock);
        assertEquals("Unlock", lock.getTitle().toString());

        // Tab 1 holds the item lines; waiting for the currency-prefixed total makes sure they are
        // bound.
        String items = page(detail, 1, "MYR 12,500.00");
        assertTrue(items, items.contains("LP-200") && items.contains("NS-24"));
        assertTrue(last("get_rpt_quotation_itemdtl ").endsWith("quoteuuid=" + QT1));

        // An empty expected text matches any page, so this only waits until tab 2's view exists;
        // the window is then laid out so the download button can be clicked.
        page(detail, 2, "");
        layout(detail);
        detail.findViewById(R.id.button_download).performClick();
        Intent[] view = new Intent[1];
        // The link opens through a started activity, which is polled from the application's queue
        // until the view intent appears.
        assertTrue(AppDriver.waitFor(() -> (view[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("https://api.backend.example/files/QT-0001.pdf", view[0].getDataString());
        assertTrue(last("get_quotation_pdf ").endsWith("quoteuuid=" + QT1));
        try (InputStream in = new URL(view[0].getDataString()).openStream()) {
            // ISO-8859-1 maps each byte to one character, so the leading bytes can be compared
            // with the %PDF signature.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        }
        // A failed request, as the helper reports it, opens no viewer.
        ((FragmentActivity) detail).getSupportFragmentManager().getFragments().stream()
                .filter(QuotationDetailDownloadFragment.class::isInstance).map(QuotationDetailDownloadFragment.class::cast)
                .findFirst().orElseThrow()
                .onActionComplete(ServerAction.ACTIVITY_QUOTATION_PDF, "", false);
        // Either nothing starts, or whatever starts must not be a view intent.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(opened == null || !Intent.ACTION_VIEW.equals(opened.getAction()));
    }

    /**
     * A new quotation numbered by GET_QUOTATION_NO, with a line for the picked item whose figures
     * give the totals and stay when the form comes back, goes out as ADD_QUOTATION's gzip+Base64 payload; the
     * stand-in stores it, so it is listed and shown.
     */
    @Test
    public void newQuotationIsSentStoredAndListed() throws Exception {
        Activity form = open("bob", "bob456", "New Quotation");
        EditText number = form.findViewById(R.id.quotation_number);
        // The number comes from the server after the form opens, so the field is polled until it
        // matches QT-dddd.
        assertTrue(AppDriver.waitFor(() -> number.getText().toString().matches("QT-\\d{4}")));
        ((EditText) form.findViewById(R.id.quotation_title)).setText("Cold room racks");
        ((EditText) form.findViewById(R.id.quotation_attn)).setText("Ms. Wong");
        choose(form.findViewById(R.id.quotation_branch), "Penang Branch");
        choose(form.findViewById(R.id.quotation_customer), "Bright Foods Enterprise");
        choose(form.findViewById(R.id.quotation_currency), "MYR");
        choose(form.findViewById(R.id.quotation_sales_person), "bob");
        choose(form.findViewById(R.id.quotation_status), "Sent");
        choose(form.findViewById(R.id.quotation_header_title), "Service Quotation");
        choose(form.findViewById(R.id.parent_quotation), "QT-0001");
        choose(form.findViewById(R.id.quotation_related_invoice), "INV-0002 Bright Foods Enterprise");
        // Choosing Case as the related kind shows the case row, which must be visible before its
        // case is chosen.
        choose(form.findViewById(R.id.quotation_related_to), "Case");
        assertTrue(form.findViewById(R.id.quotation_related_to_case_layout).isShown());
        choose(form.findViewById(R.id.quotation_related_to_case), "CASE-0002 - Late delivery complaint");
        // The Total radio button goes out as the Total discount type in the payload.
        form.findViewById(R.id.radio_quotation_total).performClick();
        choose(form.findViewById(R.id.quotation_deliver_from), "Penang Branch");
        Spinner item = form.findViewById(R.id.quotation_item_code);
        // A touch reaches the item spinner before its first pick, as a user's tap would.
        item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ListView lines = form.findViewById(android.R.id.list);
        String[] picked = {"Steel Shelving SS-5", "Laser Printer LP-200", "Network Switch NS-24"};
        // Each pick adds one line, and a ListView creates child views only on layout, so the form
        // is laid out until the child count reaches the number of picks.
        for (int n = 1; n <= picked.length; n++) {
            choose(item, picked[n - 1]);
            int count = n;
            // Every line is on the form, so the code reaches each one as a child of the list.
            assertTrue(AppDriver.waitFor(() -> {
                layout(form);
                return lines.getChildCount() == count;
            }));
        }
        assertEquals(3, lines.getCount());
        View line = lines.getChildAt(0);
        // Lines keep the order they were picked in: the first pick is at the top and the last at
        // the bottom.
        assertEquals("Steel Shelving SS-5", text(line, R.id.quotation_list_item));
        assertEquals("Network Switch NS-24", text(lines.getChildAt(2), R.id.quotation_list_item));
        // Per line: quantity, unit price, discount and tax, with empty strings for blank fields.
        String[][] figures = {{"2", "100", "10", "6"}, {"1", "50", "", ""}, {"3", "20", "", "6"}};
        for (int n = 0; n < figures.length; n++) {
            View edited = lines.getChildAt(n);
            ((EditText) edited.findViewById(R.id.quotation_list_qty)).setText(figures[n][0]);
            ((EditText) edited.findViewById(R.id.quotation_list_unit_price)).setText(figures[n][1]);
            ((EditText) edited.findViewById(R.id.quotation_list_disc)).setText(figures[n][2]);
            ((EditText) edited.findViewById(R.id.quotation_list_tax)).setText(figures[n][3]);
        }
        ((EditText) form.findViewById(R.id.quotation_list_item_surcharge)).setText("5");
        ((CheckBox) form.findViewById(R.id.quotation_list_item_rounding_checkbox)).setChecked(true);
        // The user leaves the form and comes back: onResume builds every line again from the stored entries.
        AppDriver.comeBack(form);
        layout(form);
        // Per line: unit net, subtotal, taxable base, base after the 5% surcharge, and tax. For
        // line one, 100 less 10% is 90, times 2 is 180, plus 5% is 189, and 6% of 189 is 11.34.
        // Line two has no tax, and line three gives 63 × 6% = 3.78.
        String[] shown = {"90.00|180.00|180.00|189.00|11.34", "50.00|50.00|50.00|52.50|0.00", "20.00|60.00|60.00|63.00|3.78"};
        for (int n = 0; n < shown.length; n++) {
            View again = lines.getChildAt(n);
            assertEquals(shown[n], String.join("|", text(again, R.id.quotation_list_unit_net),
                    text(again, R.id.quotation_list_sub_total), text(again, R.id.quotation_list_taxes_surcharges),
                    text(again, R.id.quotation_list_after_surcharged), text(again, R.id.quotation_list_taxed_value)));
        }
        // Bases 180 + 50 + 60, surcharge 5% of 290, tax 11.34 + 3.78; 319.62 rounds down to 319.60.
        assertEquals("Total ( Excluding Tax )  290.00|Surcharge Amount  14.50|Tax  15.12|-0.02|Net  319.60|Local Net  319.60",
                String.join("|", text(form, R.id.quotation_list_item_total_excluding_tax), text(form, R.id.quotation_list_item_surcharge_amount),
                        text(form, R.id.quotation_list_item_tax), text(form, R.id.quotation_list_item_rounding),
                        text(form, R.id.quotation_list_item_net), text(form, R.id.quotation_list_item_local_net)));

        form.findViewById(R.id.quotation_add).performClick();
        // The add request's data parameter is decoded by payload() into name and value pairs.
        Map<String, String> data = payload(sent("set_quotation_test ").get("data"));
        assertEquals("k29c1f7d0a3b64e1", data.get("key"));
        assertEquals(number.getText().toString(), data.get("quoteno"));
        assertEquals("Cold room racks", data.get("quotationtitle"));
        assertEquals("c0a1b2c3-0002-4c02-8c02-c0c000000002", data.get("customeruuid"));
        assertEquals("9b0a5e1d-b001-4f01-b001-b4a000000002", data.get("branch_id"));
        // The person id is the signed-in user's, the same 102 the case tests see as the creator.
        assertEquals("102", data.get("personid"));
        assertEquals("cc000001-0001-4c01-9c01-000000000001", data.get("currenciesuuid"));
        assertEquals("4d000001-0002-4d02-9d02-000000000002|" + QT1 + "|1a000001-0002-4a02-9a02-000000000002|Total", String.join("|",
                data.get("headeruuid"), data.get("parent_quote"), data.get("invoice_uuid"), data.get("disc_type ")));
        // The payload's total is the unrounded 319.62, with the rounding of -0.02 sent on its own
        // and the surcharge sent as both an amount and a percent.
        assertEquals("319.62|15.12|14.5|5|true|-0.02", String.join("|", data.get("totalamount"), data.get("tax"),
                data.get("surcharge_value"), data.get("surcharge_percent"), data.get("rounding_enable"), data.get("rounding_value")));

        Activity list = AppDriver.nextStarted();
        assertEquals(QuotationListActivity.class, list.getClass());
        // The listed row is built with today's date in the app's input format and shows the
        // unrounded total.
        String row = number.getText() + "|" + FormatHelper.INPUT_DATE_FORMAT.format(new Date()) + "|Cold room racks|Status|Sent|Total|319.62"
                + "|Branch|Penang Branch|Person in Charge|Bob Lim|Contact|Bright Foods Enterprise|Attention|Ms. Wong|Entry By|bob";
        assertTrue(AppDriver.waitFor(() -> rows(list).contains(row)));
        String header = page(tapRow(list, number.getText().toString()), 0, "Ship To");
        // The saved quotation comes back in its detail with the chosen values, including the
        // parent number and the Total discount type.
        assertTrue(header, header.contains("|Title|Cold room racks|Customer|Bright Foods Enterprise|Attention|Ms. Wong|"));
        assertTrue(header, header.contains("|Parent Quotation|QT-0001|"));
        assertTrue(header, header.contains("|Currency|MYR|Sales Person|Bob Lim|Status|Sent|Is Template|No|Discount Type|Total|"));
    }

    /**
     * A title is required; amount discounts come off the line total, and an inclusive tax amount per unit is
     * taken out of the subtotal.
     */
    @Test
    public void titleRequiredAndAmountDiscountWithInclusiveTax() {
        Activity form = open("alice", "alice123", "New Quotation");
        // With USD chosen, Local Net below differs from Net.
        choose(form.findViewById(R.id.quotation_currency), "USD");
        choose(form.findViewById(R.id.quotation_deliver_from), "Head Office");
        Spinner item = form.findViewById(R.id.quotation_item_code);
        item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        choose(item, "Network Switch NS-24");
        ListView lines = form.findViewById(android.R.id.list);
        assertTrue(AppDriver.waitFor(() -> {
            layout(form);
            return lines.getChildCount() == 1;
        }));
        View line = lines.getChildAt(0);
        // Index 1 of the discount spinner and index 3 of the tax spinner pick the modes the
        // figures below show: amounts taken off the line total and an inclusive tax amount per
        // unit. Each spinner is touched first and the form is laid out after.
        for (int[] spinner : new int[][]{{R.id.quotation_list_disc_spinner, 1}, {R.id.quotation_list_tax_spinner, 3}}) {
            line.findViewById(spinner[0]).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            ((Spinner) line.findViewById(spinner[0])).setSelection(spinner[1]);
            layout(form);
        }
        ((EditText) line.findViewById(R.id.quotation_list_qty)).setText("4");
        ((EditText) line.findViewById(R.id.quotation_list_unit_price)).setText("50");
        ((EditText) line.findViewById(R.id.quotation_list_disc)).setText("10");
        ((EditText) line.findViewById(R.id.quotation_list_disc_2)).setText("5");
        ((EditText) line.findViewById(R.id.quotation_list_disc_3)).setText("5");
        ((EditText) line.findViewById(R.id.quotation_list_tax)).setText("2");
        // Traced: 4 × 50 = 200, less the amounts 10, 5 and 5, gives 180, a unit net of 45. The
        // inclusive 2 per unit makes a tax of 8 and leaves a base of 172.
        assertEquals("45.00|180.00|172.00|8.00", String.join("|", text(line, R.id.quotation_list_unit_net),
                text(line, R.id.quotation_list_sub_total), text(line, R.id.quotation_list_taxes_surcharges),
                text(line, R.id.quotation_list_taxed_value)));
        // Net equals the line's 180 because its tax is already inside it.
        assertEquals("Total ( Excluding Tax )  172.00|Tax  8.00|Net  180.00|Local Net  648.00", String.join("|",
                text(form, R.id.quotation_list_item_total_excluding_tax), text(form, R.id.quotation_list_item_tax),
                text(form, R.id.quotation_list_item_net), text(form, R.id.quotation_list_item_local_net)));
        // An inclusive 10% is the part of the subtotal 180 that is tax: 180 × 10 / 110.
        line.findViewById(R.id.quotation_list_tax_spinner).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ((Spinner) line.findViewById(R.id.quotation_list_tax_spinner)).setSelection(2);
        layout(form);
        ((EditText) line.findViewById(R.id.quotation_list_tax)).setText("10");
        // 180 × 10 / 110 = 16.36 is tax, which leaves 163.64 as the base.
        assertEquals("163.64|16.36", text(line, R.id.quotation_list_taxes_surcharges) + "|" + text(line, R.id.quotation_list_taxed_value));

        form.findViewById(R.id.quotation_add).performClick();
        // No title was typed, so adding stops at a dialog titled with the missing field.
        assertEquals("Title field is empty.", dialogTitle());
        AppDriver.settle();
        // After settling, no add request has been logged at all.
        assertEquals(null, last("set_quotation_test "));
    }

    /** The ADD_QUOTATION payload: Base64 of the gzip of "name=value~~...(^|^)". */
    private static Map<String, String> payload(String data) throws Exception {
        // Reverses the encoding: Base64 decode, gunzip, then UTF-8. The text must end in the
        // five-character terminator, which is cut off before splitting on ~~. Each pair splits at
        // its first =, so a value may itself hold =, and a repeated name keeps its last value.
        String text = new String(new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data))).readAllBytes(),
                StandardCharsets.UTF_8);
        assertTrue(text.endsWith("(^|^)"));
        Map<String, String> pairs = new HashMap<>();
        for (String pair : text.substring(0, text.length() - 5).split("~~")) {
            pairs.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return pairs;
    }

    /**
     * Reads through the decor view, so any view in the window can be found.
     */
    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        // Trims only the ends; inner spacing, such as the double space in the total labels, stays.
        return ((TextView) view.findViewById(id)).getText().toString().trim();
    }
}
