/*
 * STAND-IN for the attendance part of the app's server (a whole ERP that can't be had here), written
 * only from what the app sends and parses: the replies that no data-file directive computes. Reached
 * with "#@ java=Attendance" (see stubs/backend/data/README.txt). The attendance that the app sends is
 * kept in the table attendance_records, newest first, and the reports are computed from it.
 */
package backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Attendance {
    private static final String RECORDS = "attendance_records";
    private static final String EMPLOYEES = "get_rpt_admin";
    private static final String ROW = "(^|^)";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static String answer(Backend backend, String endpoint, Map<String, String> params, Map<String, String> user) {
        switch (endpoint) {
            case "set_attendance": return setAttendance(backend, params, user);
            case "set_qr_attendance": return setQrAttendance(backend, params, user);
            case "set_attendance_bulk": return setBulkAttendance(backend, params, user);
            case "verify_datetime_qr_attendance": return verifyQrTime(params);
            case "get_attendance_address_info": return addressInfo(backend, params);
            case "get_rpt_attendance_summary": return daySummary(backend, params, user);
            case "get_rpt_hrm_attendance_summary_dashboard": return dashboard(backend, user);
            default: return list(backend, endpoint, params, user);
        }
    }

    /** The rows of the table that "#@ rows=" names, through the endpoint's own filter, drop and page directives. */
    static String list(Backend backend, String endpoint, Map<String, String> params, Map<String, String> user) {
        Backend.Table table = backend.table(endpoint);
        List<String> rows = new ArrayList<>();
        for (String row : rows(backend, table.get("rows", RECORDS))) {
            if (Backend.matches(table, row, params, user)) rows.add(Backend.dropFields(row, Integer.parseInt(table.get("drop", "0"))));
        }
        if (table.get("page", "").equals("1")) rows = Backend.page(rows, params.get("limitFr"), params.get("limitTo"));
        return String.join(ROW, rows) + (rows.isEmpty() ? "" : ROW);
    }

    /** GPS attendance: refused for an unknown type or the same type again within a minute, else stored. */
    static String setAttendance(Backend backend, Map<String, String> params, Map<String, String> user) {
        String[] employee = employee(backend, 2, user.get("adminuuid"));
        String type = lookup(backend, "get_attendance_type", 2, params.get("attn_type_uuid"), 1);
        if (employee == null) return "Failed: unknown employee";
        if (type == null) return "Failed: unknown attendance type";
        LocalDateTime now = LocalDateTime.now();
        for (String row : backend.table(RECORDS).rows) {
            String[] f = row.split(Backend.FIELD, -1);
            LocalDateTime at = parse(f[8]);
            if (f[12].equals(employee[2]) && f[9].equals(type) && at != null && Math.abs(Duration.between(at, now).getSeconds()) < 60) {
                return "Failed: " + type + " was already recorded at " + f[8].substring(11);
            }
        }
        String date = params.getOrDefault("dateupdated", "").isEmpty() ? now.format(TIME) : params.get("dateupdated");
        String coordinate = params.getOrDefault("coordinate", "");
        byte[] photo = Backend.uploaded("appe_attachment_1");
        if (photo != null) backend.keep(params.get("appe_attachment_1"), photo);
        store(backend, user, employee, "", "", "", params.getOrDefault("appe_attachment_1", ""), date, type,
                params.get("attendanceuuid"), coordinate, lookup(backend, "get_inv_loc", 2, params.get("locuuid"), 1),
                nearestAddress(backend, coordinate), mapUrl(coordinate), params.getOrDefault("reason", ""));
        return date;
    }

    /** QR attendance: the terminal's name and the type's (none on the noworkpattern path) are looked up. */
    static String setQrAttendance(Backend backend, Map<String, String> params, Map<String, String> user) {
        String typeUuid = params.getOrDefault("attn_type_uuid", "");
        String type = typeUuid.isEmpty() ? "Attendance" : lookup(backend, "get_attendance_type", 2, typeUuid, 1);
        String terminal = lookup(backend, "set_qr_attendance", 0, params.get("terminaluuid"), 1);
        String[] employee = employee(backend, 2, user.get("adminuuid"));
        if (employee == null) return "Failed: unknown employee";
        if (type == null) return "Failed: unknown attendance type";
        if (terminal == null) return "Failed: unknown terminal";
        String date = params.getOrDefault("dateinsert", "");
        store(backend, user, employee, params.get("terminaluuid"), terminal,
                params.getOrDefault("temperature", ""), "", date, type, params.get("attendanceuuid"), "",
                lookup(backend, "get_inv_loc", 2, params.get("locuuid"), 1), "", "", params.getOrDefault("reason", ""));
        return date;
    }

    /** A "Bulk Attendance" row now for each employee of the caller's company in the adminuuid list. */
    static String setBulkAttendance(Backend backend, Map<String, String> params, Map<String, String> user) {
        List<String> names = new ArrayList<>();
        for (String uuid : params.getOrDefault("adminuuid", "").split(",")) {
            String[] employee = employee(backend, 2, uuid.trim());
            if (employee == null || !employee[10].equals(user.get("companyid"))) continue;
            store(backend, user, employee, "", "", "", "", LocalDateTime.now().format(TIME), "Bulk Attendance",
                    java.util.UUID.randomUUID().toString(), "", "", "", "", "Recorded by " + user.get("username"));
            names.add(employee[0]);
        }
        if (names.isEmpty()) return "No employee was recorded";
        return "Attendance recorded for " + names.size() + " employee(s): " + String.join(", ", names);
    }

    /** The app encodes datetime and skiptimecheck twice (ScannerActivity and getQuery), so they are decoded once more. */
    static String verifyQrTime(Map<String, String> params) {
        String datetime = URLDecoder.decode(params.getOrDefault("datetime", ""), StandardCharsets.UTF_8);
        String skip = URLDecoder.decode(params.getOrDefault("skiptimecheck", ""), StandardCharsets.UTF_8);
        LocalDateTime at = parse(datetime);
        if (at == null) return "Invalid QR code";
        if (skip.equals("1") || Math.abs(Duration.between(at, LocalDateTime.now()).getSeconds()) <= 120) return "SUCCESS";
        return "QR code expired, please scan the current code";
    }

    /** server date~~nearest place's address (FormatHelper.phpBase64encode's form)~~uuid~~remark. */
    static String addressInfo(Backend backend, Map<String, String> params) {
        String address = nearestAddress(backend, params.getOrDefault("coordinate", "")) + "www.app-host.example";
        for (int i = 0; i < 3; i++) address = Base64.getEncoder().encodeToString(address.getBytes(StandardCharsets.UTF_8));
        return String.join(Backend.FIELD, LocalDateTime.now().format(TIME), address, params.getOrDefault("uuid", ""),
                params.getOrDefault("remark", ""));
    }

    /** One row an employee of the caller's company: name~~badge~~branch~~first~~last time~~status~~remark on dtin. */
    static String daySummary(Backend backend, Map<String, String> params, Map<String, String> user) {
        String day = params.getOrDefault("dtin", "").isEmpty() ? LocalDate.now().toString() : params.get("dtin");
        StringBuilder out = new StringBuilder();
        for (String[] employee : employees(backend, user)) {
            List<String[]> records = new ArrayList<>();
            for (String row : rows(backend, RECORDS)) {
                String[] f = row.split(Backend.FIELD, -1);
                if (f[12].equals(employee[2]) && f[8].startsWith(day)) records.add(f);
            }
            records.sort((a, b) -> a[8].compareTo(b[8]));
            String branch = "", in = "", last = "", remark = "";
            for (String[] f : records) {
                if (branch.isEmpty()) branch = f[14];
                if (in.isEmpty()) in = f[8].substring(11);
                else last = f[8].substring(11);
                if (!f[19].isEmpty()) remark = f[19];
            }
            out.append(String.join(Backend.FIELD, employee[0], employee[4], branch, in, last,
                    records.isEmpty() ? "Absent" : "Present", remark)).append(ROW);
        }
        return out.toString();
    }

    /** Today: employees~~present~~percent~~Base64 of the present count a department~~Base64 of the departments. */
    static String dashboard(Backend backend, Map<String, String> user) {
        String today = LocalDate.now().toString();
        Map<String, Integer> departments = new LinkedHashMap<>();
        List<String[]> employees = employees(backend, user);
        int present = 0;
        for (String[] employee : employees) {
            boolean here = false;
            for (String row : rows(backend, RECORDS)) {
                String[] f = row.split(Backend.FIELD, -1);
                here |= f[12].equals(employee[2]) && f[8].startsWith(today);
            }
            if (here) present++;
            departments.merge(employee[8], here ? 1 : 0, Integer::sum);
        }
        String percent = String.format(Locale.US, "%.1f", employees.isEmpty() ? 0f : present * 100f / employees.size());
        String values = departments.values().stream().map(String::valueOf).reduce((a, b) -> a + "," + b).orElse("");
        return String.join(Backend.FIELD, String.valueOf(employees.size()), String.valueOf(present), percent,
                base64(values), base64(String.join(",", departments.keySet()))) + ROW;
    }

    private static void store(Backend backend, Map<String, String> user, String[] employee, String terminalUuid,
                              String terminal, String temperature, String attachment, String date, String type,
                              String attendanceUuid, String coordinate, String branch, String address, String mapUrl,
                              String remark) {
        backend.table(RECORDS).rows.add(0, String.join(Backend.FIELD, user.get("companyid"), employee[9], terminalUuid,
                terminal, temperature, attachment, employee[4], "+08:00", date, type, employee[1], attendanceUuid,
                employee[2], coordinate, branch == null ? "" : branch, employee[5], employee[11], address, mapUrl, remark));
    }

    /** A table's rows, "$today" standing for today's date (seed rows that are always today's). */
    private static List<String> rows(Backend backend, String table) {
        List<String> rows = new ArrayList<>();
        for (String row : backend.table(table).rows) rows.add(row.replace("$today", LocalDate.now().toString()));
        return rows;
    }

    /** Field result of the table's first row whose field key equals value; null when none. */
    private static String lookup(Backend backend, String table, int key, String value, int result) {
        for (String row : backend.table(table).rows) {
            String[] f = row.split(Backend.FIELD, -1);
            if (f[key].equals(value)) return f[result];
        }
        return null;
    }

    private static String[] employee(Backend backend, int key, String value) {
        for (String row : backend.table(EMPLOYEES).rows) {
            String[] f = row.split(Backend.FIELD, -1);
            if (f[key].equals(value)) return f;
        }
        return null;
    }

    private static List<String[]> employees(Backend backend, Map<String, String> user) {
        List<String[]> employees = new ArrayList<>();
        for (String row : backend.table(EMPLOYEES).rows) {
            String[] f = row.split(Backend.FIELD, -1);
            if (f[10].equals(user.get("companyid"))) employees.add(f);
        }
        return employees;
    }

    /** The address of the place nearest to "lat lon" (get_attendance_address_info's rows); "" when unreadable. */
    private static String nearestAddress(Backend backend, String coordinate) {
        String[] at = coordinate.trim().split(" ");
        String address = "";
        double best = Double.MAX_VALUE;
        try {
            for (String row : backend.table("get_attendance_address_info").rows) {
                String[] f = row.split(Backend.FIELD, -1);
                double d = Math.pow(Double.parseDouble(f[0]) - Double.parseDouble(at[0]), 2)
                        + Math.pow(Double.parseDouble(f[1]) - Double.parseDouble(at[1]), 2);
                if (d < best) {
                    best = d;
                    address = f[2];
                }
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return "";
        }
        return address;
    }

    private static String mapUrl(String coordinate) {
        return coordinate.isEmpty() ? "" : "https://www.google.com/maps/place/" + coordinate.trim().replace(' ', ',');
    }

    private static LocalDateTime parse(String date) {
        try {
            return LocalDateTime.parse(date, TIME);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
