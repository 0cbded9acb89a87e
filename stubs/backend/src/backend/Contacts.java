/*
 * STAND-IN for the app's server: the contact writes (ADD_CONTACT, UPDATE_CONTACT, CONTACT_SET_SERVICE_HISTORY),
 * written only from what the app sends and parses. A contact lives in three tables, one a read endpoint:
 * get_rpt_cust (CONTACT_LIST), get_rpt_custdtl (CONTACT_DETAILS, key field first) and get_rpt_cust_detail
 * (GET_CONTACT_DETAILS); a write puts each sent value at its place in each of them.
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Contacts {
    /** "field=parameter": where each sent value goes in a table's row. */
    private static final String LIST = "3=comname,17=email,21=city,22=state,23=postcode,24=country";
    private static final String DETAIL = "10=comname,79=ic,159=custom_member_no,74=dob,94=race,75=sex,48=office_no,47=office_no2,"
            + "60=fax_no,46=email,59=remark,87=job_position,88=job_company,52=member_status,78=member_date_elected,23=country,"
            + "21=state,20=city,22=postcode,19=add1,36=credit_limit,96=bank_name,98=bank_branch,95=bank_acc_holder_name,"
            + "97=bank_acc_no,101=bank_name2,102=bank_branch2,99=bank_acc2_holder_name,100=bank_acc_no2";
    private static final String EDIT = "1=glaccuuid,3=comname,4=dob,9=credit_limit,11=postcode,12=state,13=country,17=email,"
            + "18=office_no,19=fax_no,21=city,25=ic,26=add1,27=office_no2,28=office_no3,29=remark,30=insertby,31=custom_member_no,"
            + "33=member_status,34=member_date_elected,35=credit_balance,36=job_position,37=job_company,38=job_field,39=sex,"
            + "40=gst_verified_on,41=gstno,42=bank_name,43=bank_acc_no,44=bank_branch,45=bank_acc_holder_name,46=bank_name2,"
            + "47=bank_acc_no2,48=bank_branch2,49=bank_acc2_holder_name,50=salutation,51=outstanding_amt,52=promise_pay_date,"
            + "53=next_call_date,54=race,55=nationality";
    private static final String SERVICE = "2=desc,3=appointment,4=transit,5=show_in_calendar,6=location,7=service_date,8=sms_remind,"
            + "9=email_remind,10=cust_remind,11=admin_remind,12=display_reminder_on_calendar,13=reminder_date,15=cheque_amount,"
            + "17=cheque_detail,18=cheque_remark";

    public static String answer(Backend backend, String endpoint, Map<String, String> params, Map<String, String> user) {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        switch (endpoint) {
            case "set_contact": {
                String uuid = params.get("customeruuid");
                String[] list = blank(26);
                list[0] = today;
                list[5] = uuid;
                list[10] = user.get("username");
                String[] detail = blank(187);
                detail[0] = uuid;
                String[] edit = blank(56);
                edit[0] = today;
                edit[2] = today;
                edit[5] = uuid;
                edit[10] = user.get("username");
                backend.table("get_rpt_cust").rows.add(put(list, LIST, params));
                backend.table("get_rpt_custdtl").rows.add(put(detail, DETAIL, params));
                backend.table("get_rpt_cust_detail").rows.add(put(edit, EDIT, params));
                return "Contact " + params.get("comname") + " added";
            }
            case "update_contact": {
                String uuid = params.get("cuuid");
                boolean found = change(backend.table("get_rpt_cust").rows, 5, uuid, LIST, params);
                change(backend.table("get_rpt_custdtl").rows, 0, uuid, DETAIL, params);
                change(backend.table("get_rpt_cust_detail").rows, 5, uuid, EDIT, params);
                return found ? "Contact " + params.get("comname") + " updated" : "Contact not found";
            }
            default: {
                // CONTACT_SET_SERVICE_HISTORY: the row keeps display names where the app sends the spinners' ids.
                params.put("currency_name", name(backend.table("get_system_currency").rows, params.get("currency_id")));
                params.put("status_name", name(backend.table("get_contact_history_status").rows, params.get("service_status")));
                boolean found = change(backend.table("get_rpt_servicehistory").rows, 0, params.get("histuuid"),
                        SERVICE + ",14=currency_name,19=status_name", params);
                return found ? "Service history updated" : "Service history failed to update";
            }
        }
    }

    private static String[] blank(int size) {
        String[] fields = new String[size];
        Arrays.fill(fields, "");
        return fields;
    }

    /** Sets the sent values at their places; a parameter the call does not send leaves its field as it is. */
    private static String put(String[] fields, String places, Map<String, String> params) {
        for (String place : places.split(",")) {
            String[] p = place.split("=");
            if (params.containsKey(p[1])) fields[Integer.parseInt(p[0])] = params.get(p[1]);
        }
        return String.join(Backend.FIELD, fields);
    }

    private static boolean change(List<String> rows, int keyField, String key, String places, Map<String, String> params) {
        boolean found = false;
        for (int i = 0; i < rows.size(); i++) {
            String[] fields = rows.get(i).split(Backend.FIELD, -1);
            if (fields[keyField].equals(key)) {
                rows.set(i, put(fields, places, params));
                found = true;
            }
        }
        return found;
    }

    /** Rows "id~~name": the name of the given id, empty when none. */
    private static String name(List<String> rows, String id) {
        for (String row : rows) {
            String[] fields = row.split(Backend.FIELD, -1);
            if (fields[0].equals(id)) return fields[1];
        }
        return "";
    }
}
