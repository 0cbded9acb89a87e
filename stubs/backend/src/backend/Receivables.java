/*
 * STAND-IN (part of the backend stand-in, see Backend.java): the income statement, the one receivables
 * reply that no table directive computes. Written only from what IncomeStatementActivity sends and parses.
 */
package backend;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Receivables {

    /**
     * get_rpt_incomeStatement: to (yyyy-MM-dd, default today), format ("y" compares years, else months),
     * month (how many periods, default 1). Row 0: a caption and the period labels; then per section a
     * title row, its accounts with an amount per period and its total; last the net profit (the first
     * section less the others).
     */
    public static String answer(Backend backend, String endpoint, Map<String, String> params, Map<String, String> user) {
        String toText = params.getOrDefault("to", "").trim();
        YearMonth to = YearMonth.from(toText.isEmpty() ? LocalDate.now() : LocalDate.parse(toText));
        boolean years = "y".equals(params.get("format"));
        int count = 1;
        try {
            count = Math.max(1, Integer.parseInt(params.getOrDefault("month", "").trim()));
        } catch (NumberFormatException e) {
            // no count asked for: one period
        }
        List<YearMonth[]> periods = new ArrayList<>();
        StringBuilder head = new StringBuilder("Income Statement to " + (toText.isEmpty() ? LocalDate.now() : toText));
        for (int i = count - 1; i >= 0; i--) {
            YearMonth end = years ? to.minusYears(i) : to.minusMonths(i);
            periods.add(new YearMonth[]{years ? YearMonth.of(end.getYear(), 1) : end, end});
            head.append(Backend.FIELD).append(end.format(DateTimeFormatter.ofPattern(years ? "yyyy" : "MMM yyyy", Locale.US)));
        }
        Map<String, Map<String, double[]>> sections = new LinkedHashMap<>();
        for (String row : backend.table(endpoint).rows) {
            String[] f = row.split(Backend.FIELD, -1);
            double[] amounts = sections.computeIfAbsent(f[0], k -> new LinkedHashMap<>())
                    .computeIfAbsent(f[1], k -> new double[periods.size()]);
            YearMonth month = YearMonth.parse(f[2]);
            for (int p = 0; p < periods.size(); p++) {
                if (!month.isBefore(periods.get(p)[0]) && !month.isAfter(periods.get(p)[1])) amounts[p] += Double.parseDouble(f[3]);
            }
        }
        StringBuilder out = new StringBuilder(head).append("(^|^)");
        double[] net = new double[periods.size()];
        boolean first = true;
        for (Map.Entry<String, Map<String, double[]>> section : sections.entrySet()) {
            out.append(section.getKey()).append("(^|^)");
            double[] total = new double[periods.size()];
            for (Map.Entry<String, double[]> account : section.getValue().entrySet()) {
                line(out, account.getKey(), account.getValue());
                for (int p = 0; p < total.length; p++) total[p] += account.getValue()[p];
            }
            line(out, "Total " + section.getKey(), total);
            for (int p = 0; p < net.length; p++) net[p] += first ? total[p] : -total[p];
            first = false;
        }
        line(out, "Net Profit", net);
        return out.toString();
    }

    private static void line(StringBuilder out, String label, double[] amounts) {
        out.append(label);
        for (double amount : amounts) out.append(Backend.FIELD).append(String.format("%.2f", amount));
        out.append("(^|^)");
    }
}
