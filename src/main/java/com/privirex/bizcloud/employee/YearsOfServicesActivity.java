/*
 * Shows a bar chart of employee counts per grade, filtered by five spinners whose options come
 * from the server. Each SpinnerHelper reports through the shared listener, and a loaded report
 * counts down mCountDownLatch. A single background thread waits on the latch and then makes the
 * first chart request. Later spinner changes call updateChart again, but a request is only sent
 * once the latch has reached zero. The server reply arrives in onActionComplete, is split into
 * label/count rows and rebuilds the chart data.
 */
package com.privirex.bizcloud.employee;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.FormSpinnerView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SpinnerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class YearsOfServicesActivity extends BaseActivity {
    // Bind activity_years_of_services.xml, prepare variables.

    private BarChart mChartMembersofEmployeeByGradeNumber;

    private ProgressBar mProgressBar;

    private SpinnerHelper mSpinnerYearsOfServices;
    private SpinnerHelper mSpinnerType;
    private SpinnerHelper mSpinnerDivision;
    private SpinnerHelper mSpinnerGender;
    private SpinnerHelper mSpinnerDepartment;

    // Counted down once per loaded spinner; the chart is only loaded
    //   after all five spinners have loaded.
    private final CountDownLatch mCountDownLatch = new CountDownLatch(5);

    /**
     * Kept so onDestroy can interrupt the worker if it is still waiting on the latch.
     */
    private ExecutorService mExecutor;

    // Define the listener
    private final SpinnerHelper.OnSpinnerLoadedListener listener =
        new SpinnerHelper.OnSpinnerLoadedListener() {

            @Override
            public void onSpinnerLoaded() {
                // Once the count is zero, further calls leave it at zero, so a spinner reporting
                // loaded twice cannot push the count below zero.
                mCountDownLatch.countDown();
            }

            @Override
            public void onSpinnerChanged() {
                // Changes that arrive before all five spinners have loaded are dropped by the
                // latch check in updateChart.
                updateChart();
            }
        };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_years_of_services);

        mProgressBar = findViewById(R.id.progress_bar);
        // Stays visible through spinner loading and is hidden only when the grade action completes
        // in onActionComplete.
        mProgressBar.setVisibility(View.VISIBLE);

        // Each spinner is bound to its own server action and shares the one listener; their
        // selected ids become the filter arguments in updateChart.
        mSpinnerYearsOfServices = new SpinnerHelper(this, (FormSpinnerView) findViewById(R.id.years_of_services_spinner_years_of_services),
                ServerActionHelper.ServerAction.EMPLOYEE_YEARS_OF_SERVICES_SELECTION_YEARS_OF_SERVICES, listener);
        mSpinnerType = new SpinnerHelper(this, (FormSpinnerView) findViewById(R.id.years_of_services_spinner_type),
                ServerActionHelper.ServerAction.EMPLOYEE_YEARS_OF_SERVICES_SELECTION_TYPE, listener);
        mSpinnerDivision = new SpinnerHelper(this, (FormSpinnerView) findViewById(R.id.years_of_services_spinner_division),
                ServerActionHelper.ServerAction.EMPLOYEE_YEARS_OF_SERVICES_SELECTION_DIVISION, listener);
        mSpinnerGender = new SpinnerHelper(this, (FormSpinnerView) findViewById(R.id.years_of_services_spinner_gender),
                ServerActionHelper.ServerAction.EMPLOYEE_YEARS_OF_SERVICES_SELECTION_GENDER, listener);
        mSpinnerDepartment = new SpinnerHelper(this, (FormSpinnerView) findViewById(R.id.years_of_services_spinner_department),
                ServerActionHelper.ServerAction.EMPLOYEE_YEARS_OF_SERVICES_SELECTION_DEPARTMENT, listener);

        mChartMembersofEmployeeByGradeNumber = findViewById(R.id.years_of_services_bar_chart_1);

        // Set Description for Chart.
        Description description = new Description();
        description.setText("Members of Employee by Grade No.");
        mChartMembersofEmployeeByGradeNumber.setDescription(description);

        // Do not show the legend
        mChartMembersofEmployeeByGradeNumber.getLegend().setEnabled(false);

        // Show whole x axis values rotated 90 degrees, without grid lines
        XAxis xAxis = mChartMembersofEmployeeByGradeNumber.getXAxis();
        xAxis.setDrawGridLines(false);
        // A granularity of 1 gives one label per whole x index, matching the bar x positions 0, 1,
        // 2 built in updateEmployeeGrade.
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);
        xAxis.setLabelRotationAngle(90f);

        // Bars start at zero so their heights can be compared as counts.
        mChartMembersofEmployeeByGradeNumber.getAxisLeft().setAxisMinimum(0f);
        mChartMembersofEmployeeByGradeNumber.getAxisRight().setEnabled(false);

        // The wait runs off the UI thread because await blocks.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {

            // Wait till the five spinners have loaded
            try {
                // Blocks until all five spinners have counted down. If one never reports loaded,
                // this thread stays blocked until onDestroy interrupts it, and the chart is never requested.
                mCountDownLatch.await();
            } catch (InterruptedException e) {
                // An interrupt ends the worker, so the first chart request is not made.
                Thread.currentThread().interrupt();
                return;
            }

            updateChart();

        });
        // The queued task still runs, and the thread ends when it finishes since no further tasks
        // are accepted.
        executor.shutdown();
        mExecutor = executor;
    }

    @Override
    protected void onDestroy() {
        if (mExecutor != null) {
            // Interrupts a worker still blocked in await, which then returns through the
            // InterruptedException branch.
            mExecutor.shutdownNow();
        }
        super.onDestroy();
    }

    private void updateChart() {

        // A zero count means all five spinners have loaded, so no request goes out with filters
        // still unset.
        if (mCountDownLatch.getCount() == 0L) {
            // Show the progress bar until the info is loaded
            mProgressBar.setVisibility(View.VISIBLE);

            // Filter ids are passed in the order years of service, type, division, gender,
            // department; the reply comes back through onActionComplete.
            mServerActionHelper.getAction(
                ServerActionHelper.ServerAction.EMPLOYEE_YEARS_OF_SERVICES_EMPLOYEE_GRADE,
                mSpinnerYearsOfServices.getId(),
                mSpinnerType.getId(),
                mSpinnerDivision.getId(),
                mSpinnerGender.getId(),
                mSpinnerDepartment.getId());
        }
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {

        // Only the grade reply is handled here; every action, including this one, is still passed
        // on to the base class below.
        if (serverAction == ServerActionHelper.ServerAction.EMPLOYEE_YEARS_OF_SERVICES_EMPLOYEE_GRADE) {
            if (isSuccess) {
                String[] valueStrings = FormatHelper.splitLevel2InputString(result);
                updateEmployeeGrade(valueStrings);
            }

            // Hidden whether or not the request succeeded, so a failed request does not leave the
            // bar spinning.
            mProgressBar.setVisibility(View.GONE);
        }

        super.onActionComplete(serverAction, result, isSuccess);
    }

    private void updateEmployeeGrade(String[] valueStrings) {
        List<BarEntry> barEntries = new ArrayList<>();
        List<String> barLabels = new ArrayList<>();

        for (int i = 0; i < valueStrings.length; i++) {
            String[] values = FormatHelper.splitInputString(valueStrings[i]);
            // Error text has no count field.
            if (values.length < 2) continue;

            // The x position is the number of labels already added, not i, so skipped rows leave
            // no gaps: rows [A,3], [error], [B,5] give entries (0,3) and (1,5) with labels A and
            // B.
            barEntries.add(new BarEntry(barLabels.size(), Float.parseFloat(values[1])));
            barLabels.add(values[0]);
        }

        // IndexAxisValueFormatter shows the label at each x index, which lines up with the entries
        // built above.
        mChartMembersofEmployeeByGradeNumber.getXAxis().setValueFormatter(new IndexAxisValueFormatter(barLabels));

        BarDataSet barDataSet = new BarDataSet(barEntries, "");
        barDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Counts are drawn without decimals, e.g. 12.0 shows as "12", and Locale.US keeps
                // the number format the same on every device.
                return String.format(Locale.US, "%.0f", value);
            }
        });

        List<IBarDataSet> iBarDataSets = new ArrayList<>();
        iBarDataSets.add(barDataSet);

        BarData barData = new BarData(iBarDataSets);
        mChartMembersofEmployeeByGradeNumber.setData(barData);
        mChartMembersofEmployeeByGradeNumber.invalidate();
    }

}
