/*
 * STAND-IN for the server's computed employee replies (the real server can't be had), written only
 * from what the app sends and parses: the years-of-service chart (headcount per grade) and the
 * payslip PDF. Reached through the "java=EmployeeArea" directive of their data files.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class EmployeeArea {

    public static String answer(Backend backend, String endpoint, Map<String, String> params, Map<String, String> user) {
        switch (endpoint) {
            case "get_rpt_hrm_employee_grade":
                return grades(backend, params);
            case "get_pdf_rpt_personal_payroll":
                return payslipPdf(backend, params, user);
            default:
                return "Error: unknown endpoint " + endpoint;
        }
    }

    /**
     * "grade~~count" rows, every grade of get_rpt_employee, counting the employees that match the
     * five selected ids (an empty id matches all; years of service "from-to" is from <= years < to).
     */
    static String grades(Backend backend, Map<String, String> params) {
        String[][] selections = {{"cbo_summary_employee_type", "14"}, {"cbo_summary_employee_division", "12"},
                {"cbo_summary_employee_gender", "11"}, {"cbo_summary_employee_department", "13"}};
        Map<String, Integer> counts = new TreeMap<>();
        for (String row : backend.table("get_rpt_employee").rows) {
            String[] fields = row.split(Backend.FIELD, -1);
            counts.putIfAbsent(fields[10], 0);
            boolean match = inYears(fields[1], params.getOrDefault("cbo_summary_employee_yos", ""));
            for (String[] selection : selections) {
                String wanted = params.getOrDefault(selection[0], "");
                match &= wanted.isEmpty() || wanted.equals(fields[Integer.parseInt(selection[1])]);
            }
            if (match) counts.merge(fields[10], 1, Integer::sum);
        }
        StringBuilder out = new StringBuilder();
        counts.forEach((grade, count) -> out.append(grade).append(Backend.FIELD).append(count).append("(^|^)"));
        return out.toString();
    }

    private static boolean inYears(String joinDate, String range) {
        if (range.isEmpty()) return true;
        String[] bounds = range.split("-");
        long years = ChronoUnit.YEARS.between(LocalDate.parse(joinDate), LocalDate.now());
        return years >= Long.parseLong(bounds[0]) && years < Long.parseLong(bounds[1]);
    }

    /**
     * The caller's payslip whose id, encoded as the app encodes it (the id and a fixed suffix,
     * Base64 three times), equals the payrolluuid sent, as a one-page PDF.
     */
    static String payslipPdf(Backend backend, Map<String, String> params, Map<String, String> user) {
        String wanted = params.getOrDefault("payrolluuid", "");
        for (String row : backend.table("get_payroll_personal_detail").rows) {
            String[] f = row.split(Backend.FIELD, -1);
            if (f[0].equals(user.get("username")) && encode(f[1]).equals(wanted)) {
                return pdf("Payslip " + f[2 + 6], f[2], f[2 + 7] + " - " + f[2 + 8],
                        String.format("Net pay %s %.2f", f[2 + 11], Integer.parseInt(f[2 + 14]) / 100.0));
            }
        }
        return "Error: no payslip " + wanted;
    }

    private static String encode(String id) {
        byte[] value = (id + "www.app-host.example").getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < 3; i++) value = Base64.getEncoder().encode(value);
        return new String(value, StandardCharsets.US_ASCII);
    }

    /** A PDF 1.4 file: one page showing the lines in Helvetica. */
    static String pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 20 120 Td");
        for (String line : lines) text.append(" (").append(line.replaceAll("([()\\\\])", "\\\\$1")).append(") Tj 0 -20 Td");
        text.append(" ET");
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 320 150] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>");
        objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) out.append(String.format("%010d 00000 n \n", offset));
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString();
    }
}
