/*
 * Edits one task: it builds seventeen input fragments from profileValues, and on the
 * action_set_filter menu item it sends every value back in an UPDATE_TASK request. onCreate asks
 * the server for the case list. Its reply in onActionComplete fills taskCaseEntryList and the
 * Related To labels, and the save path matches the chosen label and customer name against those
 * lists to recover their UUIDs. The update reply shows a toast, closes this screen and opens the
 * task list.
 */
package com.privirex.bizcloud;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.privirex.bizcloud.activity.TaskListActivity;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TaskEditActivity extends EditActivity {

    /**
     * Sent as the task's customer; filled from contactList when saving.
     */
    private String customerUUID = "";
    /**
     * Spinner options for Related To: a blank first entry, then one label per case, so case i of
     * taskCaseEntryList sits at index i + 1.
     */
    private String[] taskCaseEntryValue = {};
    private List<TaskCaseEntry> taskCaseEntryList;
    /**
     * Sent with the related type "Case"; filled from taskCaseEntryList when saving.
     */
    private String taskCaseUUID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reply arrives later in onActionComplete and fills the case lists used by
        // getParameters and by the save path.
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.ACTIVITY_CASE_LIST);
        mTableServerAction = ServerActionHelper.ServerAction.ACTIVITY_TASK_DETAILS;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_cancel) {
            setResult(RESULT_CANCELED);
            finish();

        } else if (id == R.id.action_set_filter) {
            int count;

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

            // Maps the chosen customer name back to its UUID. If nothing matches, customerUUID
            // keeps its previous value, which starts empty.
            for (count = 0; count < contactList.size(); count++) {
                if (contactList.get(count).getCustomer().equals(getStringValue("Customer"))) {
                    customerUUID = contactList.get(count).getCustomer_uuid();
                    break;
                }
            }

            // The label rebuilt here must stay identical to the one built in onActionComplete, or
            // the selection never maps back to its UUID. If nothing matches (a blank Related To),
            // taskCaseUUID keeps its previous value, which starts empty.
            for (count = 0; taskCaseEntryList != null && count < taskCaseEntryList.size(); count++) {
                // For a case numbered 12 named Repair, both sides read "Case - 12 - Repair"; the
                // blank first spinner entry never equals such a label.
                if (String.format("Case - %s - %s", taskCaseEntryList.get(count).getTaskCaseNumber(),
                        taskCaseEntryList.get(count).getTaskCaseName()).equals
                        (getStringValue("Related To"))) {
                    taskCaseUUID = taskCaseEntryList.get(count).getTaskCaseUUID();
                    System.out.println("taskCase UUID here" + taskCaseUUID);
                    break;
                }
            }

            // Arguments are positional. Each reminder flag is "0" when its date is empty and "1"
            // otherwise, so dates in reminders 1 and 3 only give flags 1, 0, 1. The admin id comes
            // from default shared preferences, empty if unset, and the timestamp is the current
            // time in FormatHelper.SERVER_DATE_FORMAT.
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.UPDATE_TASK,
                    inputValue,
                    getStringValue("Subject"),
                    customerUUID,
                    getStringValue("Description"),
                    getStringValue("Status"),
                    getStringValue("Priority"),
                    getStringValue("Reminder Date 1"),
                    getStringValue("Reminder Date 1").isEmpty() ? "0" : "1",
                    getStringValue("Reminder Date 2"),
                    getStringValue("Reminder Date 2").isEmpty() ? "0" : "1",
                    getStringValue("Reminder Date 3"),
                    getStringValue("Reminder Date 3").isEmpty() ? "0" : "1",
                    getStringValue("Task Date"),
                    getStringValue("Task Start Date"),
                    getStringValue("Task End Date"),
                    getStringValue("Mileage"),
                    sharedPref.getString(getString(R.string.saved_current_admin_id), ""),
                    FormatHelper.SERVER_DATE_FORMAT.format(Calendar.getInstance().getTime()),
                    getStringValue("Location"),
                    getStringValue("Transport"),
                    getStringValue("Due Date"),
                    "Case",
                    getStringValue("Related To"),
                    taskCaseUUID,
                    getStringValue("File Remark"));
        }

        // Runs for every menu item, cancel included, before the inherited handler's result is
        // returned.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected EditBaseFragment[] getParameters() {
        // Array order sets the order of the fragments; the labels are the same strings passed to
        // getStringValue in the save path.
        EditBaseFragment[] fragArray = new EditBaseFragment[17];

        fragArray[0] = createStringFragment("Subject", profileValues[TaskItemColumns.SUBJECT.column], InputType.TYPE_CLASS_TEXT);
        fragArray[1] = createDateFragment("Task Date", profileValues[TaskItemColumns.TASK_DATE.column], "");
        fragArray[2] = createDateFragment("Task Start Date", profileValues[TaskItemColumns.TASK_START_DATE.column], "weird");
        fragArray[3] = createDateFragment("Task End Date", profileValues[TaskItemColumns.TASK_END_DATE.column], "weird");
        fragArray[4] = createDateFragment("Due Date", profileValues[TaskItemColumns.DUE_DATE.column], "");

        // Uses taskCaseEntryValue as it is when this runs, which is an empty array until the case
        // list reply has been handled.
        fragArray[5] = createSpinnerFragmentFrom("Related To", profileValues[TaskItemColumns.RELATED_TO.column], taskCaseEntryValue);
        fragArray[6] = createSpinnerFragmentFrom("Customer", profileValues[TaskItemColumns.CUSTOMER.column], customerName);

        fragArray[7] = createStringFragment("Mileage", profileValues[TaskItemColumns.MILEAGE.column], InputType.TYPE_CLASS_TEXT);
        fragArray[8] = createStringFragment("Description", profileValues[TaskItemColumns.DESCRIPTION.column], InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        fragArray[9] = createStringFragment("Location", profileValues[TaskItemColumns.LOCATION.column], InputType.TYPE_CLASS_TEXT);
        fragArray[10] = createStringFragment("Transport", profileValues[TaskItemColumns.TRANSPORT.column], InputType.TYPE_CLASS_TEXT);
        // File Remark always starts empty instead of taking a value from profileValues.
        fragArray[11] = createStringFragment("File Remark", "", InputType.TYPE_CLASS_TEXT);

        fragArray[12] = createSpinnerFragment("Status", profileValues[TaskItemColumns.STATUS.column], R.array.spinner_edit_task_status);
        fragArray[13] = createSpinnerFragment("Priority", profileValues[TaskItemColumns.PRIORITY.column], R.array.spinner_edit_task_priority);

        fragArray[14] = createDateFragment("Reminder Date 1", profileValues[TaskItemColumns.REMINDER_1.column], "weird");
        fragArray[15] = createDateFragment("Reminder Date 2", profileValues[TaskItemColumns.REMINDER_2.column], "weird");
        fragArray[16] = createDateFragment("Reminder Date 3", profileValues[TaskItemColumns.REMINDER_3.column], "weird");


        return fragArray;
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean success) {

        switch (serverAction) {
            case UPDATE_TASK: {
                System.out.println("ServerAction Return Update Task Result:: " + result);
                // Success is judged by whether the reply contains the update statement text; any
                // other reply is shown as an error, and both paths close this screen.
                if (result.contains("UPDATE crm_my_calls_detail SET")) {
                    Toast.makeText(this, "Task is updated", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Error: " + result, Toast.LENGTH_SHORT).show();
                }

                // Finishing and then starting TaskListActivity replaces this screen with a fresh
                // list.
                this.finish();
                Intent i = new Intent(this, TaskListActivity.class);
                startActivity(i);
                break;
            }

            case ACTIVITY_CASE_LIST: {
                // Rebuilt from scratch on each reply, so the entries and their labels stay
                // aligned.
                taskCaseEntryList = new ArrayList<>();

                String caseArray[] = FormatHelper.splitLevel2InputString(result);

                // One slot longer than the case count: index 0 holds the blank choice. For three
                // cases the array has four entries.
                taskCaseEntryValue = new String[caseArray.length + 1];
                taskCaseEntryValue[0] = "";

                for (int i = 0; i < caseArray.length; i++) {
                    TaskCaseEntry taskCaseEntry;
                    String[] tempArray = FormatHelper.splitInputString(caseArray[i]);

                    // Fields 19, 23 and 33 are read as UUID, number and name; a row with fewer
                    // than 34 fields throws ArrayIndexOutOfBoundsException.
                    taskCaseEntry = new TaskCaseEntry(tempArray[19], tempArray[23], tempArray[33]);
                    taskCaseEntryValue[i + 1] = String.format("Case - %s - %s", tempArray[23], tempArray[33]);
                    taskCaseEntryList.add(taskCaseEntry);
                }
                break;
            }

            default:
                break;
        }

        // Runs after the switch for every action, including UPDATE_TASK once finish has been
        // called.
        super.onActionComplete(serverAction, result, success);

    }

    /**
     * Each entry pairs a column index into profileValues with a Type; the TITLE entries and
     * TASK_DATE all use column 0.
     */
    private enum TaskItemColumns {

        TITLE_TASK(0, Type.TITLE),
        SUBJECT(53, Type.STRING),
        TASK_DATE(0, Type.STRING),
        TASK_START_DATE(1, Type.STRING),
        TASK_END_DATE(2, Type.STRING),
        CALENDAR_DISPLAY(54, Type.BOOLEAN),
        DUE_DATE(19, Type.STRING),

        RELATED_TO(40, Type.STRING),
        CUSTOMER(6, Type.STRING),
        TASK_TYPE(47, Type.STRING),
        MILEAGE(48, Type.STRING),
        DESCRIPTION(20, Type.STRING),
        LOCATION(55, Type.STRING),
        TRANSPORT(56, Type.STRING),
        ITEM_PROPERTIES(45, Type.STRING),
        STATUS(23, Type.STRING),
        PRIORITY(24, Type.STRING),

        TITLE_REMINDER(0, Type.TITLE),

        REMINDER_1(3, Type.STRING),
        REMINDER_2(4, Type.STRING),
        REMINDER_3(5, Type.STRING),
        REMINDER_SMS(36, Type.BOOLEAN),
        REMINDER_EMAIL(37, Type.BOOLEAN),
        REMIND_CUSTOMER(38, Type.BOOLEAN),

        TITLE_CONTACT_SUMMARY(0, Type.TITLE),
        PERSON_IN_CHARGE(7, Type.STRING),
        MOBILE_PHONE_NUMBER(8, Type.STRING),
        PHONE_NUMBER(9, Type.STRING),
        EMAIL_ADDRESS(10, Type.STRING),

        ;

        final int column;
        final Type type;

        TaskItemColumns(int column, Type type) {
            this.column = column;
            this.type = type;
        }
    }

    /**
     * Kinds of field a column can hold; TaskItemColumns uses STRING, BOOLEAN and TITLE.
     */
    public enum Type {
        STRING, BOOLEAN, LIST, LIST_DAY, TITLE, SELECT
    }

    /**
     * One case from the case list reply, kept so that a chosen Related To label can be mapped back
     * to its UUID.
     */
    private static class TaskCaseEntry {

        private final String taskCaseUUID;
        private final String taskCaseNumber;
        private final String taskCaseName;

        TaskCaseEntry(String taskCaseUUID, String taskCaseNumber, String taskCaseName) {
            this.taskCaseUUID = taskCaseUUID;
            this.taskCaseNumber = taskCaseNumber;
            this.taskCaseName = taskCaseName;
        }

        String getTaskCaseUUID() {
            return taskCaseUUID;
        }

        String getTaskCaseNumber() {
            return taskCaseNumber;
        }

        String getTaskCaseName() {
            return taskCaseName;
        }

    }
}
