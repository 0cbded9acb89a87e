/*
 * Shows one employee's payslip, fetched for the UUID passed in the starting intent, as a sorted
 * list of summary, income, deduction, leave and other rows, and can download the payslip as a PDF
 * to open or email. The data arrives through four chained server actions: each successful reply in
 * onActionComplete is stored as a raw string and requests the next stage, and the leave reply
 * triggers a full rebuild of the list. The four raw strings are the only state kept across
 * recreation: onSaveInstanceState stores them, and onResume parses them again with the populate
 * methods into PayrollDetailBase objects. Each object's index field fixes its section's place in
 * the adapter's SortedList. PDF downloads run on a plain thread and post their result back through
 * a main-looper Handler.
 */
package com.privirex.bizcloud.employee;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import java9.util.Comparators;

public class PersonalPayrollDetailActivity extends BaseActivity {
    /**
     * Intent extra key for the payroll UUID. onCreate reads it once; every server action passes
     * it, and both PDF paths trim it, so a launch without this extra leaves mPayrollUUID null and
     * the PDF menu items throw on trim.
     */
    public static final String PAYROLL_UUID = "com.privirex.bizcloud.employee.PersonalPayrollDetailActivity.PAYROLL_UUID";

    /**
     * Orders rows only by their index field, so sections come out in order 0 (summary) to 7
     * (other) whatever order the populate methods add them in. Rows inside one section share an
     * index and compare equal. Comparators is the java9.util backport of Comparator.comparing.
     */
    private static final Comparator<PayrollDetailBase> INDEX_COMPARATOR = Comparators.comparing(PayrollDetailBase::getIndex);

    /**
     * Bundle keys for the four raw server replies. The parsed list is never saved, only these
     * strings, which onResume parses again after recreation.
     */
    private static final String SAVE_SUMMARY_KEY = "com.privirex.bizcloud.employee.PersonalPayrollDetailActivity.SAVE_SUMMARY_KEY";
    private static final String SAVE_INCOME_KEY = "com.privirex.bizcloud.employee.PersonalPayrollDetailActivity.SAVE_INCOME_KEY";
    private static final String SAVE_DEDUCTION_KEY = "com.privirex.bizcloud.employee.PersonalPayrollDetailActivity.SAVE_DEDUCTION_KEY";
    private static final String SAVE_LEAVE_KEY = "com.privirex.bizcloud.employee.PersonalPayrollDetailActivity.SAVE_LEAVE_KEY";

    private ProgressBar mProgressBar;
    private PersonalPayrollDetailAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private String mPayrollUUID;
    /**
     * Raw replies, kept unparsed. A non-empty mSaveSummary is what tells onResume that data is
     * already loaded and no request is needed.
     */
    private String mSaveSummary;
    private String mSaveIncome;
    private String mSaveDeduction;
    private String mSaveLeave;

    /**
     * Set from the summary record by populateSummary and read only to word the email subject and
     * body in sendEmailWithAttachment.
     */
    private String mPayrollPeriod;
    private String mPayrollName;
private String mPayrollBegin;
    private String mPayrollEnd;

