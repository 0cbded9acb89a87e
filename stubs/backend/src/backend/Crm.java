/*
 * STAND-IN for the server's CRM endpoints (quotations, cases, tasks, service cases, service records):
 * replies that no data directive computes, reached through "#@ java=Crm" in their data files. Writes go
 * into the same tables that the lists and details read, so a saved row shows there afterwards.
 * List rows hold the fields at the positions each screen's Column enum reads; detail rows start with
 * the record's uuid (their files filter on it and drop it).
 */
package backend;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Sends each endpoint name to an instance built around that call's parameters and user, whose
 * methods read and rewrite Backend tables; each row is one string of fields joined by
 * Backend.FIELD and addressed by position. Lookups take the first row whose given field equals a
 * non-empty value, and names come from another field of that row, or an empty string when nothing
 * matches. An add first appends an empty row to each table and then stores the built fields,
 * because store replaces the first row that is empty or carries the key; without that placeholder
 * the new record is not written. Missing parameters read as empty strings, and the save and update
 * methods return an error text for an unknown uuid instead of changing anything.
 */
public class Crm {
    private static final String UNSET = "0000-00-00 00:00";
    private static final String ROWS = "(^|^)";

    public static String answer(Backend backend, String endpoint, Map<String, String> p, Map<String, String> user) throws IOException {
        Crm crm = new Crm(backend, p, user);
        switch (endpoint) {
            case "get_next_quote_no": return crm.next("get_rpt_quotationlist", 0, "QT-");
            case "get_case_no": return crm.next("get_rpt_caselist", 23, "CASE-");
            case "set_quotation_test": return crm.addQuotation();
            case "get_rpt_quotationlist_full": return crm.quotationsByNumber();
            case "get_case_type": return crm.rowsWithKey("get_case_type", p.getOrDefault("ctid", ""));
            case "set_crm_case": return crm.saveCase(true);
            case "update_crm_case": return crm.saveCase(false);
            case "update_crm_task": return crm.updateTask();
            case "set_contacthistory_task": return crm.saveServiceCase(true);
            case "update_contacthistory_task": return crm.saveServiceCase(false);
            case "get_service_case": return String.join("", crm.rows("get_list_contacthistory_task").stream().map(r -> r + ROWS).toList());
            case "get_service_status":
                return crm.find("get_list_contacthistory_task", 1, p.getOrDefault("tuid", "")) == null ? ""
                        : String.join("", crm.rows("get_service_status").stream().map(r -> r + ROWS).toList());
            case "set_contacthistory": return crm.saveServiceRecord(true);
            case "update_contacthistory": return crm.saveServiceRecord(false);
            case "set_contacthistory_serviceby_multi": return crm.servicedBy();
            default: return "Error: no computed reply for " + endpoint;
        }
    }

    private final Backend mBackend;
    private final Map<String, String> mParams;
    private final Map<String, String> mUser;

    private Crm(Backend backend, Map<String, String> params, Map<String, String> user) {
        mBackend = backend;
        mParams = params;
        mUser = user;
    }

    // ---------------------------------------------------------------------------------------------
    // quotations

