/*
 * Sends the app's requests to its remote endpoints and hands each reply back through
 * OnActionCompleteListener. Each public request method gathers its values (most read the saved API
 * key and sometimes username, password and profile ids from the default SharedPreferences) and
 * checks connectivity. It then submits one task to a fresh single-thread daemon executor that it
 * shuts down at once, or shows a Toast when offline. ServerAction maps every action to an endpoint
 * URL and an ordered list of parameter names: RequestParameterGet turns them into a query string,
 * RequestParameterPost into a form body, and the upload runnables build multipart bodies by hand.
 * Most tasks post their result to the main thread through a Handler, while getAPIKey, getItemImage
 * and submitLeaveClaim call their listeners directly on the worker thread.
 */
package com.privirex.bizcloud.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.SearchFragment;
import com.privirex.bizcloud.SearchFragment.SearchFilter;
import com.privirex.bizcloud.filter.FilterActivity;
import com.privirex.bizcloud.filter.FilterActivity.TableFilter;
import com.privirex.bizcloud.parcelable.ClaimEntryDetailParcelable;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MIME;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.ByteArrayBody;
import cz.msebera.android.httpclient.entity.mime.content.ContentBody;
import cz.msebera.android.httpclient.entity.mime.content.StringBody;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import static com.privirex.bizcloud.SearchFragment.SearchFilter.*;

/**
 * One instance binds a Context to the listener that receives results; the Context supplies
 * preferences, connectivity, toasts and the content resolver. Each request method starts its own
 * worker and there is no shared queue, so requests issued one after another may complete in any
 * order.
 */
public class ServerActionHelper {
    /**
     * Charset name given to URLEncoder for query and form values, and to EntityUtils when reading
     * the claim upload reply.
     */
    private static final String CHARSET = "UTF-8";
    /**
     * Used twice in decompress: as the GZIP input buffer size in bytes and as the length of the
     * char array the decoded text is read through.
     */
    private static final int BUFFER_SIZE = 2048;
    /**
     * Content type attached to the text parts of the multipart uploads, so their values are
     * declared as UTF-8 plain text rather than left to the library's default charset.
     */
    private static ContentType sContentTypeUTF8 = ContentType.create("text/plain", MIME.UTF8_CHARSET);

    /**
     * Source of SharedPreferences, system services, string resources and the ContentResolver; it
     * is also handed to UploadClaimRunnable so attachment URIs can be opened on the worker thread.
     */
    private final Context context;
    /**
     * Listener given to every request this instance starts; RequestParameterPost and the upload
     * parameter holders carry a reference to it into the worker task.
     */
    private final OnActionCompleteListener callback;

    /**
     * Uses the context itself as the listener, so the context's class must implement
     * OnActionCompleteListener or this cast throws ClassCastException at construction.
     */
    public ServerActionHelper(Context context) {
        this.context = context;
        callback = (OnActionCompleteListener) context;
    }

    /**
     * Takes the listener separately, for callers whose Context does not implement
     * OnActionCompleteListener or that want results routed elsewhere.
     */
    public ServerActionHelper(Context context, OnActionCompleteListener callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Returns true only when there is an active network whose capabilities include Wi-Fi,
     * cellular, Bluetooth or Ethernet transport. getAPIKey, getItemImage, uploadItemImage,
     * submitLeaveClaim, getAction, uploadClaim and uploadClaimLeave gate on it; uploadLeave,
     * uploadAttendance and uploadFile use the NetworkInfo check instead.
     */
    private Boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = connectivityManager.getActiveNetwork();

        // Without an active network there are no capabilities to inspect, so the method returns
        // before querying them.
        if (activeNetwork == null) return false;
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);

