/*
 * Shows a company-wide attendance summary as three text fields, a pie chart and a bar chart.
 * onCreate sets up the fixed chart styling and then requests the EMPLOYEE_ATTENDANCE_SUMMARY
 * action. The charts stay empty until that response reaches onActionComplete. There the response
 * is split into fields: the first three fill the entry views, and the third also drives the pie
 * chart. The fourth and fifth fields are Base64 comma lists that supply the bar values and the bar
 * labels.
 */
package com.privirex.bizcloud.employee;

import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class EmployeeAttendanceSummaryActivity extends BaseActivity {
	private EntryFieldView mEntryTotalEmployees;
	private EntryFieldView mEntryTotalAttendance;
	private EntryFieldView mEntryTotalAttendancePercent;
	private PieChart mChartAttendancePercent;
	private BarChart mChartAttendanceDivision;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_employee_attendance_summary);

		mEntryTotalEmployees = (EntryFieldView) findViewById(R.id.employee_attendance_summary_total_employee);
		mEntryTotalAttendance = (EntryFieldView) findViewById(R.id.employee_attendance_summary_total_attendance);
		mEntryTotalAttendancePercent = (EntryFieldView) findViewById(R.id.employee_attendance_summary_total_attendance_percent);

		mChartAttendancePercent = (PieChart) findViewById(R.id.employee_attendance_summary_attendance_chart_pie);
		// The pie has only two unlabelled slices, so the legend, the slice labels and the
		// description are all hidden and the percentage is shown as centre text instead.
		mChartAttendancePercent.getLegend().setEnabled(false);
		mChartAttendancePercent.setDrawEntryLabels(false);
		mChartAttendancePercent.getDescription().setEnabled(false);

		mChartAttendanceDivision = (BarChart) findViewById(R.id.employee_attendance_summary_division_chart);
		mChartAttendanceDivision.getDescription().setEnabled(false);
		mChartAttendanceDivision.getLegend().setEnabled(false);

		XAxis xAxis = mChartAttendanceDivision.getXAxis();
		xAxis.setDrawGridLines(false);
		// A step of 1 puts at most one label on each integer x position, which is how the
		// IndexAxisValueFormatter set in updateBarChart maps bar indexes to label strings.
		xAxis.setGranularity(1f);
		xAxis.setGranularityEnabled(true);
		xAxis.setLabelRotationAngle(90);

		YAxis leftAxis = mChartAttendanceDivision.getAxisLeft();
		// Bars grow from zero, so small counts are not exaggerated by an automatically raised axis
		// floor.
		leftAxis.setAxisMinimum(0f);

		// The request is issued last, after every view is bound and every chart is configured,
		// because the completion callback writes straight into them.
		mServerActionHelper.getAction(ServerActionHelper.ServerAction.EMPLOYEE_ATTENDANCE_SUMMARY);
	}

	@Override
	public void onActionComplete(ServerActionHelper.ServerAction serverAction, String data, boolean status) {
		if (serverAction == ServerActionHelper.ServerAction.EMPLOYEE_ATTENDANCE_SUMMARY) {
			// The literal sequence "(^|^)" is removed before splitting. At least five fields are
			// then read, and a shorter response throws ArrayIndexOutOfBoundsException.
			String[] array = FormatHelper.splitInputString(data.replace("(^|^)", ""));

			mEntryTotalEmployees.setValue(array[0]);
			mEntryTotalAttendance.setValue(array[1]);
			mEntryTotalAttendancePercent.setValue(array[2]);
			updatePieChart(array[2]);

			// Field 3 holds the bar values and field 4 holds the bar labels. Each is
			// Base64-decoded and then comma-split, and the two arrays pair up by index.
			updateBarChart(FormatHelper.splitCommaString(FormatHelper.decodeBase64(array[3])),
					FormatHelper.splitCommaString(FormatHelper.decodeBase64(array[4])));
		}

		// The base class receives every completed action, including this one, after the local
		// handling.
		super.onActionComplete(serverAction, data, status);
	}

	/**
	 * Parses the percentage and splits the pie into attended and remaining shares. For example,
	 * "75.5" gives slices of 75.5 and 24.5 with centre text "75.5%". Text that is not a number
	 * throws NumberFormatException.
	 */
	private void updatePieChart(String totalAttendancePercentString) {
		float totalAttendancePercent = Float.parseFloat(totalAttendancePercentString);
		float remainderAttendancePercent = 100f - totalAttendancePercent;

		List<PieEntry> pieEntries = new ArrayList<>();
		pieEntries.add(new PieEntry(totalAttendancePercent));
		pieEntries.add(new PieEntry(remainderAttendancePercent));

		PieDataSet pieDataSet = new PieDataSet(pieEntries, "");

		pieDataSet.setDrawValues(false);
		// Colours are applied in entry order: yellow for the attended slice and gray for the
		// remainder.
		pieDataSet.setColors(
				ContextCompat.getColor(this, R.color.attendance_summary_yellow),
				ContextCompat.getColor(this, R.color.gray)
		);

		PieData pieData = new PieData(pieDataSet);
		mChartAttendancePercent.setData(pieData);
		// The centre text uses the server's own string rather than the parsed float, so its
		// formatting is kept as received.
		mChartAttendancePercent.setCenterText(String.format("%s%s", totalAttendancePercentString, "%"));
		mChartAttendancePercent.invalidate();
	}

	/**
	 * Each value is parsed and rounded to a whole number at x equal to its index. For example,
	 * values {"12.6", "3.2"} become bars of 13 at x=0 and 3 at x=1, labelled labels[0] and
	 * labels[1].
	 */
	private void updateBarChart(String[] values, String[] labels) {
		List<BarEntry> barEntries = new ArrayList<>();
		for (int i = 0; i < values.length; i++) {
			barEntries.add(new BarEntry(i, Math.round(Float.parseFloat(values[i]))));
		}

		List<String> barLabels = new ArrayList<>();
		Collections.addAll(barLabels, labels);
		mChartAttendanceDivision.getXAxis().setValueFormatter(new IndexAxisValueFormatter(barLabels));

		BarDataSet barDataSet = new BarDataSet(barEntries, "");
		// The values drawn above the bars have no decimals and always use US formatting, whatever
		// the device locale.
		barDataSet.setValueFormatter(new ValueFormatter() {
			@Override
			public String getFormattedValue(float value) {
				return String.format(Locale.US, "%.0f", value);
			}
		});

		ArrayList<IBarDataSet> dataSets = new ArrayList<>();
		dataSets.add(barDataSet);

		BarData barData = new BarData(dataSets);
		mChartAttendanceDivision.setData(barData);
		mChartAttendanceDivision.invalidate();
	}
}
