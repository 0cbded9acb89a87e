/*
 * STAND-IN for the server's e-Claim endpoints (part of the backend stand-in, reached by "#@ java=EClaim"):
 * replies that no directive computes, from the tables eclaim_claims and eclaim_entries in
 * stubs/backend/data, in the forms the eclaim screens parse. Claims belong to the caller's company;
 * ECLAIM_APPLY_CLAIM stores a Draft, submit makes it In Progress, an approver of its approval type
 * (get_rpt_claim_approval_detail_approver) approves or rejects it.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Sends each e-Claim endpoint to a static method that reads or rewrites the claim and entry
 * tables. A claim row holds the fields named by the index constants, and its entries are linked to
 * it by the claim uuid in their first field. The list and summary replies first narrow to the
 * caller's company through company, which also keeps only apply dates inside the optional
 * dateFr..dateTo range, compared as text with both ends included. Approver checks match the
 * claim's approval type and the caller's username against get_rpt_claim_approval_detail_approver.
 * Read replies are fields joined by Backend.FIELD, each row closed by the row separator, and
 * status changes rewrite the claim row in place through save.
 */
public class EClaim {
    /** eclaim_claims fields. */
    private static final int ID = 0, NO = 1, COMPANY = 2, USER = 3, TITLE = 4, REMARK = 5, PROJECT = 6, TOTAL = 7,
            STATUS = 8, DATE = 9, APPROVAL = 10, APPROVAL_TYPE = 11, REASON = 12, PAID = 13, PAID_ON = 14, FROM = 15;
    /** eclaim_entries fields (after the claim uuid and line number). */
    private static final int E_FROM = 2, E_TO = 3, E_TYPE = 4, E_DESCRIPTION = 5, E_AMOUNT = 6, E_TAX = 7, E_ATTACHMENT = 8;
    private static final String ROW = "(^|^)";
    private static final String FILES = "https://api.backend.example/files/eclaim/";

    public static String answer(Backend backend, String endpoint, Map<String, String> params, Map<String, String> user) {
        switch (endpoint) {
            case "eclaim_apply_claim": return apply(backend, params, user);
            case "eclaim_apply_claim_submit": return submit(backend, params, user);
            case "get_eclaim_list_edit": return header(backend, params, user);
            case "get_eclaim_list_detail_edit": return entries(backend, params, user, false);
            case "get_rpt_claim_approval_detail_individual": return entries(backend, params, user, true);
            case "get_eclaim_list": return myClaims(backend, params, user);
            case "get_rpt_claimreport_list": return claimList(backend, params, user);
            case "get_rpt_claim_approval_list": return approvalList(backend, params, user);
            case "get_rpt_claim_approval_detail_id": return approvalDetail(backend, params, user);
            case "eclaim_approve_claim": return approve(backend, params, user);
            case "get_rpt_claim_report_summary": return summary(backend, params, user, false);
            case "get_rpt_claim_type_report_summary": return summary(backend, params, user, true);
            default: return "Error: unknown endpoint " + endpoint;
        }
    }

    /** ECLAIM_APPLY_CLAIM: multipart, every text part but encode and key Base64 when encode=Y; stored as a Draft. */
    private static String apply(Backend backend, Map<String, String> params, Map<String, String> user) {
        boolean encoded = "Y".equals(params.get("encode"));
        String rowOrder = text(params, "appe_rowOrder", encoded);
        if (rowOrder.isEmpty()) return "Claim list is empty";
        String id = UUID.randomUUID().toString();
        List<String> claims = rows(backend, "eclaim_claims");
        String number = "EC-" + (2000 + claims.size() + 1);
        double total = 0;
        int line = 0;
        for (String i : rowOrder.split(",")) {
            line++;
            double amount = number(text(params, "appe_amount_" + i, encoded));
            double tax = number(text(params, "appe_tax_" + i, encoded));
            total += amount + tax;
            String[] attachments = new String[3];
            String[] parts = {"appe_attachment_", "appe_attachment2_", "appe_attachment3_"};
            for (int a = 0; a < 3; a++) {
                byte[] file = Backend.uploaded(parts[a] + i);
                attachments[a] = file != null ? number + "-" + line + "-" + (a + 1) + ".jpg" : "";
                if (file != null) backend.keep(attachments[a], file);
            }
            rows(backend, "eclaim_entries").add(String.join(Backend.FIELD, id, Integer.toString(line),
                    dateTime(params, "appe_datefrom", i, encoded), dateTime(params, "appe_dateto", i, encoded),
                    text(params, "appe_claim_type_uuid_" + i, encoded), text(params, "appe_description_" + i, encoded),
                    plain(amount), plain(tax), attachments[0], attachments[1], attachments[2]));
        }
        String approvalType = "";
        for (String approver : rows(backend, "get_rpt_claim_approval_detail_approver")) {
            String[] f = approver.split(Backend.FIELD, -1);
            if (f[0].equals(user.get("companyid"))) approvalType = f[1];
        }
        claims.add(String.join(Backend.FIELD, id, number, user.get("companyid"), user.get("username"),
                text(params, "title", encoded), text(params, "remark", encoded), text(params, "claim_project_uuid", encoded),
                plain(total), "Draft", today(), UUID.randomUUID().toString(), approvalType, "", "0.00", "", "Mobile"));
        return "SUCCESS " + id;
    }