        // A network exposing none of the four listed transports, or whose capabilities come back
        // null, counts as unavailable.
        return
                (capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)));
    }

    /**
     * Requests an API key with the given login values plus this device's display name. The values
     * are sent as a form-encoded POST body, and the trimmed reply text goes to the callback.
     */
    public void getAPIKey(String username, String password, String ccode, String deviceUUID) {
        // Values are added in the order of ServerAction.KEY's parameter names (un, pwd, ccode,
        // logindeviceuuid, device). RequestParameterGet pairs names and values by position, so
        // reordering either list mismatches them.
        List<String> parameters = new ArrayList<>();
        parameters.add(username);
        parameters.add(password);
        parameters.add(ccode);
        parameters.add(deviceUUID);
        parameters.add(getDeviceName());

        if (isNetworkAvailable()) {
            // A new single-thread executor is created per call, and its one thread is marked
            // daemon so it does not by itself keep the JVM running.
            ExecutorService executorService = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
            // Everything inside this lambda runs on the worker thread, including the listener
            // call, so the listener must switch to the main thread itself before touching views.
            executorService.execute(() -> {
                // Built inside the task so the catch block can still name the action when URL
                // building or the request fails.
                RequestParameterGet requestParameter = new RequestParameterGet(ServerAction.KEY, parameters);
                try {
                    // The credentials go in the POST body, so no log of the URL records the password.
                    URL url = new URL(ServerAction.KEY.url);
                    HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                    // Sends an empty User-Agent value in place of the platform default.
                    httpsURLConnection.setRequestProperty("User-Agent", "");
                    // Only the connect phase is bounded at 5000 ms. No read timeout is set, so a
                    // server that accepts the connection but never answers leaves the worker
                    // waiting.
                    httpsURLConnection.setConnectTimeout(5000);
                    httpsURLConnection.setRequestMethod("POST");
                    httpsURLConnection.setDoOutput(true);
                    try (OutputStream os = httpsURLConnection.getOutputStream()) {
                        // getURLString returns the URL, a question mark and the encoded pairs, and
                        // cutting url.length() + 1 characters leaves only the pairs. For example
                        // <url>?un=a&pwd=b&ccode=c&logindeviceuuid=d&device=e becomes
                        // un=a&pwd=b&ccode=c&logindeviceuuid=d&device=e, which is written as the
                        // UTF-8 body.
                        os.write(requestParameter.getURLString().substring(ServerAction.KEY.url.length() + 1).getBytes(StandardCharsets.UTF_8));
                    }
                    // Obtaining the output stream has already opened the connection, so this call
                    // has no further effect.
                    httpsURLConnection.connect();

                    // Reading the response message makes the connection finish the request and
                    // wait for the status line, which is then logged at error level.
                    Log.e("API Key", httpsURLConnection.getResponseMessage());

                    // HttpsURLConnection throws an IOException from getInputStream when the server
                    // answers with an error status, so such replies reach the catch block and
                    // report failure with an empty string.
                    BufferedReader inputReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                    StringBuilder responseStringBuffer = new StringBuilder();
                    String inputLine;

                    // readLine drops line terminators, so a reply made of the lines a and b is
                    // delivered as ab.
                    while ((inputLine = inputReader.readLine()) != null) {
                        responseStringBuffer.append(inputLine);
                    }
                    inputReader.close();

                    // Called on the worker thread, not the main thread; success is true whenever a
                    // body was read, whatever its content.
                    callback.onActionComplete(requestParameter.serverAction, responseStringBuffer.toString().trim(), true);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any I/O failure, including an unreachable host or a connect timeout, reports
                    // the KEY action with an empty response and success false.
                    callback.onActionComplete(requestParameter.serverAction, "", false);
                }
            });
            // shutdown lets the already submitted task run to completion and then lets the thread
            // end, so the executor does not outlive the request.
            executorService.shutdown();
        } else {
            // Toast.makeText needs a thread with a Looper, so this branch works only when the
            // method is called from the main thread or another Looper thread.
            Toast.makeText(context, R.string.no_connection_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads an item's image using the saved API key and the item UUID as query parameters, and
     * decodes it into a Bitmap on the worker thread.
     */
    public void getItemImage(String itemUUID, OnBitmapLoadedListener onBitmapLoadedListener) {
        List<String> parameters = new ArrayList<>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An unset API key is sent as an empty value rather than stopping the request; the reply
        // decides what the listener receives.
        parameters.add(sharedPreferences.getString(context.getString(R.string.saved_api_key), ""));
        parameters.add(itemUUID);

        if (isNetworkAvailable()) {
            ExecutorService executorService = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
            executorService.execute(() -> {
                RequestParameterGet requestParameter = new RequestParameterGet(ServerAction.ITEM_DETAIL_DOWNLOAD_FILE, parameters);
                try {
                    // A plain GET: the key and item UUID travel in the query string built from
                    // ITEM_DETAIL_DOWNLOAD_FILE's two parameter names.
                    URL url = new URL(requestParameter.getURLString());
                    HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                    httpsURLConnection.setRequestProperty("User-Agent", "");
                    httpsURLConnection.setConnectTimeout(5000);
                    httpsURLConnection.connect();

                    // Reading the response message completes the request; the status text is
                    // printed to standard output.
                    System.out.println(httpsURLConnection.getResponseMessage());

                    Bitmap bitmap;
                    // The stream is closed by try-with-resources and the connection is
                    // disconnected in finally, whether decoding succeeds or throws.
                    // BitmapFactory.decodeStream returns null when the bytes are not a decodable
                    // image, so a non-image reply yields a null bitmap rather than an exception.
                    try (InputStream inputStream = httpsURLConnection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    } finally {
                        httpsURLConnection.disconnect();
                    }

                    // Invoked on the worker thread and may receive null; the receiver has to check
                    // for null and post to the main thread before updating views.
                    onBitmapLoadedListener.onBitmapLoaded(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Failures are reported through the instance callback, not
                    // onBitmapLoadedListener, with ITEM_DETAIL_DOWNLOAD_FILE, an empty response
                    // and success false. A caller listening only for the bitmap therefore hears
                    // nothing when the download fails.
                    callback.onActionComplete(requestParameter.serverAction, "", false);
                }
            });
            executorService.shutdown();
        } else {
            Toast.makeText(context, R.string.no_connection_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uploads a Bitmap for an item as a JPEG multipart part, with the key and item UUID in the
     * query string, and reports the reply on the main thread.
     */
    public void uploadItemImage(String itemUuid, Bitmap imageBitmap) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read on the calling thread and captured by the anonymous task below.
        String apiKey = sharedPreferences.getString(context.getString(R.string.saved_api_key), "");

        if (isNetworkAvailable()) {
            ExecutorService executorService = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
            // An anonymous subclass is used so the task inherits the main-thread handler that its
            // result posts go through.
            executorService.execute(new UploadItemImageRunnable() {
                @Override
                public void run() {
                    // try-with-resources closes the HTTP client after the reply has been read, and
                    // also when execute throws.
                    try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
                        List<String> parameters = new ArrayList<>();
                        parameters.add(apiKey);
                        parameters.add(itemUuid);

                        // Although built with the GET helper, the resulting URL is the target of a
                        // POST, so the key and item UUID stay in the query string while the image
                        // goes in the body.
                        RequestParameterGet requestParameterGet = new RequestParameterGet(ServerAction.ITEM_DETAIL_UPLOAD_FILE, parameters);

                        HttpPost httpPost = new HttpPost(requestParameterGet.getURLString());

                        // Compresses to JPEG at quality 50 on the worker thread; the server
                        // receives it under the file name File 1.jpg.
                        ContentBody imageContentBody = new ByteArrayBody(getImageByteArray(imageBitmap), "File 1.jpg");

                        // The image is sent as the single multipart field imgfile.
                        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create()
                                .addPart("imgfile", imageContentBody);

                        httpPost.setEntity(multipartEntityBuilder.build());

                        // HttpClient returns error statuses as ordinary responses instead of
                        // throwing, so the status code is checked explicitly below.
                        HttpResponse response = httpClient.execute(httpPost);
                        HttpEntity httpEntity = response.getEntity();
                        int statusCode = response.getStatusLine().getStatusCode();
                        String responseString;
                        if (statusCode == 200) {
                            // The reply body is read only for status 200; for any other status a
                            // message with the code is built instead, so a 500 gives Error
                            // occurred! Http Status Code: 500.
                            responseString = EntityUtils.toString(httpEntity);
                        } else {
                            responseString = String.format("Error occurred! Http Status Code: %s", statusCode);
                        }

                        // Posted to the main thread; success is true exactly when the status was
                        // 200.
                        handler.post(() -> ServerActionHelper.this.callback.onActionComplete(ServerAction.ITEM_DETAIL_UPLOAD_FILE, responseString, statusCode == 200));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // I/O failures such as an unreachable host report the exception message
                        // prefixed with Error occurred! and success false, also on the main
                        // thread.
                        handler.post(() -> ServerActionHelper.this.callback.onActionComplete(ServerAction.ITEM_DETAIL_UPLOAD_FILE, "Error occurred! " + e.getMessage(), false));
                    }
                }
            });
            executorService.shutdown();
        } else {
            Toast.makeText(context, R.string.no_connection_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends an approval decision for a leave claim as a GET request, with the saved key, group
     * event id, status and reject reason as query parameters. The trimmed reply is returned on the
     * worker thread.
     */
    public void submitLeaveClaim(String groupEventId, String leaveStatus, String rejectReason) {
        List<String> parameters = new ArrayList<>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The four values follow ELEAVE_LEAVE_CLAIM_DETAIL_SUBMIT's parameter names key,
        // group_event_id, leave_status and reject_reason by position.
        parameters.add(sharedPreferences.getString(context.getString(R.string.saved_api_key), ""));
        parameters.add(groupEventId);
        parameters.add(leaveStatus);
        parameters.add(rejectReason);

        if (isNetworkAvailable()) {
            ExecutorService executorService = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
            executorService.execute(() -> {
                RequestParameterGet requestParameter = new RequestParameterGet(ServerAction.ELEAVE_LEAVE_CLAIM_DETAIL_SUBMIT, parameters);
                try {
                    // Each of the four values must be non-null: getURLString passes them to
                    // URLEncoder, which cannot encode null, and only IOException is caught here.
                    URL url = new URL(requestParameter.getURLString());
                    HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                    httpsURLConnection.setRequestProperty("User-Agent", "");
                    httpsURLConnection.setConnectTimeout(5000);
                    httpsURLConnection.connect();

                    System.out.println(httpsURLConnection.getResponseMessage());

                    BufferedReader inputReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                    StringBuilder responseStringBuffer = new StringBuilder();
                    String inputLine;

                    while ((inputLine = inputReader.readLine()) != null) {
                        responseStringBuffer.append(inputLine);
                    }
                    inputReader.close();

                    // As in getAPIKey, the listener runs on the worker thread, and an error HTTP
                    // status surfaces as an IOException, so it arrives as success false with an
                    // empty response.
                    callback.onActionComplete(requestParameter.serverAction, responseStringBuffer.toString().trim(), true);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onActionComplete(requestParameter.serverAction, "", false);
                }
            });
            executorService.shutdown();
        } else {
            Toast.makeText(context, R.string.no_connection_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Generic request path for any ServerAction. Positional values are matched to the action's
     * parameter names and sent as a form POST with the saved credentials; the reply is then posted
     * to the main thread.
     */
    public void getAction(ServerAction serverAction, String... values) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The key goes with every action except ADD_QUOTATION; username and password are read
        // here, but getQuery sends them only for ELEAVE_LEAVE_HISTORY.
        String apiKey = sharedPreferences.getString(context.getString(R.string.saved_api_key), "");
        String un = sharedPreferences.getString(context.getString(R.string.saved_username), "");
        String pwd = sharedPreferences.getString(context.getString(R.string.saved_password), "");

        List<String> parameters = new ArrayList<>();

        // Pads missing values with empty strings and ignores extra ones, so getQuery always finds
        // exactly one value per name. For an action with four names called with two values,
        // parameters becomes v0, v1 and two empty strings; with six values the last two are
        // dropped.
        if (serverAction.params != null) {
            for (int i = 0; i < serverAction.params.length; i++) {
                if (i < values.length) {
                    parameters.add(values[i]);
                } else {
                    parameters.add("");
                }
            }
        }
        // Only the parameter names are logged, values may hold credentials
        Log.println(Log.ERROR, String.format("%s Parameters", serverAction.name()), Arrays.toString(serverAction.params));

        if (isNetworkAvailable()) {
            ExecutorService executorService = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });

            // Values, credentials and listener are captured on the calling thread; the task only
            // reads them.
            RequestParameterPost requestParameter = new RequestParameterPost(serverAction, apiKey, un, pwd, parameters, callback);
            // The GetActionRunnable constructor runs here, on the calling thread, and creates its
            // main-thread handler before the task is queued.
            executorService.execute(new GetActionRunnable(requestParameter));
            executorService.shutdown();
        } else {
            Toast.makeText(context, R.string.no_connection_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Submits an expense claim, with its entry rows and their image attachments, as one multipart
     * POST; text values are Base64-encoded before sending.
     */
    public void uploadClaim(String title, String remark, String totalAmount, String projectUuid,
                            List<ClaimEntryDetailParcelable> claimEntryDetailParcelables) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Username and password are packed into KeyParameters, but UploadClaimRunnable sends only
        // the key taken from it.
        String un = sharedPreferences.getString(context.getString(R.string.saved_username), "");
        String pwd = sharedPreferences.getString(context.getString(R.string.saved_password), "");
        String key = sharedPreferences.getString(context.getString(R.string.saved_api_key), "");

        if (isNetworkAvailable()) {
            KeyParameters keyParameters = new KeyParameters(un, pwd, key);

            ExecutorService executorService = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
            // The Context is passed along so the task can open attachment URIs through the
            // ContentResolver on the worker thread.
            executorService.execute(new UploadClaimRunnable(new ClaimParameters(keyParameters, title,
                    remark, totalAmount, projectUuid, claimEntryDetailParcelables, callback), context));
            executorService.shutdown();
        } else {
            Toast.makeText(context, R.string.no_connection_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Submits a claimed-leave request as a multipart POST with the saved username, password and
     * key, the leave fields and an optional image attachment.
     */
    public void uploadClaimLeave(String leaveCode, String dayType, String dateFrom, String reason, Bitmap attachment1) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String un = sharedPreferences.getString(context.getString(R.string.saved_username), "");
        String pwd = sharedPreferences.getString(context.getString(R.string.saved_password), "");
        String key = sharedPreferences.getString(context.getString(R.string.saved_api_key), "");

        if (isNetworkAvailable()) {
            // The three saved values are bundled once on the calling thread and read only by the
            // worker.
            KeyParameters keyParameters = new KeyParameters(un, pwd, key);

            ExecutorService executorService = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
            executorService.execute(new UploadClaimLeaveRunnable(new ClaimLeaveParameters(keyParameters, leaveCode,
                    dayType, dateFrom, reason, attachment1, callback)));
            executorService.shutdown();
        } else {
            Toast.makeText(context, R.string.no_connection_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Submits a leave application as a multipart POST carrying the saved credentials, all leave
     * fields and an optional image.
     */
    public void uploadLeave(String leaveType, String dayType, String dayTypePeriod, String dateFrom, String dateTo,
                            String reason, String reliefPersonnel, String emergencyContact, String dateResume, Bitmap attachment1) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String un = sharedPreferences.getString(context.getString(R.string.saved_username), "");
        String pwd = sharedPreferences.getString(context.getString(R.string.saved_password), "");
        String key = sharedPreferences.getString(context.getString(R.string.saved_api_key), "");

        // This method checks NetworkInfo.isConnected instead of isNetworkAvailable, so any
        // connected network passes regardless of its transport type.
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            KeyParameters keyParameters = new KeyParameters(un, pwd, key);
            // All leave fields are bundled on the calling thread; every string must be non-null
            // because the task turns each one into a StringBody.
            LeaveParameters leaveParameters = new LeaveParameters(keyParameters, leaveType,
                    dayType, dayTypePeriod, dateFrom, dateTo, reason, reliefPersonnel,
                    emergencyContact, dateResume, attachment1, callback);

            ExecutorService executorService = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
            executorService.execute(new UploadLeaveRunnable(leaveParameters));
            executorService.shutdown();
        } else {
            Toast.makeText(context, R.string.no_connection_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Records an attendance punch. It combines the remark, attendance type, coordinates, optional
     * photo and date with profile ids saved in preferences, and posts them as a multipart form.
     */
    public void uploadAttendance(String remark, String attendanceTypeUUID, String coordinates, Bitmap attachment, Date date) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String un = sharedPreferences.getString(context.getString(R.string.saved_username), "");
        String pwd = sharedPreferences.getString(context.getString(R.string.saved_password), "");
        String key = sharedPreferences.getString(context.getString(R.string.saved_api_key), "");

        // Same NetworkInfo connectivity test as uploadLeave, not isNetworkAvailable.
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            KeyParameters keyParameters = new KeyParameters(un, pwd, key);
            // Company, admin, branch, location and work-pattern ids come from preferences and fall
            // back to empty strings when unset; those are then sent as empty fields.
            AttendanceParameters attendanceParameters = new AttendanceParameters(keyParameters,
                    sharedPreferences.getString(context.getString(R.string.saved_company_id), ""),
                    sharedPreferences.getString(context.getString(R.string.saved_current_admin_id), ""),
                    sharedPreferences.getString(context.getString(R.string.saved_admin_uuid), ""), remark,
                    UUID.randomUUID().toString(),
                    sharedPreferences.getString(context.getString(R.string.saved_branch), ""),
                    sharedPreferences.getString(context.getString(R.string.saved_location), ""),
                    attendanceTypeUUID, sharedPreferences.getString(context.getString(R.string.saved_work_pattern), ""),
                    coordinates, FormatHelper.SERVER_DATE_FORMAT.format(date), attachment,
                    callback);

            ExecutorService executorService = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
            executorService.execute(new UploadAttendanceRunnable(attendanceParameters));
            executorService.shutdown();
        } else {
            Toast.makeText(context, R.string.no_connection_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uploads a file chosen by URI under the given name, with a remark and the saved key, as a
     * multipart POST to the personal file endpoint.
     */
    public void uploadFile(String remark, String fileName, Uri fileUri) {
        // The whole file is read into memory on the calling thread before the connectivity check.
        // An IOException while reading becomes a RuntimeException thrown to the caller, and a URI
        // the resolver gives no stream for yields null.
        byte[] fileBytes = getFileByteArray(context, fileUri);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        mime.getExtensionFromMimeType(context.getContentResolver().getType(fileUri));

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the API key is needed for this upload; no username or password is sent with the
        // file.
        String key = sharedPreferences.getString(context.getString(R.string.saved_api_key), "");

        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();

        // Same NetworkInfo test as the other two later uploads; when offline the already read
        // bytes are simply discarded.
        if (networkInfo != null && networkInfo.isConnected()) {
            FileParameters fileParameters = new FileParameters(key, remark, fileBytes, fileName, callback);
            ExecutorService executorService = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
            executorService.execute(new UploadFileRunnable(fileParameters));
            executorService.shutdown();
        } else {
            Toast.makeText(context, R.string.no_connection_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Compresses a Bitmap to JPEG at quality 50 into a byte array; uploadItemImage uses this copy,
     * while the claim, leave and attendance runnables carry their own.
     */
    private static byte[] getImageByteArray(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 50 trades image detail for a smaller upload body.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Reads every byte behind a content URI. It returns null when the resolver gives no stream and
     * rethrows read failures unchecked.
     */
    private static byte[] getFileByteArray(Context context, Uri uri) {
        // try-with-resources closes the stream after reading, and also when reading fails.
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream != null) {
                return readBytes(inputStream);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * Copies a stream into a byte array in 1024-byte chunks until end of stream; closing the
     * stream is left to the caller.
     */
    private static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len;
        // Writes only the len bytes actually read, so a 2500-byte stream is copied as 1024, 1024
        // and 452 bytes and the stale tail of the buffer is never appended.
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }

    /**
     * Inflates GZIP-compressed bytes and decodes them as UTF-8 text. Input without a GZIP header
     * makes the GZIPInputStream constructor throw a ZipException, which is an IOException.
     */
    public static String decompress(byte[] compressed) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
        GZIPInputStream gzipInputStream = new GZIPInputStream(bis, BUFFER_SIZE);

        StringBuilder out = new StringBuilder();
        InputStreamReader reader = new InputStreamReader(gzipInputStream, StandardCharsets.UTF_8);
        char[] data = new char[BUFFER_SIZE];
        int bytesRead;
        // Reads up to BUFFER_SIZE characters per call and appends only the count returned, so 5000
        // decoded characters might arrive as 2048, 2048 and 904.
        while ((bytesRead = reader.read(data)) != -1) {
            out.append(data, 0, bytesRead);
        }

        // Closing the GZIP stream also closes the ByteArrayInputStream it wraps, and closing a
        // ByteArrayInputStream has no effect.
        gzipInputStream.close();
        bis.close();

        return out.toString();
    }

    /**
     * Decodes a Base64 string with Base64.DEFAULT, then hands the resulting GZIP bytes to
     * decompress.
     */
    public static String decodeGZIP(String input) throws IOException {
        byte[] data = Base64.decode(input, Base64.DEFAULT);

        return decompress(data);
    }

    /**
     * Builds a readable device name from Build.MANUFACTURER and Build.MODEL; getAPIKey and the
     * attendance upload send it as the device field.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // When the model already begins with the manufacturer, compared case-insensitively, only
        // the model is used so the name is not repeated. Manufacturer xyz with model xyz One gives
        // Xyz One, while manufacturer xyz with model Q5 gives Xyz Q5.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and keeps the rest as is; null or empty input gives an
     * empty string.
     */
    private static String capitalize(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }
        char first = str.charAt(0);
        // Input that already starts upper-case is returned unchanged, so Q5 stays Q5 while q5
        // becomes Q5.
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * Receives each request's outcome: the action that ran, the reply text or an error message,
     * and whether it succeeded. Depending on the request method it is invoked on the main thread
     * or on the worker thread.
     */
    public interface OnActionCompleteListener {
        void onActionComplete(ServerAction serverAction, String response, boolean success);
    }

    /**
     * Receives the decoded bitmap from getItemImage on the worker thread; the bitmap can be null
     * when the reply was not an image.
     */
    public interface OnBitmapLoadedListener {
        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * Six named positions; each constant stores an index equal to its place in the declaration,
     * from 0 to 5.
     */
    public enum LocationResult {
        BRANCHID(0),
        LOCNAME(1),
        LOCUUID(2),
        COMPANYID(3),
        LOCID(4),
        BRANCHUUID(5);

        private final int index;

        LocationResult(int index) {
            this.index = index;
        }

        /**
         * Returns the index fixed in the constructor; reordering the constants would leave it
         * unchanged, unlike ordinal().
         */
        public int getIndex() {
            return index;
        }
    }

    /**
     * Catalog of server actions. Each constant holds its endpoint URL and the ordered parameter
     * names that callers' positional values are matched against. Constants built from search
     * filters also expose which filters a search screen can offer.
     */
    public enum ServerAction {
        /**
         * Five parameter names, matching the five values getAPIKey adds in the same order.
         */
        KEY("https://login.portal.example/API/get_api_key.php", "un", "pwd", "ccode", "logindeviceuuid", "device"),
        COMPANY_ID("https://api.backend.example/APIv2/get_company_id.php"),
        LOGIN("https://api.backend.example/API/get_rpt_login.php", "username", "pw", "companyid"),
        PASSWORD_RESET("https://api.backend.example/API/set_edit_password.php", "old_password", "new_password", "confirm_new_password"),
        MENU("https://login.portal.example/API/menulist_rpt_production.php", "c_un", "c_pwd"),
        MENU_SETTINGS("https://login.portal.example/API/get_app_menu_setting.php"),
        EXPIRY("https://api.backend.example/API/general/get_system_expirydate.php"),
        MODULE("https://api.backend.example/API/get_module_company.php"),
        BIRTHDAY("https://api.backend.example/API/get_rpt_emp_dobalert.php", "branchuuid"),
        NOTIFICATION("https://api.backend.example/API/update_fcm_token.php", "token"),
        EMPLOYEE_NOTIFICATION_ALERT("https://api.backend.example/API/get_employee_notification_alert.php"),
        EMPLOYEE_NOTIFICATION_ALERT_UPDATE("https://api.backend.example/API/get_employee_notification_update.php", "histuuid", "status"),
        EMPLOYEE_NOTIFICATION_PUSH("https://login.portal.example/API/API_push_dn_notification.php", "status", "fcm_uuid"),
        ALIENVOIP_BALANCE("https://api.backend.example/API/avoip_get_balance.php"),

        /**
         * Built with the SearchFilter constructor. Its only filters are the two entry limits, so
         * canSearch returns false while the parameter names still include both limit parameters.
         */
        PICK_EMPLOYEE("https://api.backend.example/API/get_rpt_admin.php", FROM_ENTRY, TO_ENTRY),
        PICK_EMPLOYEE_SPINNER("https://api.backend.example/API/get_rpt_admin.php"),
        PICK_BRANCH("https://api.backend.example/API/get_rpt_branch_list.php", FROM_ENTRY, TO_ENTRY),
        PICK_BRANCH_SPINNER("https://api.backend.example/API/get_rpt_branch_list.php"),
        PICK_CURRENCY("https://api.backend.example/API/get_system_currency.php"),
        PICK_SERVICE_RECORD_STATUS("https://api.backend.example/API/get_contact_history_status.php"),

        PICK_QUOTATION("https://login.portal.example/API/get_rpt_quotationlist_full.php", FROM_ENTRY, TO_ENTRY, QUOTATION_NUMBER),
        PICK_QUOTATION_STATUS("https://api.backend.example/API/get_quotation_status.php"),
        PICK_QUOTATION_HEADER("https://api.backend.example/API/get_quotation_header.php"),
        PICK_QUOTATION_RELATED_INVOICE("https://api.backend.example/API/get_quotation_related_invoice.php"),

        PICK_ITEM("https://api.backend.example/API/get_item.php"),
        PICK_SERVICE_CASE("https://api.backend.example/APIv2/get_case_servicerecord.php"),
        PICK_SERVICE_CASE_2("https://api.backend.example/APIv2/get_case_servicerecord.php", "customeruuid"),

        LOCATION("https://api.backend.example/API/get_inv_loc.php"),
        ITEM("https://api.backend.example/API/get_item.php", "locuuid"),
        PAYMENT_TYPE("https://api.backend.example/API/get_pos_payment_type.php"),

        CONTACT("https://api.backend.example/API/get_contacts.php", "currentAdminID"),
        ADD_CONTACT("https://api.backend.example/API/set_contact.php", "customeruuid", "comname", "ic", "add1", "city", "postcode", "state", "email", "office_no", "office_no2", "office_no3", "fax_no", "remark", "insertby", "custom_member_no", "membership_category_uuid", "member_status", "member_date_elected", "credit_balance", "job_position", "job_company", "job_field", "credit_limit", "sex", "country", "glaccuuid", "gst_verified_on", "gstno", "dob", "bank_name", "bank_acc_no", "bank_branch", "bank_acc_holder_name", "bank_name2", "bank_acc_no2", "bank_branch2", "bank_acc2_holder_name", "salutation", "outstanding_amt", "promise_pay_date", "next_call_date", "race", "nationality", "photo", "coordinate"),
        UPDATE_CONTACT("https://api.backend.example/API/update_contact.php", "cuuid", "comname", "ic", "add1", "city", "postcode", "state", "email", "office_no", "office_no2", "office_no3", "fax_no", "remark", "custom_member_no", "member_status", "member_date_elected", "credit_balance", "job_position", "job_company", "job_field", "sex", "country", "glaccuuid", "gst_verified_on", "gstno", "dob", "bank_name", "bank_acc_no", "bank_branch", "bank_acc_holder_name", "bank_name2", "bank_acc_no2", "bank_branch2", "bank_acc2_holder_name", "salutation", "outstanding_amt", "promise_pay_date", "next_call_date", "race", "nationality", "photo"),
        /**
         * Has a name filter besides the limits, so canSearch returns true and getSearchFilters
         * yields only that one filter.
         */
        CONTACT_LIST("https://api.backend.example/API/get_rpt_cust.php", FROM_ENTRY, TO_ENTRY, COMNAME),
        GET_CONTACT_DETAILS("https://api.backend.example/API/get_rpt_cust_detail.php", "custuuid"),
        CONTACT_DETAILS("https://api.backend.example/API/get_rpt_custdtl.php", "custuuid"),
        CONTACT_TRANSACTION_HISTORY("https://api.backend.example/API/get_rpt_cust_credit_history.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        CONTACT_SERVICE_HISTORY("https://api.backend.example/API/get_rpt_servicehistory.php", "customeruuid"),
        CONTACT_SET_SERVICE_HISTORY("https://api.backend.example/API/set_contact_history.php", "histuuid", "desc", "appointment", "transit", "show_in_calendar", "location", "service_date", "email_remind", "sms_remind", "cust_remind", "admin_remind", "display_reminder_on_calendar", "reminder_date", "currency_id", "cheque_amount", "cheque_detail", "cheque_remark", "service_status"),

        GET_QUOTATION_NO("https://api.backend.example/API/get_next_quote_no.php"),
        ADD_QUOTATION("https://api.backend.example/APIv2/set_quotation_test.php", "data"),
        ACTIVITY_QUOTATION_LIST_SPINNER("https://api.backend.example/API/get_rpt_quotationlist.php"),
        ACTIVITY_QUOTATION_LIST("https://api.backend.example/API/get_rpt_quotationlist.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        ACTIVITY_QUOTATION_HEADER_DETAILS("https://api.backend.example/API/get_rpt_quotationdtl.php", "quoteuuid"),
        ACTIVITY_QUOTATION_ITEM_DETAILS("https://api.backend.example/API/get_rpt_quotation_itemdtl.php", "quoteuuid"),
        ACTIVITY_QUOTATION_PDF("https://api.backend.example/API/get_quotation_pdf.php", "quoteuuid"),

        ADD_EVENT("https://api.backend.example/API/set_XXX.php", ""),
        ACTIVITY_EVENT_LIST("https://api.backend.example/API/get_rpt_eventlist.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        ACTIVITY_EVENT_DETAILS("https://api.backend.example/API/get_rpt_eventdtl.php", "eventuuid"),
        ACTIVITY_EVENT_CATEGORY("https://api.backend.example/API/get_event_category.php"),

        GET_CASE_NO("https://api.backend.example/API/get_case_no.php"),
        ADD_CASE("https://api.backend.example/API/set_crm_case.php", "customeruuid", "crmuuid", "case_no", "priority", "case_type", "case_type_id", "subject", "description", "case_date", "completion_date", "appointment_date", "Resolution", "ctsuuid", "created_by", "created_on", "updated_by", "updated_on", "status", "reminder_chk", "reminder", "reminder2_chk", "reminder2", "reminder3_chk", "reminder3"),
        UPDATE_CASE("https://api.backend.example/API/update_crm_case.php", "customeruuid", "crmuuid", "case_no", "priority", "case_type", "case_type_id", "subject", "description", "case_date", "completion_date", "appointment_date", "Resolution", "ctsuuid", "updated_by", "updated_on", "status", "reminder_chk", "reminder", "reminder2_chk", "reminder2", "reminder3_chk", "reminder3"),
        ACTIVITY_CASE_LIST("https://api.backend.example/API/get_rpt_caselist.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE, ENTRY_BY, CASE_NUMBER, CASE_STATUS),
        ACTIVITY_CASE_DETAILS("https://api.backend.example/API/get_rpt_casedtl.php", "crmuuid"),
        ACTIVITY_CASE_TYPE("https://api.backend.example/API/get_rpt_casetype.php", FROM_ENTRY, TO_ENTRY),
        ACTIVITY_POINT_STATUS("https://api.backend.example/API/get_case_type.php", "ctid"),

        ADD_TASK("https://api.backend.example/API/set_crm_task.php", "crm_mycall_detail_uuid", "subject", "customer_uuid", "rtDescription", "status", "priority", "remDate", "reminder_chk", "remDate2", "reminder2_chk", "remDate3", "reminder3_chk", "task_date", "start_date", "end_date", "mileage", "created_by", "created_on", "rtLocation", "rtTransport", "rtDate", "related_to_type", "rtt", "rtt_uuid", "file_remark"),
        ACTIVITY_TASK_LIST("https://api.backend.example/API/get_rpt_tasklist.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        ACTIVITY_TASK_DETAILS("https://api.backend.example/API/get_rpt_taskdtl.php", "tskuuid"),
        UPDATE_TASK("https://api.backend.example/API/update_crm_task.php", "crm_mycall_detail_uuid", "subject", "customer_uuid", "rtDescription", "status", "priority", "remDate", "reminder_chk", "remDate2", "reminder2_chk", "remDate3", "reminder3_chk", "task_date", "start_date", "end_date", "mileage", "updated_by", "updated_on", "rtLocation", "rtTransport", "rtDate", "related_to_type", "rtt", "rtt_uuid", "file_remark"),

        ADD_SERVICE_CASE("https://api.backend.example/API/set_contacthistory_task.php", "customeruuid", "task_uuid", "task_no", "subject", "task_desc", "mileage", "task_date", "start_date", "end_date", "due_date", "created_by", "created_on", "priority", "status", "reminder", "reminder_chk", "reminder2", "reminder2_chk", "reminder3", "reminder3_chk", "task_location", "task_transport"),
        ACTIVITY_SERVICE_CASE_LIST("https://api.backend.example/APIv2/get_list_contacthistory_task.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        ACTIVITY_SERVICE_CASE_DETAILS("https://api.backend.example/APIv2/get_dtl_contacthistory_task.php", "task_uuid"),
        UPDATE_SERVICE_CASE("https://api.backend.example/API/update_contacthistory_task.php", "customeruuid", "task_uuid", "task_no", "subject", "task_desc", "mileage", "task_date", "start_date", "end_date", "due_date", "updated_by", "updated_on", "priority", "status", "reminder", "reminder_chk", "reminder2", "reminder2_chk", "reminder3", "reminder3_chk", "task_location", "task_transport"),

        ADD_SERVICE_RECORD("https://api.backend.example/API/set_contacthistory.php", "histuuid", "customeruuid", "itemuuid", "description", "reminder_date", "remind_by_email", "remind_by_sms", "remind_cust_email", "remind_cust_sms", "remind_calendar_display", "calendar_display", "appointment", "transit", "statusid", "createdate", "history_date", "created_by", "statusuuid", "created_byuuid", "taskuuid", "service_status", "quotation", "problem_description", "solution", "location", "remind_message"),
        ADD_SERVICE_RECORD_CASE_CATEGORY("https://login.portal.example/API/get_casecategory.php"),
        ADD_SERVICE_RECORD_SERVICE_CASE("https://login.portal.example/API/get_service_case.php", "tuid"),
        ADD_SERVICE_RECORD_SERVICE_STATUS("https://login.portal.example/API/get_service_status.php", "tuid"),
        ADD_SERVICE_RECORD_SERVICE_BY("https://api.backend.example/API/set_contacthistory_serviceby.php", "serviceuuid", "histuuid", "serviceby", "servicebyuuid", "createdby", "createdon"),
        ADD_SERVICE_RECORD_SERVICE_BY_MULTI("https://api.backend.example/API/set_contacthistory_serviceby_multi.php", "param"),
        /**
         * Inside this enum the bare name CONTACT refers to the ServerAction constant, so the
         * search filter has to be qualified with its type.
         */
        ACTIVITY_SERVICE_RECORD_LIST("https://api.backend.example/APIv2/get_list_servicerecord.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE, ENTRY_BY, ASSIGN, SearchFilter.CONTACT),
        ACTIVITY_SERVICE_RECORD_DETAILS("https://api.backend.example/APIv2/get_dtl_servicerecord.php", "histuuid"),
        GET_SERVICE_RECORD_SERVICE_BY("https://api.backend.example/APIv2/get_servicerecord_serviceby.php", "histuuid"),
        UPDATE_SERVICE_RECORD("https://api.backend.example/APIv2/update_contacthistory.php", "histuuid", "customeruuid", "itemuuid", "description", "reminder_date", "remind_by_email", "remind_by_sms", "remind_cust_email", "remind_cust_sms", "remind_calendar_display", "calendar_display", "appointment", "transit", "statusid", "history_date", "updated_on", "updated_by", "statusuuid", "taskuuid", "service_status", "quotation", "problem_description", "solution", "location", "remind_message"),
        UPDATE_SERVICE_RECORD_SERVICE_BY("https://api.backend.example/API/set_contacthistory_serviceby.php", "serviceuuid", "histuuid", "serviceby", "servicebyuuid", "offline"),

        ACTIVITY_CALENDAR("https://api.backend.example/API/get_rpt_calendar.php", "year", "month"),
        ACTIVITY_CALENDAR_DETAILS("https://api.backend.example/API/get_rpt_calendar_det.php", "year", "month", "day"),
        ACTIVITY_CALENDAR_DETAILS_ENTRY("https://api.backend.example/API/get_rpt_calendar_detinfo.php", "date", "type", "events_id"),

        ELEAVE_LEAVE_HISTORY("https://api.backend.example/API/get_rpt_leavehistory.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE, NAME),
        ELEAVE_LEAVE_HISTORY_DETAILS("https://api.backend.example/API/get_rpt_leavehistory_detail.php", "group_event_id"),
        ELEAVE_LEAVE_HISTORY_CANCEL("https://api.backend.example/API/set_eleave_cancel.php", "groupevent"),
        ELEAVE_LEAVE_HISTORY_APPROVAL("https://api.backend.example/API/get_rpt_leavehistory_detail_approval.php", "group_event_id"),
        ELEAVE_LEAVE_POLICY_INFORMATION("https://api.backend.example/API/get_rpt_leave_policy.php"),
        ELEAVE_LEAVE_POLICY_WORK("https://api.backend.example/API/get_rpt_leave_work.php", "workpattern_id"),
        ELEAVE_LEAVE_POLICY_APPROVAL("https://api.backend.example/API/get_rpt_leave_approval.php"),
        ELEAVE_LEAVE_POLICY_BALANCE("https://api.backend.example/API/get_rpt_leavebalance.php"),
        ELEAVE_CLAIM_LEAVE("https://api.backend.example/API/eleave_apply_claimleave.php"),
        ELEAVE_CLAIM_LEAVE_LEAVE_TYPE("https://api.backend.example/API/eleave/get_leaveclaim_type.php"),
        ELEAVE_CLAIM_LEAVE_LIST("https://api.backend.example/API/get_rpt_leaveclaimhistory.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        ELEAVE_APPLY_LEAVE("https://login.portal.example/API/eleave_apply_leave.php"),
        ELEAVE_APPLY_LEAVE_LEAVE_TYPE("https://api.backend.example/API/eleave/get_leave_type.php"),
        ELEAVE_APPLY_LEAVE_RESUME_DATE("https://api.backend.example/API/eleave/get_leave_resume_date.php", "enddate", "applytype"),
        ELEAVE_APPLY_LEAVE_DAYTYPE("https://api.backend.example/API/get_leave_daytype.php"),
        ELEAVE_LEAVE_CALENDAR("https://api.backend.example/API/get_calendar_leave_API.php", FROM_DATE, TO_DATE),
        ELEAVE_LEAVE_APPROVAL("https://api.backend.example/API/get_rpt_leave_app.php", FROM_ENTRY, TO_ENTRY),
        ELEAVE_LEAVE_APPROVAL_DETAIL("https://api.backend.example/API/get_rpt_leave_app_id.php", "group_event_id"),
        ELEAVE_LEAVE_APPROVAL_DECISION("https://api.backend.example/API/eleave_approve_leave.php", "group_event_id", "leave_status", "reject_reason"),
        ELEAVE_LEAVE_TYPE("https://api.backend.example/API/get_rpt_leavetype_list.php"),
        ELEAVE_LEAVE_CLAIM("https://api.backend.example/API/get_rpt_leaveclaim_approval.php"),
        ELEAVE_LEAVE_CLAIM_DETAIL("https://api.backend.example/API/get_rpt_leaveclaim_app_id.php", "group_event_id"),
        ELEAVE_LEAVE_CLAIM_DETAIL_APPROVAL_LIST("https://api.backend.example/API/get_rpt_leaveclaim_detail_approval.php", "group_event_id"),
        /**
         * submitLeaveClaim fills these four names positionally, the first with the saved API key.
         */
        ELEAVE_LEAVE_CLAIM_DETAIL_SUBMIT("https://api.backend.example/API/eleave_approve_leave_claim.php", "key", "group_event_id", "leave_status", "reject_reason"),

        MEMBERSHIP_CATEGORY("https://api.backend.example/API/get_rpt_membership_cat.php", FROM_ENTRY, TO_ENTRY),
        MEMBERSHIP_CATEGORY_DETAILS("https://api.backend.example/API/get_rpt_member_acclist.php", "membercat_uuid"),
        MEMBERSHIP_AFFILIATE_MODEL_LIST("https://api.backend.example/API/get_rpt_affiliatelist.php", FROM_ENTRY, TO_ENTRY),
        MEMBERSHIP_AFFILIATE_ITEM_LIST("https://api.backend.example/API/get_rpt_affiliateitemlist.php", FROM_ENTRY, TO_ENTRY),

        DEPARTMENT_LIST("https://api.backend.example/API/get_rpt_departmentlist.php"),
        DEPARTMENT_DETAILS("https://api.backend.example/API/get_rpt_sectionlist.php", "departmentid"),

        EMPLOYEE_LIST("https://api.backend.example/API/get_rpt_employee.php", FROM_ENTRY, TO_ENTRY),
        EMPLOYEE_DETAILS("https://api.backend.example/API/get_rpt_employeedtl.php", "empuuid"),
        EMPLOYEE_TYPE("https://api.backend.example/API/get_rpt_emptype_list.php"),
        EMPLOYEE_ATTENDANCE_SUMMARY("https://api.backend.example/API/get_rpt_hrm_attendance_summary_dashboard.php"),
        EMPLOYEE_YEARS_OF_SERVICES_EMPLOYEE_GRADE("https://api.backend.example/API/get_rpt_hrm_employee_grade.php", "cbo_summary_employee_yos", "cbo_summary_employee_type", "cbo_summary_employee_division", "cbo_summary_employee_gender", "cbo_summary_employee_department"),
        EMPLOYEE_YEARS_OF_SERVICES_SELECTION_YEARS_OF_SERVICES("https://api.backend.example/API/get_rpt_hrm_employee_yos_selection.php"),
        EMPLOYEE_YEARS_OF_SERVICES_SELECTION_TYPE("https://api.backend.example/API/get_rpt_hrm_employee_type_selection.php"),
        EMPLOYEE_YEARS_OF_SERVICES_SELECTION_DIVISION("https://api.backend.example/API/get_rpt_hrm_employee_division_selection.php"),
        EMPLOYEE_YEARS_OF_SERVICES_SELECTION_GENDER("https://api.backend.example/API/get_rpt_hrm_employee_gender_selection.php"),
        EMPLOYEE_YEARS_OF_SERVICES_SELECTION_DEPARTMENT("https://api.backend.example/API/get_rpt_hrm_employee_department_selection.php"),

        PERSONAL_PAYROLL("https://api.backend.example/API/get_payroll_personal.php", "year"),
        PERSONAL_PAYROLL_YEAR("https://api.backend.example/API/get_payroll_personal_year.php"),
        PERSONAL_PAYROLL_DETAIL("https://api.backend.example/API/get_payroll_personal_detail.php", "payroll_uuid"),
        PERSONAL_PAYROLL_INCOME("https://api.backend.example/API/get_payroll_personal_detail_income.php", "payroll_uuid"),
        PERSONAL_PAYROLL_DEDUCTION("https://api.backend.example/API/get_payroll_personal_detail_deduction.php", "payroll_uuid"),
        PERSONAL_PAYROLL_LEAVE("https://api.backend.example/API/get_payroll_personal_detail_leave.php", "payroll_uuid"),

        /**
         * UploadAttendanceRunnable takes only this URL and builds its own multipart fields, so
         * this parameter list does not shape what it sends.
         */
        SET_ATTENDANCE("https://login.portal.example/API/set_attendance.php", "companyid", "user_id", "adminuuid", "hours_worked", "reason", "income_type", "amount", "rate", "created_by", "attendanceuuid", "branchuuid", "locuuid", "attn_type_uuid", "work_pttn_uuid", "offline", "coordinate", "punch_in_out", "dateupdated", "device", "appe_attachment_1"),
        ATTENDANCE_ADDRESS_INFO("https://login.portal.example/API/get_attendance_address_info.php", "coordinate", "uuid", "remark"),
        BULK_ATTENDANCE("https://login.portal.example/API/set_attendance_bulk.php", "adminuuid"),
        ATTENDANCE_LIST("https://api.backend.example/API/get_rpt_attendancelist.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE, USER_ID),

        ATTENDANCE_SUMMARY("https://api.backend.example/API/get_rpt_attendance_summary.php", ATTENDANCE_SUMMARY_DATE),
        CLOCK_IN_DETAIL("https://api.backend.example/API/get_rpt_clock_in_detail.php", FROM_DATE, TO_DATE),
        MY_ATTENDANCE("https://api.backend.example/API/get_rpt_my_attendance_detail.php", FROM_DATE, TO_DATE),
        MY_WORK_DAY("https://api.backend.example/API/get_rpt_my_work_day.php"),
        ATTENDANCE_LOCATION("https://api.backend.example/API/get_rpt_loc_setting.php", FROM_ENTRY, TO_ENTRY),
        ATTENDANCE_TYPE("https://api.backend.example/API/get_rpt_attntype_list.php"),
        ATTENDANCE_TYPE_SPINNER("https://login.portal.example/APIv2/get_attendance_type.php"),
        ATTENDANCE_WORK_PATTERN("https://login.portal.example/API/get_rpt_employee_work_pattern.php"),

        SALES_TARGET("https://api.backend.example/API/get_rpt_salestarget.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),

        VENDOR_LIST("https://api.backend.example/API/get_rpt_vendorlist.php", FROM_ENTRY, TO_ENTRY),
        VENDOR_DETAILS("https://api.backend.example/API/get_rpt_vendorlistdtl.php", "venduuid"),
        VENDOR_ITEM("https://api.backend.example/API/get_rpt_vendoritem.php", "vendoruuid"),

        ACCOUNT_LIST("https://api.backend.example/API/get_rpt_acclist.php", FROM_ENTRY, TO_ENTRY),
        LEDGER_FINANCIAL_STATEMENT_INCOME_STATEMENT("https://login.portal.example/API3/get_rpt_incomeStatement.php", INCOME_STATEMENT_TO, INCOME_STATEMENT_FORMAT, INCOME_STATEMENT_MONTH),

        RECEIVABLES_SALES_ORDER("https://api.backend.example/API/get_rpt_salesorder_list.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        RECEIVABLES_SALES_ORDER_ITEM_REPORT("https://api.backend.example/API/get_rpt_so_itemrep.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        RECEIVABLES_SALES_ORDER_SALESPERSON_REPORT("https://api.backend.example/API/get_rpt_so_salesperson.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        RECEIVABLES_SALES_ORDER_OUTSTANDING("https://api.backend.example/API/get_rpt_so_outstandingrep.php", FROM_ENTRY, TO_ENTRY),
        RECEIVABLES_DELIVERY_ORDER_LIST("https://api.backend.example/API/get_rpt_do_list.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        RECEIVABLES_DELIVERY_ORDER_LIST_DETAILS("https://api.backend.example/API/get_rpt_do_listdtl.php", "douuid"),
        RECEIVABLES_DELIVERY_ORDER_OUTSTANDING("https://api.backend.example/API/get_rpt_do_outstanding.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        RECEIVABLES_DELIVERY_ORDER_ITEM_REPORT("https://api.backend.example/API/get_rpt_do_itemrep.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        RECEIVABLES_DELIVERY_ORDER_SALESPERSON("https://api.backend.example/API/get_rpt_do_salesperson.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        RECEIVABLES_DELIVERY_ORDER_SERVICE_DELIVERY_RECORD("https://api.backend.example/API/get_rpt_do_servicelist.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        RECEIVABLES_INVOICE_LIST("https://api.backend.example/API/get_rpt_invoice_list.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        RECEIVABLES_INVOICE_ITEM_REPORT("https://api.backend.example/API/get_rpt_itemreport.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        RECEIVABLES_CASH_SALES_LIST("https://api.backend.example/API/get_rpt_cs_list.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        RECEIVABLES_CASH_SALES_ITEM_REPORT("https://api.backend.example/API/get_rpt_cs_itemrep.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        RECEIVABLES_CASH_SALES_SALESPERSON_REPORT("https://api.backend.example/API/get_rpt_salesperson_cash.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        RECEIVABLES_CASH_SALES_SUMMARY("https://api.backend.example/API/get_rpt_cs_summary.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        RECEIVABLES_CREDIT_NOTE("https://api.backend.example/API/get_rpt_creditnote.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        RECEIVABLES_DEBIT_NOTE("https://api.backend.example/API/get_rpt_debitnote.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        RECEIVABLES_REPORT_STATEMENT_OF_ACCOUNT("https://api.backend.example/API/get_rpt_acc_stmt.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        RECEIVABLES_REPORT_PRICE_HISTORY("https://api.backend.example/API/get_rpt_price_history_rep.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        RECEIVABLES_REPORT_TRANSACTION_SUMMARY("https://api.backend.example/API/get_rpt_transc_summary.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        RECEIVABLES_SALES_REPORT("https://api.backend.example/API/get_rpt_sales_report.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE, BRANCH),
        RECEIVABLES_SALES_SUMMARY_MONTH("https://api.backend.example/API/get_rpt_sales_report_monthly.php", YEAR, MONTH, SALES_SUMMARY_REPORT_TYPE),
        RECEIVABLES_SALES_SUMMARY_ITEM("https://api.backend.example/API/get_rpt_sales_report_monthly_item.php", FROM_ENTRY, TO_ENTRY, YEAR, MONTH, SALES_SUMMARY_REPORT_TYPE),
        RECEIVABLES_CUSTOMER_SALES_REPORT("https://api.backend.example/API/get_rpt_sr_customer_sales.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        RECEIVABLES_SALES_REPORT_DETAIL("https://api.backend.example/API/get_rpt_sr_dtl.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        RECEIVABLES_SALES_REPORT_DETAIL_LIST("https://api.backend.example/API/get_rpt_sr_dtl_list.php", "type", "refuuid"),
        RECEIVABLES_SALES_PAYMENT_TYPE("https://api.backend.example/API/get_rpt_sr_payment.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),

        ITEM_INVENTORY_LIST("https://api.backend.example/API/get_rpt_inv_loc.php", FROM_ENTRY, TO_ENTRY, BRANCH),
        ITEM_ON_HAND_SUMMARY("https://api.backend.example/API/get_rpt_inventory_onhand.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE, ITEM_CODE),
        ITEM_LIST("https://api.backend.example/API/get_rpt_itemlist.php", FROM_ENTRY, TO_ENTRY),
        ITEM_DETAILS("https://api.backend.example/API/get_rpt_itemlistdtl.php", "itemuuid"),
        /**
         * Used by getItemImage, which supplies the key and item UUID as query values.
         */
        ITEM_DETAIL_DOWNLOAD_FILE("https://api.backend.example/API/download_inv_file.php", "key", "itemuuid"),
        /**
         * Used by uploadItemImage; the same two names go in the query string of a POST whose body
         * carries the image.
         */
        ITEM_DETAIL_UPLOAD_FILE("https://api.backend.example/API/upload_file.php", "key", "itemuuid"),
        ITEM_PRICE("https://api.backend.example/API/get_rpt_item_price.php", "itemuuid"),
        ITEM_SERIAL_NUMBER("https://api.backend.example/API/get_rpt_voucher.php", FROM_ENTRY, TO_ENTRY, ITEM_SERIAL_NUMBER_STATUS),
        ITEM_CATEGORY("https://api.backend.example/API/get_rpt_item_category.php", FROM_ENTRY, TO_ENTRY),
        ITEM_TYPE("https://api.backend.example/API/get_rpt_item_type.php", FROM_ENTRY, TO_ENTRY),
        ITEM_SET("https://api.backend.example/API/get_rpt_item_set.php", FROM_ENTRY, TO_ENTRY),
        ITEM_GROUP("https://api.backend.example/API/get_rpt_item_group_v2.php", FROM_ENTRY, TO_ENTRY),
        ITEM_UNIT("https://api.backend.example/API/get_rpt_item_unit.php", FROM_ENTRY, TO_ENTRY),
        ITEM_BARCODE("https://api.backend.example/API/get_rpt_barcode.php", FROM_ENTRY, TO_ENTRY),

        RECEIPT("https://api.backend.example/API/get_rpt_receiptlist.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        RECEIPT_DETAILS("https://api.backend.example/APIv2/get_rpt_posdetail.php", "posuuid"),
        RECEIPT_PRINT("https://api.backend.example/API/get_rpt_receipt_pdf.php", "posuuid"),
        RECEIPT_DETAILS_EXT("https://api.backend.example/APIv2/get_posdetail_ext.php", "posuuid"),
        RECEIPT_PAYMENT("https://api.backend.example/APIv2/get_pospayment.php", "posuuid"),
        RECEIPT_PAYMENT_MORE_INFO("https://api.backend.example/APIv2/get_pos_payment_hist_by_posuuid.php", "posuuid"),
        RECEIPT_REPORT("https://api.backend.example/APIv2/get_pos_receipt80mm_ireport.php", "posuuid"),

        POS_PROFIT("https://api.backend.example/API/get_rpt_pos_itemsales_profit.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        POS_BRANCH_ITEM_SALES("https://api.backend.example/API/get_rpt_pos_itemsales_bybranch.php", FROM_DATE, TO_DATE),
        POS_CATEGORY("https://api.backend.example/API/get_rpt_pos_itemsales_cat.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        POS_CATEGORY_BY_DETAIL("https://api.backend.example/API/get_rpt_pos_itemsales_category.php", FROM_DATE, TO_DATE),
        POS_CUSTOMER("https://api.backend.example/API/get_rpt_pos_itemsales_customer.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        POS_ITEM("https://api.backend.example/API/get_rpt_pos_itemsales_item.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        POS_ITEM_SALES_BY_TYPE("https://api.backend.example/API/get_rpt_pos_itemsales_bytype.php", FROM_DATE, TO_DATE),
        POS_PAYMENT_TYPE("https://api.backend.example/API/get_rpt_pos_itemsales_payment.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE, BRANCH),
        POS_SERVICE_BY("https://api.backend.example/API/get_rpt_pos_itemsales_srvcby.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE, EMPLOYEE),
        POS_SERVICE_BY_DETAIL("https://api.backend.example/API/get_rpt_pos_itemsales_srvcbydtl.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE, EMPLOYEE),
        POS_Z_REPORT("https://api.backend.example/API/pos/get_z_report.php", "fr", "to", "br"),
        POS_Z_REPORT_RECEIPT_SALES("https://api.backend.example/API/pos/get_z_report_receipt_sales.php", "fr", "to", "br"),
        POS_Z_REPORT_PAYMENT("https://api.backend.example/API/pos/get_z_report_payment.php", "fr", "to", "br"),
        POS_Z_REPORT_OTHERS("https://api.backend.example/API/pos/get_z_report_others.php", "fr", "to", "br"),

        HR_COMPANY_EVENT_LIST("https://api.backend.example/API/get_rpt_holidaylist.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        GET_HR_INCOME_LIST("https://api.backend.example/API/get_rpt_incomelist.php"),
        HR_INCOME_LIST("https://api.backend.example/API/get_rpt_incomelist.php", FROM_ENTRY, TO_ENTRY),
        HR_WORK_PATTERN("https://api.backend.example/API/get_rpt_workpattern.php", FROM_ENTRY, TO_ENTRY),
        HR_WORK_PATTERN_DETAIL("https://api.backend.example/API/get_rpt_workpattern_dtl.php", "patternid"),
        HR_ELEAVE_TRANSACTION("https://api.backend.example/API/get_rpt_eleave_trans1.php", EMPLOYEE_ID_ELEAVE_TRANSACTION),

        SURVEILLANCE("https://api.backend.example/API/get_surveillance.php"),

        ECLAIM_GET_CLAIM_TYPE("https://api.backend.example/API/eclaim/get_eclaim_type.php"),
        ECLAIM_GET_CLAIM_PROJECT_TYPE("https://api.backend.example/API/get_claim_project_type.php"),
        ECLAIM_UPLOAD_IMAGE("https://api.backend.example/API/eclaim/api_upload_image.php"),
        ECLAIM_APPLY_CLAIM("https://login.portal.example/API/eclaim/eclaim_apply_claim.php"),
        ECLAIM_SUBMIT_CLAIM("https://api.backend.example/API/eclaim/eclaim_apply_claim_submit.php", "Email", "claim_uuid"),
        ECLAIM_EDIT("https://api.backend.example/API/eclaim/get_eclaim_list_edit.php", "claim_uuid"),
        ECLAIM_EDIT_DETAIL("https://api.backend.example/API/eclaim/get_eclaim_list_detail_edit.php", "claim_uuid"),
        ECLAIM_MY_ECLAIM("https://api.backend.example/API/eclaim/get_eclaim_list.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),
        ECLAIM_CLAIM_TYPE("https://api.backend.example/API/get_rpt_claimtype_list.php"),
        ECLAIM_CLAIM_LIST("https://api.backend.example/API/get_rpt_claimreport_list.php", FROM_DATE, TO_DATE),
        ECLAIM_CLAIM_APPROVAL_LIST("https://api.backend.example/API/get_rpt_claim_approval_list.php", FROM_DATE, TO_DATE),
        ECLAIM_CLAIM_APPROVAL_LIST_DETAIL("https://api.backend.example/API/get_rpt_claim_approval_detail_id.php", "claim_uuid", "leave_approv_uuid"),
        ECLAIM_CLAIM_APPROVAL_LIST_INDIVIDUAL("https://api.backend.example/API/get_rpt_claim_approval_detail_individual.php", "claim_uuid", "leave_approv_uuid"),
        ECLAIM_CLAIM_APPROVAL_LIST_APPROVER("https://api.backend.example/API/get_rpt_claim_approval_detail_approver.php", "claim_uuid", "leave_approval_type_uuid"),
        ECLAIM_CLAIM_APPROVAL_LIST_SUBMIT("https://api.backend.example/API/eclaim_approve_claim.php", "leave_approv_uuid", "leave_status", "reject_reason"),
        ECLAIM_REPORT_SUMMARY("https://api.backend.example/API/get_rpt_claim_report_summary.php", FROM_DATE, TO_DATE),
        ECLAIM_REPORT_CLAIM_TYPE("https://api.backend.example/API/get_rpt_claim_type_report_summary.php", FROM_DATE, TO_DATE),

        FILE_FILE_LIST("https://api.backend.example/API/get_filelist_list.php"),
        FILE_HANDBOOK("https://api.backend.example/API/get_ehandbook_list.php"),
        ACTIVITY_LIST("https://login.portal.example/API/get_rpt_list_leavehistory_list.php", FROM_ENTRY, TO_ENTRY, FROM_DATE, TO_DATE),

        SET_GPS_LOCATION("https://login.portal.example/API/set_gps_location.php", "companyid", "user_id", "adminuuid", "hours_worked", "reason", "income_type", "amount", "rate", "created_by", "attendanceuuid", "branchuuid", "locuuid", "attn_type_uuid", "work_pttn_uuid", "offline", "coordinate", "punch_in_out", "dateupdated"),
        SET_QR_ATTENDANCE("https://login.portal.example/API/set_qr_attendance.php", "companyid", "user_id", "adminuuid", "hours_worked", "reason", "income_type", "amount", "rate", "time_type", "created_by", "dateupdated", "dateinsert", "attendanceuuid", "branchuuid", "punch_in_out", "locuuid", "attn_type_uuid", "offline", "coordinate", "work_pttn_uuid", "temperature", "tempcloud", "qr_uuid", "terminaluuid", "device"),
        VERIFY_DATETIME_QR_ATTENDANCE("https://api.backend.example/API/verify_datetime_qr_attendance.php", "datetime", "skiptimecheck"),
        GET_USER_ALLOW_ATTN_TYPE("https://api.backend.example/API/get_user_allow_attn_type.php"),

        REPORT_ELEAVE_REPORT("https://api.backend.example/API/get_rpt_eleave_report.php", FROM_DATE, TO_DATE),
        REPORT_UPL_REPORT("https://api.backend.example/API/get_rpt_eleave_upl_report.php", NAME, FROM_DATE, TO_DATE),
        REPORT_ELEAVE_EARN_REPORT("https://api.backend.example/API/get_rpt_eleave_earn_report.php", FROM_DATE, TO_DATE),
        REPORT_ELEAVE_LEAVE_BALANCE_REPORT("https://api.backend.example/API/get_rpt_eleave_balance_report.php", NAME, LEAVE_TYPE),
        REPORT_LEAVE_REPORT("https://api.backend.example/API/get_rpt_employee_leave_report.php", FROM_DATE, TO_DATE),
        REPORT_LOGIN_HISTORY("https://api.backend.example/API/get_rpt_login_history_report.php", NAME, FROM_DATE, TO_DATE),

        ADMIN_UPLOAD_FILE("https://api.backend.example/API/api_upload_personal_file.php", "appe_attachment_1", "reason"),

        MEMO_INFO("https://api.backend.example/APIv2/get_info_memo.php", "type"),
        MEMO_RESPONSE("https://api.backend.example/APIv2/set_info_memo_response.php", "infouuid", "responsecode"),

        PUSH_INBOUND_NOTIFICATION("https://api.backend.example/API/API_push_inbound_notification.php", "message");

        /**
         * Endpoint URL. The outer class reads it directly, since private members of a nested type
         * are visible anywhere within the top-level class.
         */
        private final String url;
        /**
         * Parameter names in the order positional values must follow; every constructor assigns a
         * non-null array.
         */
        private final String[] params;
        /**
         * Set only by the TableFilter constructor, otherwise null.
         */
        private final FilterActivity.TableFilter[] filters;
        /**
         * Set only by the SearchFilter constructor, holding the filters other than the two entry
         * limits; otherwise null.
         */
        private final SearchFragment.SearchFilter[] searchFilters;

        /**
         * A constant declared with only a URL resolves to this constructor and gets an empty name
         * list, so its request carries no positional parameters.
         */
        ServerAction(String url) {
            this.url = url;
            this.params = new String[]{};
            this.filters = null;
            this.searchFilters = null;
        }

        /**
         * Keeps the given names as they are, in the given order.
         */
        ServerAction(String url, String... params) {
            this.url = url;
            this.params = params;
            this.filters = null;
            this.searchFilters = null;
        }

        /**
         * Derives the parameter names from each table filter's post field, in the order the
         * filters are listed.
         */
        ServerAction(String url, TableFilter... filters) {
            this.url = url;

            List<String> filterParams = new ArrayList<>();
            for (TableFilter filter : filters) {
                filterParams.add(filter.post);
            }

            this.params = filterParams.toArray(new String[0]);
            this.filters = filters;
            this.searchFilters = null;
        }

        /**
         * Every search filter contributes its post parameter name. ACTIVITY_CASE_LIST, for
         * example, lists seven filters, so it gets seven parameter names and five searchable
         * filters.
         */
        ServerAction(String url, SearchFilter... searchFilters) {
            this.url = url;

            List<String> searchFilterParams = new ArrayList<>();
            // Entry limits are sent as parameters but are not offered as search filters
            List<SearchFilter> searchFiltersNoLimits = new ArrayList<>();
            for (SearchFilter filter : searchFilters) {
                searchFilterParams.add(filter.getPostParameter());
                if (filter != FROM_ENTRY && filter != TO_ENTRY) {
                    searchFiltersNoLimits.add(filter);
                }
            }

            this.params = searchFilterParams.toArray(new String[0]);
            this.filters = null;
            this.searchFilters = searchFiltersNoLimits.toArray(new SearchFilter[0]);
        }

        /**
         * Null for every constant not built from table filters.
         */
        public TableFilter[] getFilters() {
            return filters;
        }

        /**
         * Null for constants not built from search filters; empty when the only filters were the
         * two entry limits.
         */
        public SearchFilter[] getSearchFilters() {
            return searchFilters;
        }

        /**
         * True only if one of the parameter names is exactly limitFr; the check goes by name, not
         * by which constructor built the constant.
         */
        public boolean hasLimits() {
            return Arrays.asList(params).contains("limitFr");
        }

        /**
         * True only for constants built from search filters that include at least one filter
         * besides the entry limits.
         */
        public boolean canSearch() {
            return searchFilters != null && searchFilters.length > 0;
        }
    }

    // Delivers results on the main thread
    private abstract static class UploadItemImageRunnable implements Runnable {
        /**
         * Created with the main Looper when the anonymous task is constructed, so its posts run on
         * the main thread whichever thread built the task.
         */
        protected final Handler handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Worker task for getAction. It POSTs the form body from RequestParameterPost to the action's
     * bare URL and posts the trimmed reply, or a failure, to the main thread.
     */
    private static class GetActionRunnable implements Runnable {
        private final RequestParameterPost requestParameter;
        private final Handler handler;

        public GetActionRunnable(RequestParameterPost requestParameter) {
            this.requestParameter = requestParameter;
            this.handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void run() {
            try {
                // The URL carries no query string; all values, the key included, go in the request
                // body.
                URL url = new URL(requestParameter.serverAction.url);
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.setDoInput(true);
                // Output has to be enabled before getOutputStream is called, otherwise the
                // connection refuses to send a body.
                httpsURLConnection.setDoOutput(true);

                OutputStream os = httpsURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                // getQuery joins encoded name=value pairs with ampersands, and the result is
                // written as UTF-8.
                writer.write(requestParameter.getQuery());

                // Logs the bare endpoint URL, which holds none of the body values.
                Log.e("URL String", "URL :: " + url);

                // Flushing and closing the writer pushes the buffered body to the connection
                // before the response is requested.
                writer.flush();
                writer.close();
                os.close();
                // getOutputStream has already connected, so this call changes nothing.
                httpsURLConnection.connect();

                // Error statuses make getInputStream throw, which routes them to the failure
                // report below.
                BufferedReader inputReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                StringBuilder responseStringBuffer = new StringBuilder();
                String inputLine;

                while ((inputLine = inputReader.readLine()) != null) {
                    responseStringBuffer.append(inputLine);
                }
                inputReader.close();

                // readLine has dropped the line breaks, so a multi-line reply arrives joined; the
                // lambda below needs this effectively final copy.
                final String result = responseStringBuffer.toString().trim();
                // Success is true whenever a body was read, regardless of what it says.
                handler.post(() -> requestParameter.onActionCompleteListener.onActionComplete(requestParameter.serverAction, result, true));
            } catch (IOException e) {
                e.printStackTrace();
                // Any failure raised as IOException gives the listener an empty response and
                // success false on the main thread.
                handler.post(() -> requestParameter.onActionCompleteListener.onActionComplete(requestParameter.serverAction, "", false));
            }
        }
    }

    /**
     * Worker task for uploadClaim. It builds one multipart body with the claim header and numbered
     * row fields, Base64-encoding the text values, and posts the reply to the main thread.
     */
    private static class UploadClaimRunnable implements Runnable {
        private final ClaimParameters claimEntryParameters;
        private final Context context;
        private final Handler handler;

        public UploadClaimRunnable(ClaimParameters claimEntryParameters, Context context) {
            this.claimEntryParameters = claimEntryParameters;
            this.context = context;
            this.handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void run() {
            // Created before the try; the client itself is closed by try-with-resources.
            HttpPost httpPost = new HttpPost(ServerAction.ECLAIM_APPLY_CLAIM.url);

            try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
                KeyParameters keyParameters = claimEntryParameters.getKeyParameters();
                List<ClaimEntryDetailParcelable> claimEntryDetailParcelables = claimEntryParameters.getClaimEntryDetailParcelables();
                // encode is sent as Y alongside values passed through encodeValue; the key part is
                // the one data value left as plain text. A null title, remark, amount or project
                // UUID fails inside encodeValue, and that exception is not an IOException.
                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create()
                        .addPart("encode", new StringBody("Y", sContentTypeUTF8))
                        .addPart("key", new StringBody(keyParameters.getKey(), sContentTypeUTF8))
                        .addPart("title", new StringBody(encodeValue(claimEntryParameters.getTitle()), sContentTypeUTF8))
                        .addPart("remark", new StringBody(encodeValue(claimEntryParameters.getRemark()), sContentTypeUTF8))
                        .addPart("total_amount", new StringBody(encodeValue(claimEntryParameters.getTotalAmount()), sContentTypeUTF8))
                        .addPart("claim_project_uuid", new StringBody(encodeValue(claimEntryParameters.getProjectUuid()), sContentTypeUTF8));

                // Collects the row numbers that were written, to send as the row order after the
                // loop.
                List<Integer> rowOrderCount = new ArrayList<>();
                // Rows are numbered from 1, so every field of the first entry ends in _1, the
                // second in _2, and so on.
                for (int i = 1; i <= claimEntryDetailParcelables.size(); i++) {
                    ClaimEntryDetailParcelable claimEntryDetailParcelable = claimEntryDetailParcelables.get(i - 1);

                    Date dateFrom = claimEntryDetailParcelable.getDateFrom();
                    // Each date is split into separate date, hour and minute fields using the
                    // three FormatHelper formats, for both the start and the end of the row.
                    String dateFromDate = FormatHelper.DATE_SERVER_DATE.format(dateFrom);
                    String dateFromHour = FormatHelper.DATE_SERVER_HOUR.format(dateFrom);
                    String dateFromMinute = FormatHelper.DATE_SERVER_MINUTE.format(dateFrom);
                    multipartEntityBuilder.addPart("appe_datefrom_" + i, new StringBody(encodeValue(dateFromDate), sContentTypeUTF8));
                    multipartEntityBuilder.addPart("appe_datefrom_hour_" + i, new StringBody(encodeValue(dateFromHour), sContentTypeUTF8));
                    multipartEntityBuilder.addPart("appe_datefrom_minute_" + i, new StringBody(encodeValue(dateFromMinute), sContentTypeUTF8));

                    Date dateTo = claimEntryDetailParcelable.getDateTo();
                    String dateToDate = FormatHelper.DATE_SERVER_DATE.format(dateTo);
                    String dateToHour = FormatHelper.DATE_SERVER_HOUR.format(dateTo);
                    String dateToMinute = FormatHelper.DATE_SERVER_MINUTE.format(dateTo);
                    multipartEntityBuilder.addPart("appe_dateto_" + i, new StringBody(encodeValue(dateToDate), sContentTypeUTF8));
                    multipartEntityBuilder.addPart("appe_dateto_hour_" + i, new StringBody(encodeValue(dateToHour), sContentTypeUTF8));
                    multipartEntityBuilder.addPart("appe_dateto_minute_" + i, new StringBody(encodeValue(dateToMinute), sContentTypeUTF8));

                    // addTextBody builds the same kind of UTF-8 text part as the StringBody calls
                    // around it.
                    multipartEntityBuilder.addTextBody("appe_description_" + i, encodeValue(claimEntryDetailParcelable.getDescription()), sContentTypeUTF8);

                    // Up to three attachments per row. A null or empty path skips that part, so a
                    // row may carry attachment fields 1 and 3 but not 2.
                    if (!TextUtils.isEmpty(claimEntryDetailParcelable.getAttachmentPath1())) {
                        // ImageHelper reads the image behind the stored URI through the
                        // ContentResolver, with 1000 and 1000 as its last two arguments; the bytes
                        // are sent under the name Attachment 1.bmp.
                        ContentBody imageFileBody1 = new ByteArrayBody(ImageHelper.getByteArrayFromUri(context.getContentResolver(), Uri.parse(claimEntryDetailParcelable.getAttachmentPath1()), 1000, 1000), "Attachment 1.bmp");
                        multipartEntityBuilder.addPart("appe_attachment_" + i, imageFileBody1);
                    }
                    if (!TextUtils.isEmpty(claimEntryDetailParcelable.getAttachmentPath2())) {
                        ContentBody imageFileBody2 = new ByteArrayBody(ImageHelper.getByteArrayFromUri(context.getContentResolver(), Uri.parse(claimEntryDetailParcelable.getAttachmentPath2()), 1000, 1000), "Attachment 2.bmp");
                        multipartEntityBuilder.addPart("appe_attachment2_" + i, imageFileBody2);
                    }
                    if (!TextUtils.isEmpty(claimEntryDetailParcelable.getAttachmentPath3())) {
                        ContentBody imageFileBody3 = new ByteArrayBody(ImageHelper.getByteArrayFromUri(context.getContentResolver(), Uri.parse(claimEntryDetailParcelable.getAttachmentPath3()), 1000, 1000), "Attachment 3.bmp");
                        multipartEntityBuilder.addPart("appe_attachment3_" + i, imageFileBody3);
                    }
                    multipartEntityBuilder.addPart("appe_claim_type_uuid_" + i, new StringBody(encodeValue(claimEntryDetailParcelable.getClaimType()), sContentTypeUTF8));
                    // Amount, tax and total are turned into text with toString before encoding, so
                    // they go out in that type's string form.
                    multipartEntityBuilder.addPart("appe_amount_" + i, new StringBody(encodeValue(claimEntryDetailParcelable.getAmount().toString()), sContentTypeUTF8));
                    multipartEntityBuilder.addPart("appe_tax_" + i, new StringBody(encodeValue(claimEntryDetailParcelable.getTax().toString()), sContentTypeUTF8));
                    multipartEntityBuilder.addPart("appe_total_" + i, new StringBody(encodeValue(claimEntryDetailParcelable.getTotal().toString()), sContentTypeUTF8));

                    rowOrderCount.add(i);
                }
                // Joins the row numbers with commas, so three entries give 1,2,3, which is then
                // Base64-encoded like the other values.
                String rowOrder = TextUtils.join(",", rowOrderCount);
                multipartEntityBuilder.addPart("appe_rowOrder", new StringBody(encodeValue(rowOrder), sContentTypeUTF8));

                httpPost.setEntity(multipartEntityBuilder.build());

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                int statusCode = response.getStatusLine().getStatusCode();
                final String responseString;
                if (statusCode == 200) {
                    // Reads the reply using CHARSET, UTF-8, while the other multipart uploads call
                    // toString without a charset.
                    responseString = EntityUtils.toString(httpEntity, CHARSET);
                } else {
                    responseString = "Error occurred! Http Status Code: " + statusCode;
                }

                // The listener comes from the parameter holder and runs on the main thread;
                // success is true exactly for status 200.
                handler.post(() -> claimEntryParameters.getOnActionCompleteListener()
                        .onActionComplete(ServerAction.ECLAIM_APPLY_CLAIM, responseString, statusCode == 200));
                // Prints the reply or error text to standard output after posting it.
                System.out.println("TESTING : " + responseString);
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(() -> claimEntryParameters.getOnActionCompleteListener()
                        .onActionComplete(ServerAction.ECLAIM_APPLY_CLAIM, "Error occurred! " + e.getMessage(), false));
            }
        }

        /**
         * Looks up the _data column of a content URI; when the query returns no cursor, the URI's
         * own path is returned instead.
         */
        private String getRealPathFromURI(Uri contentURI) {
            Cursor cursor = context.getContentResolver().query(contentURI, null, null, null, null);
            if (cursor == null) {
                return contentURI.getPath();
            } else {
                // Reads from the first row only, and the cursor is closed before returning.
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex("_data");
                String path = cursor.getString(idx);
                cursor.close();
                return path;
            }
        }

        /**
         * Overload that parses the string into a Uri first.
         */
        private String getRealPathFromURI(String contentURI) {
            return getRealPathFromURI(Uri.parse(contentURI));
        }

        /**
         * Base64-encodes the value's bytes in the platform default charset without padding, so ab
         * becomes YWI rather than YWI=. NO_WRAP is not set, so Android's encoder inserts line
         * breaks into long outputs. A null value throws NullPointerException.
         */
        private String encodeValue(String value) {
            return new String(Base64.encode(value.getBytes(), Base64.NO_PADDING), StandardCharsets.UTF_8);
        }

        /**
         * Same JPEG quality-50 compression as the outer helper.
         */
        private byte[] getImageByteArray(Bitmap bitmap) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        }
    }

    /**
     * Worker task for uploadClaimLeave. It sends credentials, leave code, day type, start date and
     * reason as UTF-8 text parts, plus an optional JPEG-compressed image, then posts the outcome
     * to the main thread.
     */
    private static class UploadClaimLeaveRunnable implements Runnable {
        private final ClaimLeaveParameters claimLeaveParameters;
        private final Handler handler;

        /**
         * Resolved once, when this nested class is initialised, from the ELEAVE_CLAIM_LEAVE
         * constant.
         */
        private final static String CLAIM_LEAVE_UPLOAD_URL = ServerAction.ELEAVE_CLAIM_LEAVE.url;

        public UploadClaimLeaveRunnable(ClaimLeaveParameters claimLeaveParameters) {
            this.claimLeaveParameters = claimLeaveParameters;
            this.handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void run() {
            HttpPost httpPost = new HttpPost(CLAIM_LEAVE_UPLOAD_URL);

            try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
                KeyParameters keyParameters = claimLeaveParameters.getKeyParameters();
                // BROWSER_COMPATIBLE mode writes the simplified part headers that browsers send.
                // Username and password travel as plain form parts next to the key. Each value
                // must be non-null, because StringBody rejects null with an unchecked exception
                // that this catch does not handle.
                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create()
                        .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                        .addPart("username", new StringBody(keyParameters.getUsername(), sContentTypeUTF8))
                        .addPart("password", new StringBody(keyParameters.getPassword(), sContentTypeUTF8))
                        .addPart("key", new StringBody(keyParameters.getKey(), sContentTypeUTF8))
                        .addPart("leaveType", new StringBody(claimLeaveParameters.getLeaveCode(), sContentTypeUTF8))
                        .addPart("daytype", new StringBody(claimLeaveParameters.getDayType(), sContentTypeUTF8))
                        .addPart("datefr", new StringBody(claimLeaveParameters.getDateFrom(), sContentTypeUTF8))
                        .addPart("reason", new StringBody(claimLeaveParameters.getReason(), sContentTypeUTF8));

                // A null attachment omits the appe_attachment_1 part rather than sending an empty
                // one.
                if (claimLeaveParameters.getAttachment1() != null) {
                    ContentBody imageFileBody = new ByteArrayBody(getImageByteArray(claimLeaveParameters.getAttachment1()), "Attachment 1.bmp");
                    multipartEntityBuilder.addPart("appe_attachment_1", imageFileBody);
                }

                httpPost.setEntity(multipartEntityBuilder.build());

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                int statusCode = response.getStatusLine().getStatusCode();
                final String responseString;
                if (statusCode == 200) {
                    // EntityUtils.toString without a charset uses the charset the reply declares
                    // and falls back to ISO-8859-1 when none is declared.
                    responseString = EntityUtils.toString(httpEntity);
                } else {
                    responseString = "Error occurred! Http Status Code: " + statusCode;
                }

                // Posted to the main thread; success is true only for status 200.
                handler.post(() -> claimLeaveParameters.getOnActionCompleteListener()
                        .onActionComplete(ServerAction.ELEAVE_CLAIM_LEAVE, responseString, statusCode == 200));
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(() -> claimLeaveParameters.getOnActionCompleteListener()
                        .onActionComplete(ServerAction.ELEAVE_CLAIM_LEAVE, "Error occurred! " + e.getMessage(), false));
            }
        }

        private byte[] getImageByteArray(Bitmap bitmap) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        }
    }

    /**
     * Worker task for uploadLeave. It sends credentials and all leave fields as UTF-8 text parts
     * with an optional JPEG-compressed image, then posts the outcome to the main thread.
     */
    private static class UploadLeaveRunnable implements Runnable {
        private final LeaveParameters leaveParameters;
        private final Handler handler;

        /**
         * Resolved once, at class initialisation, from the ELEAVE_APPLY_LEAVE constant.
         */
        private final static String LEAVE_UPLOAD_URL = ServerAction.ELEAVE_APPLY_LEAVE.url;

        public UploadLeaveRunnable(LeaveParameters leaveParameters) {
            this.leaveParameters = leaveParameters;
            this.handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void run() {
            HttpPost httpPost = new HttpPost(LEAVE_UPLOAD_URL);

            try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
                KeyParameters keyParameters = leaveParameters.getKeyParameters();
                // The relief personnel goes out as rp and the emergency contact as ec. Each value
                // must be non-null, since a null passed to StringBody throws before any request is
                // sent, and that exception is not caught here.
                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create()
                        .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                        .addPart("username", new StringBody(keyParameters.getUsername(), sContentTypeUTF8))
                        .addPart("password", new StringBody(keyParameters.getPassword(), sContentTypeUTF8))
                        .addPart("key", new StringBody(keyParameters.getKey(), sContentTypeUTF8))
                        .addPart("leaveType", new StringBody(leaveParameters.getLeaveType(), sContentTypeUTF8))
                        .addPart("daytype", new StringBody(leaveParameters.getDayType(), sContentTypeUTF8))
                        .addPart("daytypeperiod", new StringBody(leaveParameters.getDayTypePeriod(), sContentTypeUTF8))
                        .addPart("datefr", new StringBody(leaveParameters.getDateFrom(), sContentTypeUTF8))
                        .addPart("dateto", new StringBody(leaveParameters.getDateTo(), sContentTypeUTF8))
                        .addPart("reason", new StringBody(leaveParameters.getReason(), sContentTypeUTF8))
                        .addPart("rp", new StringBody(leaveParameters.getReliefPersonnel(), sContentTypeUTF8))
                        .addPart("ec", new StringBody(leaveParameters.getEmergencyContact(), sContentTypeUTF8))
                        .addPart("resumeDate", new StringBody(leaveParameters.getDateResume(), sContentTypeUTF8));

                // Without a bitmap the attachment part is left out entirely.
                if (leaveParameters.getAttachment1() != null) {
                    ContentBody imageFileBody = new ByteArrayBody(getImageByteArray(leaveParameters.getAttachment1()), "Attachment 1.bmp");
                    multipartEntityBuilder.addPart("appe_attachment_1", imageFileBody);
                }

                httpPost.setEntity(multipartEntityBuilder.build());

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                int statusCode = response.getStatusLine().getStatusCode();
                final String responseString;
                if (statusCode == 200) {
                    responseString = EntityUtils.toString(httpEntity);
                } else {
                    responseString = "Error occurred! Http Status Code: " + statusCode;
                }

                // Main-thread delivery, with success tied to status 200 as in the other uploads.
                handler.post(() -> leaveParameters.getOnActionCompleteListener()
                        .onActionComplete(ServerAction.ELEAVE_APPLY_LEAVE, responseString, statusCode == 200));
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(() -> leaveParameters.getOnActionCompleteListener()
                        .onActionComplete(ServerAction.ELEAVE_APPLY_LEAVE, "Error occurred! " + e.getMessage(), false));
            }
        }
    }

    /**
     * Worker task for uploadAttendance. It sends credentials, saved profile ids and the punch
     * details as text parts with an optional photo, then posts the outcome to the main thread.
     */
    private static class UploadAttendanceRunnable implements Runnable {
        private final AttendanceParameters attendanceParameters;
        private final Handler handler;

        public UploadAttendanceRunnable(AttendanceParameters attendanceParameters) {
            this.attendanceParameters = attendanceParameters;
            this.handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void run() {
            HttpPost httpPost = new HttpPost(ServerAction.SET_ATTENDANCE.url);

            try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
                KeyParameters keyParameters = attendanceParameters.getKeyParameters();
                // Several fields are fixed: hours_worked, amount and rate are a single space,
                // income_type is Salary, offline is empty, punch_in_out is now, and device is
                // getDeviceName's result. created_by repeats the current admin id that is also
                // sent as user_id.
                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create()
                        .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                        .addPart("username", new StringBody(keyParameters.getUsername(), sContentTypeUTF8))
                        .addPart("password", new StringBody(keyParameters.getPassword(), sContentTypeUTF8))
                        .addPart("key", new StringBody(keyParameters.getKey(), sContentTypeUTF8))
                        .addPart("companyid", new StringBody(attendanceParameters.getCompanyID(), sContentTypeUTF8))
                        .addPart("user_id", new StringBody(attendanceParameters.getCurrentAdminID(), sContentTypeUTF8))
                        .addPart("adminuuid", new StringBody(attendanceParameters.getAdminUUID(), sContentTypeUTF8))
                        .addPart("hours_worked", new StringBody(" ", sContentTypeUTF8))
                        .addPart("reason", new StringBody(attendanceParameters.getRemark(), sContentTypeUTF8))
                        .addPart("income_type", new StringBody("Salary", sContentTypeUTF8))
                        .addPart("amount", new StringBody(" ", sContentTypeUTF8))
                        .addPart("rate", new StringBody(" ", sContentTypeUTF8))
                        .addPart("created_by", new StringBody(attendanceParameters.getCurrentAdminID(), sContentTypeUTF8))
                        .addPart("attendanceuuid", new StringBody(attendanceParameters.getAttendanceUUID(), sContentTypeUTF8))
                        .addPart("branchuuid", new StringBody(attendanceParameters.getBranch(), sContentTypeUTF8))
                        .addPart("locuuid", new StringBody(attendanceParameters.getLocation(), sContentTypeUTF8))
                        .addPart("attn_type_uuid", new StringBody(attendanceParameters.getAttendanceTypeUUID(), sContentTypeUTF8))
                        .addPart("work_pttn_uuid", new StringBody(attendanceParameters.getWorkPattern(), sContentTypeUTF8))
                        .addPart("offline", new StringBody("", sContentTypeUTF8))
                        .addPart("coordinate", new StringBody(attendanceParameters.getCoordinates(), sContentTypeUTF8))
                        .addPart("punch_in_out", new StringBody("now", sContentTypeUTF8))
                        .addPart("dateupdated", new StringBody(attendanceParameters.getDateUpdated(), sContentTypeUTF8))
                        .addPart("device", new StringBody(ServerActionHelper.getDeviceName(), sContentTypeUTF8));

                if (attendanceParameters.getAttachment() != null) {
                    // Names the photo after company id and formatted date, so company C1 and date
                    // text D give C1-D.bmp; the bytes themselves are JPEG at quality 50.
                    String filename = String.format("%s-%s.bmp", attendanceParameters.companyID, attendanceParameters.getDateUpdated());
                    ContentBody imageFileBody = new ByteArrayBody(getImageByteArray(attendanceParameters.getAttachment()), filename);
                    multipartEntityBuilder.addPart("appe_attachment_1", imageFileBody);
                }

                httpPost.setEntity(multipartEntityBuilder.build());

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                int statusCode = response.getStatusLine().getStatusCode();
                final String responseString;
                if (statusCode == 200) {
                    responseString = EntityUtils.toString(httpEntity);
                } else {
                    responseString = "Error occurred! Http Status Code: " + statusCode;
                }

                // Posted to the main thread with SET_ATTENDANCE, success true only for status 200.
                handler.post(() -> attendanceParameters.getOnActionCompleteListener().onActionComplete(ServerAction.SET_ATTENDANCE, responseString, statusCode == 200));
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(() -> attendanceParameters.getOnActionCompleteListener().onActionComplete(ServerAction.SET_ATTENDANCE, "Error occurred! " + e.getMessage(), false));
            }
        }
    }

    /**
     * Worker task for uploadFile. It sends the key, the remark as reason, and the raw file bytes
     * as appe_attachment_1, then posts the outcome to the main thread.
     */
    private static class UploadFileRunnable implements Runnable {
        private final FileParameters fileParameters;
        private final Handler handler;

        public UploadFileRunnable(FileParameters fileParameters) {
            this.fileParameters = fileParameters;
            this.handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void run() {
            HttpPost httpPost = new HttpPost(ServerAction.ADMIN_UPLOAD_FILE.url);

            try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
                // The bytes go up unchanged under the caller's file name; no content type is
                // given, so the part uses the library's default binary type.
                ContentBody attachment = new ByteArrayBody(fileParameters.getFileByteArray(), fileParameters.getFileName());

                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create()
                        .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                        .addPart("key", new StringBody(fileParameters.getKey(), sContentTypeUTF8))
                        .addPart("reason", new StringBody(fileParameters.getRemark(), sContentTypeUTF8))
                        .addPart("appe_attachment_1", attachment);

                httpPost.setEntity(multipartEntityBuilder.build());

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                int statusCode = response.getStatusLine().getStatusCode();
                final String responseString;
                if (statusCode == 200) {
                    responseString = EntityUtils.toString(httpEntity);
                } else {
                    responseString = "Error occurred! Http Status Code: " + statusCode;
                }

                // Success is true only for status 200; the listener is read from the parameter
                // holder.
                handler.post(() -> fileParameters.getListener().onActionComplete(ServerAction.ADMIN_UPLOAD_FILE, responseString, statusCode == 200));
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(() -> fileParameters.getListener().onActionComplete(ServerAction.ADMIN_UPLOAD_FILE, "Error occurred! " + e.getMessage(), false));
            }
        }
    }

    /**
     * Builds a GET-style URL for an action from its parameter names and a list of values matched
     * by position.
     */
    private static class RequestParameterGet {
        private final ServerAction serverAction;
        private final List<String> params;

        RequestParameterGet(ServerAction serverAction, List<String> params) {
            this.serverAction = serverAction;
            this.params = params;
        }

        /**
         * Produces url?name=value&... For names key and itemuuid with values K and a b the result
         * is <url>?key=K&itemuuid=a+b, since URLEncoder turns a space into a plus sign.
         */
        String getURLString() throws UnsupportedEncodingException {
            List<String> parameterValuePairs = new ArrayList<>();

            if (serverAction.params != null) {
                for (int i = 0; i < serverAction.params.length; i++) {
                    // Names are inserted as written, values URL-encoded as UTF-8. The value list
                    // needs at least as many entries as there are names, or get(i) throws
                    // IndexOutOfBoundsException, which is not an IOException.
                    parameterValuePairs.add(String.format("%s=%s", serverAction.params[i], URLEncoder.encode(params.get(i), CHARSET)));
                }
            }

            String pairString = TextUtils.join("&", parameterValuePairs);
            // With no names the result still ends in a bare question mark; getAPIKey's substring
            // relies on exactly one character between the URL and the pairs.
            String urlString = String.format("%s?%s", serverAction.url, pairString);

            // Prints only the base URL, so the encoded values do not reach standard output.
            System.out.println("URLKey :: " + serverAction.url);

            return urlString;
        }
    }

    /**
     * Holds what GetActionRunnable needs: the action, the saved credentials, the padded positional
     * values and the listener to notify.
     */
    private static class RequestParameterPost {
        private final ServerAction serverAction;
        private final String key, username, password;
        private final List<String> params;
        private final OnActionCompleteListener onActionCompleteListener;

        RequestParameterPost(ServerAction serverAction, String key, String username, String password, List<String> params, OnActionCompleteListener onActionCompleteListener) {
            this.serverAction = serverAction;
            this.key = key;
            this.username = username;
            this.password = password;
            this.params = params;
            this.onActionCompleteListener = onActionCompleteListener;
        }

        /**
         * Builds the form body, URL-encoding parameter names and values as UTF-8 and adding the
         * action-specific extra pairs.
         */
        String getQuery() throws UnsupportedEncodingException {
            List<String> parameters = new ArrayList<>();

            // Every action except ADD_QUOTATION starts with key= followed by the saved key; the
            // key is appended as stored, without URL encoding, while the pairs after it are
            // encoded.
            if (!serverAction.name().equals("ADD_QUOTATION")) {
                parameters.add(String.format("%s=%s", "key", key));
            }

            // Logs the endpoint URL only, not the body.
            Log.e("Server Action", serverAction.url);

            if (serverAction.params != null) {
                // getAction padded params to one value per name, so get(i) stays in range.
                for (int i = 0; i < serverAction.params.length; i++) {
                    parameters.add(String.format("%s=%s", URLEncoder.encode(serverAction.params[i], CHARSET), URLEncoder.encode(params.get(i), CHARSET)));
                }
            }

            // Only the leave history request also carries the saved username and password, as
            // u_uname and u_password.
            if (serverAction.name().equals("ELEAVE_LEAVE_HISTORY")) {
                parameters.add(String.format("%s=%s", "u_uname", URLEncoder.encode(username, CHARSET)));
                parameters.add(String.format("%s=%s", "u_password", URLEncoder.encode(password, CHARSET)));
            }
            // The income statement request gets an extra fixed from_api=Y pair.
            if (serverAction == ServerAction.LEDGER_FINANCIAL_STATEMENT_INCOME_STATEMENT) {
                parameters.add("from_api=Y");
            }

            // Pairs are joined with ampersands, so ELEAVE_LEAVE_HISTORY_DETAILS with key K and
            // value G1 gives key=K&group_event_id=G1.
            return TextUtils.join("&", parameters);
        }
    }

    /**
     * Immutable bundle of the saved username, password and API key, read from preferences on the
     * calling thread and passed to the upload tasks.
     */
    private static class KeyParameters {
        private final String username, password, key;

        KeyParameters(String username, String password, String key) {
            this.username = username;
            this.password = password;
            this.key = key;
        }

        String getUsername() {
            return username;
        }

        String getPassword() {
            return password;
        }

        String getKey() {
            return key;
        }
    }

    /**
     * Carrier from uploadClaim to UploadClaimRunnable. The entry list is stored as the caller's
     * own list, not copied, so changing it before the task runs changes what is sent.
     */
    private static class ClaimParameters {
        private final KeyParameters keyParameters;
        private final String title, remark, totalAmount, projectUuid;
        private final List<ClaimEntryDetailParcelable> claimEntryDetailParcelables;
        private final OnActionCompleteListener onActionCompleteListener;

        ClaimParameters(KeyParameters keyParameters, String title, String remark, String totalAmount, String projectUuid,
                        List<ClaimEntryDetailParcelable> claimEntryDetailParcelables, OnActionCompleteListener onActionCompleteListener) {
            this.keyParameters = keyParameters;
            this.title = title;
            this.remark = remark;
            this.totalAmount = totalAmount;
            this.projectUuid = projectUuid;
            this.claimEntryDetailParcelables = claimEntryDetailParcelables;
            this.onActionCompleteListener = onActionCompleteListener;
        }

        KeyParameters getKeyParameters() {
            return keyParameters;
        }

        String getTitle() {
            return title;
        }

        String getRemark() {
            return remark;
        }

        String getTotalAmount() {
            return totalAmount;
        }

        public String getProjectUuid() {
            return projectUuid;
        }

        List<ClaimEntryDetailParcelable> getClaimEntryDetailParcelables() {
            return claimEntryDetailParcelables;
        }

        OnActionCompleteListener getOnActionCompleteListener() {
            return onActionCompleteListener;
        }
    }

    /**
     * Carrier from uploadClaimLeave to UploadClaimLeaveRunnable; the attachment may be null, and
     * the task then omits the image part.
     */
    private static class ClaimLeaveParameters {
        private final KeyParameters keyParameters;
        private final String leaveCode, dayType, dateFrom, reason;
        private final Bitmap attachment1;
        private final OnActionCompleteListener onActionCompleteListener;

        public ClaimLeaveParameters(KeyParameters keyParameters, String leaveCode, String dayType, String dateFrom, String reason, Bitmap attachment1, OnActionCompleteListener onActionCompleteListener) {
            this.keyParameters = keyParameters;
            this.leaveCode = leaveCode;
            this.dayType = dayType;
            this.dateFrom = dateFrom;
            this.reason = reason;
            this.attachment1 = attachment1;
            this.onActionCompleteListener = onActionCompleteListener;
        }

        public KeyParameters getKeyParameters() {
            return keyParameters;
        }

        public String getLeaveCode() {
            return leaveCode;
        }

        public String getDayType() {
            return dayType;
        }

        public String getDateFrom() {
            return dateFrom;
        }

        public String getReason() {
            return reason;
        }

        public Bitmap getAttachment1() {
            return attachment1;
        }

        public OnActionCompleteListener getOnActionCompleteListener() {
            return onActionCompleteListener;
        }
    }

    /**
     * Carrier from uploadLeave to UploadLeaveRunnable, holding the leave form values as given plus
     * an optional attachment.
     */
    private static class LeaveParameters {
        private final KeyParameters keyParameters;
        private final String leaveType, dayType, dayTypePeriod, dateFrom, dateTo,
                reason, reliefPersonnel, emergencyContact, dateResume;
        private final Bitmap attachment1;
        private final OnActionCompleteListener onActionCompleteListener;

        LeaveParameters(KeyParameters keyParameters, String leaveType, String dayType, String dayTypePeriod,
                        String dateFrom, String dateTo, String reason, String reliefPersonnel, String emergencyContact,
                        String dateResume, Bitmap attachment1, OnActionCompleteListener onActionCompleteListener) {
            this.keyParameters = keyParameters;
            this.leaveType = leaveType;
            this.dayType = dayType;
            this.dayTypePeriod = dayTypePeriod;
            this.dateFrom = dateFrom;
            this.dateTo = dateTo;
            this.reason = reason;
            this.reliefPersonnel = reliefPersonnel;
            this.emergencyContact = emergencyContact;
            this.dateResume = dateResume;
            this.attachment1 = attachment1;
            this.onActionCompleteListener = onActionCompleteListener;
        }

        KeyParameters getKeyParameters() {
            return keyParameters;
        }

        String getLeaveType() {
            return leaveType;
        }

        String getDayType() {
            return dayType;
        }

        String getDayTypePeriod() {
            return dayTypePeriod;
        }

        String getDateFrom() {
            return dateFrom;
        }

        String getDateTo() {
            return dateTo;
        }

        String getReason() {
            return reason;
        }

        String getReliefPersonnel() {
            return reliefPersonnel;
        }

        String getEmergencyContact() {
            return emergencyContact;
        }

        String getDateResume() {
            return dateResume;
        }

        Bitmap getAttachment1() {
            return attachment1;
        }

        OnActionCompleteListener getOnActionCompleteListener() {
            return onActionCompleteListener;
        }
    }

    /**
     * Carrier from uploadAttendance to UploadAttendanceRunnable. companyID is also read directly
     * as a field by the task, to name the photo attachment.
     */
    private static class AttendanceParameters {
        private final KeyParameters keyParameters;
        private final String companyID, currentAdminID, adminUUID, remark, attendanceUUID,
                branch, location, attendanceTypeUUID, workPattern, coordinates, dateUpdated;
        private final Bitmap attachment;
        private final OnActionCompleteListener onActionCompleteListener;

        public AttendanceParameters(KeyParameters keyParameters,
                                    String companyID, String currentAdminID, String adminUUID, String remark,
                                    String attendanceUUID, String branch, String location, String attendanceTypeUUID,
                                    String workPattern, String coordinates, String dateUpdated,
                                    Bitmap attachment, OnActionCompleteListener onActionCompleteListener) {
            this.keyParameters = keyParameters;
            this.companyID = companyID;
            this.currentAdminID = currentAdminID;
            this.adminUUID = adminUUID;
            this.remark = remark;
            this.attendanceUUID = attendanceUUID;
            this.branch = branch;
            this.location = location;
            this.attendanceTypeUUID = attendanceTypeUUID;
            this.workPattern = workPattern;
            this.coordinates = coordinates;
            this.dateUpdated = dateUpdated;
            this.attachment = attachment;
            this.onActionCompleteListener = onActionCompleteListener;
        }

        public KeyParameters getKeyParameters() {
            return keyParameters;
        }

        public String getCompanyID() {
            return companyID;
        }

        public String getCurrentAdminID() {
            return currentAdminID;
        }

        public String getAdminUUID() {
            return adminUUID;
        }

        public String getRemark() {
            return remark;
        }

        public String getAttendanceUUID() {
            return attendanceUUID;
        }

        public String getBranch() {
            return branch;
        }

        public String getLocation() {
            return location;
        }

        public String getAttendanceTypeUUID() {
            return attendanceTypeUUID;
        }

        public String getWorkPattern() {
            return workPattern;
        }

        public String getCoordinates() {
            return coordinates;
        }

        public String getDateUpdated() {
            return dateUpdated;
        }

        public Bitmap getAttachment() {
            return attachment;
        }

        public OnActionCompleteListener getOnActionCompleteListener() {
            return onActionCompleteListener;
        }
    }

    /**
     * Carrier from uploadFile to UploadFileRunnable; fileByteArray is null when the URI yielded no
     * stream.
     */
    private static class FileParameters {
        private final String key, remark;
        private final byte[] fileByteArray;
        private final String fileName;
        private final OnActionCompleteListener listener;

        public FileParameters(String key, String remark, byte[] fileByteArray, String fileName, OnActionCompleteListener listener) {
            this.key = key;
            this.remark = remark;
            this.fileByteArray = fileByteArray;
            this.fileName = fileName;
            this.listener = listener;
        }

        public String getKey() {
            return key;
        }

        public String getRemark() {
            return remark;
        }

        /**
         * Returns the stored array itself, so the upload sends exactly the bytes uploadFile read.
         */
        public byte[] getFileByteArray() {
            return fileByteArray;
        }

        public String getFileName() {
            return fileName;
        }

        public OnActionCompleteListener getListener() {
            return listener;
        }
    }
}
