/*
 * STAND-IN (part of the backend stand-in, see Backend.java): the POS reports and the Z report, summed
 * from the sale lines in data/pos_sales_lines.txt. Written only from what the pos/posreport screens send
 * and parse (field positions from their Column enums and index use).
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class Pos {
    /** pos_sales_lines: date, receipt no, branch uuid, category, item code, customer, payment type,
     * service-by id, service-by name, quantity, amount before discount, discount, cost, tax, service charge,
     * entry (empty: a sale line; else a Z report closing entry, which no sales sum counts). */
    static final int DATE = 0, RECEIPT = 1, BRANCH = 2, CATEGORY = 3, ITEM = 4, CUSTOMER = 5, PAYMENT = 6,
            SERVICE_BY_ID = 7, SERVICE_BY = 8, ENTRY = 15;
    /** Sums kept per group, in this order; sales = before discount - discount, profit = sales - cost. */
    static final String[] SUMS = {"qty", "before", "discount", "cost", "tax", "service", "sales", "profit"};

    /** Per report: the line fields that make its group key (-1: the branch's name), then its reply fields. */
    static final Map<String, Object[]> REPORTS = new HashMap<>();

    static {
        String standard = "key sales qty cost 0 tax 0 service profit";
        REPORTS.put("get_rpt_pos_itemsales_profit", new Object[]{new int[]{DATE}, "key sales cost 0 tax 0 service profit"});
        REPORTS.put("get_rpt_pos_itemsales_bybranch", new Object[]{new int[]{-1}, "key qty sales cost service tax profit"});
        REPORTS.put("get_rpt_pos_itemsales_cat", new Object[]{new int[]{CATEGORY}, standard});
        REPORTS.put("get_rpt_pos_itemsales_category", new Object[]{new int[]{ITEM}, "key qty sales before discount 0 0 cost profit tax service"});
        REPORTS.put("get_rpt_pos_itemsales_customer", new Object[]{new int[]{CUSTOMER}, "key qty cost sales profit 0 tax 0 service"});
        REPORTS.put("get_rpt_pos_itemsales_item", new Object[]{new int[]{ITEM}, standard});
        REPORTS.put("get_rpt_pos_itemsales_bytype", new Object[]{new int[]{ITEM}, "key sales qty before discount cost profit tax service"});
        REPORTS.put("get_rpt_pos_itemsales_payment", new Object[]{new int[]{PAYMENT}, standard});
        REPORTS.put("get_rpt_pos_itemsales_srvcby", new Object[]{new int[]{SERVICE_BY}, standard});
        REPORTS.put("get_rpt_pos_itemsales_srvcbydtl", new Object[]{new int[]{ITEM, SERVICE_BY}, "key key sales qty cost 0 tax 0 service profit"});
        REPORTS.put("get_z_report", new Object[]{new int[]{CATEGORY}, "count key sales 0 0 0 0 0 0 qty"});
    }

    public static String answer(Backend backend, String endpoint, Map<String, String> params, Map<String, String> user) {
        Map<String, String[]> branches = new HashMap<>();
        for (String row : backend.table("get_rpt_branch_list").rows) {
            String[] f = row.split(Backend.FIELD, -1);
            branches.put(f[2], f);
        }
        // The caller's company's lines, in the date range (dateFr/dateTo, or fr/to for the Z report), for
        // the branch (branchuuid or br) and the service-by employee (userid) when they are sent.
        String from = params.getOrDefault("dateFr", params.getOrDefault("fr", "")).trim();
        String to = params.getOrDefault("dateTo", params.getOrDefault("to", "")).trim();
        String branch = params.getOrDefault("branchuuid", params.getOrDefault("br", "")).trim();
        String employee = params.getOrDefault("userid", "").trim();
        List<String[]> lines = new ArrayList<>();
        List<String[]> entries = new ArrayList<>();
        for (String row : backend.table("pos_sales_lines").rows) {
            String[] f = Backend.expand(row, params, user, "").split(Backend.FIELD, -1);
            String[] b = branches.get(f[BRANCH]);
            if (b == null || !b[1].equals(user.get("companyid"))) continue;
            if (!from.isEmpty() && f[DATE].compareTo(from) < 0 || !to.isEmpty() && f[DATE].compareTo(to) > 0) continue;
            if (!branch.isEmpty() && !f[BRANCH].equals(branch) || !employee.isEmpty() && !f[SERVICE_BY_ID].equals(employee)) continue;
            f[BRANCH] = b[4];
            (f.length > ENTRY && !f[ENTRY].isEmpty() ? entries : lines).add(f);
        }
        switch (endpoint) {
            case "get_z_report_receipt_sales":
                return receipts(lines).size() + Backend.FIELD + money(total(lines, null)) + "(^|^)";
            case "get_z_report_payment": {
                StringBuilder out = new StringBuilder();
                for (Map.Entry<String, List<String[]>> payment : group(lines, new int[]{PAYMENT}).entrySet()) {
                    out.append(String.join(Backend.FIELD, payment.getKey(), Integer.toString(receipts(payment.getValue()).size()),
                            money(total(payment.getValue(), null)))).append("(^|^)");
                }
                return out.toString();
            }
            case "get_z_report_others":
                return others(lines, entries);
            default:
                return report(REPORTS.get(endpoint), lines, params);
        }
    }

    /** One row per group, its fields laid out as the report's screen reads them; paged when limits are sent. */
    static String report(Object[] report, List<String[]> lines, Map<String, String> params) {
        int[] key = (int[]) report[0];
        List<String> rows = new ArrayList<>();
        for (Map.Entry<String, List<String[]>> group : group(lines, key).entrySet()) {
            double[] sums = sums(group.getValue());
            String[] keys = group.getKey().split(Backend.FIELD, -1);
            List<String> fields = new ArrayList<>();
            int nextKey = 0;
            for (String name : ((String) report[1]).split(" ")) {
                int sum = java.util.Arrays.asList(SUMS).indexOf(name);
                if (name.equals("key")) fields.add(keys[nextKey++]);
                else if (name.equals("count")) fields.add(Integer.toString(rows.size() + 1));
                else if (name.equals("qty")) fields.add(quantity(sums[0]));
                else fields.add(sum < 0 ? "0.00" : money(sums[sum]));
            }
            rows.add(String.join(Backend.FIELD, fields));
        }
        if (params.containsKey("limitFr")) rows = Backend.page(rows, params.get("limitFr"), params.get("limitTo"));
        StringBuilder out = new StringBuilder();
        for (String row : rows) out.append(row).append("(^|^)");
        return out.toString();
    }

    /** The 31 closing fields of the Z report, in the order of its OtherRow enum; the entries give the closing amounts. */
    static String others(List<String[]> lines, List<String[]> entries) {
        double[] s = sums(lines);
        double collected = total(lines, null);
        TreeSet<String> receipts = receipts(lines);
        List<String> f = new ArrayList<>(List.of(money(collected), entry(entries, "Uncollected")[1], money(s[4]), money(s[5]),
                money(s[4]), "0.00", "0.00", "0.00", entry(entries, "Rounding")[1]));
        for (String kind : new String[]{"Refund", "Void Item", "Void Tax", "Void Receipt"}) f.addAll(List.of(entry(entries, kind)));
        f.addAll(List.of(entry(entries, "Cash Out")[1], entry(entries, "Cash In")[1], money(total(lines, "Cash")),
                entry(entries, "Change")[1], entry(entries, "Float")[1], money(s[6]), money(s[2]),
                money(s[4]), money(s[5]), money(s[6] + s[2] + s[4] + s[5]), Integer.toString(receipts.size()),
                receipts.isEmpty() ? "" : receipts.first(), receipts.isEmpty() ? "" : receipts.last(),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        return String.join(Backend.FIELD, f) + "(^|^)";
    }

    /** The quantity (of a void receipt: its receipts) and the amount (as total) of the closing entries of one kind. */
    static String[] entry(List<String[]> entries, String kind) {
        List<String[]> of = new ArrayList<>();
        for (String[] e : entries) if (e[ENTRY].equals(kind)) of.add(e);
        double quantity = kind.equals("Void Receipt") ? receipts(of).size() : sums(of)[0];
        return new String[]{quantity(quantity), money(total(of, null))};
    }

    static Map<String, List<String[]>> group(List<String[]> lines, int[] key) {
        Map<String, List<String[]>> groups = new TreeMap<>();
        for (String[] line : lines) {
            List<String> parts = new ArrayList<>();
            for (int k : key) parts.add(line[k < 0 ? BRANCH : k]);
            groups.computeIfAbsent(String.join(Backend.FIELD, parts), k -> new ArrayList<>()).add(line);
        }
        return groups;
    }

    static double[] sums(List<String[]> lines) {
        double[] s = new double[SUMS.length];
        for (String[] line : lines) {
            for (int i = 0; i < 6; i++) s[i] += Double.parseDouble(line[9 + i]);
        }
        s[6] = s[1] - s[2];
        s[7] = s[6] - s[3];
        return s;
    }

    /** What the customers paid (sales, tax and service charge), of one payment type or all. */
    static double total(List<String[]> lines, String payment) {
        List<String[]> paid = new ArrayList<>();
        for (String[] line : lines) if (payment == null || payment.equals(line[PAYMENT])) paid.add(line);
        double[] s = sums(paid);
        return s[6] + s[4] + s[5];
    }

    static TreeSet<String> receipts(List<String[]> lines) {
        TreeSet<String> receipts = new TreeSet<>();
        for (String[] line : lines) receipts.add(line[RECEIPT]);
        return receipts;
    }

    static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    static String quantity(double value) {
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }
}