    /** ADD_QUOTATION: one "data" parameter, Base64 of the gzip of "name=value~~...(^|^)", the key inside. */
    private String addQuotation() throws IOException {
        byte[] zipped = Base64.getDecoder().decode(mParams.getOrDefault("data", ""));
        String text = new String(new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), StandardCharsets.UTF_8);
        if (text.endsWith(ROWS)) text = text.substring(0, text.length() - ROWS.length());
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : text.split(Backend.FIELD, -1)) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
        }
        String[] account = find("users", 3, q.getOrDefault("key", ""));
        if (account == null || q.getOrDefault("key", "").isEmpty()) return "Authentication failed";
        String uuid = q.get("quoteuuid");
        String customer = name("get_rpt_cust", 5, q.get("customeruuid"), 3);
        String person = name("get_rpt_admin", 9, q.get("personid"), 0);
        String status = name("get_quotation_status", 0, q.get("statusid"), 1);
        rows("get_rpt_quotationlist").add(row(15, 0, q.get("quoteno"), 1, q.get("quotationtitle"), 2, q.get("quotedate"),
                3, name("get_rpt_branch_list", 2, q.get("branch_id"), 4), 4, person, 5, customer, 6, q.get("attn"),
                7, status, 8, account[0], 9, q.get("totalamount"), 14, uuid));
        rows("get_rpt_quotationdtl").add(uuid + Backend.FIELD + row(21, 0, q.get("quoteno"), 1, customer, 3, q.get("attn"),
                4, name("get_rpt_quotationlist", 14, q.get("parent_quote"), 0), 5, q.get("quotedate"), 6, q.get("quotationtitle"),
                7, name("get_system_currency", 0, q.get("currenciesuuid"), 1), 8, person, 9, status, 10, "No",
                14, q.get("note"), 15, q.get("hidden_remark"), 17, q.get("custaddruuid"), 20, q.get("disc_type")));
        return "INSERT INTO quotation (" + String.join(", ", q.keySet()) + ") VALUES ('" + String.join("', '", q.values()) + "')";
    }

    /** PICK_QUOTATION: the quotation list's rows whose number holds quoteno_search, paged. */
    private String quotationsByNumber() {
        String wanted = mParams.getOrDefault("quoteno_search", "").trim().toLowerCase();
        List<String> found = new ArrayList<>();
        for (String r : rows("get_rpt_quotationlist")) {
            if (fields(r)[0].toLowerCase().contains(wanted)) found.add(r);
        }
        return join(Backend.page(found, mParams.get("limitFr"), mParams.get("limitTo")));
    }

    // ---------------------------------------------------------------------------------------------
    // cases

    /** ADD_CASE / UPDATE_CASE: the list row (71 fields) and the detail row (uuid + 79 fields). */
    private String saveCase(boolean add) {
        String uuid = param("crmuuid");
        String[] listRow = find("get_rpt_caselist", 19, uuid);
        String[] detail = find("get_rpt_casedtl", 0, uuid);
        if (add) {
            listRow = blank(71);
            detail = blank(80);
            detail[0] = uuid;
            listRow[19] = uuid;
            listRow[6] = username(param("created_by"));
            listRow[7] = param("created_by");
            listRow[47] = param("created_on");
            rows("get_rpt_caselist").add("");
            rows("get_rpt_casedtl").add("");
        } else if (listRow == null || detail == null) {
            return "Error: no case " + uuid;
        }
        String customer = name("get_rpt_cust", 5, param("customeruuid"), 3);
        set(listRow, 0, 4, customer, 21, param("status"), 23, param("case_no"), 27, param("priority"), 33, param("subject"),
                70, param("case_date"));
        set(detail, 1, 13, minutes(param("reminder")), 14, minutes(param("reminder2")), 15, minutes(param("reminder3")),
                18, customer, 26, param("case_no"), 30, param("priority"), 31, param("case_type"), 32, param("case_type_id"),
                35, param("customeruuid"), 38, param("subject"), 39, param("description"), 40, param("case_date"),
                43, minutes(param("completion_date")), 44, minutes(param("appointment_date")), 45, param("Resolution"),
                58, param("status"), 77, param("ctsuuid"), 78, pointStatus(param("ctsuuid")));
        store("get_rpt_caselist", 19, uuid, listRow);
        store("get_rpt_casedtl", 0, uuid, detail);
        return "";
    }

    private String pointStatus(String uuid) {
        for (String r : rows("get_case_type")) {
            String[] f = fields(r);
            if (!uuid.isEmpty() && f[1].equals(uuid)) return f[2];
        }
        return "";
    }

    // ---------------------------------------------------------------------------------------------
    // tasks

    /** UPDATE_TASK: changes the list row and the detail row; the app looks for the echoed SQL. */
    private String updateTask() {
        String uuid = param("crm_mycall_detail_uuid");
        String[] listRow = find("get_rpt_tasklist", 19, uuid);
        String[] detail = find("get_rpt_taskdtl", 0, uuid);
        if (listRow == null || detail == null) return "Error: no task " + uuid;
        String[] related = find("get_rpt_caselist", 19, param("rtt_uuid"));
        String customer = name("get_rpt_cust", 5, param("customer_uuid"), 3);
        set(listRow, 0, 0, param("subject"), 1, related == null ? "" : param("related_to_type"), 2, related == null ? "" : related[23],
                3, related == null ? "" : related[33], 4, param("remDate"), 5, param("task_date"), 6, param("rtDate"),
                7, param("status"), 8, param("priority"), 9, customer);
        set(detail, 1, 0, param("task_date"), 1, param("start_date"), 2, param("end_date"), 3, param("remDate"),
                4, param("remDate2"), 5, param("remDate3"), 6, customer, 19, param("rtDate"), 20, param("rtDescription"),
                23, param("status"), 24, param("priority"), 40, param("rtt"), 41, param("rtt_uuid"),
                42, param("customer_uuid"), 48, param("mileage"), 53, param("subject"), 55, param("rtLocation"),
                56, param("rtTransport"));
        store("get_rpt_tasklist", 19, uuid, listRow);
        store("get_rpt_taskdtl", 0, uuid, detail);
        return "UPDATE crm_my_calls_detail SET subject='" + param("subject") + "', status='" + param("status")
                + "', rtt_uuid='" + param("rtt_uuid") + "' WHERE crm_mycall_detail_uuid='" + uuid + "'";
    }

    // ---------------------------------------------------------------------------------------------
    // service cases

    /** ADD_SERVICE_CASE / UPDATE_SERVICE_CASE: the app looks for the echoed INSERT / UPDATE. */
    private String saveServiceCase(boolean add) {
        String uuid = param("task_uuid");
        String[] listRow = find("get_list_contacthistory_task", 1, uuid);
        String[] detail = find("get_dtl_contacthistory_task", 0, uuid);
        if (add) {
            listRow = blank(57);
            detail = blank(58);
            detail[0] = uuid;
            listRow[1] = uuid;
            listRow[48] = username(param("created_by"));
            rows("get_list_contacthistory_task").add("");
            rows("get_dtl_contacthistory_task").add("");
        } else if (listRow == null || detail == null) {
            return "Error: no service case " + uuid;
        }
        String customer = name("get_rpt_cust", 5, param("customeruuid"), 3);
        set(listRow, 0, 2, param("subject"), 9, param("status"), 10, param("priority"), 19, param("reminder"),
                32, param("task_date"), 35, param("due_date"), 47, param("task_no"), 49, customer);
        set(detail, 1, 2, param("subject"), 8, param("task_desc"), 9, param("status"), 10, param("priority"),
                19, param("reminder"), 21, param("reminder2"), 23, param("reminder3"), 32, param("task_date"),
                33, param("start_date"), 34, param("end_date"), 35, param("due_date"), 37, param("mileage"),
                39, param("task_location"), 40, param("task_transport"), 47, param("task_no"), 49, customer,
                52, param("customeruuid"));
        store("get_list_contacthistory_task", 1, uuid, listRow);
        store("get_dtl_contacthistory_task", 0, uuid, detail);
        return (add ? "INSERT INTO contacthistory_task SET " : "UPDATE contacthistory_task SET ") + "subject='"
                + param("subject") + "', task_date='" + param("task_date") + "', start_date='" + param("start_date")
                + "', end_date='" + param("end_date") + "', due_date='" + param("due_date") + "' WHERE task_uuid='" + uuid + "'";
    }

    // ---------------------------------------------------------------------------------------------
    // service records

    /** ADD_SERVICE_RECORD / UPDATE_SERVICE_RECORD: an empty reply is success. */
    private String saveServiceRecord(boolean add) {
        String uuid = param("histuuid");
        String[] listRow = find("get_list_servicerecord", 1, uuid);
        String[] detail = find("get_dtl_servicerecord", 0, uuid);
        if (add) {
            listRow = blank(46);
            detail = blank(54);
            detail[0] = uuid;
            listRow[1] = uuid;
            listRow[3] = param("created_by");
            listRow[23] = param("createdate");
            listRow[34] = next("get_list_servicerecord", 34, "SR-");
            listRow[40] = username(param("created_by"));
            rows("get_list_servicerecord").add("");
            rows("get_dtl_servicerecord").add("");
        } else if (listRow == null || detail == null) {
            return "Error: no service record " + uuid;
        }
        String[] customer = find("get_rpt_cust", 5, param("customeruuid"));
        String status = name("get_service_status", 1, param("service_status"), 3);
        String serviceCase = name("get_list_contacthistory_task", 1, param("taskuuid"), 2);
        String quotation = name("get_rpt_quotationlist", 14, param("quotation"), 0);
        set(listRow, 0, 2, param("customeruuid"), 29, add ? param("createdate") : param("updated_on"),
                36, customer == null ? "" : customer[3], 38, customer == null ? "" : customer[15],
                39, customer == null ? "" : customer[17], 41, quotation, 42, status, 43, serviceCase);
        set(detail, 1, 2, param("customeruuid"), 4, param("itemuuid"), 40, listRow[40], 5, param("description"), 7, param("reminder_date"),
                8, param("remind_by_email"), 9, param("remind_by_sms"), 10, param("remind_cust_email"),
                12, param("remind_calendar_display"), 16, param("location"), 23, minutes(param("history_date")),
                24, param("history_date"), 32, param("statusid"), 36, listRow[36], 37, status, 41, quotation, 42, status,
                43, serviceCase, 46, name("get_item", 2, param("itemuuid"), 0), 47, param("taskuuid"),
                48, param("problem_description"), 49, param("solution"), 50, param("quotation"),
                51, param("remind_message"), 52, param("remind_cust_sms"));
        store("get_list_servicerecord", 1, uuid, listRow);
        store("get_dtl_servicerecord", 0, uuid, detail);
        return "";
    }

    /**
     * ADD_SERVICE_RECORD_SERVICE_BY_MULTI: the rows sent become the record's serviced-by ids and names (login
     * names, as the app's choice dialog lists and ticks them).
     */
    private String servicedBy() {
        Map<String, List<String[]>> byRecord = new LinkedHashMap<>();
        for (String r : param("param").split("\\(\\^\\|\\^\\)")) {
            String[] f = fields(r);
            if (f.length >= 3) byRecord.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f);
        }
        byRecord.forEach((uuid, list) -> {
            List<String> ids = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (String[] f : list) {
                ids.add(f[2]);
                names.add(name("get_rpt_admin", 9, f[2], 1));
            }
            String[] listRow = find("get_list_servicerecord", 1, uuid);
            String[] detail = find("get_dtl_servicerecord", 0, uuid);
            if (listRow == null || detail == null) return;
            set(listRow, 0, 30, String.join(",", ids), 45, String.join(",", names));
            set(detail, 1, 45, String.join(",", names));
            store("get_list_servicerecord", 1, uuid, listRow);
            store("get_dtl_servicerecord", 0, uuid, detail);
        });
        return "";
    }

    // ---------------------------------------------------------------------------------------------
    // table helpers

    private List<String> rows(String table) {
        return mBackend.table(table).rows;
    }

    private String param(String name) {
        return mParams.getOrDefault(name, "");
    }

    private static String[] fields(String row) {
        return row.split(Backend.FIELD, -1);
    }

    private static String join(List<String> rows) {
        StringBuilder out = new StringBuilder();
        for (String r : rows) out.append(r).append(ROWS);
        return out.toString();
    }

    private static String[] blank(int size) {
        String[] f = new String[size];
        Arrays.fill(f, "");
        return f;
    }

    /** A row of the given size with the values at the given positions (position, value, ...). */
    private static String row(int size, Object... values) {
        String[] f = blank(size);
        set(f, 0, values);
        return String.join(Backend.FIELD, f);
    }

    /** Sets (position + offset, value) pairs; a detail row's offset 1 skips its leading uuid. */
    private static void set(String[] f, int offset, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            f[(Integer) values[i] + offset] = values[i + 1] == null ? "" : values[i + 1].toString();
        }
    }

    /** The first row of the table whose field equals the value (null if none or the value is empty). */
    private String[] find(String table, int field, String value) {
        if (value == null || value.isEmpty()) return null;
        for (String r : rows(table)) {
            String[] f = fields(r);
            if (field < f.length && f[field].equals(value)) return f;
        }
        return null;
    }

    /** Replaces the row whose field equals the key (a new one was added blank). */
    private void store(String table, int field, String key, String[] values) {
        List<String> rows = rows(table);
        for (int i = 0; i < rows.size(); i++) {
            String[] f = fields(rows.get(i));
            if (rows.get(i).isEmpty() || field < f.length && f[field].equals(key)) {
                rows.set(i, String.join(Backend.FIELD, values));
                return;
            }
        }
    }

    private String name(String table, int keyField, String key, int nameField) {
        String[] f = find(table, keyField, key);
        return f == null ? "" : f[nameField];
    }

    private String username(String adminId) {
        String name = name("users", 4, adminId, 0);
        return name.isEmpty() && mUser != null ? mUser.get("username") : name;
    }

    /** The rows filed under exactly this key (their first field), without it; none for an empty key. */
    private String rowsWithKey(String table, String key) {
        List<String> found = new ArrayList<>();
        for (String r : rows(table)) {
            if (!key.isEmpty() && r.startsWith(key + Backend.FIELD)) found.add(r.substring(key.length() + Backend.FIELD.length()));
        }
        return join(found);
    }

    /** The next number after the highest one of this prefix in the field, e.g. CASE-0004. */
    private String next(String table, int field, String prefix) {
        int max = 0;
        for (String r : rows(table)) {
            String[] f = fields(r);
            if (field < f.length && f[field].startsWith(prefix)) {
                try {
                    max = Math.max(max, Integer.parseInt(f[field].substring(prefix.length())));
                } catch (NumberFormatException e) {
                    // not a number of this series
                }
            }
        }
        return String.format("%s%04d", prefix, max + 1);
    }

    /** Date-times as the details hold them ("yyyy-MM-dd HH:mm"), "0000-00-00 00:00" when unset. */
    private static String minutes(String dateTime) {
        return dateTime.isEmpty() ? UNSET : dateTime.substring(0, Math.min(16, dateTime.length()));
    }
}
