/*
 * Drives the file screens through the UI: each test signs in, opens a drawer entry and reads the
 * list back as text. rows lays the list out tall and joins every shown text one per line, so an
 * assertion can match a run of fields in order. assertViewed taps the row naming a file and checks
 * the view intent it starts. The upload test gives the document picker a fake content provider
 * entry, then checks the request log of Backend.running() before looking for the upload in File
 * List.
 */
package com.privirex.bizcloud.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormEditView;
import com.privirex.bizcloud.helper.FormTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.UUID;

import backend.Backend;

/** File List, e-Handbook and Upload File from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class FileTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.prepare();
    }

    /** Each list shows the caller's rows; a tap views the row's link. */
    @Test
    public void fileListAndHandbookOpenTappedLink() {
        Activity files = open("alice", "alice123", "File List");
        // Waits until the list holds this file, because the rows come back from a request rather
        // than at once.
        assertTrue(AppDriver.waitFor(() -> rows(files).contains("ea-form-2025.pdf")));
        // startsWith fixes payslip-2026-11.pdf as the first row and fixes its field order: name,
        // time, remark, the Size label, the size, then the button text. The message is the whole
        // text, so a failure shows what was on screen.
        assertTrue(rows(files), rows(files).startsWith("payslip-2026-11.pdf\n2026-11-28 18:05\nNovember 2026 payslip\nSize\n610 B\nView File\n"));
        assertTrue("bob's file is not alice's", !rows(files).contains("offer-letter.pdf"));
        assertViewed(files, "ea-form-2025.pdf", "https://api.backend.example/files/ea-form-2025.pdf");

        Activity handbook = AppDriver.openFromDrawer(files, "e-Handbook");
        assertTrue(AppDriver.waitFor(() -> rows(handbook).contains("it-security-policy.pdf")));
        // The handbook rows use the same layout as File List but end with a Download button.
        assertTrue(rows(handbook), rows(handbook).contains("employee-handbook-2026.pdf\n2026-01-05 09:00\nEmployee handbook, 2026 edition\nSize\n611 B\nDownload\n"));
        assertViewed(handbook, "it-security-policy.pdf", "https://api.backend.example/files/it-security-policy.pdf");
    }

    /** Nothing is sent until a document is picked; the upload carries it with the remark and then shows in File List. */
    @Test
    public void uploadedFileShowsInFileList() throws Exception {
        // Eight characters of a random UUID give a new name each run, so the row found later in
        // File List comes from this upload.
        String name = "site-report-" + UUID.randomUUID().toString().substring(0, 8) + ".pdf";
        // Real PDF bytes are read from the backend's data folder to serve as the picked document's
        // content.
        byte[] bytes = Files.readAllBytes(Paths.get("stubs/backend/data/files/offer-letter.pdf"));
        Activity upload = open("bob", "bob456", "Upload File");
        // The document the picker returns, as the device's documents provider serves it.
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/" + name);
        RoboCursor document = new RoboCursor();
        // The cursor answers the app's query on the picked uri with one row: the display name, and
        // the byte length as a long, as OpenableColumns.SIZE expects.
        document.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE));
        document.setResults(new Object[][]{{name, (long) bytes.length}});
        shadowOf(upload.getContentResolver()).setCursor(picked, document);
        // The content resolver serves these bytes when the app opens the picked uri.
        shadowOf(upload.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes));
        // Counts the requests so far, so that the check below looks only at requests sent by this
        // click.
        int sent = Backend.running().requests().size();
        upload.findViewById(R.id.upload_file_upload).performClick();
        AppDriver.settle();
        // Tapping Upload with no document picked must send no api_upload_personal_file request.
        assertTrue(Backend.running().requests().subList(sent, Backend.running().requests().size()).stream()
                .noneMatch(r -> r.startsWith("api_upload_personal_file")));

        upload.findViewById(R.id.upload_file_select_file).performClick();
        // Tapping the select field starts the document picker for a result. The test captures that
        // intent instead of running a picker.
        ShadowActivity.IntentForResult picker = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertArrayEquals(new String[]{"image/bmp", "image/jpeg", "image/png", "text/csv", "application/pdf",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Returns the picked uri as the picker's result, and the app resolves it through the
        // cursor registered above.
        shadowOf(upload).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The field shows the display name taken from the cursor, not the uri.
        assertEquals(name, ((FormTextView) upload.findViewById(R.id.upload_file_select_file)).getValue().toString());
        ((FormEditView) upload.findViewById(R.id.upload_file_remark)).setValue("Site visit report");
        upload.findViewById(R.id.upload_file_upload).performClick();

        // Waits for the dialog whose title names the file, because the upload is not answered at
        // once.
        assertTrue(AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ("File " + name + " uploaded").equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())));
        // The logged request carries the remark as reason, the file name as appe_attachment_1 and
        // the byte count of the file part.
        assertTrue(Backend.running().requests().contains("api_upload_personal_file key=k29c1f7d0a3b64e1 reason=Site visit report appe_attachment_1="
                + name + " file:appe_attachment_1=" + bytes.length + " bytes"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Activity files = AppDriver.openFromDrawer(upload, "File List");
        // Matching the name followed by a newline keeps a longer name from matching.
        assertTrue(AppDriver.waitFor(() -> rows(files).contains(name + "\n")));
        assertTrue(rows(files), rows(files).contains(name + "\n") && rows(files).contains("\nSite visit report\nSize\n601 B\nView File\n"));
        assertViewed(files, name, "https://api.backend.example/files/" + name);
    }

    /**
     * Signs in to company DEMO and waits until the menu text is saved under saved_menu, from which
     * the drawer is built. Only then does it open the entry.
     */
    private static Activity open(String user, String password, String title) {
        Activity home = AppDriver.signIn(user, password, "DEMO");
        assertTrue(AppDriver.waitFor(() -> !AppDriver.prefs().getString(home.getString(R.string.saved_menu), "").isEmpty()));
        return AppDriver.openFromDrawer(home, title);
    }

    /** Taps the row naming the file; the app starts a view of its link. */
    private static void assertViewed(Activity screen, String name, String link) {
        RecyclerView list = screen.findViewById(android.R.id.list);
        // Called for its layout: every row is then bound as a child, so the loop below can reach
        // rows beyond the first screenful.
        rows(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.file_handbook_name)).getText().toString().equals(name)) {
                list.getChildAt(i).performClick();
                // The row's click records the view intent among the application's started
                // activities.
                Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                assertEquals(link, view.getDataString());
                return;
            }
        }
        // Reached when no bound row shows the name.
        throw new AssertionError("no row " + name);
    }

    /** The list's shown texts, one a line, laid out tall so that it shows all its rows. */
    private static String rows(Activity screen) {
        View list = screen.findViewById(android.R.id.list);
        // Runs pending main-thread work, such as adapter updates, before measuring.
        shadowOf(Looper.getMainLooper()).idle();
        // A width of exactly 1080 and a height of up to 20000 pixels let the RecyclerView lay out
        // every row, not just one screenful.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        StringBuilder out = new StringBuilder();
        append(list, out);
        return out.toString();
    }

    /**
     * Walks the tree depth first, parents before children. It adds only shown TextViews with
     * non-empty text, so hidden views and blank labels leave no empty lines.
     */
    private static void append(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) append(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
