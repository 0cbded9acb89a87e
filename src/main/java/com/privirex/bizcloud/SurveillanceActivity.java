/*
 * Shows up to four camera snapshots as thumbnails and one enlarged image, and refreshes them from
 * the server while the screen is in the foreground. onResume starts a timer that posts a
 * SURVEILLANCE request through the inherited server helper every ten seconds. The reply arrives in
 * onActionComplete, which parses it into URL and date pairs. A background thread then downloads
 * each URL and pads the list with blank bitmaps to four. On the UI thread it stores that list in
 * bitmaps and fills the thumbnails, and onClick reads the same list to swap between the thumbnails
 * and the enlarged image.
 */
package com.privirex.bizcloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SurveillanceActivity extends BaseActivity implements View.OnClickListener {
    /**
     * imageView is the enlarged image; the four numbered views are thumbnails whose numbers match
     * indexes in bitmaps.
     */
    private ImageView imageView0, imageView1, imageView2, imageView3, imageView;
    private Timer mUpdateSurveillanceTimer;
    /**
     * Set only on the UI thread when a download round finishes; null until the first round
     * completes, and at least four entries long after that.
     */
    private List<Bitmap> bitmaps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surveillance);


        imageView = findViewById(R.id.surveillance_image);
        imageView.setOnClickListener(this);

        imageView0 = findViewById(R.id.surveillance_image_0);
        imageView0.setOnClickListener(this);

        imageView1 = findViewById(R.id.surveillance_image_1);
        imageView1.setOnClickListener(this);

        imageView2 = findViewById(R.id.surveillance_image_2);
        imageView2.setOnClickListener(this);

        imageView3 = findViewById(R.id.surveillance_image_3);
        imageView3.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onPause() {
        // Stops refresh requests while paused; onResume creates a new Timer, since a cancelled
        // Timer cannot be scheduled again.
        mUpdateSurveillanceTimer.cancel();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSurveillanceTask();
    }

    private void updateSurveillanceTask() {

        // Created in onResume on the UI thread, so posted work runs there rather than on the
        // timer's own thread.
        final Handler handler = new Handler();
        mUpdateSurveillanceTimer = new Timer();


        TimerTask surveillanceTask = new TimerTask() {
            public void run() {
                handler.post(() -> SurveillanceActivity.this.mServerActionHelper.getAction(ServerActionHelper.ServerAction.SURVEILLANCE));
            }
        };

        // The first request goes out after 100 ms, then one every 10000 ms until onPause cancels
        // the timer.
        mUpdateSurveillanceTimer.schedule(surveillanceTask, 100, 10000);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();


        // A thumbnail tap reads bitmaps, so it is ignored until the first download has finished.
        if (id != R.id.surveillance_image) {
            if (bitmaps == null) {
                return;
            }
            // A thumbnail tap hides the surveillance_view_4 view and shows the enlarged image
            // holding that thumbnail's bitmap.
            findViewById(R.id.surveillance_view_4).setVisibility(View.GONE);
            findViewById(R.id.surveillance_image).setVisibility(View.VISIBLE);

            if (id == R.id.surveillance_image_0) {
                imageView.setImageBitmap(bitmaps.get(0));
            } else if (id == R.id.surveillance_image_1) {
                imageView.setImageBitmap(bitmaps.get(1));
            } else if (id == R.id.surveillance_image_2) {
                imageView.setImageBitmap(bitmaps.get(2));
            } else if (id == R.id.surveillance_image_3) {
                imageView.setImageBitmap(bitmaps.get(3));
            }
        } else {
            // Tapping the enlarged image reverses the swap and brings back surveillance_view_4.
            findViewById(R.id.surveillance_view_4).setVisibility(View.VISIBLE);
            findViewById(R.id.surveillance_image).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean success) {
        super.onActionComplete(serverAction, result, success);
        if (serverAction == ServerActionHelper.ServerAction.SURVEILLANCE) {

            // Strip the list tail from the result string
            if (result.contains("(^|^)")) {
                // For example "x~~u($|$)d(^|^)", of length 15, becomes "x~~u($|$)d", of length 10;
                // the cut assumes the marker is the last five characters.
                result = result.substring(0, result.length() - 5);
            }

            // Without both the "~~" and "($|$)" markers there is nothing to parse, so the
            // empty-state view is shown and no download starts; the previous thumbnails and
            // bitmaps stay as they were.
            if (TextUtils.isEmpty(result) ||
                    !result.contains("~~") ||
                    !result.contains("($|$)")) {
                findViewById(R.id.surveillance_empty).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.surveillance_empty).setVisibility(View.GONE);

                // Each piece returned here is treated as one camera entry and split again below on
                // "($|$)".
                String[] cameraDateArray = FormatHelper.splitInputString(result);

                List<Camera> cameraList = new ArrayList<>();


                for (String cameraData : cameraDateArray) {
                    String[] cameraDate = cameraData.split("\\(\\$\\|\\$\\)");
                    Camera camera;
                    // Exactly two parts give the URL, then the date; any other count, such as a
                    // piece with no separator, becomes a Camera with an empty URL, which later
                    // gets a blank bitmap.
                    if (cameraDate.length == 2) {
                        camera = new Camera(cameraDate[0], cameraDate[1]);
                    } else {
                        camera = new Camera("", "N/A");
                    }
                    cameraList.add(camera);
                }

                // A new single-thread executor is created for each reply; its daemon thread does
                // not keep the process alive, and the shutdown below still lets the queued task
                // finish.
                ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                    Thread thread = new Thread(runnable);
                    thread.setDaemon(true);
                    return thread;
                });

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                        // One shared 1x1 bitmap is used for every camera without a URL and for the
                        // padding.
                        Bitmap blankBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
                        List<Bitmap> bitmaps = new ArrayList<>();
                        for (Camera camera : cameraList.toArray(new Camera[0])) {
                            if (!TextUtils.isEmpty(camera.getURL())) {
                                Bitmap bitmap = downloadImage(camera.getURL());
                                // Added even when null, so each list position matches its camera's
                                // order.
                                bitmaps.add(bitmap);
                            } else {
                                bitmaps.add(blankBitmap);
                            }
                        }
                        // Padding to four keeps indexes 0 to 3 valid for the thumbnails; with more
                        // than four cameras the extra bitmaps are kept but never shown.
                        while (bitmaps.size() < 4) {
                            bitmaps.add(blankBitmap);
                        }


                        runOnUiThread(() -> {
                            // Assigned on the UI thread, where onClick also runs, so a tap never
                            // sees a half-built list.
                            SurveillanceActivity.this.bitmaps = bitmaps;
                            mProgressBar.setVisibility(View.GONE);

                            // Indexes 0 to 3 always exist, since the list is padded to four entries.
                            imageView0 = findViewById(R.id.surveillance_image_0);
                            imageView0.setImageBitmap(bitmaps.get(0));

                            imageView1 = findViewById(R.id.surveillance_image_1);
                            imageView1.setImageBitmap(bitmaps.get(1));

                            imageView2 = findViewById(R.id.surveillance_image_2);
                            imageView2.setImageBitmap(bitmaps.get(2));

                            imageView3 = findViewById(R.id.surveillance_image_3);
                            imageView3.setImageBitmap(bitmaps.get(3));
                        });
                    }


                    private Bitmap downloadImage(String URL) {

                        Bitmap bitmap = null;
                        InputStream in;
                        BitmapFactory.Options bmOptions;
                        bmOptions = new BitmapFactory.Options();
                        // A sample size of 1 decodes at full resolution, with no downscaling.
                        bmOptions.inSampleSize = 1;

                        try {
                            in = getHttpConnection(URL);
                            bitmap = BitmapFactory.decodeStream(in, null, bmOptions);
                            // The stream is null when the server did not answer with 200
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException e1) {

                            // A bad URL or a failure to open the connection is only logged, and
                            // the method returns null.
                            e1.printStackTrace();
                        }
                        return bitmap;
                    }


                    private InputStream getHttpConnection(String urlString) throws IOException {

                        InputStream stream = null;
                        URL url = new URL(urlString);
                        URLConnection connection = url.openConnection();

                        try {
                            // The cast and any request failure, including a non-HTTP URL, are
                            // caught below, so only URL parsing and openConnection can throw out
                            // of this method.
                            HttpURLConnection httpConnection = (HttpURLConnection) connection;
                            httpConnection.setRequestMethod("GET");
                            httpConnection.connect();

                            // Any status other than 200 leaves the stream null.
                            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                stream = httpConnection.getInputStream();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return stream;
                    }
                });
                executor.shutdown();
            }
        }
    }

    /**
     * One parsed entry from the reply; an empty URL marks an entry that did not split into exactly
     * two parts.
     */
    private static class Camera {
        private final String URL;
        private final String date;

        Camera(String URL, String date) {
            this.URL = URL;
            this.date = date;
        }

        String getURL() {
            return URL;
        }

        public String getDate() {
            return date;
        }
    }
}
