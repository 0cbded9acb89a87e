/*
 * Shows a receipt report as HTML in a WebView and prints it to a Bluetooth printer. generateList
 * decodes the Base64, compressed reply, keeps the HTML in result and loads it, and onResume
 * reloads result so the page returns when the view is rebuilt. The connect button asks to turn
 * Bluetooth on if it is off, then opens DeviceListActivity, and the chosen address is connected
 * through BluetoothService. The print button draws the WebView into a bitmap and sends it through
 * BluetoothHelper to the connected device.
 */
package com.privirex.bizcloud;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.privirex.bizcloud.helper.BluetoothHelper;
import com.privirex.bizcloud.helper.CustomWebView;
import com.privirex.bizcloud.helper.DeviceListActivity;
import com.privirex.bizcloud.helper.ListDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.zj.btsdk.BluetoothService;

import java.io.IOException;

/**
 * ReceiptDetailReportFragment - Fragment containing the layout
 * for the ReceiptDetailReport fragment
 *
 */
public class ReceiptDetailReportFragment extends ListDetailFragment
{
    /**
     * Title for the fragment
     */
    public static final String TITLE = "Receipt";

    private CustomWebView mWebView;
    private Button mConnectButton;
    private Button mPrintButton;
    /**
     * Holds the last decoded HTML; it stays empty until generateList gets a non-empty reply.
     */
    private String result = "";

    private static final int REQUEST_ENABLE_BT = 1000;
    private ActivityResultLauncher<Intent> enableBTLauncher;
    private static final int REQUEST_CONNECT_DEVICE = 1001;
    private ActivityResultLauncher<Intent> connectDeviceLauncher;

    // == Print receipt stuff
    private BluetoothService mService = null;
    private BluetoothDevice con_dev = null;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Launchers are registered in onAttach because registerForActivityResult must be called
        // before the fragment is started.
        enableBTLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // On success the flow goes straight on to the device picker, so one press can
                    // lead through both screens.
                    if (result.getResultCode() == Activity.RESULT_OK)
                    {
                        // Bluetooth are ON
                        Intent serverIntent = new Intent(getContext(), DeviceListActivity.class);
                        serverIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        connectDeviceLauncher.launch(serverIntent);
                    }
                    else
                    {
                        //Bluetooth is not open
                        Toast.makeText(getContext(), "Bluetooth is not open. Print Receipt Failed", Toast.LENGTH_LONG).show();
                    }
                });

        connectDeviceLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null)
                    {
                        // DeviceListActivity returns the chosen address in the "device_address"
                        // extra, and getDevByMac turns it into the device to connect.
                        String address = result.getData().getExtras().getString("device_address");
                        con_dev = mService.getDevByMac(address);
                        System.out.println("testing address "+address);

                        mService.connect(con_dev);
                        Toast.makeText(getContext(), "Connected to paired device successful", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // == Start print receipt stuff
        // == Init print receipt
        mService = new BluetoothService(getContext(), new Handler());
        if(!mService.isAvailable())
        {
            Toast.makeText(getContext(), "Bluetooth is not available", Toast.LENGTH_LONG).show();
            System.out.println("Bluetooth is not available");
        }

        mTableServerAction = ServerActionHelper.ServerAction.RECEIPT_REPORT;
        // This instance is replaced in onCreateView by the web view from the layout.
        mWebView = new CustomWebView(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Lets the WebView draw the whole page rather than only its visible part, which
        // printReceipt needs when it draws the view into a bitmap.
        WebView.enableSlowWholeDocumentDraw();
        View view = inflater.inflate(R.layout.fragment_activity_receipt_report_detail, container, false);
        mListView = view.findViewById(android.R.id.list);
        mWebView = view.findViewById(R.id.web_view);
        mConnectButton = view.findViewById(R.id.receipt_report_connect);
        mPrintButton = view.findViewById(R.id.receipt_report_print);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The inherited list is kept hidden because this report shows only the web view.
        mListView.setVisibility(View.GONE);

        // Listeners are set on every resume; each call replaces the previous listener.
        mConnectButton.setOnClickListener(view -> {
            if (!mService.isBTopen())
            {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                enableBTLauncher.launch(enableIntent);
            }
            else
            {
                Intent serverIntent = new Intent(getContext(), DeviceListActivity.class);
                serverIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                connectDeviceLauncher.launch(serverIntent);
            }
        });

        mPrintButton.setOnClickListener(view -> {
            printReceipt(mWebView);
        });

        if(!TextUtils.isEmpty(result))
        {
            mWebView.loadData(result, "text/html", null);
        }
    }

    private void printReceipt(final CustomWebView webView)
    {
        try
        {
            webView.loadData(result, "text/html", null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The bitmap takes the view's current width and its height plus 200 pixels, and it
        // captures what the view shows at this moment.
        final Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight() + 200, Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(bitmap);
        webView.draw(c);

        final BluetoothHelper bluetoothHelper = new BluetoothHelper();
        bluetoothHelper.initCanvas(500);
        bluetoothHelper.initPaint();
        bluetoothHelper.drawImage(-175.0F, 0.0F, bitmap);
        // printDraw's bytes go to the connected device, and the bitmap is recycled only after its
        // pixels have been drawn.
        mService.write(bluetoothHelper.printDraw());
        bitmap.recycle();
    }

    @Override
    public String getTitle()
    {
        return TITLE;
    }

    @Override
    protected void generateList(final String data)
    {
        // Hidden here as well because generateList may run before onResume.
        mListView.setVisibility(View.GONE);

        try
        {
            final byte[] compressed = Base64.decode(data, Base64.DEFAULT);
            final String decompress = ServerActionHelper.decompress(compressed);

            // An empty or failed decode leaves result and the page unchanged.
            if (!TextUtils.isEmpty(decompress))
            {
                result = decompress;
                mWebView.loadData(result, "text/html", null);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the service ends any Bluetooth connection it holds when the fragment is
        // destroyed.
        if (mService != null) {
            mService.stop();
        }
        mService = null;
    }
}
