/*
 * Exercises the personal payroll screens: the year spinner and its payslip list, a payslip's
 * detail activity, and the PDF menu actions with the intents they hand off. The detail is built
 * through Robolectric's ActivityController from the intent the list asked for, so the test can
 * drive its lifecycle by hand and check that coming back shows the rows once. The PDF is read from
 * the app's external files folder after the download, and the viewer and email intents must carry
 * the same content URI.
 */
package com.privirex.bizcloud.employee;

import static com.privirex.bizcloud.employee.EmployeeAreaDriver.nextIntent;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.open;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.request;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.rowTexts;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.rows;
import static com.privirex.bizcloud.employee.EmployeeAreaDriver.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.privirex.bizcloud.AppDriver;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.FormSpinnerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Personal payroll: years, payslips of the picked year, a payslip's detail, its PDF viewed and emailed. */
@RunWith(RobolectricTestRunner.class)
public class PayrollTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.prepare();
    }

    /** The caller's years fill the spinner; picking one lists that year's payslips. */
    @Test
    public void payslipsOfPickedYear() {
        Activity screen = open("alice", "alice123", "Personal Payroll");
        Spinner years = ((FormSpinnerView) screen.findViewById(R.id.personal_payroll_year)).getSpinner();
        // Years arrive from the backend, so the spinner is waited for until it holds exactly two.
        assertTrue(AppDriver.waitFor(() -> years.getAdapter() != null && years.getAdapter().getCount() == 2));
        // The first year is selected by default, and its payslips are requested at once.
        assertEquals("2026", years.getSelectedItem());
        // The prefix ends with a space so that get_payroll_personal_detail requests never match
        // it.
        request("get_payroll_personal ", "year=2026");
        RecyclerView list = rows(screen.getWindow().getDecorView(), 2);
        // rows accepts two or more rows, so the exact count is waited for as well.
        assertTrue(AppDriver.waitFor(() -> list.getAdapter().getItemCount() == 2));
        // Row text is the month, then net pay, deductions and gross pay as label/value pairs.
        assertEquals("Nov 2026|Net Pay|MYR 5,520.00|Deductions|MYR 980.00|Gross Pay|MYR 6,500.00", rowTexts(list).get(0));

        // Picking the second year sends a new request and replaces the list with that year's
        // single payslip.
        years.setSelection(1);
        request("get_payroll_personal ", "year=2025");
        assertTrue(AppDriver.waitFor(() -> rowTexts(list).size() == 1 && rowTexts(list).get(0).startsWith("Dec 2025|")));

        // Back from a payslip, the picked year and its payslips are still shown.
        tapRow(list, 0);
        // The payslip is only asked for, not started; the list screen is then brought back.
        assertTrue(nextIntent() != null);
        AppDriver.comeBack(screen);
        AppDriver.settle();
        // After coming back, the selection must still be the second year and the list unchanged.
        assertEquals("2025", years.getSelectedItem());
        assertTrue(rowTexts(list).size() == 1 && rowTexts(list).get(0).startsWith("Dec 2025|"));
    }

    /** The payslip's four sections; its PDF opens in a viewer and goes to an email, rows shown once after. */
    @Test
    public void payslipDetailPdfViewAndEmail() throws Exception {
        Activity screen = open("alice", "alice123", "Personal Payroll");
        // Exactly two payslips are waited for before the first is tapped.
        assertTrue(AppDriver.waitFor(() -> rowTexts(rows(screen.getWindow().getDecorView(), 2)).size() == 2));
        tapRow(rows(screen.getWindow().getDecorView(), 2), 0);
        // A controller builds the detail from the requested intent so its lifecycle can be stepped
        // later.
        ActivityController<PersonalPayrollDetailActivity> controller =
                Robolectric.buildActivity(PersonalPayrollDetailActivity.class, nextIntent()).setup();
        Activity detail = controller.get();
        // The detail lists twelve rows across its four sections.
        RecyclerView list = rows(detail.getWindow().getDecorView(), 12);
        // The leave section is fetched by payroll uuid.
        request("get_payroll_personal_detail_leave", "payroll_uuid=pr-2026-0011");
        List<String> rows = rowTexts(list);
        assertEquals(12, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Alice Tan|Finance Executive|"));
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Basic Salary|MYR 6,000.00", "Income Tax (PCB)|MYR 90.00")));

        shadowOf(detail).clickMenuItem(R.id.mmdownloadpdf);
        // The download action offers the file through a chooser, so the viewer intent is read from
        // EXTRA_INTENT.
        Intent viewer = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The file has a fixed name in the external files directory, and the viewer gets it as a
        // file-provider content URI, not a file path.
        File pdf = new File(detail.getExternalFilesDir(null), "downloaded_pdf.pdf");
        assertEquals(Uri.parse("content://com.privirex.bizcloud.com.privirex.bizcloud.helper.genericfileprovider/external_files/downloaded_pdf.pdf"),
                viewer.getData());
        // The saved bytes are read as ASCII to check the PDF header and two text operators.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII);
        assertTrue(text, text.startsWith("%PDF-1.4") && text.contains("(Payslip November 2026) Tj") && text.contains("(Net pay MYR 5520.00) Tj"));
        // The PDF request carries a key and the payroll uuid.
        assertTrue(request("get_pdf_rpt_personal_payroll").contains("key=k7f3a9c2e1d04b58 payrolluuid="));

        // Back from the viewer: the payslip is shown once, not twice.
        controller.pause().stop().restart().start().resume();
        // A full stop-and-restart cycle must leave the same twelve rows, not a second copy
        // appended.
        assertEquals(rows, rowTexts(list));

        shadowOf(detail).clickMenuItem(R.id.mmemailpdf);
        // The email action also goes through a chooser wrapping ACTION_SEND.
        Intent email = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The subject is the payslip's month and year; the body names the employee, the month and
        // the pay period.
        assertEquals("November 2026", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "Dear Alice Tan\n\nAttached is pay slip for November 2026\nfrom 2026-11-01 till 2026-11-30\n\nRegard\nThe Management\n"));
        // The attachment is the same content URI the viewer got, so the email sends the file
        // downloaded above.
        assertEquals(viewer.getData(), email.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