    /**
     * Background download threads post back through this handler, so opening or emailing the file
     * runs on the main thread.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Scratch list the populate methods append to; it is cleared before each rebuild and then
     * handed whole to mAdapter.replaceAll.
     */
    private List<PayrollDetailBase> payrollDetailBases;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_payroll_detail);
        // Restored here, before the first onResume, because onResume decides from mSaveSummary
        // whether to ask the server again.
        if (savedInstanceState != null) {
            mSaveSummary = savedInstanceState.getString(SAVE_SUMMARY_KEY);
            mSaveIncome = savedInstanceState.getString(SAVE_INCOME_KEY);
            mSaveDeduction = savedInstanceState.getString(SAVE_DEDUCTION_KEY);
            mSaveLeave = savedInstanceState.getString(SAVE_LEAVE_KEY);
        }

        mPayrollUUID = getIntent().getStringExtra(PAYROLL_UUID);

        // The adapter is created here but attached to the RecyclerView in onResume.
        mAdapter = new PersonalPayrollDetailAdapter(INDEX_COMPARATOR);
        payrollDetailBases = new ArrayList<>();
        mProgressBar = findViewById(R.id.progress_bar);
        mRecyclerView = findViewById(android.R.id.list);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These guards let onResume run many times: the adapter and layout manager are set once,
        // not on every return to the screen.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        }

        // Rebuilds from the saved strings on every resume. A section, including its header row, is
        // added only when its string is non-empty, so replies saved before the chain finished show
        // just the sections received so far. The summary string feeds both the summary row and the
        // other row.
        payrollDetailBases.clear();
        if (!TextUtils.isEmpty(mSaveSummary)) {
            populateSummary(mSaveSummary);
        }

        if (!TextUtils.isEmpty(mSaveIncome)) {
            populateIncome(mSaveIncome);
        }

        if (!TextUtils.isEmpty(mSaveDeduction)) {
            populateDeduction(mSaveDeduction);
        }

        if (!TextUtils.isEmpty(mSaveLeave)) {
            populateLeave(mSaveLeave);
        }
        if (!TextUtils.isEmpty(mSaveSummary)) {
            populateOther(mSaveSummary);
        }

        mAdapter.replaceAll(payrollDetailBases);

        // Only an empty summary starts a fetch, with the progress bar shown; the reply comes back
        // through onActionComplete, which continues the chain.
        if (TextUtils.isEmpty(mSaveSummary)) {
            mProgressBar.setVisibility(View.VISIBLE);
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.PERSONAL_PAYROLL_DETAIL, mPayrollUUID);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mm_personalpayrolldetail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two menu ids are tested separately and both fall through to the superclass call,
        // whose result is returned even for an item handled here. The argument string picks what
        // downloadPDF does with the saved file.
        if (item.getItemId() == R.id.mmdownloadpdf) {



            downloadPDF("pdf");


        }
        if (item.getItemId() == R.id.mmemailpdf) {



            downloadPDF("email");


        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Downloads the payslip PDF with the same helper as downloadPDF and always hands the result to
     * the email chooser. A null file, from any download failure, ends the action without any
     * message.
     */
    private void emailPDF() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);


        // A missing preference yields an empty key, which is still sent.
        String key  = sharedPreferences.getString(getString(R.string.saved_api_key),"");
        String fileUrl = "https://api.payroll-service.example/API/get_pdf_rpt_personal_payroll.php";




        String post_str = "?key="+key+"&payrolluuid="+FormatHelper.phpBase64encode(mPayrollUUID.trim());

        // Run the download task in a background thread
        new Thread(() -> {
            File pdfFile = downloadPdfFile(fileUrl, "POST", post_str);

            mainThreadHandler.post(() -> {
                if (pdfFile != null) {
                    sendEmailWithAttachment(pdfFile);
                }
            });
        }).start();
    }
    /**
     * Starts a background download of the payslip PDF, then on the main thread emails it when the
     * argument equals email and opens it in a viewer for any other value, pdf included. Nothing is
     * shown to the user when the download returns null.
     */
    private void downloadPDF(String opertaion) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);


        String key  = sharedPreferences.getString(getString(R.string.saved_api_key),"");
        String fileUrl = "https://api.payroll-service.example/API/get_pdf_rpt_personal_payroll.php";




        // Form-style body: the UUID is trimmed and encoded with FormatHelper.phpBase64encode
        // before being appended, and the key is appended as read. mPayrollUUID must be non-null
        // here, or trim throws on the main thread before any thread starts.
        String post_str = "key="+key+"&payrolluuid="+FormatHelper.phpBase64encode(mPayrollUUID.trim())+"&info=";

        // Run the download task in a background thread
        new Thread(() -> {
            // Blocking network and file work, which is why it runs on this separate thread and not
            // on the main thread.
            File pdfFile = downloadPdfFile(fileUrl, "POST", post_str);

            mainThreadHandler.post(() -> {
                if (pdfFile != null) {
                    // Runs on the main looper; the comparison is case-sensitive, so only the exact
                    // string email sends mail.
                    if(opertaion.equals("email")){

                        sendEmailWithAttachment(pdfFile);
                    }else {


                        openPdf(pdfFile);
                    }
                }
            });
        }).start();
    }


    /**
     * Sends one request and streams the response body into downloaded_pdf.pdf in the app's
     * external files directory. Returns null when that directory is unavailable or the request
     * or the copy fails. Must be called off the main thread.
     */
    private File downloadPdfFile(String urlString, String method, String postParam) {
        HttpURLConnection urlConnection = null;
        File pdfFile = null;

        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            // The method string is passed through as given; only POST gets a request body below.
            urlConnection.setRequestMethod(method);

            // For POST the body must be written before the response is read, and setDoOutput has
            // to come first because the output stream is not available without it. getBytes uses
            // the platform default charset.
            if (method.equalsIgnoreCase("POST")) {
                urlConnection.setDoOutput(true);
                urlConnection.getOutputStream().write(postParam.getBytes());
            }

            // getInputStream sends the request and, for an HTTP status of 400 or above, throws
            // instead of returning, so such replies end in the catch block and the method returns
            // null rather than saving them.
            try (InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream())) {

            File externalFilesDir = getExternalFilesDir(null);
            // When external storage is unavailable getExternalFilesDir returns null; nothing is
            // written, pdfFile stays null and the method returns null without an exception.
            if (externalFilesDir != null) {
                // Fixed file name, so each download replaces the previous one on disk.
                pdfFile = new File(externalFilesDir, "downloaded_pdf.pdf");

                if (pdfFile.exists()){

                    pdfFile.delete();
                }

                try (FileOutputStream fileOutputStream = new FileOutputStream(pdfFile)) {
                // Copies in 1024-byte chunks until read returns -1 at the end of the body; writing
                // only bytesRead bytes keeps the last, partial chunk from being padded with stale
                // buffer contents.
                byte[] buffer = new byte[1024];
                int bytesRead;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, bytesRead);
                }

                fileOutputStream.close();
                }
                inputStream.close();
            }
            }
        } catch (Exception e) {
            // Any exception, from a malformed URL to a failed copy, lands here; the stack trace is
            // only printed and the caller sees null.
            e.printStackTrace();
            // A partly written file is not a valid payslip.
            if (pdfFile != null) {
                pdfFile.delete();
                pdfFile = null;
            }
        } finally {
            // Disconnect on every path so the connection is released whether the copy succeeded or
            // not.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return pdfFile;
    }





    /**
     * Opens the file through a content URI, since handing a file URI to another app is rejected on
     * Android 7 and later. The authority is the package name plus a fixed suffix;
     * FileProvider.getUriForFile throws IllegalArgumentException when no provider with that
     * authority covers the file's directory.
     */
    private void openPdf(File pdfFile) {


        // Get the content URI for the PDF file
        Uri pdfUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".com.privirex.bizcloud.helper.genericfileprovider", pdfFile);



        // Create an intent to open the PDF file
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The explicit MIME type lets the chooser list only apps that declare they view PDFs.
        intent.setDataAndType(pdfUri, "application/pdf");
        // setFlags replaces any earlier flags. Read permission goes only to the app that handles
        // this intent, and FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of the back stack once
        // the user leaves it.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |Intent.FLAG_ACTIVITY_NO_HISTORY);

        // Create a chooser and start the activity
        Intent chooser = Intent.createChooser(intent, "Open PDF");
        startActivity(chooser);

    }


    /**
     * Builds an ACTION_SEND intent with the PDF as EXTRA_STREAM and a text body from the fields
     * populateSummary set. For name N, period P, begin B and end E the body reads Dear N, a blank
     * line, Attached is pay slip for P, from B till E, a blank line, then the closing lines and
     * today's date formatted by FormatHelper.DATE_SERVER_DATE.
     */
    private void sendEmailWithAttachment(File pdfFile) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/pdf");
        String msg ="";
        // The period alone is the subject line.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mPayrollPeriod);

        msg="Dear "+mPayrollName+"\n\nAttached is pay slip for "+mPayrollPeriod+"\nfrom ";
        msg = msg+mPayrollBegin+ " till "+mPayrollEnd+"\n\n";
        msg= msg+"Regard\nThe Management\n"+ FormatHelper.DATE_SERVER_DATE.format(new Date());
        emailIntent.putExtra(Intent.EXTRA_TEXT, msg);

        // Hard-coded authority. It equals the one built in openPdf only when the package name is
        // com.privirex.bizcloud.
        Uri pdfUri = FileProvider.getUriForFile(this, "com.privirex.bizcloud.com.privirex.bizcloud.helper.genericfileprovider", pdfFile);
        // EXTRA_STREAM together with FLAG_GRANT_READ_URI_PERMISSION lets the chosen mail app read
        // the content URI without file permissions of its own.
        emailIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(emailIntent, "Send email using"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the raw strings are saved; a section not yet received is stored as null, restores
        // as null and is skipped by onResume.
        outState.putString(SAVE_SUMMARY_KEY,mSaveSummary);
        outState.putString(SAVE_INCOME_KEY,mSaveIncome);
        outState.putString(SAVE_DEDUCTION_KEY,mSaveDeduction);
        outState.putString(SAVE_LEAVE_KEY,mSaveLeave);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
        // On failure the progress bar is hidden, the superclass handles the result and the chain
        // stops. No saved string changes, so a later onResume asks again only if the summary is
        // still empty.
        if (!isSuccess) {
            mProgressBar.setVisibility(View.GONE);
            super.onActionComplete(serverAction, result, isSuccess);
            return;
        }
        switch (serverAction){
            case PERSONAL_PAYROLL_DETAIL:
                // The summary needs 29 fields because populateSummary and populateOther read
                // indices up to 28. A shorter reply is not stored, leaving mSaveSummary empty so a
                // later onResume requests it again.
                if (FormatHelper.splitInputString(result.replace("(^|^)", "")).length < 29) {
                    // No such payslip ("") or error text: the chain stops.
                    mProgressBar.setVisibility(View.GONE);
                    break;
                }
                // Stored raw with its marker; the marker is removed again each time the string is
                // parsed.
                mSaveSummary = result;
                FormatHelper.splitInputString(result);
                // Each stage requests the next only after storing its own reply, so the order is
                // always summary, income, deduction, leave, and a failure at any stage leaves the
                // later strings unset.
                mServerActionHelper.getAction(ServerActionHelper.ServerAction.PERSONAL_PAYROLL_INCOME,mPayrollUUID);
                break;
            case PERSONAL_PAYROLL_INCOME:
                mSaveIncome = result;
                mServerActionHelper.getAction(ServerActionHelper.ServerAction.PERSONAL_PAYROLL_DEDUCTION,mPayrollUUID);
                break;
            case PERSONAL_PAYROLL_DEDUCTION:
                mSaveDeduction = result;
                mServerActionHelper.getAction(ServerActionHelper.ServerAction.PERSONAL_PAYROLL_LEAVE,mPayrollUUID);
                break;
            case PERSONAL_PAYROLL_LEAVE:
                mSaveLeave = result;
                // Last stage: rebuilds every section from the four strings. Unlike onResume, no
                // section is skipped here when its string is empty.
                payrollDetailBases.clear();
                populateSummary(mSaveSummary);
                populateIncome(mSaveIncome);
                populateDeduction(mSaveDeduction);
                populateLeave(mSaveLeave);
                populateOther(mSaveSummary);
                mAdapter.replaceAll(payrollDetailBases);

                mProgressBar.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        // Successful results, including a summary too short to continue the chain, are also passed
        // on to the superclass.
        super.onActionComplete(serverAction, result, isSuccess);
    }

    /**
     * Parses the summary record after removing the (^|^) marker and adds its single row. Field
     * positions: 0 name, 1 position, 2 to 5 icno, epfno, socso and incometax, 6 period, 7 begin, 8
     * end, 10 empno, 11 currency code, 12 to 14 income, taxes and deductions, and net pay as
     * integers the getters divide by 100, then 16 and 18 to 28 company details. Fields 9, 15 and
     * 17 are not read here; 15 is read by populateOther.
     */
    private void populateSummary(String data){

        String valueString = data.replace("(^|^)","");
        String[] values = FormatHelper.splitInputString(valueString);

        // Kept in fields so the email text can use them later without parsing again.
        mPayrollPeriod = values[6];
        mPayrollName = values[0];
        mPayrollBegin = values[7];
        mPayrollEnd = values[8];

        // Argument order differs from field order: empno comes from field 10, and the company
        // address joins fields 23 and 24 with the platform line separator through %n.
        // Integer.parseInt throws NumberFormatException for a non-numeric amount or one beyond the
        // int range, and nothing here catches it.
        payrollDetailBases.add(new PayrollDetailSummary(
                0,
                values[0],
                values[1],
                values[11],
                Integer.parseInt(values[12]),
                Integer.parseInt(values[13]),
                Integer.parseInt(values[14]),
                values[2],
                values[3],
                values[4],
                values[5],
                values[10],
                values[6],
                values[7],
                values[8],
                values[16],
                values[18],
                values[19],
                values[20],
                values[21],
                values[22],
                 String.format("%s%n%s", values[23], values[24]),
                values[25],
                values[26],
                values[27],
                values[28]
        ));
    }

    /**
     * Adds the income header at index 1 and one row per record at index 2. splitLevel2InputString
     * splits the reply into records and splitInputString splits each record into fields: 0 label,
     * 1 quantity, 2 currency code, 3 rate and 4 amount. Each record therefore needs at least five
     * fields, with 3 and 4 parseable as int; an amount of 150000 is later shown from the value
     * 1500.0.
     */
    private void populateIncome(String data){
        payrollDetailBases.add(new PayrollDetailHeader(1, PayrollDetailType.HEADER_INCOME));

        String[] valueStrings = FormatHelper.splitLevel2InputString(data);
        for (String valueString: valueStrings) {
            String[] values = FormatHelper.splitInputString(valueString);

            PayrollDetailIncome payrollDetailIncome = new PayrollDetailIncome(
                    2,
                    values[0],
                    values[1],
                    values[2],
                    Integer.parseInt(values[3]),
                    Integer.parseInt(values[4]));

            payrollDetailBases.add(payrollDetailIncome);
        }
    }

    /**
     * Adds the deductions header at index 3 and rows at index 4. Fields read: 0 title, 2 currency
     * code and 3 amount as an int; field 1 is skipped, so each record needs at least four fields.
     */
    private void populateDeduction(String data){
        payrollDetailBases.add(new PayrollDetailHeader(3, PayrollDetailType.HEADER_DEDUCTION));

        String[] valueStrings = FormatHelper.splitLevel2InputString(data);
        for (String valueString: valueStrings) {
            String[] values = FormatHelper.splitInputString(valueString);

            PayrollDetailDeduction payrollDetailDeduction = new PayrollDetailDeduction(
                    4,
                    values[0],
                    values[2],
                    Integer.parseInt(values[3]));

            payrollDetailBases.add(payrollDetailDeduction);
        }
    }

    /**
     * Adds the leave header at index 5 and rows at index 6. Fields read: 0 leave type, 1 days
     * used, 2 balance, 3 currency code and 4 amount deducted as an int, so each record needs at
     * least five fields.
     */
    private void populateLeave(String data){
        payrollDetailBases.add(new PayrollDetailHeader(5, PayrollDetailType.HEADER_LEAVE));

        String[] valueStrings = FormatHelper.splitLevel2InputString(data);
        for (String valueString: valueStrings) {
            String[] values = FormatHelper.splitInputString(valueString);

            PayrollDetailLeave payrollDetailLeave = new PayrollDetailLeave(
                    6,
                    values[0],
                    values[1],
                    values[2],
                    values[3],
                    Integer.parseInt(values[4]));

            payrollDetailBases.add(payrollDetailLeave);
        }
    }

    /**
     * Parses the summary string again for the single row at index 7, taking the currency code from
     * field 11 and the company deduction from field 15. It is added last in both rebuilds, but its
     * index, not its position in the list, puts it at the end.
     */
    private void populateOther(String data){

        String valueString = data.replace("(^|^)","");
        String[] values = FormatHelper.splitInputString(valueString);

        PayrollDetailOther payrollDetailOther = new PayrollDetailOther(
                7, values[11],
                Integer.parseInt(values[15]));
        payrollDetailBases.add(payrollDetailOther);
    }

    /**
     * Sends one request and copies the whole response into generated_pdf.pdf in the external files
     * directory, a different file from the one downloadPdfFile writes, returning null on any
     * exception. It blocks on the network, so callers must run it off the main thread.
     */
    public File sendRequest(String urlString, String method, String postParam) {
        HttpURLConnection urlConnection = null;
        File pdfFile = null;

        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(method);

            if (method.equalsIgnoreCase("POST")) {
                urlConnection.setDoOutput(true);
                urlConnection.getOutputStream().write(postParam.getBytes());
            }

            InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
            pdfFile = new File(getExternalFilesDir(null), "generated_pdf.pdf");

            FileOutputStream fileOutputStream = new FileOutputStream(pdfFile);
            byte[] buffer = new byte[1024];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, bytesRead);
            }

            fileOutputStream.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return pdfFile;
    }

    /**
     * Kind of each list row; getItemViewType maps it to a view type, which picks the layout and
     * holder class.
     */
    enum PayrollDetailType {
        SUMMARY,
        HEADER_INCOME,
        INCOME,
        HEADER_DEDUCTION,
        DEDUCTION,
        HEADER_LEAVE,
        LEAVE,
        OTHER
    }

    /**
     * RecyclerView adapter whose rows live in mSortedList, a field of SortedListAdapter that this
     * constructor fills; row order comes only from the comparator passed in.
     */
    static class PersonalPayrollDetailAdapter extends SortedListAdapter<PersonalPayrollDetailAdapter.BaseViewHolder, PayrollDetailBase> {
        /**
         * View type ids only need to be distinct; they do not follow the enum order, for example
         * the income header is 102 and an income row 101.
         */
        private static final int VIEW_TYPE_SUMMARY = 100;
        private static final int VIEW_TYPE_HEADER_INCOME = 102;
        private static final int VIEW_TYPE_INCOME = 101;
        private static final int VIEW_TYPE_HEADER_DEDUCTION = 104;
        private static final int VIEW_TYPE_DEDUCTION = 103;
        private static final int VIEW_TYPE_HEADER_LEAVE = 106;
        private static final int VIEW_TYPE_LEAVE = 105;
        private static final int VIEW_TYPE_OTHER = 107;

        public PersonalPayrollDetailAdapter(Comparator<PayrollDetailBase> comparator) {
            super();

            // The callback keeps the list sorted with the given comparator and forwards each
            // SortedList change to the matching RecyclerView notification.
            mSortedList = new SortedList<>(PayrollDetailBase.class, new SortedList.Callback<PayrollDetailBase>() {
                @Override
                public int compare(PayrollDetailBase o1, PayrollDetailBase o2) {
                    return comparator.compare(o1, o2);
                }

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public boolean areContentsTheSame(PayrollDetailBase oldItem, PayrollDetailBase newItem) {
                    // PayrollDetailBase and its subclasses do not override equals, so this also
                    // compares identity.
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areItemsTheSame(PayrollDetailBase item1, PayrollDetailBase item2) {
                    // Identity comparison: the populate methods create new objects on every
                    // rebuild, so no old row is ever matched with a new one.
                    return item1 == item2;
                }

                @Override
                public void onInserted(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public void onRemoved(int position, int count) {
                    notifyItemRangeRemoved(position, count);
                }

                @Override
                public void onMoved(int fromPosition, int toPosition) {
                    notifyItemMoved(fromPosition, toPosition);
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            // Each of the eight row kinds maps to its own view type; the default branch falls back
            // to the income header.
            switch (mSortedList.get(position).getPayrollDetailType()) {
                case SUMMARY:
                    return VIEW_TYPE_SUMMARY;
                case HEADER_INCOME:
                    return VIEW_TYPE_HEADER_INCOME;
                case INCOME:
                    return VIEW_TYPE_INCOME;
                case HEADER_DEDUCTION:
                    return VIEW_TYPE_HEADER_DEDUCTION;
                case DEDUCTION:
                    return VIEW_TYPE_DEDUCTION;
                case HEADER_LEAVE:
                    return VIEW_TYPE_HEADER_LEAVE;
                case LEAVE:
                    return VIEW_TYPE_LEAVE;
                case OTHER:
                    return VIEW_TYPE_OTHER;
                default:
                    return VIEW_TYPE_HEADER_INCOME;
            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each header kind has its own layout but shares HeaderViewHolder, since headers bind
            // no data. An unknown view type falls back to the income header layout.
            switch (viewType){
                case VIEW_TYPE_SUMMARY:
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_personal_payroll_detail_summary, parent, false);

                    return new SummaryViewHolder(view);
                case VIEW_TYPE_HEADER_INCOME:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_personal_payroll_detail_income_header, parent, false);

                    return new HeaderViewHolder(view);
                case VIEW_TYPE_INCOME:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_personal_payroll_detail_income_entry, parent, false);

                    return new IncomeViewHolder(view);
                case VIEW_TYPE_HEADER_DEDUCTION:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_personal_payroll_detail_deduction_header, parent, false);

                    return new HeaderViewHolder(view);
                case VIEW_TYPE_DEDUCTION:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_personal_payroll_detail_deduction_entry, parent, false);

                    return new DeductionViewHolder(view);
                case VIEW_TYPE_HEADER_LEAVE:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_personal_payroll_detail_leave_header, parent, false);

                    return new HeaderViewHolder(view);
                case VIEW_TYPE_LEAVE:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_personal_payroll_detail_leave_entry, parent, false);

                    return new LeaveViewHolder(view);
                case VIEW_TYPE_OTHER:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_personal_payroll_detail_other, parent, false);

                    return new OtherViewHolder(view);
                default:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_personal_payroll_detail_income_header, parent, false);

                    return new HeaderViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Dispatches to the holder's own bindData, which casts the row to the class matching
            // its view type.
            holder.bindData(mSortedList.get(position));
        }

        static class SummaryViewHolder extends BaseViewHolder{
            private final TextView textName;
            private final TextView textPosition;
            private final ProgressBar progressNetIncome;
            private final EntryFieldView entryIncome;
            private final EntryFieldView entryTaxesDeductions;
            private final EntryFieldView entryNetPay;

            private final EntryFieldView textICNo;
            private final EntryFieldView textEpf;
            private final EntryFieldView textIncomeTax;
            private final EntryFieldView textSocso;
            private final EntryFieldView textEmployeeNo;
            private final EntryFieldView textPeriod;
            private final EntryFieldView textBeginDate;
            private final EntryFieldView textEndDate;
            private final EntryFieldView entryBusinessRegistrationNumber;
            private final EntryFieldView entryCompanyName;
            private final EntryFieldView entryCompanyPhone;
            private final EntryFieldView entryCompanyFax;
            private final EntryFieldView entryCompanyEmail;
            private final EntryFieldView entryCompanyWebsite;
            private final EntryFieldView entryCompanyAddress;
            private final EntryFieldView entryCompanyCity;
            private final EntryFieldView entryCompanyState;
            private final EntryFieldView entryCompanyPostcode;
            private final EntryFieldView entryCompanyCountry;

            /**
             * Looks up every view once here, so bindData only sets text and values when rows are
             * recycled.
             */
            public SummaryViewHolder(View itemView) {
                super(itemView);

                textName = itemView.findViewById(R.id.personal_payroll_detail_summary_name);
                textPosition = itemView.findViewById(R.id.personal_payroll_detail_summary_position);
                progressNetIncome = itemView.findViewById(R.id.personal_payroll_detail_chart_total_net_value);
                entryIncome = itemView.findViewById(R.id.personal_payroll_detail_summary_income);
                entryTaxesDeductions = itemView.findViewById(R.id.personal_payroll_detail_summary_taxes_deductions);
                entryNetPay = itemView.findViewById(R.id.personal_payroll_detail_summary_net_pay);

                textICNo = itemView.findViewById(R.id.personal_payroll_detail_summary_icno);
                textEpf = itemView.findViewById(R.id.personal_payroll_detail_summary_epf);
                textIncomeTax = itemView.findViewById(R.id.personal_payroll_detail_summary_incometax);
                textSocso = itemView.findViewById(R.id.personal_payroll_detail_summary_socso);
                textEmployeeNo = itemView.findViewById(R.id.personal_payroll_detail_summary_employeeno);
                textPeriod = itemView.findViewById(R.id.personal_payroll_detail_summary_period);
                textBeginDate = itemView.findViewById(R.id.personal_payroll_detail_summary_begindate);
                textEndDate = itemView.findViewById(R.id.personal_payroll_detail_summary_enddate);

                entryBusinessRegistrationNumber = itemView.findViewById(R.id.personal_payroll_detail_summary_business_registration_number);
                entryCompanyName = itemView.findViewById(R.id.personal_payroll_detail_summary_company_name);
                entryCompanyPhone = itemView.findViewById(R.id.personal_payroll_detail_summary_company_phone);
                entryCompanyFax = itemView.findViewById(R.id.personal_payroll_detail_summary_company_fax);
                entryCompanyEmail = itemView.findViewById(R.id.personal_payroll_detail_summary_company_email);
                entryCompanyWebsite = itemView.findViewById(R.id.personal_payroll_detail_summary_company_website);
                entryCompanyAddress = itemView.findViewById(R.id.personal_payroll_detail_summary_company_address);
                entryCompanyCity = itemView.findViewById(R.id.personal_payroll_detail_summary_company_city);
                entryCompanyState = itemView.findViewById(R.id.personal_payroll_detail_summary_company_state);
                entryCompanyPostcode = itemView.findViewById(R.id.personal_payroll_detail_summary_company_postcode);
                entryCompanyCountry = itemView.findViewById(R.id.personal_payroll_detail_summary_company_country);
            }

            @Override
            protected void bindData(PayrollDetailBase values) {
                // The cast holds because getItemViewType sends only SUMMARY rows to this holder;
                // any other row would throw ClassCastException.
                PayrollDetailSummary payrollDetailSummary = (PayrollDetailSummary) values;

                textName.setText(payrollDetailSummary.getName());
                textPosition.setText(payrollDetailSummary.getPosition());
                // The bar's maximum is gross income and its progress is net pay, both in the same
                // integer units, so income 500000 and net pay 420000 fill 84 percent of the bar.
                progressNetIncome.setMax(payrollDetailSummary.getIncomeValue());
                progressNetIncome.setProgress(payrollDetailSummary.getNetPayValue());

                // These three use the formatting getters, which add the currency code and divide
                // by 100.
                entryIncome.setValue(payrollDetailSummary.getIncome());
                entryTaxesDeductions.setValue(payrollDetailSummary.getTaxesDeductions());
                entryNetPay.setValue(payrollDetailSummary.getNetPay());

                textICNo.setValue(payrollDetailSummary.getICNO());
                textEpf.setValue(payrollDetailSummary.getEPF());
                textIncomeTax.setValue(payrollDetailSummary.getIncometax());
                textSocso.setValue(payrollDetailSummary.getSocso());
                textEmployeeNo.setValue(payrollDetailSummary.getEmpno());
                textPeriod.setValue(payrollDetailSummary.getPeriod());
                textBeginDate.setValue(payrollDetailSummary.getBeginDate());
                textEndDate.setValue(payrollDetailSummary.getEndDate());

                entryBusinessRegistrationNumber.setValue(payrollDetailSummary.getBusinessRegistrationNumber());
                entryCompanyName.setValue(payrollDetailSummary.getCompanyName());
                entryCompanyPhone.setValue(payrollDetailSummary.getCompanyPhone());
                entryCompanyFax.setValue(payrollDetailSummary.getCompanyFax());
                entryCompanyEmail.setValue(payrollDetailSummary.getCompanyEmail());
                entryCompanyWebsite.setValue(payrollDetailSummary.getCompanyWebsite());
                entryCompanyAddress.setValue(payrollDetailSummary.getCompanyAddress());
                entryCompanyCity.setValue(payrollDetailSummary.getCompanyCity());
                entryCompanyState.setValue(payrollDetailSummary.getCompanyState());
                entryCompanyPostcode.setValue(payrollDetailSummary.getCompanyPostcode());
                entryCompanyCountry.setValue(payrollDetailSummary.getCompanyCountry());
            }
        }

        private static class IncomeViewHolder extends BaseViewHolder{
            private final EntryFieldView entryAmount;

            public IncomeViewHolder(View itemView) {
                super(itemView);

                entryAmount = itemView.findViewById(R.id.personal_payroll_detail_income);
            }

            @Override
            protected void bindData(PayrollDetailBase values) {
                PayrollDetailIncome payrollDetailIncome = (PayrollDetailIncome)values;

                // The income name is the label and the formatted amount the value; quantity and
                // rate are not displayed.
                entryAmount.setLabel(payrollDetailIncome.getIncome());
                entryAmount.setValue(payrollDetailIncome.getAmount());
            }
        }

        static class HeaderViewHolder extends BaseViewHolder{
            public HeaderViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * Header layouts are static, so there is nothing to bind.
             */
            @Override
            protected void bindData(PayrollDetailBase values) {

            }
        }

        static class DeductionViewHolder extends BaseViewHolder{
            private final EntryFieldView entryAmount;
            public DeductionViewHolder(View itemView) {
                super(itemView);

                entryAmount = itemView.findViewById(R.id.personal_payroll_detail_deduction);
            }

            @Override
            protected void bindData(PayrollDetailBase values) {
                PayrollDetailDeduction payrollDetailDeduction = (PayrollDetailDeduction) values;
                // Title as label, formatted amount as value.
                entryAmount.setLabel(payrollDetailDeduction.getTitle());
                entryAmount.setValue(payrollDetailDeduction.getAmount());
            }
        }

        static class LeaveViewHolder extends BaseViewHolder{
            private final EntryFieldView entryUsed;
            private final EntryFieldView entryAmountDeduct;

            public LeaveViewHolder(View itemView) {
                super(itemView);

                entryUsed = itemView.findViewById(R.id.personal_payroll_detail_leave_used);
                entryAmountDeduct = itemView.findViewById(R.id.personal_payroll_detail_leave_amount_deduct);
            }

            @Override
            protected void bindData(PayrollDetailBase values) {
                PayrollDetailLeave payrollDetailLeave = (PayrollDetailLeave) values;

                entryUsed.setLabel(payrollDetailLeave.getLeaveType());
                // Locale.US fixes the format; days used is shown exactly as received, and the
                // balance is not displayed.
                entryUsed.setValue(String.format(Locale.US, "Days used: %s", payrollDetailLeave.getUsed()));
                entryAmountDeduct.setValue(payrollDetailLeave.getAmountDeduct());
            }
        }

        static class OtherViewHolder extends BaseViewHolder{
            private final EntryFieldView entryCompanyDeductions;

            public OtherViewHolder(View itemView) {
                super(itemView);

                entryCompanyDeductions = itemView.findViewById(R.id.personal_payroll_detail_other_company_deductions);
            }

            @Override
            protected void bindData(PayrollDetailBase values) {
                PayrollDetailOther payrollDetailOther = (PayrollDetailOther)values;

                // The only value in the other row is the company deduction, formatted with its
                // currency code.
                entryCompanyDeductions.setValue(payrollDetailOther.getCompanyDeduction());
            }
        }

        /**
         * Common holder type so the adapter can call bindData without knowing the row kind; each
         * subclass casts to its own row class.
         */
        abstract static class BaseViewHolder extends RecyclerView.ViewHolder {

            public BaseViewHolder(View itemView) {
                super(itemView);

            }

            protected abstract void bindData(PayrollDetailBase values);
        }
    }

    /**
     * Header row: carries only its index and which header kind it is, and the index alone places
     * it before its section's rows.
     */
    static class PayrollDetailHeader extends PayrollDetailBase{
        public PayrollDetailHeader(int index, PayrollDetailType payrollDetailType) {
            this.index = index;
            this.payrollDetailType = payrollDetailType;
        }
    }

    /**
     * Summary row built from one summary record. incomeValue, taxesDeductionsValue and netPayValue
     * are integers that the formatting getters divide by 100.
     */
    static class PayrollDetailSummary extends PayrollDetailBase{
        private final String name;
        private final String position;
        private final String currencyCode;
        private final int incomeValue;
        private final int taxesDeductionsValue;
        private final int netPayValue;
        private final String icno;
        private final String epfno;
        private final String socso;
        private final String incometax;
        private final String empno;
        private final String beginDate;
        private final String endDate;
        private final String period;
        private final String businessRegistrationNumber;
        private final String companyName;
        private final String companyPhone;
        private final String companyFax;
        private final String companyEmail;
        private final String companyWebsite;
        private final String companyAddress;
        private final String companyCity;
        private final String companyState;
        private final String companyPostcode;
        private final String companyCountry;

        public PayrollDetailSummary(int index, String name, String position, String currencyCode, int incomeValue, int taxesDeductionsValue, int netPayValue, String icno, String epfno, String socso, String incometax, String empno, String period, String beginDate, String endDate, String businessRegistrationNumber, String companyName, String companyPhone, String companyFax, String companyEmail, String companyWebsite, String companyAddress, String companyCity, String companyState, String companyPostcode, String companyCountry) {
            this.index = index;
            this.name = name;
            this.position = position;
            this.currencyCode = currencyCode;
            this.incomeValue = incomeValue;
            this.taxesDeductionsValue = taxesDeductionsValue;
            this.netPayValue = netPayValue;
            this.icno = icno;
            this.epfno = epfno;
            this.socso = socso;
            this.incometax = incometax;
            this.empno = empno;
            this.beginDate = beginDate;
            this.endDate = endDate;
            this.period = period;
            this.businessRegistrationNumber = businessRegistrationNumber;
            this.companyName = companyName;
            this.companyPhone = companyPhone;
            this.companyFax = companyFax;
            this.companyEmail = companyEmail;
            this.companyWebsite = companyWebsite;
            this.companyAddress = companyAddress;
            this.companyCity = companyCity;
            this.companyState = companyState;
            this.companyPostcode = companyPostcode;
            this.companyCountry = companyCountry;

            this.payrollDetailType = PayrollDetailType.SUMMARY;
        }

        public String getName() {
            return name;
        }

        public String getICNO() {
            return icno;
        }

        public String getEPF() {
            return epfno;
        }

        public String getSocso() {
            return socso;
        }

        public String getIncometax() {
            return incometax;
        }

        public String getEmpno() {
            return empno;
        }

        public String getBeginDate() {
            return beginDate;
        }

        public String getEndDate() {
            return endDate;
        }

        public String getPeriod() {
            return period;
        }

        public String getPosition() {
            return position;
        }

        public int getIncomeValue() {
            return incomeValue;
        }

        public int getNetPayValue() {
            return netPayValue;
        }

        /**
         * Example: currency code C and incomeValue 123456 give C, a space, then
         * FormatHelper.formatCurrency(1234.56). The cast to double before dividing keeps the
         * fraction that integer division would drop.
         */
        public String getIncome() {
            return String.format(Locale.US, "%s %s", currencyCode, FormatHelper.formatCurrency((double)incomeValue/100));
        }

        public String getTaxesDeductions() {
            return String.format(Locale.US, "%s %s", currencyCode, FormatHelper.formatCurrency((double)taxesDeductionsValue/100));
        }

        public String getNetPay() {
            return String.format(Locale.US, "%s %s", currencyCode, FormatHelper.formatCurrency((double)netPayValue/100));
        }

        public String getBusinessRegistrationNumber() {
            return businessRegistrationNumber;
        }

        public String getCompanyName() {
            return companyName;
        }

        public String getCompanyPhone() {
            return companyPhone;
        }

        public String getCompanyFax() {
            return companyFax;
        }

        public String getCompanyEmail() {
            return companyEmail;
        }

        public String getCompanyWebsite() {
            return companyWebsite;
        }

        public String getCompanyAddress() {
            return companyAddress;
        }

        public String getCompanyCity() {
            return companyCity;
        }

        public String getCompanyState() {
            return companyState;
        }

        public String getCompanyPostcode() {
            return companyPostcode;
        }

        public String getCompanyCountry() {
            return companyCountry;
        }
    }

    /**
     * Income row; rate and amount are integers divided by 100 only when formatted for display.
     */
    static class PayrollDetailIncome extends PayrollDetailBase{
        private final String income;
        private final String currencyCode;
        private final String quantity;
        private final int rateValue;
        private final int amountValue;

        public PayrollDetailIncome(int index, String income, String quantity, String currencyCode, int rateValue, int amountValue) {
            this.index = index;
            this.income = income;
            this.currencyCode = currencyCode;
            this.quantity = quantity;
            this.rateValue = rateValue;
            this.amountValue = amountValue;
            this.payrollDetailType = PayrollDetailType.INCOME;
        }

        public String getIncome() {
            return income;
        }

        public String getQuantity() {
            return quantity;
        }

        /**
         * Same formatting as the amount: currency code, a space, then the value divided by 100 as
         * a double.
         */
        public String getRate() {
            return String.format(Locale.US, "%s %s", currencyCode, FormatHelper.formatCurrency((double)rateValue/100));
        }

        public String getAmount() {
            return String.format(Locale.US, "%s %s", currencyCode, FormatHelper.formatCurrency((double)amountValue/100));
        }
    }

    /**
     * Deduction row; the amount is an integer divided by 100 when formatted.
     */
    static class PayrollDetailDeduction extends PayrollDetailBase{
        private final String title;
        private final String currencyCode;
        private final int amountValue;

        public PayrollDetailDeduction(int index, String title, String currencyCode, int amountValue) {
            this.index = index;
            this.title = title;
            this.currencyCode = currencyCode;
            this.amountValue = amountValue;

            this.payrollDetailType = PayrollDetailType.DEDUCTION;
        }

        public String getTitle() {
            return title;
        }

        public String getAmount() {
            return String.format(Locale.US, "%s %s", currencyCode, FormatHelper.formatCurrency((double)amountValue/100));
        }
    }

    /**
     * Leave row; used and balance stay as received strings, and only the deducted amount is
     * formatted with the currency code.
     */
    static class PayrollDetailLeave extends PayrollDetailBase{
        private final String leaveType;
        private final String used;
        private final String balance;
        private final String currencyCode;
        private final int amountDeductValue;

        public PayrollDetailLeave(int index, String leaveType, String used, String balance, String currencyCode, int amountDeductValue) {
            this.index = index;
            this.leaveType = leaveType;
            this.used = used;
            this.balance = balance;
            this.currencyCode = currencyCode;
            this.amountDeductValue = amountDeductValue;

            this.payrollDetailType = PayrollDetailType.LEAVE;
        }

        public String getLeaveType() {
            return leaveType;
        }

        public String getUsed() {
            return used;
        }

        public String getBalance() {
            return balance;
        }

        public String getAmountDeduct() {
            return String.format(Locale.US, "%s %s", currencyCode, FormatHelper.formatCurrency((double)amountDeductValue/100));
        }
    }

    /**
     * Other row, built from the summary record's currency code and company deduction field.
     */
    static class PayrollDetailOther extends PayrollDetailBase{
        private final String currencyCode;
        private final int companyDeductionValue;

        public PayrollDetailOther(int index, String currencyCode, int companyDeductionValue) {
            this.index = index;
            this.currencyCode = currencyCode;
            this.companyDeductionValue = companyDeductionValue;
            this.payrollDetailType = PayrollDetailType.OTHER;
        }

        public String getCompanyDeduction() {
            return String.format(Locale.US, "%s %s", currencyCode, FormatHelper.formatCurrency((double)companyDeductionValue/100));
        }
    }

    /**
     * Common base for list rows; each subclass sets index and payrollDetailType in its
     * constructor. Only index orders the SortedList: 0 summary, 1 and 2 income, 3 and 4
     * deductions, 5 and 6 leave, 7 other.
     */
    abstract static class PayrollDetailBase{
        /**
         * Protected so subclass constructors assign it directly; rows of one section share a
         * value.
         */
        protected int index;
        protected PayrollDetailType payrollDetailType;

        public int getIndex() {
            return index;
        }
        public PayrollDetailType getPayrollDetailType() {
            return payrollDetailType;
        }
    }
}