    /** ECLAIM_SUBMIT_CLAIM: the caller's Draft goes In Progress. */
    private static String submit(Backend backend, Map<String, String> params, Map<String, String> user) {
        String[] claim = own(backend, params.get("claim_uuid"), user);
        if (claim == null) return "Claim not found";
        if (!claim[STATUS].equals("Draft")) return "Claim " + claim[NO] + " is already " + claim[STATUS];
        claim[STATUS] = "In Progress";
        claim[DATE] = today();
        save(backend, claim);
        return "SUCCESS";
    }

    /** ECLAIM_EDIT: employee~~claim no~~project~~total~~title~~status~~date apply. */
    private static String header(Backend backend, Map<String, String> params, Map<String, String> user) {
        String[] c = own(backend, params.get("claim_uuid"), user);
        if (c == null) return "";
        return row(c[USER], c[NO], project(backend, c[PROJECT]), money(c[TOTAL]), c[TITLE], c[STATUS], c[DATE]);
    }

    /**
     * ECLAIM_EDIT_DETAIL (the caller's claim): line~~claim uuid~~from~~to~~type id~~type~~amount~~tax~~3
     * attachments~~description; ECLAIM_CLAIM_APPROVAL_LIST_INDIVIDUAL (an approver's or own claim):
     * from~~to~~income type~~claim type~~description~~3 attachment URLs~~quantity~~amount~~tax~~net.
     */
    private static String entries(Backend backend, Map<String, String> params, Map<String, String> user, boolean approval) {
        String[] c = find(backend, ID, params.get("claim_uuid"));
        if (c == null || !c[COMPANY].equals(user.get("companyid"))
                || !(c[USER].equals(user.get("username")) || approval && isApprover(backend, c, user))) return "";
        StringBuilder out = new StringBuilder();
        for (String entry : rows(backend, "eclaim_entries")) {
            String[] e = entry.split(Backend.FIELD, -1);
            if (!e[0].equals(c[ID])) continue;
            String[] type = claimType(backend, e[E_TYPE]);
            double amount = number(e[E_AMOUNT]), tax = number(e[E_TAX]);
            if (approval) {
                out.append(row(e[E_FROM], e[E_TO], type[3], type[4], e[E_DESCRIPTION], url(e[E_ATTACHMENT]),
                        url(e[E_ATTACHMENT + 1]), url(e[E_ATTACHMENT + 2]), "1", money(amount), money(tax), money(amount + tax)));
            } else {
                out.append(row(e[1], e[0], e[E_FROM], e[E_TO], e[E_TYPE], type[4], plain(amount), plain(tax),
                        e[E_ATTACHMENT], e[E_ATTACHMENT + 1], e[E_ATTACHMENT + 2], e[E_DESCRIPTION]));
            }
        }
        return out.toString();
    }

    /** ECLAIM_MY_ECLAIM: the caller's claims, newest first: uuid~~username~~amount~~title~~status~~date apply. */
    private static String myClaims(Backend backend, Map<String, String> params, Map<String, String> user) {
        List<String> out = new ArrayList<>();
        for (String[] c : company(backend, params, user)) {
            if (c[USER].equals(user.get("username"))) out.add(row(c[ID], c[USER], money(c[TOTAL]), c[TITLE], c[STATUS], c[DATE]));
        }
        return String.join("", Backend.page(out, params.get("limitFr"), params.get("limitTo")));
    }

