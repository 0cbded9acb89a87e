/*
 * STAND-IN for the server's e-Leave part (see Backend.java), reached through "#@ java=Eleave" in the
 * data tables. Leave applications and leave claims are kept in two tables (leave_applications,
 * leave_claims); the history, approval, detail, calendar and decision endpoints compute their rows
 * from them, in the form each screen parses, then apply the endpoint table's filter and page
 * directives to those rows. The e-Leave and earn reports sum the monthly rows of their tables over
 * the requested dates.
 */
package backend;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public class Eleave {
    /** leave_applications: id, owner, type, day type, half-day period, from, to, resume, days, status, reason, relief, contact, created, attachment, approver. */
    static final int ID = 0, OWNER = 1, TYPE = 2, DAY_TYPE = 3, PERIOD = 4, FROM = 5, TO = 6, RESUME = 7, DAYS = 8,
            STATUS = 9, REASON = 10, RELIEF = 11, CONTACT = 12, CREATED = 13, ATTACHMENT = 14, APPROVER = 15;
    /** leave_claims: id, owner, type, days (1 / 0.5), date, resume, status, reason, created, attachment, approver. */
    static final int C_TYPE = 2, C_DAYS = 3, C_DATE = 4, C_RESUME = 5, C_STATUS = 6, C_REASON = 7, C_CREATED = 8,
            C_ATTACHMENT = 9, C_APPROVER = 10;
    private static final String ROW = "(^|^)";
    private static final DateTimeFormatter DISPLAY_2 = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    public static String answer(Backend backend, String endpoint, Map<String, String> params, Map<String, String> user) {
        String me = user.get("username");
        String id = params.getOrDefault("group_event_id", "");
        switch (endpoint) {
            case "get_leave_resume_date":
                return resume(backend, user, params.get("enddate"), params.get("applytype"));
            case "eleave_apply_leave":
                return apply(backend, params, user);
            case "get_rpt_leavehistory":
                return rows(backend, endpoint, params, user, a -> a[OWNER].equals(me) || a[APPROVER].equals(me),
                        a -> join(a[OWNER], a[TYPE], a[FROM], a[TO], a[RESUME], a[STATUS], a[CREATED], a[DAYS], a[ID]));
            case "get_rpt_leavehistory_detail":
                return rows(backend, endpoint, params, user, a -> a[ID].equals(id), a -> join(a[OWNER], a[TYPE], a[DAY_TYPE],
                        a[PERIOD], a[FROM], a[TO], a[RESUME], a[DAYS], a[STATUS], a[REASON], a[RELIEF], a[CONTACT], a[CREATED], a[ATTACHMENT]));
            case "get_rpt_leavehistory_detail_approval":
                return levels(backend, "leave_applications", id);
            case "set_eleave_cancel":
                return cancel(backend, params.getOrDefault("groupevent", ""), me);
            case "get_rpt_leave_app":
                return rows(backend, endpoint, params, user, a -> a[APPROVER].equals(me), a -> join(a[OWNER], a[DAYS], a[TYPE],
                        a[FROM], a[TO], a[RESUME], a[REASON], a[CREATED], a[STATUS].equals("Canceled") ? "Cancel" : a[STATUS],
                        a[DAY_TYPE], a[PERIOD], a[ID]));
            case "get_rpt_leave_app_id":
                return rows(backend, endpoint, params, user, a -> a[ID].equals(id), a -> join(a[OWNER], a[DAYS], a[TYPE], a[FROM],
                        a[TO], a[RESUME], a[STATUS], a[CREATED], a[DAY_TYPE], a[PERIOD], a[RELIEF], a[CONTACT], a[ID], a[APPROVER],
                        "", "", "", "", a[REASON], a[ATTACHMENT]));
            case "eleave_approve_leave":
            case "eleave_approve_leave_claim":
                return decide(backend, endpoint.endsWith("claim") ? "leave_claims" : "leave_applications", id,
                        params.getOrDefault("leave_status", ""), params.getOrDefault("reject_reason", "").trim(), me);
            case "eleave_apply_claimleave":
                return claim(backend, params, user);
            case "get_rpt_leaveclaimhistory":
                return rows(backend, endpoint, params, user, c -> c[OWNER].equals(me), c -> join(c[OWNER], c[C_TYPE], c[C_DATE],
                        c[C_DATE], c[C_RESUME], c[C_STATUS], c[C_CREATED], c[C_DAYS]));
            case "get_rpt_leaveclaim_approval":
                return rows(backend, endpoint, params, user, c -> c[C_APPROVER].equals(me), c -> join(c[OWNER], c[C_TYPE],
                        c[C_DATE], c[C_DATE], c[C_RESUME], c[C_STATUS], LocalDate.parse(c[C_CREATED]).format(DISPLAY_2), c[C_DAYS],
                        c[ID], "", "", code(backend, c[C_TYPE]), user(backend, c[OWNER])[4], c[C_ATTACHMENT], c[ID]));
            case "get_rpt_leaveclaim_app_id":
                return rows(backend, endpoint, params, user, c -> c[ID].equals(id), c -> join(c[OWNER], c[C_DAYS], c[C_TYPE],
                        c[C_DATE], c[C_DATE], c[C_RESUME], c[C_STATUS], c[C_CREATED], c[C_STATUS], "", "", c[ID], c[ID],
                        c[C_APPROVER], c[C_TYPE], "", "1", c[C_REASON], "", c[C_ATTACHMENT]));
            case "get_rpt_leaveclaim_detail_approval":
                return levels(backend, "leave_claims", id);
            case "get_calendar_leave_API":
                return calendar(backend, endpoint, params, user);
            case "get_rpt_employee_leave_report":
                return rows(backend, endpoint, params, user, a -> user.get("ccode").equals(user(backend, a[OWNER])[2]),
                        a -> join(a[OWNER], a[DAYS], a[CREATED], a[TYPE], a[FROM], a[TO], a[RESUME], a[REASON],
                                a[STATUS].equals("Pending") ? "In Progress" : a[STATUS].equals("Canceled") ? "Cancel" : a[STATUS]));
            default:
                return matrix(backend, endpoint, params, user);
        }
    }

    /** The stored rows ("$today" in a row is today), each as its fields. */
    static List<String[]> all(Backend backend, String table) {
        List<String[]> rows = new ArrayList<>();
        for (String row : backend.table(table).rows) {
            rows.add(Backend.expand(row, Collections.emptyMap(), null, "").split(Backend.FIELD, -1));
        }
        return rows;
    }

    static String join(String... fields) {
        return String.join(Backend.FIELD, fields);
    }

    /** The view rows of the kept records, filtered and paged by the endpoint table's directives. */
    static String rows(Backend backend, String endpoint, Map<String, String> params, Map<String, String> user,
                       Predicate<String[]> keep, java.util.function.Function<String[], String> view) {
        String table = endpoint.contains("claim") ? "leave_claims" : "leave_applications";
        List<String> rows = new ArrayList<>();
        for (String[] record : all(backend, table)) {
            if (table.equals("leave_applications") && record[RESUME].isEmpty()) {
                record[RESUME] = resume(backend, user, record[TO], record[PERIOD].isEmpty() ? "FULLDAY" : record[PERIOD]);
            }
            if (keep.test(record)) rows.add(view.apply(record));
        }
        return write(backend, endpoint, params, user, rows);
    }

    static String write(Backend backend, String endpoint, Map<String, String> params, Map<String, String> user, List<String> rows) {
        Backend.Table table = backend.table(endpoint);
        List<String> kept = new ArrayList<>();
        for (String row : rows) {
            if (Backend.matches(table, row, params, user)) kept.add(row);
        }
        if (table.get("page", "").equals("1")) kept = Backend.page(kept, params.get("limitFr"), params.get("limitTo"));
        StringBuilder out = new StringBuilder();
        for (String row : kept) out.append(row).append(ROW);
        return out.toString();
    }

    /** users row of the username: username, password, ccode, apikey, adminid, ... */
    static String[] user(Backend backend, String username) {
        for (String row : backend.table("users").rows) {
            String[] fields = row.split(Backend.FIELD, -1);
            if (fields[0].equals(username)) return fields;
        }
        return new String[7];
    }

    /** get_leave_type rows: code~~name~~calendar colour. */
    static String[] leaveType(Backend backend, String name) {
        for (String[] type : all(backend, "get_leave_type")) {
            if (type[1].equals(name)) return type;
        }
        for (String[] type : all(backend, "get_leaveclaim_type")) {
            if (type[1].equals(name)) return type;
        }
        return null;
    }

    static String code(Backend backend, String name) {
        String[] type = leaveType(backend, name);
        return type == null ? "" : type[0];
    }

    /** Saturdays, Sundays and the company's events (get_rpt_holidaylist) are not working days. */
    static boolean working(Backend backend, String companyId, LocalDate day) {
        if (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) return false;
        for (String[] event : all(backend, "get_rpt_holidaylist")) {
            if (event[0].equals(companyId) && !day.isBefore(LocalDate.parse(event[4])) && !day.isAfter(LocalDate.parse(event[5]))) {
                return false;
            }
        }
        return true;
    }

    /** After a full day or an afternoon off, work resumes on the next working day; after a morning off, the same day. */
    static String resume(Backend backend, Map<String, String> user, String endDate, String applyType) {
        LocalDate day = LocalDate.parse(endDate);
        if ("AM".equals(applyType)) return day.toString();
        do {
            day = day.plusDays(1);
        } while (!working(backend, user.get("companyid"), day));
        return day.toString();
    }

    static String days(Backend backend, Map<String, String> user, LocalDate from, LocalDate to, boolean half) {
        if (half) return "0.5";
        int days = 0;
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            if (working(backend, user.get("companyid"), day)) days++;
        }
        return Integer.toString(days);
    }

    /** The level-1 approver of the user (get_rpt_leave_approval: username~~level~~approver). */
    static String approver(Backend backend, String username) {
        for (String[] level : all(backend, "get_rpt_leave_approval")) {
            if (level[0].equals(username) && level[1].equals("1")) return level[2];
        }
        return "";
    }

    /** The approval levels of the application's owner: level~~approver rows. */
    static String levels(Backend backend, String table, String id) {
        for (String[] record : all(backend, table)) {
            if (!record[ID].equals(id)) continue;
            StringBuilder out = new StringBuilder();
            for (String[] level : all(backend, "get_rpt_leave_approval")) {
                if (level[0].equals(record[OWNER])) out.append(join(level[1], level[2])).append(ROW);
            }
            return out.toString();
        }
        return "";
    }

    static String apply(Backend backend, Map<String, String> params, Map<String, String> user) {
        String type = params.getOrDefault("leaveType", "");
        if (leaveType(backend, type) == null) return "Error: unknown leave type " + type;
        LocalDate from = LocalDate.parse(params.get("datefr"));
        LocalDate to = LocalDate.parse(params.get("dateto"));
        if (to.isBefore(from)) return "Error: the To date is before the From date";
        for (String[] other : all(backend, "leave_applications")) {
            if (other[OWNER].equals(user.get("username")) && !other[STATUS].equals("Canceled") && !other[STATUS].equals("Rejected")
                    && !LocalDate.parse(other[FROM]).isAfter(to) && !LocalDate.parse(other[TO]).isBefore(from)) {
                return String.format("Error: you have already applied for leave from %s to %s", other[FROM], other[TO]);
            }
        }
        String id = UUID.randomUUID().toString();
        boolean half = "Half Day".equals(params.get("daytype"));
        backend.table("leave_applications").rows.add(join(id, user.get("username"), type, params.getOrDefault("daytype", ""),
                params.getOrDefault("daytypeperiod", ""), from.toString(), to.toString(), params.getOrDefault("resumeDate", ""),
                days(backend, user, from, to, half), "Pending", params.getOrDefault("reason", ""), params.getOrDefault("rp", ""),
                params.getOrDefault("ec", ""), LocalDate.now().toString(), attachment(backend, id), approver(backend, user.get("username"))));
        return "SUCCESS: leave application " + id + " sent to " + approver(backend, user.get("username"));
    }

    static String claim(Backend backend, Map<String, String> params, Map<String, String> user) {
        String type = params.getOrDefault("leaveType", "");
        if (leaveType(backend, type) == null) return "Error: unknown leave type " + type;
        LocalDate date = LocalDate.parse(params.get("datefr"));
        String id = UUID.randomUUID().toString();
        backend.table("leave_claims").rows.add(join(id, user.get("username"), type, params.getOrDefault("daytype", ""),
                date.toString(), resume(backend, user, date.toString(), "FULLDAY"), "Pending", params.getOrDefault("reason", ""),
                LocalDate.now().toString(), attachment(backend, id), approver(backend, user.get("username"))));
        return "Your leave claim has been submitted successfully.";
    }

    /** The photo sent (appe_attachment_1), kept as ID.jpg: its link, or "" when none was sent. */
    static String attachment(Backend backend, String id) {
        byte[] photo = Backend.uploaded("appe_attachment_1");
        if (photo == null) return "";
        backend.keep(id + ".jpg", photo);
        return "https://api.backend.example/files/" + id + ".jpg";
    }

    static String cancel(Backend backend, String id, String me) {
        List<String> rows = backend.table("leave_applications").rows;
        for (int i = 0; i < rows.size(); i++) {
            String[] record = rows.get(i).split(Backend.FIELD, -1);
            if (!record[ID].equals(id)) continue;
            if (!record[OWNER].equals(me)) return "Error: only the applicant can cancel this application";
            if (record[STATUS].equals("Canceled") || record[STATUS].equals("Rejected")) {
                return "Error: this application is already " + record[STATUS];
            }
            record[STATUS] = "Canceled";
            rows.set(i, String.join(Backend.FIELD, record));
            return "Leave application canceled";
        }
        return "Error: no such leave application";
    }

    /** The approver's decision ("Approved" / "Rejected"; a rejection needs a reason) becomes the status. */
    static String decide(Backend backend, String table, String id, String status, String reason, String me) {
        int statusField = table.equals("leave_claims") ? C_STATUS : STATUS;
        int approverField = table.equals("leave_claims") ? C_APPROVER : APPROVER;
        List<String> rows = backend.table(table).rows;
        for (int i = 0; i < rows.size(); i++) {
            String[] record = rows.get(i).split(Backend.FIELD, -1);
            if (!record[ID].equals(id)) continue;
            if (!record[approverField].equals(me)) return "Error: you are not the approver of this application";
            if (!status.equals("Approved") && !status.equals("Rejected")) return "Error: unknown decision " + status;
            if (status.equals("Rejected") && reason.isEmpty()) return "Error: please give the reason for rejecting";
            record[statusField] = status;
            rows.set(i, String.join(Backend.FIELD, record));
            return status.equals("Approved") ? "Application approved" : "Application rejected: " + reason;
        }
        return "Error: no such application";
    }

    /** One row a day of each leave of the caller's company that is not canceled or rejected, in date order. */
    static String calendar(Backend backend, String endpoint, Map<String, String> params, Map<String, String> user) {
        List<String[]> days = new ArrayList<>();
        for (String[] a : all(backend, "leave_applications")) {
            String[] owner = user(backend, a[OWNER]);
            if (a[STATUS].equals("Canceled") || a[STATUS].equals("Rejected")
                    || !user.get("ccode").equals(owner[2])) continue;
            String[] type = leaveType(backend, a[TYPE]);
            int n = 0;
            for (LocalDate day = LocalDate.parse(a[FROM]); !day.isAfter(LocalDate.parse(a[TO])); day = day.plusDays(1)) {
                days.add(new String[]{day.toString(), join(a[ID] + "-" + ++n, a[ID], a[ID], "1", owner[4], day.toString(),
                        a[TYPE], a[STATUS], a[FROM], a[TO], type == null ? "" : type[0], a[DAYS], user.get("companyid"), "",
                        "Leave", "1", a[STATUS], a[OWNER], "1", fullName(backend, a[OWNER]), user.get("ccode"), a[DAYS],
                        a[PERIOD], type == null ? "" : type[0], a[TYPE], type == null ? "" : type[2])});
            }
        }
        days.sort((d1, d2) -> d1[0].compareTo(d2[0]));
        List<String> rows = new ArrayList<>();
        for (String[] day : days) rows.add(day[1]);
        return write(backend, endpoint, params, user, rows);
    }

    /** get_rpt_admin rows: the PICK_EMPLOYEE fields (name, login name, ...). */
    static String fullName(Backend backend, String username) {
        for (String[] employee : all(backend, "get_rpt_admin")) {
            if (employee[1].equals(username)) return employee[0];
        }
        return username;
    }

    /**
     * A matrix report: the table's first row is the header, sent as is; the other rows are
     * "yyyy-MM-dd~~index~~user~~cells", one a user and month, kept by the table's filters (on the
     * date), summed by user and numbered from 1.
     */
    static String matrix(Backend backend, String endpoint, Map<String, String> params, Map<String, String> user) {
        Backend.Table table = backend.table(endpoint);
        Map<String, double[]> sums = new LinkedHashMap<>();
        Map<String, String[]> first = new LinkedHashMap<>();
        for (String row : table.rows.subList(1, table.rows.size())) {
            if (!Backend.matches(table, row, params, user)) continue;
            String[] fields = row.split(Backend.FIELD, -1);
            double[] sum = sums.computeIfAbsent(fields[2], k -> new double[fields.length]);
            first.putIfAbsent(fields[2], fields);
            for (int i = 3; i < fields.length; i++) {
                if (!fields[i].isEmpty()) sum[i] += Double.parseDouble(fields[i]);
            }
        }
        StringBuilder out = new StringBuilder(table.rows.get(0)).append(ROW);
        int index = 0;
        for (Map.Entry<String, double[]> entry : sums.entrySet()) {
            String[] fields = first.get(entry.getKey()).clone();
            fields[1] = Integer.toString(++index);
            for (int i = 3; i < fields.length; i++) {
                if (!fields[i].isEmpty()) fields[i] = String.valueOf(entry.getValue()[i]).replaceAll("\\.0$", "");
            }
            out.append(String.join(Backend.FIELD, java.util.Arrays.copyOfRange(fields, 1, fields.length))).append(ROW);
        }
        return out.toString();
    }
}
