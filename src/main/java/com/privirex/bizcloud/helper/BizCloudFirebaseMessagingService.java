/*
 * Receives Firebase Cloud Messaging messages and ignores any that carry a notification payload.
 * Data-only messages are stored as a row in the local "notification" table with status DELIVERED,
 * then acknowledged to the server through ServerActionHelper. Finally they are broadcast inside
 * the app, but only when the message's admin uuid matches the one saved in default shared
 * preferences. The helper is created in onCreate, so it exists before any message arrives.
 */
package com.privirex.bizcloud.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.privirex.bizcloud.DatabaseHelper;
import com.privirex.bizcloud.R;

public class BizCloudFirebaseMessagingService extends FirebaseMessagingService implements ServerActionHelper.OnActionCompleteListener{

    /**
     * Created in onCreate and used to send the delivery acknowledgement for each stored message.
     */
    private ServerActionHelper mServerActionHelper;
    /**
     * Action of the local broadcast that carries title, subtitle, body and date; receivers
     * register an IntentFilter with this action.
     */
    public static final String INTENT_FILTER_MESSAGE = "com.privirex.bizcloud.helper.BizCloudFirebaseMessagingService.INTENT_FILTER_MESSAGE";

    @Override
    public void onCreate() {
        super.onCreate();
        mServerActionHelper = new ServerActionHelper(this);
    }

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // A message with a notification payload returns here, so it is not stored, acknowledged or
        // broadcast.
        if (remoteMessage.getNotification() != null) {
            return;
        } else {
            Intent intent = new Intent(INTENT_FILTER_MESSAGE);
            remoteMessage.getData();
            // Each field is read from the data map by key, and a key the sender omitted yields
            // null.
            String admin_uuid = remoteMessage.getData().get("adminuuid");
            String title = remoteMessage.getData().get("title");
            String subtitle = remoteMessage.getData().get("subtitle");
            String body = remoteMessage.getData().get("body");
            String date = remoteMessage.getData().get("messagedate");
            String fcm_uuid = remoteMessage.getData().get("fcm_uuid");
            String waba = remoteMessage.getData().get("waba");

            // The broadcast carries only these four fields; admin uuid, fcm uuid and waba go only
            // to the database.
            intent.putExtra("title", title);
            intent.putExtra("subtitle", subtitle);
            intent.putExtra("body", body);
            intent.putExtra("date", date);

            // Storing comes before the broadcast, so a receiver that reloads from the table
            // already finds the new row.
            saveMessage(this,admin_uuid, title, subtitle, body, date, fcm_uuid, waba);
            // The parameters are the status first and then the message's fcm uuid, which
            // identifies which message was delivered.
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.EMPLOYEE_NOTIFICATION_PUSH, new String[]{"DELIVERED", fcm_uuid});
            // If no admin uuid is saved, the empty default is compared. A message for another
            // admin is still saved and acknowledged but not broadcast.
            if(admin_uuid.contentEquals(sharedPreferences.getString(getString(R.string.saved_admin_uuid), ""))){
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    /**
     * Opens a new writable database, inserts one row and closes it on every call. Because it is
     * static, it can be called with any Context. Every row written here has status DELIVERED.
     */
    public static void saveMessage(@NonNull Context context, String admin_uuid, String title, String subtitle, String body, String date, String fcm_uuid, String waba){
        SQLiteDatabase sqLiteDatabase = new DatabaseHelper(context).getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("uuid", admin_uuid);
        contentValues.put("title", title);
        contentValues.put("subtitle", subtitle);
        contentValues.put("body", body);
        contentValues.put("date", date);
        contentValues.put("fcmuuid", fcm_uuid);
        contentValues.put("waba", waba);
        contentValues.put("status", "DELIVERED");
        sqLiteDatabase.insert("notification", null, contentValues);
        sqLiteDatabase.close();
    }

    /**
     * For the notification-push action, the server's response text is printed to standard output;
     * other actions are ignored.
     */
    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String data, boolean isSuccess) {
        if(serverAction == ServerActionHelper.ServerAction.EMPLOYEE_NOTIFICATION_PUSH){
            System.out.println(data);
        }
    }
}