    /** ECLAIM_CLAIM_LIST: the company's claims past Draft, 13 fields (EclaimListActivity.EclaimColumn). */
    private static String claimList(Backend backend, Map<String, String> params, Map<String, String> user) {
        StringBuilder out = new StringBuilder();
        for (String[] c : company(backend, params, user)) {
            if (c[STATUS].equals("Draft")) continue;
            double outstanding = c[STATUS].equals("Approved") ? number(c[TOTAL]) - number(c[PAID]) : 0;
            out.append(row(c[NO], types(backend, c), c[ID], c[DATE], c[TITLE], c[REMARK], money(c[TOTAL]), c[STATUS],
                    colour(c[STATUS]), c[USER], money(c[PAID]), money(outstanding), c[PAID_ON]));
        }
        return out.toString();
    }

    /** ECLAIM_CLAIM_APPROVAL_LIST: In Progress claims of others whose approval type names the caller. */
    private static String approvalList(Backend backend, Map<String, String> params, Map<String, String> user) {
        StringBuilder out = new StringBuilder();
        for (String[] c : company(backend, params, user)) {
            if (!c[STATUS].equals("In Progress") || c[USER].equals(user.get("username")) || !isApprover(backend, c, user)) continue;
            out.append(row(c[NO], types(backend, c), c[ID], c[DATE], c[TITLE], c[REMARK], money(c[TOTAL]), c[STATUS], "",
                    c[USER], c[APPROVAL], c[APPROVAL_TYPE]));
        }
        return out.toString();
    }

    /** ECLAIM_CLAIM_APPROVAL_LIST_DETAIL: approver~~applicant~~status~~date apply~~applied from. */
    private static String approvalDetail(Backend backend, Map<String, String> params, Map<String, String> user) {
        String[] c = find(backend, APPROVAL, params.get("leave_approv_uuid"));
        if (c == null || !c[ID].equals(params.get("claim_uuid")) || !isApprover(backend, c, user)) return "";
        return row(user.get("username"), c[USER], c[STATUS], c[DATE], c[FROM]);
    }

    /** ECLAIM_CLAIM_APPROVAL_LIST_SUBMIT: leave_status is the decision's text (Approved / Rejected). */
    private static String approve(Backend backend, Map<String, String> params, Map<String, String> user) {
        String[] c = find(backend, APPROVAL, params.get("leave_approv_uuid"));
        String decision = params.getOrDefault("leave_status", "");
        String reason = params.getOrDefault("reject_reason", "").trim();
        if (c == null || !c[COMPANY].equals(user.get("companyid")) || !isApprover(backend, c, user)) return "Claim not found";
        if (!c[STATUS].equals("In Progress")) return "Claim " + c[NO] + " is already " + c[STATUS];
        if (!decision.equals("Approved") && !decision.equals("Rejected")) return "Unknown decision " + decision;
        if (decision.equals("Rejected") && reason.isEmpty()) return "Please give a reason to reject";
        c[STATUS] = decision;
        c[REASON] = reason;
        save(backend, c);
        return "Claim " + c[NO] + " " + decision;
    }

    /**
     * ECLAIM_REPORT_SUMMARY (by employee) and ECLAIM_REPORT_CLAIM_TYPE (by claim type of each entry):
     * name~~count~~amount~~status for the company's claims past Draft, then TOTAL~~count~~amount.
     */
    private static String summary(Backend backend, Map<String, String> params, Map<String, String> user, boolean byType) {
        Map<String, double[]> groups = new LinkedHashMap<>();
        for (String[] c : company(backend, params, user)) {
            if (c[STATUS].equals("Draft")) continue;
            if (!byType) {
                add(groups, c[USER] + Backend.FIELD + c[STATUS], number(c[TOTAL]));
                continue;
            }
            for (String entry : rows(backend, "eclaim_entries")) {
                String[] e = entry.split(Backend.FIELD, -1);
                if (e[0].equals(c[ID])) add(groups, claimType(backend, e[E_TYPE])[4] + Backend.FIELD + c[STATUS],
                        number(e[E_AMOUNT]) + number(e[E_TAX]));
            }
        }
        StringBuilder out = new StringBuilder();
        double count = 0, amount = 0;
        List<String> keys = new ArrayList<>(groups.keySet());
        keys.sort(null);
        for (String key : keys) {
            String[] k = key.split(Backend.FIELD, -1);
            double[] g = groups.get(key);
            out.append(row(k[0], Integer.toString((int) g[0]), money(g[1]), k[1]));
            count += g[0];
            amount += g[1];
        }
        return out.append(row("TOTAL", Integer.toString((int) count), money(amount))).toString();
    }

    private static void add(Map<String, double[]> groups, String key, double amount) {
        double[] g = groups.computeIfAbsent(key, k -> new double[2]);
        g[0]++;
        g[1] += amount;
    }

    /** The caller company's claims within dateFr..dateTo (when given), newest first. */
    private static List<String[]> company(Backend backend, Map<String, String> params, Map<String, String> user) {
        String from = params.getOrDefault("dateFr", "").trim(), to = params.getOrDefault("dateTo", "").trim();
        List<String[]> out = new ArrayList<>();
        for (String claim : rows(backend, "eclaim_claims")) {
            String[] c = claim.split(Backend.FIELD, -1);
            if (!c[COMPANY].equals(user.get("companyid"))) continue;
            if (!from.isEmpty() && c[DATE].compareTo(from) < 0 || !to.isEmpty() && c[DATE].compareTo(to) > 0) continue;
            out.add(c);
        }
        out.sort(Comparator.comparing((String[] c) -> c[DATE]).thenComparing(c -> c[NO]).reversed());
        return out;
    }

    private static boolean isApprover(Backend backend, String[] claim, Map<String, String> user) {
        for (String approver : rows(backend, "get_rpt_claim_approval_detail_approver")) {
            String[] f = approver.split(Backend.FIELD, -1);
            if (f[1].equals(claim[APPROVAL_TYPE]) && f[3].equals(user.get("username"))) return true;
        }
        return false;
    }

    private static String[] own(Backend backend, String id, Map<String, String> user) {
        String[] c = find(backend, ID, id);
        return c != null && c[USER].equals(user.get("username")) && c[COMPANY].equals(user.get("companyid")) ? c : null;
    }

    private static String[] find(Backend backend, int field, String value) {
        for (String claim : rows(backend, "eclaim_claims")) {
            String[] c = claim.split(Backend.FIELD, -1);
            if (c[field].equals(value)) return c;
        }
        return null;
    }

    private static void save(Backend backend, String[] claim) {
        List<String> claims = rows(backend, "eclaim_claims");
        for (int i = 0; i < claims.size(); i++) {
            if (claims.get(i).startsWith(claim[ID] + Backend.FIELD)) claims.set(i, String.join(Backend.FIELD, claim));
        }
    }

    /** The claim types of a claim's entries, e.g. "Travel, Meals". */
    private static String types(Backend backend, String[] claim) {
        List<String> names = new ArrayList<>();
        for (String entry : rows(backend, "eclaim_entries")) {
            String[] e = entry.split(Backend.FIELD, -1);
            String name = claimType(backend, e[E_TYPE])[4];
            if (e[0].equals(claim[ID]) && !names.contains(name)) names.add(name);
        }
        return String.join(", ", names);
    }

    /** The row of get_rpt_claimtype_list with this id (fields 3 income type, 4 claim type). */
    private static String[] claimType(Backend backend, String id) {
        for (String type : rows(backend, "get_rpt_claimtype_list")) {
            String[] t = type.split(Backend.FIELD, -1);
            if (t[0].equals(id)) return t;
        }
        return new String[]{id, "", "", "", id};
    }

    private static String project(Backend backend, String id) {
        for (String project : rows(backend, "get_claim_project_type")) {
            String[] p = project.split(Backend.FIELD, -1);
            if (p[0].equals(id)) return p[1];
        }
        return "";
    }

    private static String colour(String status) {
        switch (status) {
            case "Approved": return "#2E7D32";
            case "Rejected": return "#C62828";
            case "In Progress": return "#F9A825";
            default: return "#757575";
        }
    }

    private static List<String> rows(Backend backend, String table) {
        return backend.table(table).rows;
    }

    private static String row(String... fields) {
        return String.join(Backend.FIELD, fields) + ROW;
    }

    /** A text part: Base64 (the app wraps it at 76 characters and leaves out the padding) when encode=Y. */
    private static String text(Map<String, String> params, String name, boolean encoded) {
        String value = params.getOrDefault(name, "");
        return encoded ? new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8) : value;
    }

    /** appe_datefrom_N + _hour_N + _minute_N as "yyyy-MM-dd HH:mm". */
    private static String dateTime(Map<String, String> params, String name, String i, boolean encoded) {
        return text(params, name + "_" + i, encoded) + " " + text(params, name + "_hour_" + i, encoded) + ":"
                + text(params, name + "_minute_" + i, encoded);
    }

    private static String url(String name) {
        return name.isEmpty() ? "" : FILES + name;
    }

    private static double number(String text) {
        return text == null || text.trim().isEmpty() ? 0 : Double.parseDouble(text.replace(",", "").trim());
    }

    private static String plain(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static String money(String value) {
        return money(number(value));
    }

    private static String money(double value) {
        return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
