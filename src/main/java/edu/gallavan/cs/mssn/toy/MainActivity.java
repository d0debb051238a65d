/*
 * Runs a network measurement session on the device and records it in a per-launch text log on
 * external storage. After runtime permissions are granted, the activity binds a location service,
 * fetches a task schedule as JSON for the ID in device_id.txt, and queues each scheduled task in
 * trafficJsons. For each task it writes a config block, waits, starts ping, download and/or upload
 * AsyncTasks plus a throughput sampler, then waits out the runtime and pops the next task. Every
 * task, the location listener and the sampler append to the same log through writeToTaskLog, and
 * cancelAllTraffics stops every running task.
 */
package edu.gallavan.cs.mssn.toy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task fields below hold only the most recent instance of each AsyncTask, so starting a new
 * one overwrites the reference the cancel methods use. All of these tasks are inner classes and
 * call back into this activity's fields and methods.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Timeout in milliseconds passed to InetAddress.isReachable, so one unreachable target can
     * hold a ping round for up to one second.
     */
    private static final int TIMER_CHECK_REACHABILITY = 1000;

    /**
     * Request code sent with the permission request; onRequestPermissionsResult reacts only to
     * this code and ignores any other.
     */
    private static final int MULTIPLE_PERMISSION_REQUEST = 19;
    /**
     * Created in startLocationService and needed again by unbindService in stopLocationService.
     */
    private ServiceConnection serviceConnection;
    /**
     * Stays null until onServiceConnected runs, which happens asynchronously after bindService
     * returns; stopLocationService checks for that.
     */
    private LocationService locationService;
    /**
     * Holds the result of bindService, so stopLocationService unbinds only when a bind actually
     * succeeded, and at most once.
     */
    private boolean serviceisBound = false;
    private MyLocationListener listener;
    /**
     * Read from preferences as a string and parsed to an int; it is passed to
     * requestLocationUpdates as the minimum time between updates in milliseconds.
     */
    private int iLocationMinInterval;



    /**
     * The buttons are toggled as a pair: start is disabled while a session runs, and stop is
     * disabled when idle.
     */
    private Button startButton;
    private Button stopButton;


    // Variables for the task log file writing
    File fileTaskLog;

    // Scheduled traffic tasks fetched from the online scheduler
    List<JSONObject> trafficJsons;

    // Create a ThreadPoolExecutor
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Core threads exceed the CPU count by one. With 4 processors this gives a core size of 5 and,
     * below, a maximum of 9.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = (CPU_COUNT * 2) + 1;
    /**
     * The queue holds up to 100000 tasks before extra threads beyond the core count are created.
     * CallerRunsPolicy runs a rejected task on the submitting thread instead of throwing. The
     * traffic methods below submit to AsyncTask.THREAD_POOL_EXECUTOR, not to this pool.
     */
    public ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE,
            30L, // keep alive time
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(100000),
            new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Each field is set to null by cancelAllTraffics once its task is cancelled, so a null check
     * means no task of that kind has been cancelled since it was last started.
     */
    PingTraffic taskPingTraffic;
    DownloadTask  taskDownload;
    FileUpload taskUpload;
    getThroughput taskGetThroughput;
    waitingBeforeTraffic taskWaitingBeforeTraffic;
    waitinginTraffic taskWaitinginTraffic;


    /**
     * Set by startTCPDUMP and destroyed by killTCPDUMP. It is null if launching the command
     * failed.
     */
    Process processTCPDUMP;

    /**
     * Counts tasks whose settings parsed, across the life of this activity. It is incremented
     * before the config block is written, so the first logged task is 1.
     */
    int taskIndex = 0;

    /**
     * Initialised to true and passed unchanged into each getThroughput. Capture starts only when
     * both this and the per-task enableTCPDUMP flag are true.
     */
    Boolean start_TCPDUMP=true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must supply button, button2 and textviewMain, which are looked up by ID
        // throughout this class.
        setContentView(R.layout.activity_main);

        startButton = (Button) findViewById(R.id.button);
        stopButton = (Button) findViewById(R.id.button2);

        Log.v("MAXIMUM_POOL_SIZE",Integer.toString(MAXIMUM_POOL_SIZE));

        // The request is asynchronous. Nothing else starts here; the session begins in
        // onRequestPermissionsResult once all permissions are granted.
        askForPermissions();

        // Create the app folder in external storage for task text files
        File path = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
        // The folder is named after the app under the external storage root. Task logs and tcpdump
        // captures are both written into it.
        if (!path.exists()) {
            path.mkdirs();
        }

        // Create a file for task log
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String currentDateandTime = sdf.format(new Date());
        // The timestamp uses the device's default time zone and second resolution, so each
        // activity creation gets its own log file. For example, a launch at 14:03:27 on a given
        // day yields a name ending in 140327.txt.
        fileTaskLog = new File(path, getString(R.string.app_name) + "_" + currentDateandTime + ".txt");
        try {
            Log.i("AIRLAB","create successful");
            // createNewFile returns false without error if the file already exists. An IOException
            // is only printed, and later appends then log a write failure instead.
            fileTaskLog.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        trafficJsons = new ArrayList<>();

        // The same listener is reached from onRequestPermissionsResult through performClick, so an
        // automatic start and a manual tap behave the same way.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonStartOnClick(v);
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        return true;
    }


    /**
     * Before the activity is torn down, the whole task log is read back and echoed to logcat one
     * line at a time. A read error is logged and teardown continues.
     */
    @Override
    protected void onDestroy() {
        Log.i(getString(R.string.app_name), "MainActivity onDestroy().");
        Log.i("AIRLAB", "Log file path: " + fileTaskLog.getAbsolutePath());
        // 輸出 task log 內容
        try (BufferedReader reader = new BufferedReader(new FileReader(fileTaskLog))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Log.i("TaskLogContent", line); // Print each line
            }
        } catch (IOException e) {
            Log.e("AIRLAB", "Error reading log file: " + e.getMessage());
        }

        super.onDestroy();
        // Stop location service
        stopLocationService();
    }

    private void askForPermissions() {
        // All permissions are requested in one dialog sequence. The combined results come back in
        // onRequestPermissionsResult under MULTIPLE_PERMISSION_REQUEST.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.CHANGE_WIFI_STATE,
                        Manifest.permission.READ_PHONE_STATE,
                }, MULTIPLE_PERMISSION_REQUEST
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MULTIPLE_PERMISSION_REQUEST: {
                // All permission granted
                if (hasAllPermissionsGranted(grantResults)) {

                    // A scrolling movement method lets the main text view scroll as addMessage
                    // keeps appending lines.
                    TextView myTextView = (TextView) findViewById(R.id.textviewMain);
                    myTextView.setMovementMethod(new ScrollingMovementMethod());

                    addMessage(myTextView, "App Permission Granted.\n");
                    // Binding the location service starts GPS and network location logging before
                    // any traffic is generated.
                    startLocationService();

                    // Simulating a click routes into buttonStartOnClick, which fetches the
                    // schedule, so a session begins automatically once all permissions are
                    // granted.
                    startButton.performClick();

                } else {
                    // When any permission is refused, only a message is shown and no service or
                    // traffic is started.
                    TextView myTextView = (TextView) findViewById(R.id.textviewMain);
                    addMessage(myTextView, "\nPermission Denied.\n" +
                            "Please go to settings to grant permission for this App and restart.\n");
                }
                return;
            }
        }
    }

    /**
     * Returns false at the first PERMISSION_DENIED entry. An empty array yields true.
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }


    /**
     * Appends the text and then scrolls so the last line sits at the bottom of the view.
     */
    private void addMessage(TextView mTextView, String msg) {
        mTextView.append(msg);
        // Before the view is laid out there is no Layout, so the text is appended without
        // scrolling.
        if (mTextView.getLayout() == null)
            return;
        // Bottom of the last line minus the visible height. For example, 1200 px of text in an 800
        // px view scrolls by 400, while 500 px of text gives a negative value and the view scrolls
        // back to the top.
        final int scrollAmount = mTextView.getLayout().getLineTop(mTextView.getLineCount()) -
                mTextView.getHeight();
        if (scrollAmount > 0) {
            mTextView.scrollTo(0, scrollAmount);
        } else {
            mTextView.scrollTo(0, 0);
        }
    }

    /**
     * Sends a broadcast whose action is the string resource tag followed by
     * ".MainService.InsertCustomMsg", carrying the text in the "CustomMsg" extra. Only a receiver
     * registered for that action gets it.
     */
    void request_to_insert_custom_msg(String strMessage) {
        Intent intent = new Intent();
        intent.setAction(getString(R.string.tag) + "." + "MainService.InsertCustomMsg");
        intent.putExtra("CustomMsg", strMessage);
        getApplicationContext().sendBroadcast(intent);
    }

    void startLocationService() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Integer.valueOf throws NumberFormatException if the stored preference is not a whole
        // number.
        iLocationMinInterval = Integer.valueOf(sharedPref.getString("option_location_min_interval", getString(R.string.default_option_location_min_interval)));

        serviceConnection = new ServiceConnection() {
            // Runs on the main thread after the bind completes. The listener is created here, so
            // before this callback both listener and locationService are null.
            public void onServiceConnected(ComponentName className, IBinder service) {
                listener = new MyLocationListener();
                locationService = ((LocationService.LocalBinder) service).getService();
                // Both the network and GPS providers report to the same listener, with a minimum
                // distance of 0, so updates are limited only by time.
                locationService.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        iLocationMinInterval, 0, listener);
                locationService.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        iLocationMinInterval, 0, listener);
            }

            // Left empty, so after an unexpected disconnect locationService still refers to the
            // old service object.
            public void onServiceDisconnected(ComponentName className) {
            }
        };
        // BIND_AUTO_CREATE creates the service if it is not running. The boolean result is kept so
        // the later unbind matches this bind.
        serviceisBound = bindService(new Intent(this, LocationService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        TextView myTextView = (TextView) findViewById(R.id.textviewMain);
        addMessage(myTextView, "Bind background location Service.\n");
    }

    void stopLocationService() {
        // Location updates are removed before unbinding, so the listener stops writing to the log
        // once the service goes away.
        if (locationService != null && locationService.locationManager != null) {
            locationService.locationManager.removeUpdates(listener);
        }
        // Unbinding only when bound means a second call, or a call after a failed bind, does
        // nothing.
        if (serviceConnection != null && serviceisBound) {
            unbindService(serviceConnection);
            serviceisBound = false;
            TextView myTextView = (TextView) findViewById(R.id.textviewMain);
            addMessage(myTextView, "Unbind background location service.\n");
        }
    }






    // Function to write data to the task log file
    public void writeToTaskLog(String data) {
        // Called from the main thread and from several background tasks. Each call opens the log
        // in append mode, writes, and closes, so lines from different tasks interleave in call
        // order.
        Log.i("AIRLAB", "writeToTaskLog called with data: " + data);
        try (FileOutputStream fOut = new FileOutputStream(fileTaskLog, true)) {
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(data);
            // Closing the writer flushes its buffered characters into the file; without this the
            // appended text could be lost.
            myOutWriter.close();
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // Shows the package's versionName in a dialog. If the package lookup fails, only the
            // stack trace is printed.
            case R.id.about:
                try {
                    String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    new AlertDialog.Builder(this).setTitle(R.string.app_name)
                            .setMessage(getString(R.string.app_name) + " version " + version).show();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                this.startActivity(intent);
                return true;
            // Stop runs first so the queued schedule is cleared, Wi-Fi is re-enabled and every
            // task is cancelled; start then fetches a fresh schedule.
            case R.id.restart:
                buttonStopOnClick(stopButton);
                buttonStartOnClick(startButton);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Run downlink traffic in the background
    private void runBandwidth(int runtime, String strDownLoadFileUrl, int download_times) {
        // Runs on AsyncTask's shared pool so that it can run alongside the ping, upload and
        // throughput tasks instead of queueing behind them.
        taskDownload = new DownloadTask(this, runtime, strDownLoadFileUrl,download_times);
        taskDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    // Run Ping traffic in the background
    private void runPing(int runtime, String[] targetArray, int iPingInterval) {
        // The interval is a sleep time in milliseconds between rounds; runtime is in seconds, and
        // a value of 0 or less means no time limit.
        taskPingTraffic = new PingTraffic(this, runtime, targetArray, iPingInterval);
        taskPingTraffic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Generate Uplink traffic
    private void runFileUpload(int runtime, String file_upload_size) {
        // file_upload_size is a string of megabytes, parsed inside the task before the test file
        // is created.
        taskUpload = new FileUpload(this, runtime, file_upload_size);
        taskUpload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }



    // Run getThroughput in background
    private void rungetThroughput(Boolean enableTCPDUMP,Boolean start_TCPDUMP, int throughput_interval) {
        // Only one throughput sampler is tracked; a new one replaces the reference held in
        // taskGetThroughput.
        taskGetThroughput = new getThroughput(this, enableTCPDUMP, start_TCPDUMP, throughput_interval);
        taskGetThroughput.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    // start FCC packages
    public void fccSpeedTest() {
        // Launches another installed app by its package name. Its results are not collected here;
        // only the throughput sampler started next to it measures the traffic.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.samknows.fcc");
        startActivity(launchIntent);
    }

    // start customized traffic
    private void runCustomized(String[] selected, int runtime, String[] targetArray, int iPingInterval, String strDownLoadFileUrl, int download_times, String file_upload_size) throws InterruptedException, ExecutionException, TimeoutException {
        // Starts every label in order, all running at once. Labels must match a case exactly, so
        // unknown or differently spelled entries start nothing.
        for (String x : selected) {
            Log.i(getString(R.string.app_name), "Generate customize traffic: " + x);
            switch (x) {
                case "Ping":
                    runPing(runtime, targetArray, iPingInterval);
                    break;
                case "File Download":
                    runBandwidth(runtime, strDownLoadFileUrl,download_times);
                    break;
                case "File Upload":
                    runFileUpload(runtime, file_upload_size);
                    break;
                case "External test":
                    fccSpeedTest();
                    break;
            }
        }
    }

    // Get time zone
    public String getCurrentTimezoneOffset() {

        // The offset takes daylight saving into account, because it is taken for the current
        // instant.
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

        // Hours and minutes are taken separately as absolute values. For -19800000 ms,
        // -19800000/3600000 is -5 and -330 % 60 is -30, giving "05:30".
        String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
        // The sign is added afterwards, so that example becomes "GMT -05:30" followed by a
        // newline.
        offset = "GMT " + (offsetInMillis >= 0 ? "+" : "-") + offset + "\n";

        return offset;
    }

    // Parse Json
    public void jsonParser(String strJson) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // When the preference is "No", the fetched schedule is ignored and the list stays empty,
        // so JsonTask falls back to settings-only traffic.
        String strIsJson = sharedPref.getString("option_isfetchjson", this.getString(R.string.default_option_fetch));


        // A null string, from a failed fetch, also leaves the list unchanged.
        if (!strIsJson.equals("No") && strJson != null) {
            try {
                JSONObject wholeJsonObj = new JSONObject(strJson);
                int size = 0;

                // The loop only counts keys; entries are then read by the names "1", "2" and so
                // on. Keys "1","2","3" therefore load three tasks in numeric order whatever order
                // the iterator uses.
                Iterator<String> iteratorTask = wholeJsonObj.keys();
                while (iteratorTask.hasNext()) {
                    size++;
                    iteratorTask.next();
                    // A missing key or a non-object value throws a JSONException; the loop ends
                    // there, and entries added before it stay in the list.
                    trafficJsons.add(wholeJsonObj.getJSONObject("" + size));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    // Read device ID
    public ArrayList<String> readFileData() {
        ArrayList<String> arrayList = new ArrayList<String>();

        // The file sits at the root of external storage, not in the app folder. Every line becomes
        // one list element, and JsonTask uses only the first.
        File file = new File(Environment.getExternalStorageDirectory(), "device_id.txt");
        try {
            FileReader fileReader = new FileReader(file);
            BufferedReader reader = new BufferedReader(fileReader);
            String line = "";

            // A missing file is caught and printed, so the result is an empty list instead of an
            // exception.
            while ((line = reader.readLine()) != null) {
                arrayList.add(line);
            }
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    // Check connection
    public boolean checkConnection() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiConnection = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileConnection = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Reports true if either Wi-Fi or mobile data is connected; a null NetworkInfo for a type
        // counts as not connected.
        if ((wifiConnection != null && wifiConnection.isConnected()) | (mobileConnection != null && mobileConnection.isConnected())) {
            return true;
        } else {
            return false;
        }
    }


    void updateNetworkSetting(String networkType) {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiConnection = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileConnection = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // "cellular" turns Wi-Fi off so traffic leaves over mobile data; any other value,
        // including "wifi", turns Wi-Fi back on.
        if (networkType.equals("cellular")) {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // Disable Wifi
            assert wifi != null;
            wifi.setWifiEnabled(false);
        } else {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Enable Wifi
            assert wifi != null;
            wifi.setWifiEnabled(true);
        }


    }

    // for schedulers
   void generateTraffic(JSONObject traffic) {

        // Defaults used when neither settings nor the JSON task override them.
        String networkType = "wifi";
        String customizedTraffic = "ping";
        int iPingInterval = 10;

        String file_upload_size = "10";
        String dlSource="mssn2";
        String dlFSStr="500";
        Boolean enableTCPDUMP = false;

        // get info from setting
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the exact value "No" selects cellular; every other value keeps Wi-Fi.
        String strWifi = sharedPref.getString("option_wifi", "Yes");
        if (strWifi.equals("No")) {
            networkType = "cellular";
        } else {
            networkType = "wifi";
        }
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The operator name is recorded in the config block; it can be an empty string when there
        // is no mobile network.
        String carrierName = manager.getNetworkOperatorName();

        // The stored set is used for "Multi tasks" runs. Converting it to an array fixes one order
        // for runCustomized.
        Set<String> selections = sharedPref.getStringSet("option_customize_preference", Collections.singleton("ping"));
        assert selections != null;


        String[] selected = selections.toArray(new String[0]);

        // Arrays.toString gives the bracketed, comma-separated form written to the log, for
        // example "[Ping, File Upload]".
        customizedTraffic = Arrays.toString(selected);

        // The application setting selects the branch in launchTrafficTask and may be overridden by
        // the JSON task.
        String strApplication = sharedPref.getString("option_application", getString(R.string.default_option_application));

        String strPingTarget = sharedPref.getString("option_ping_target", getString(R.string.default_option_ping_target));
        // The settings allow a single ping target, wrapped in an array so it matches the JSON
        // form, which may list several.
        String[] targetArray = {strPingTarget};

        String customizedPingTarget = Arrays.toString(targetArray);

        iPingInterval = Integer.valueOf(sharedPref.getString("option_ping_interval", getString(R.string.default_option_ping_interval)));

        // Both intervals are stored as strings and parsed here; a non-numeric value throws
        // NumberFormatException, which nothing in this method catches.
        int throughput_interval = Integer.valueOf(sharedPref.getString("option_throughput_interval", getString(R.string.default_option_throughput_interval)));

        String strDownLoadFileUrl = sharedPref.getString("option_download_file_url", getString(R.string.default_option_download_file_url));

        file_upload_size = sharedPref.getString("option_file_upload_size", getString(R.string.default_option_file_upload_size));

        // Only lowercase "yes" enables packet capture for settings-only runs.
        String tmp = sharedPref.getString("option_pcap", getString(R.string.default_option_pcap));
        if (tmp.equals("yes")){
            enableTCPDUMP = true;
        }


        // -1 means unset: runtime of -1 lets traffic run until cancelled, waitTime of -1 becomes 1
        // second below, and download_times of -1 means no limit on rounds.
        int runtime = -1;
        int iWaittime = -1;
        int download_times = -1;


        // The size label is taken from the first size marker found in the URL. For example, a URL
        // ending in file_100M matches none of 1M, 5M, 50M or 500M, so the 100M branch sets "100";
        // a URL with no marker is labelled "200".
        if (strDownLoadFileUrl.contains("1M")){
            dlFSStr = "1";
        }else if (strDownLoadFileUrl.contains("5M")){
            dlFSStr = "5";
        }else if (strDownLoadFileUrl.contains("50M")){
            dlFSStr = "50";
        }else if (strDownLoadFileUrl.contains("500M")){
            dlFSStr = "500";
        }else if (strDownLoadFileUrl.contains("100M")){
            dlFSStr = "100";
        }else {
            dlFSStr = "200";
        }

        // The named cloud options replace the setting with a fixed URL and change only the source
        // label. The size label computed above is kept.
        if (strDownLoadFileUrl.equals("google_cloud")){
            strDownLoadFileUrl = "https://storage.googleapis.com/mperf_download/file_2G";
            dlSource ="google cloud";
        }

        if (strDownLoadFileUrl.equals("google_cloud_1")){
            strDownLoadFileUrl = "https://storage.googleapis.com/mperf_download/file_2G_1";
            dlSource ="google cloud";
        }

        if (strDownLoadFileUrl.equals("google_cloud_2")){
            strDownLoadFileUrl = "https://storage.googleapis.com/mperf_download/file_2G_2";
            dlSource ="google cloud";
        }



        if (strDownLoadFileUrl.contains("azure_cloud")){
            strDownLoadFileUrl = "https://mperf.file.core.windows.net/mperf/file_2G?sv=2020-08-04&ss=bfqt&srt=sco&sp=rwdlacuptfx&se=2021-10-28T11:30:00Z&st=2021-09-28T03:30:00Z&spr=https,http&sig=SAS_SIGNATURE_PLACEHOLDER";
            dlSource ="azure";
        }

        if (strDownLoadFileUrl.contains("aws_cloud")){
            strDownLoadFileUrl = "https://mperf.s3.us-east-2.amazonaws.com/file_2G";
            dlSource ="aws";
        }

        // For URLs that point to a known host, only the source label used in the config block is
        // set.
        if (strDownLoadFileUrl.contains("dl-a.example")){
            dlSource ="mssn";
        }

        if (strDownLoadFileUrl.contains("dl-c.example")){
            dlSource ="mssn3";
        }

        // get info from Json if needed
        if (traffic != null) {
            // Boolean.parseBoolean is true only for "true" in any case, so any other value in
            // "wifi" selects cellular.
            Boolean enableWiFi = false;
            try {
                enableWiFi = Boolean.parseBoolean(traffic.getString("wifi").toLowerCase());
                if (enableWiFi) {
                    networkType = "wifi";
                } else {
                    networkType = "cellular";
                }
                // "traffic" may be a JSON-style list in a string. More than one entry runs them
                // together as "Multi tasks"; a single entry becomes the application name directly.
                String strTraffic = traffic.getString("traffic");
                String[] array = string2StringArray(strTraffic);
                if (array.length > 1){
                    strApplication = "Multi tasks";
                    selected = array;
                }else{
                    strApplication = array[0];
                }
                customizedTraffic = Arrays.toString(array);

                // These two keys are required; a missing one throws JSONException and skips the
                // whole task.
                String dlFileSize = traffic.getString("dlFileSize");
                String ulFileSize = traffic.getString("ulFileSize");
                // "pingTarget" is optional; without it the target from settings is used.
                if (traffic.has("pingTarget")){
                    String strPingTargetJs = traffic.getString("pingTarget");
                    targetArray = string2StringArray(strPingTargetJs);
                    customizedPingTarget = Arrays.toString(targetArray);
                }


                // Any size containing "500" is normalised to "500", while other values are used as
                // given. For example, "50" becomes a file_50M path on the default source.
                if (dlFileSize.contains("500")){
                    dlFSStr = "500";
                }else{
                    dlFSStr = dlFileSize;
                }

                // Without "dlTimes", downloads repeat until the runtime ends. A non-numeric value
                // throws NumberFormatException and skips the task.
                if (traffic.has("dlTimes")){
                    download_times = Integer.parseInt(traffic.getString("dlTimes"));
                }else{
                    download_times = -1;
                }

                // The source defaults to "mssn2", which builds its URL from the size label.
                if (traffic.has("dlSource")) {
                    dlSource = traffic.getString("dlSource");
                }else{
                    dlSource = "mssn2";
                }

                if (dlSource.equals("mssn2")) {
                    strDownLoadFileUrl = "http://dl-b.example/http_upload_app2go/downloads/file_"+dlFSStr+"M";
                }
                else if (dlSource.equals("google cloud")){
                    // Only the sizes listed here have a URL on this source; any other size keeps
                    // the URL worked out from settings.
                    if (dlFSStr.equals("1")){
                        strDownLoadFileUrl = "https://docs.google.com/uc?export=download&id=1OgcHiacJvb3x8kmzWENB5YxQ8gcUAULn";

                    }if (dlFSStr.equals("5")){
                        strDownLoadFileUrl = "https://docs.google.com/uc?export=download&id=1PiZ9R6pZuq2bZBPmAcq1JkAM3PT6mkr3";
                    }if (dlFSStr.equals("50")){
                        strDownLoadFileUrl = "https://docs.google.com/uc?export=download&id=1pyrImO66hZp0QTjicMRJokbGDs4vobVo";
                    }if (dlFSStr.equals("100")){
                        strDownLoadFileUrl = "https://drive.google.com/uc?export=download&id=16nDAFHR9vrGR5cEqalVOP0huE1rPqC2U";
                    }if (dlFSStr.equals("2000")){
                        strDownLoadFileUrl = "https://storage.googleapis.com/mperf_download/file_2G";
                    }

                }
                else if (dlSource.equals("mssn")){
                    strDownLoadFileUrl = "https://dl-a.example/http_download_mperf/file_500M";
                }
                else if (dlSource.equals("mssn3")){
                    strDownLoadFileUrl = "http://dl-c.example/http_upload_app2go/downloads/file_500M";
                }
                else if (dlSource.equals("dropbox")){
                    strDownLoadFileUrl = "https://www.dropbox.com/pri/get/file_500M?_download_id=DOWNLOAD_ID_PLACEHOLDER&_notify_domain=www.dropbox.com&_subject_uid=SUBJECT_UID_PLACEHOLDER&dl=1&w=ACCESS_TOKEN_PLACEHOLDER";
                }
                else {
                    // Unknown sources fall back to the default source's URL, and the repeat limit
                    // is removed.
                    download_times = -1;
                    strDownLoadFileUrl = "http://dl-b.example/http_upload_app2go/downloads/file_"+dlFSStr+"M";
                }


                // An upload size of zero or less is rejected through the same path as a malformed
                // task, so createFile never receives a non-positive size from a JSON task.
                if (Integer.parseInt(ulFileSize) <= 0) {
                    throw new NumberFormatException("ulFileSize: " + ulFileSize);
                }
                file_upload_size = ulFileSize;

                // "pcap" is required here, unlike the settings path, and parses the same way as
                // "wifi".
                enableTCPDUMP = Boolean.parseBoolean(traffic.getString("pcap").toLowerCase());


                // parse Json to second instead of minute
                runtime =  (int) (Float.valueOf(traffic.getString("runtime"))*60);
                // Both values are given in minutes and truncated to whole seconds; for example,
                // "1.5" gives 90 and "0.25" gives 15.
                iWaittime = (int) (Float.valueOf(traffic.getString("waitingTime"))*60);


            } catch (JSONException | NumberFormatException e) {
                // A malformed task is dropped before any network change or log entry, and the next
                // queued task starts at once through resumeTraffic. Several bad entries in a row
                // recurse through this path.
                e.printStackTrace();
                Log.i(getString(R.string.app_name), "Json format is not correct, skip to next traffic");
                resumeTraffic();
                return;
            }
        }
        // Setup for network interface
        updateNetworkSetting(networkType);



        // Log the configuration
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // Config timestamps are in GMT, unlike the log file's name, which uses local time.
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String currentDateandTime = sdf.format(new Date());

        // Generate a new traffic task
        taskIndex += 1;

        // The block is written both to the log and to the screen before the wait starts, so the
        // log records the task even if it is later cancelled.
        String strConfig = "taskIndex:" + taskIndex + "\n" +
                currentDateandTime + "\n" +
                "networkInterface:" + networkType + "\n" +
                "carrier:" + carrierName + "\n" +
                "Application:" + strApplication + "\n" +
                "Customize:" + customizedTraffic+ "\n" +
                "DownloadFileSize:" + dlFSStr + "\n" +
                "DownloadFileSource:" + dlSource + "\n" +
                "DownloadFileTimes:" + download_times + "\n" +
                "file_upload_size:" + file_upload_size + "\n" +
                "PingInterval:" + iPingInterval + "\n" +
                "ThroughputInterval:" + throughput_interval + "\n" +
                "PingTarget:" + customizedPingTarget + "\n" +
                "runTime:" + runtime + "\n" +
                "enableTCPDUMP:" + enableTCPDUMP + "\n" +
                "waitTime:" + iWaittime + "\n";

        writeToTaskLog(strConfig);
        TextView myTextView = (TextView) findViewById(R.id.textviewMain);
        addMessage(myTextView, strConfig);// print config

        // A settings-only run has no wait time and gets a 1-second delay instead.
        if (iWaittime == -1){
            iWaittime = 1;
        }

        addMessage(myTextView, "Wait seconds before generate traffic: " + iWaittime + "\n");

        // The wait runs off the main thread; its onPostExecute calls launchTrafficTask on the main
        // thread with all of these values.
        waitingBeforeTraffic t = new waitingBeforeTraffic(this, iWaittime,strApplication, runtime, targetArray,iPingInterval,enableTCPDUMP,start_TCPDUMP,throughput_interval,strDownLoadFileUrl,download_times,file_upload_size,selected);
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Stored so cancelAllTraffics can cancel the task during its wait, which stops
        // launchTrafficTask from being reached.
        taskWaitingBeforeTraffic = t;
    }


    /**
     * Starts the chosen traffic and a throughput sampler together. An application name matching no
     * case starts no traffic, but the completion wait below still runs and moves on to the next
     * task.
     */
    void launchTrafficTask(String strApplication, int runtime, String[] targetArray, int iPingInterval, Boolean enableTCPDUMP, Boolean start_TCPDUMP, int throughput_interval, String strDownLoadFileUrl,  int download_times, String file_upload_size, String[] selected ) throws InterruptedException, TimeoutException, ExecutionException {
        // enable what is configured
        switch (strApplication) {
            case "Ping":
                runPing(runtime, targetArray, iPingInterval);
                rungetThroughput(enableTCPDUMP,start_TCPDUMP, throughput_interval);
                break;
            case "File Download":
                runBandwidth(runtime, strDownLoadFileUrl,download_times);
                rungetThroughput(enableTCPDUMP, start_TCPDUMP, throughput_interval);
                break;
            case "File Upload":
                runFileUpload(runtime, file_upload_size);
                rungetThroughput(enableTCPDUMP, start_TCPDUMP, throughput_interval);
                break;
            case "External test":
                fccSpeedTest();
                rungetThroughput(enableTCPDUMP, start_TCPDUMP, throughput_interval);
                break;

            // Here the selected array comes either from the JSON "traffic" list or from the
            // customise preference set.
            case "Multi tasks":
                runCustomized(selected, runtime, targetArray,iPingInterval,strDownLoadFileUrl,download_times,file_upload_size);
                rungetThroughput(enableTCPDUMP,start_TCPDUMP, throughput_interval);
                break;
        }


        // waiting till complete
        waitinginTraffic t = new waitinginTraffic(this, runtime);
        // The completion wait sleeps for runtime plus 3 seconds and then calls resumeTraffic,
        // which chains the schedule. Storing it lets cancelAllTraffics break the chain.
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        taskWaitinginTraffic = t;

    }

    void resumeTraffic() {
        TextView myTextView = (TextView) findViewById(R.id.textviewMain);

        // Tasks are consumed from the front, so the schedule runs in the order jsonParser loaded
        // it. An empty list ends the session with a message.
        if (!trafficJsons.isEmpty()) {
            JSONObject traffic = trafficJsons.get(0);
            trafficJsons.remove(0);
            addMessage(myTextView, "Going to generate traffic following online scheduler......\n");
          generateTraffic(traffic );
        } else {
            addMessage(myTextView, "All scheduled traffic is generated.\n");
        }

    }

    /**
     * Strips brackets and double quotes, then splits on commas. For example, ["Ping","File
     * Upload"] gives Ping and File Upload; whitespace around items is kept as is.
     */
    public String[] string2StringArray(String ts){
        String strNoLeftPar  = ts.replace("[","");
        String strNoRightPar =strNoLeftPar.replace("]","");
        String strNoQuo  = strNoRightPar.replace("\"","");
        String[] strArray = strNoQuo.split(",");
        return strArray;
    }

    public void buttonStartOnClick(View view) {
        Log.i(getString(R.string.app_name), "Start onClick()");
        // If there exist running traffic, cancel it
        cancelAllTraffics();

        startButton.setEnabled(false);
        stopButton.setEnabled(true);
        // The schedule is fetched on a background thread; its onPostExecute starts either the
        // queued tasks or a settings-only run.
        JsonTask jsonTask = new JsonTask();
        jsonTask.execute();
    }



    /**
     * Called by each traffic task when it finishes, so in multi-task runs the first task to end
     * also stops the sampler.
     */
    void cancelThroughputMonitor() {
        // stop the throughput monitoring task
        if (taskGetThroughput != null && !taskGetThroughput.isCancelled()) {
            // cancel(true) interrupts the sampler's sleep; its loop then exits and kills tcpdump
            // when capture was on.
            taskGetThroughput.cancel(true); // stop the task
            taskGetThroughput = null;
            Log.i(getString(R.string.app_name), "Finish monitoring traffic throughput");
        }
    }

    /**
     * Cancelling with interruption wakes the sleeping wait tasks. Cancelled AsyncTasks get
     * onCancelled instead of onPostExecute, so neither launchTrafficTask nor resumeTraffic runs
     * afterwards.
     */
    void cancelAllTraffics() {
        cancelThroughputMonitor();
        // A reference is cleared only when the task was not already cancelled; an already
        // cancelled task keeps its reference.
        if (taskPingTraffic != null && !taskPingTraffic.isCancelled()) {
            taskPingTraffic.cancel(true);
            taskPingTraffic = null;
        }
        if (taskDownload != null && !taskDownload.isCancelled()) {
            taskDownload.cancel(true);
            taskDownload = null;
        }
        if (taskUpload != null && !taskUpload.isCancelled()) {
            taskUpload.cancel(true);
            taskUpload = null;
        }
        if (taskWaitingBeforeTraffic != null && !taskWaitingBeforeTraffic.isCancelled()) {
            taskWaitingBeforeTraffic.cancel(true);
            taskWaitingBeforeTraffic = null;
        }
        if (taskWaitinginTraffic != null && !taskWaitinginTraffic.isCancelled()) {
            taskWaitinginTraffic.cancel(true);
            taskWaitinginTraffic = null;
        }
    }

    @SuppressWarnings("deprecation")
    public void buttonStopOnClick(View view) {
        Log.i(getString(R.string.app_name), "Stop onClick()");

        // clean the trafficJsons list
        trafficJsons.clear();

        // enable network interface
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        assert wifi != null;
        // Wi-Fi is turned back on because a cellular task may have switched it off through
        // updateNetworkSetting.
        wifi.setWifiEnabled(true);

        // cancel all traffic
        cancelAllTraffics();

        startButton.setEnabled(true);
        stopButton.setEnabled(false);
    }



    // Create a zero-filled file of the given size
    public boolean createFile(String targetFile, long fileLength, FileUnit unit) {
        // The size is converted to bytes with powers of 1024 using long arithmetic; for example,
        // 10 MB becomes 10485760.
        switch (unit) {
            case KB:
                fileLength = fileLength * 1024;
                break;
            case MB:
                fileLength = fileLength * 1024 * 1024;
                break;
            case GB:
                fileLength = fileLength * 1024 * 1024 * 1024;
                break;
        }

        // The buffer grows with the file: up to 1 KB for small files, 1 MB above 1 MB, and 10 MB
        // only above 10 MB.
        long KBSIZE = 1024;
        long MBSIZE1 = 1024 * 1024;
        long MBSIZE10 = 1024 * 1024 * 10;

        long bufferSize;
        File file = new File(targetFile);
        long count;
        long last;
        FileOutputStream fos = null;
        FileChannel fileChannel;
        ByteBuffer buffer;

        try {
            file.createNewFile();

            // using greater buffer size for more than 1KB length
            bufferSize = fileLength > KBSIZE ? KBSIZE : fileLength;

            // using greater buffer size for more than 1MB length
            bufferSize = fileLength > MBSIZE1 ? MBSIZE1 : bufferSize;

            // using greater buffer size for more than 10MB length
            bufferSize = fileLength > MBSIZE10 ? MBSIZE10 : bufferSize;
            // For 10 MB, the length is not greater than 10 MB, so the buffer is 1 MB, count is 10
            // and nothing remains. For 50 MB the buffer is 10 MB and count is 5.
            count = fileLength / bufferSize;
            // store remain byte in the last
            last = fileLength % bufferSize;

            // initial file channel of the file from FileOutputStream
            fos = new FileOutputStream(file);
            fileChannel = fos.getChannel();

            // A freshly allocated ByteBuffer is filled with zeros, so the file ends up all zeros.
            // Each write sends the whole buffer from position 0.
            for (int i = 0; i < count; i++) {
                // wrap the buffer on the empty file with 0
                buffer = ByteBuffer.allocate((int) bufferSize);

                // write (init) data to the file
                fileChannel.write(buffer);
            }

            // writer remain data to file if remain bytes exist
            if (last != 0) {
                // The remainder covers lengths that are not a multiple of the buffer; for example,
                // 1500 bytes gives one 1024-byte write and then 476 bytes.
                buffer = ByteBuffer.allocate((int) last);
                fileChannel.write(buffer);
            }

            // The stream is closed here and again in finally; the finally block covers the
            // IOException path.
            fos.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }


    /**
     * Performs two HTTP exchanges: the first only to read a csrftoken cookie, the second to POST
     * the file as multipart form data with that token as both a cookie and a form field. Returns
     * false on a missing token, cancellation or an IOException.
     */
    private boolean postFile(File testfile, FileUpload task) {
        URL url;
        HttpURLConnection httpUrlConnection;
        DataOutputStream request;

        String crlf = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        try {
            url = new URL("http://control.example/dumbupload");
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            String strCSRF = null;
            // Reading the header fields makes the first request happen; no body is sent.
            List<String> listCookies = httpUrlConnection.getHeaderFields().get("Set-Cookie");
            if (listCookies != null) {
                for (String strCookie : listCookies) {
                    if (strCookie.contains("csrftoken")) {
                        // Takes the value between the first '=' and the first ';'; for example,
                        // "csrftoken=abc; Path=/" gives "abc".
                        strCSRF = strCookie.split(";")[0].split("=")[1];
                        break;
                    }
                }
            }
            // Without a token the upload is not tried, and the caller simply loops and tries
            // again.
            if (strCSRF == null) {
                return false;
            }
            httpUrlConnection.disconnect();
            // A new connection is needed because the first one has already finished its request
            // and cannot send a body.
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Cookie", "csrftoken=" + strCSRF);
            httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
            httpUrlConnection.setRequestProperty(
                    "Content-Type", "multipart/form-data;boundary=" + boundary);

            request = new DataOutputStream(httpUrlConnection.getOutputStream());

            // Each form part starts with "--" and the boundary. The token part comes first, then
            // the file part with its name and octet-stream type, and the body ends with
            // "--boundary--".
            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes("Content-Disposition: form-data; name=\"csrfmiddlewaretoken\"" + crlf);
            request.writeBytes(crlf);
            request.write(strCSRF.getBytes());
            request.writeBytes(crlf);
            request.writeBytes(twoHyphens + boundary + crlf);
            Log.i(getString(R.string.app_name), "http connected");
            request.writeBytes(
                    "Content-Disposition: form-data; name=\"Uploadfile\"; filename=\"" +
                            testfile.getName() + "\"" + crlf);
            request.writeBytes("Content-Type: application/octet-stream" + crlf);
            request.writeBytes(crlf);

            int maxBufferSize = 1024;
            int bytesAvailable;
            int bytesRead;
            int bufferSize;
            byte[] buffer;
            FileInputStream fileInputStream = new FileInputStream(testfile);

            // The chunk size is the smaller of the bytes available and 1024.
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];

            // read file and write it into form...
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            // loop repeats while bytes are read
            while (bytesRead > 0) {
                // Cancellation is checked before every chunk, so a cancel stops the upload within
                // one 1 KB write and closes the file, stream and connection.
                if (task.isCancelled()) {
                    fileInputStream.close();
                    request.close();
                    httpUrlConnection.disconnect();
                    return false;
                }
                request.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            fileInputStream.close();
            request.writeBytes(crlf);
            request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

            // Responses from the server (code and message)
            request.flush();
            request.close();
            // Reading the response code waits for the server to accept the request before
            // disconnecting. The code itself is not checked, so any completed response counts as
            // success.
            int serverResponseCode = httpUrlConnection.getResponseCode();

            httpUrlConnection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Posts the test file that FileUpload.doInBackground created at the external storage root. The
     * size in the messages is the configured value; the file itself is not checked.
     */
    private void getFileandPost(FileUpload task) {
        String file_upload_size = task.file_upload_size;

        File file = new File(Environment.getExternalStorageDirectory(), "A.txt");
        Log.i(getString(R.string.app_name), "Start to upload " + file_upload_size + "M test file: " + file.getAbsolutePath());
        // publishProgress is used to report status, so the message goes through the AsyncTask
        // progress path.
        task.doProgress("Upload " + file_upload_size + "M test file: " + file.getAbsolutePath());
        postFile(file, task);
    }


    /**
     * Starts the command under su and returns at once without waiting, so the caller owns the
     * process and must stop it.
     */
    private Process executeCommandViaSuAsyncProcess(String command) {
        try {
            return Runtime.getRuntime().exec(new String[]{"su", "-c", command});
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Waits for the command to exit before reading its output; the output is then read in 1 KB
     * chunks until the stream ends. Errors are printed and whatever was read is returned.
     */
    private static String executeCommandViaSu(String command) {
        String out = "";
        try {
            Process p = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            p.waitFor();
            DataOutputStream dos = new DataOutputStream(p.getOutputStream());
            InputStream stdout = p.getInputStream();
            byte[] buffer = new byte[1024];
            int read;
            // read stdout
            while (true) {
                read = stdout.read(buffer);
                if (read <= 0) {
                    break;
                }
                out += new String(buffer, 0, read);
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return out;
    }


    private void startTCPDUMP() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss_SSS");
        String currentDateandTime = sdf.format(new Date());

        File path = new File(Environment.getExternalStorageDirectory(),getString(R.string.app_name));
        // Captures go into the app folder, with a millisecond timestamp so back-to-back tasks do
        // not share a name.
        File filePcap = new File(path, "tcpdump_" + currentDateandTime + ".pcap");


        // tcpdump command line
        String command = "tcpdump -i any -s 96 -C 15 -w " + filePcap.getAbsolutePath();

        Log.i(getString(R.string.app_name), "launch TCPDUMP");
        // Options follow tcpdump: -i any captures on all interfaces, -s 96 keeps the first 96
        // bytes of each packet, and -C 15 starts a new file once the current one passes about 15
        // million bytes.
        processTCPDUMP = executeCommandViaSuAsyncProcess(command);
    }

    /**
     * destroy signals the su process started by startTCPDUMP; does nothing if none was started.
     */
    private void killTCPDUMP() {
        if (processTCPDUMP != null) {
            processTCPDUMP.destroy();
        }
    }


    // Copy tcpdump to /files
    private void copyTcpdumpBinary() {
        // Copies the raw tcpdump resource into the app's private files directory in 1 KB chunks.
        // Errors are only printed.
        try {
            InputStream in = getResources().openRawResource(R.raw.tcpdump);
            FileOutputStream out = openFileOutput("tcpdump", Context.MODE_PRIVATE);
            byte[] buff = new byte[1024];
            int read;
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sleeps for the configured wait in the background, then starts the traffic on the main
     * thread. It stores every launch argument because onPostExecute has no other way to get them.
     */
    private class waitingBeforeTraffic extends AsyncTask<Void, Void, Void> {
        private Context context;


        String strApplication;
        int runtime;
        String[] targetArray;
        int iPingInterval;

        Boolean enableTCPDUMP;
        Boolean start_TCPDUMP;

        int throughput_interval;

        String strDownLoadFileUrl;

        int download_times;

        String file_upload_size;

        String[] selected;


        int iWaittime;

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {
                // Runs only when the wait was not cancelled; the checked exceptions from
                // launchTrafficTask are only printed.
                launchTrafficTask(strApplication,runtime,  targetArray, iPingInterval, enableTCPDUMP, start_TCPDUMP,  throughput_interval, strDownLoadFileUrl, download_times, file_upload_size,selected);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

        public waitingBeforeTraffic(Context context,int iWaittime, String strApplication, int runtime, String[] targetArray, int iPingInterval, Boolean enableTCPDUMP, Boolean start_TCPDUMP, int throughput_interval, String strDownLoadFileUrl, int download_times, String file_upload_size, String[] selected) {
            this.context = context;


           this.strApplication =  strApplication;
             this.runtime = runtime;
             this.targetArray = targetArray;
             this.iPingInterval = iPingInterval;
             this.enableTCPDUMP = enableTCPDUMP;
             this.start_TCPDUMP = start_TCPDUMP;
             this.throughput_interval = throughput_interval;
             this.strDownLoadFileUrl = strDownLoadFileUrl;
             this.download_times = download_times;
             this.file_upload_size = file_upload_size;
             this.selected = selected;

            this.iWaittime = iWaittime;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The wait is in seconds; for example, 150 sleeps 150000 ms. An interrupt from
                // cancel(true) ends the sleep early, and the cancelled task then skips
                // onPostExecute.
                Thread.sleep(Math.max(0L, iWaittime * 1000L));
            } catch (InterruptedException e) {
            }

            return null;
        }
    }

    /**
     * Waits for a task's traffic to finish and then moves the schedule on through resumeTraffic on
     * the main thread.
     */
    private class waitinginTraffic extends AsyncTask<Void, Void, Void> {
        private Context context;
        int runtime;

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            resumeTraffic();
        }

        public waitinginTraffic(Context context, int runtime) {
            this.context = context;
            this.runtime = runtime;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Three extra seconds let the traffic tasks stop themselves first. For runtime 90
                // it sleeps 93000 ms; for a settings-only run with runtime -1 it sleeps 2000 ms
                // and then reports the schedule as done while the traffic keeps running.
                Thread.sleep(Math.max(0L, (runtime + 3L) * 1000L));
            } catch (InterruptedException e) {
            }

            return null;
        }
    }


    /**
     * Repeatedly downloads one URL into a temporary file until the runtime passes, the round limit
     * is reached, a non-200 reply arrives or the task is cancelled. A partial wake lock keeps the
     * CPU running meanwhile.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, String> {
        private Context context;
        private PowerManager.WakeLock mWakeLock;
        int runtime;
        /**
         * Starts at 5 and rises by 5 each time elapsed time passes it, so progress is logged about
         * every 5 seconds.
         */
        int runtime_already = 5;// next elapsed-seconds mark for progress logging
        String strDownLoadFileUrl;

        int download_times;

        public DownloadTask(Context context, int runtime, String strDownLoadFileUrl, int download_times) {
            this.context = context;
            this.runtime = runtime;
            this.strDownLoadFileUrl = strDownLoadFileUrl;
            this.download_times = download_times;
        }

        @Override
        protected String doInBackground(Void... voids) {

            Log.i(getString(R.string.app_name), "Generate Download traffic");
            Calendar c = Calendar.getInstance();
            long start = c.getTimeInMillis();
            int download_time = 0;

            // Each loop pass is one full download round. Elapsed time is measured from a single
            // start time taken before the first round.
            while (!isCancelled()) {

                Log.i(getString(R.string.app_name), "Another round of file downloading");

                Log.i("download_times",Integer.toString(download_times));

                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                try {
                    int fileLength;
                    // A malformed URL throws inside the try, so it is treated like any other
                    // download error.
                    URL url = new URL(strDownLoadFileUrl);
                    Log.i("downloadurl",strDownLoadFileUrl);

                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // expect HTTP 200 OK, so we don't mistakenly save error report
                    // instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.i("httpresponse","Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage());

                        // Any non-200 status ends the whole task, not just the round, with the
                        // status as its result.
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                    }else{
                        Log.i("pass", "pass");
                    }


                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    fileLength = connection.getContentLength();

                    // download the file
                    input = connection.getInputStream();
                    // The temporary path comes from a string resource and is overwritten every
                    // round; the data is only written to create traffic.
                    output = new FileOutputStream(new File(getString(R.string.path_download_temp)));


                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    // Reads in 4 KB chunks and checks cancellation and elapsed time between
                    // chunks, so a stop takes effect within one chunk.
                    while ((count = input.read(data)) != -1) {
                        // stop reading when the task is cancelled
                        if (isCancelled()) {
                            input.close();
                            break;
                        }
                        c = Calendar.getInstance();
                        long now = c.getTimeInMillis();
                        // Elapsed and mark are both compared in milliseconds; for example, after
                        // 5.2 s the log shows 5 and the next mark becomes 10 s.
                        if (now - start > runtime_already * 1000) {
                            Log.i("mperf dl", "Past runtime = " + (now - start) / 1000);
                            runtime_already += 5;// += 5 sec
                        }


                        // A runtime of 0 or less disables the time limit; otherwise a round stops
                        // mid-file once runtime seconds have passed.
                        if (runtime > 0 && now - start > runtime * 1000) {
                            input.close();
                            break;
                        }

                        // The percentage is computed only when the server sent a length; for
                        // example, 2097152 of 4194304 bytes gives 50.
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) // only if total length is known
                            publishProgress((int) (total * 100 / fileLength));
                        output.write(data, 0, count);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("mperf dl", "exception");
                    c = Calendar.getInstance();
                    long now = c.getTimeInMillis();
                    // After an error the next round starts immediately unless the runtime has
                    // passed, so repeated failures loop until time runs out, a round limit is
                    // reached or the task is cancelled.
                    if (runtime > 0 && now - start > runtime * 1000) {
                        break;
                    }
                } finally {
                    // The streams and connection are closed after every round, whether it ended
                    // normally or with an error.
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();


                    } catch (IOException ignored) {
                    }
                    if (connection != null)
                        connection.disconnect();


                }


                c = Calendar.getInstance();
                long now = c.getTimeInMillis();
                // Errored and cut-short rounds also count toward download_times; for example, with
                // a limit of 3 the loop ends after the third attempt.
                download_time = download_time + 1;
                Log.i("download_time", Integer.toString(download_time));
                if (runtime > 0 && now - start > runtime * 1000) {
                    break;
                } else if (download_times > 0 && download_time >= download_times) {
                    break;
                }
            }


            // Stops the shared throughput sampler once the downloads end.
            cancelThroughputMonitor();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off. It is acquired on the
            // main thread before doInBackground starts.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        /**
         * Both completion callbacks release the wake lock, since a cancelled task gets onCancelled
         * instead of onPostExecute.
         */
        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();
            TextView myTextView = (TextView) findViewById(R.id.textviewMain);
            addMessage(myTextView, "Complete generating download traffic.\n");
        }

        @Override
        protected void onCancelled(String result) {
            mWakeLock.release();
        }
    }


    /**
     * Probes each target with InetAddress.isReachable in repeated rounds, logging one latency line
     * per target per round. It runs until cancelled or, when runtime is positive, until runtime
     * seconds have passed.
     */
    private class PingTraffic extends AsyncTask<Void, String, Void> {
        private Context context;

        int runtime;
        String[] targetArray;
        int iPingInterval;

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The message is published after the background work has ended.
            publishProgress("Compete generating ping traffic");
        }
        public PingTraffic(Context context, int runtime, String[] targetArray, int iPingInterval) {
            this.context = context;
            this.runtime = runtime;
            this.targetArray = targetArray;
            this.iPingInterval = iPingInterval;

        }
        @Override
        protected Void doInBackground(Void... voids) {
            Log.i(getString(R.string.app_name), "Generate Ping traffic");
            Calendar c = Calendar.getInstance();
            long startPing = c.getTimeInMillis();
            long begin;
            long end;
            long latency;
            long high_latency = 0;
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
            String currentDateandTime;
            // Each round sleeps first and then probes every target in turn.
            while (!isCancelled()) {

               begin = 0;
                try {
                    // The interval is a sleep in milliseconds; for example, 10 gives about ten
                    // milliseconds between rounds plus the probe time.
                    Thread.sleep(iPingInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                        c = Calendar.getInstance();
                        for (String strPingTarget : targetArray) {
                            c = Calendar.getInstance();
                            begin = c.getTimeInMillis();

                            // Latency is the wall-clock time of the isReachable call, which waits
                            // at most TIMER_CHECK_REACHABILITY milliseconds.
                            if (InetAddress.getByName(strPingTarget).isReachable(TIMER_CHECK_REACHABILITY)) {
                                c = Calendar.getInstance();
                                end = c.getTimeInMillis();
                                latency = end - begin;
                                // Counts probes slower than 200 ms.
                                if (latency > 200) {
                                    high_latency++;
                                }
                                publishProgress("Background traffic: " + strPingTarget + " is reachable: " + latency);
                            } else {
                                publishProgress("Background traffic: " + strPingTarget + " is not reachable");
                                // Unreachable targets are logged with 1000000 so they sort far
                                // above any measured latency.
                                latency = 1000 * 1000;
                                publishProgress("latency: "+ strPingTarget + latency);
                            }
                            currentDateandTime = sdf.format(new Date());
                            // One tab-separated line per probe: GMT time, the [latency] tag, the
                            // target and the latency.
                            writeToTaskLog(currentDateandTime + "\t[latency]\t" + strPingTarget + "\t" + latency + "\n");

                            Log.i("ping", "Ping duration: " + (begin - startPing) + "ms");

                            // The limit is checked against the probe's start time; for runtime 60,
                            // a probe that begins 60001 ms after the first one stops the loop.
                            if (runtime > 0 && runtime * 1000 < begin - startPing) {
                                break;
                            }

                            if (fileTaskLog == null || !fileTaskLog.exists()) {
                                Log.e("AIRLAB", "Log file does not exist.");
                            }

                            // After every probe the whole task log is read back and echoed to
                            // logcat, so each probe takes longer as the log grows.
                            Log.i("AIRLAB", "Log file path: " + fileTaskLog.getAbsolutePath());
                            // 輸出 task log 內容
                            try (BufferedReader reader = new BufferedReader(new FileReader(fileTaskLog))) {
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    Log.i("TaskLogContent", line); // Print each line
                                }
                            } catch (IOException e) {
                                Log.e("AIRLAB", "Error reading log file: " + e.getMessage());
                            }
                        }

                        // Leaves the outer loop when the inner check has already broken out
                        // because the time limit passed.
                        if (runtime > 0 && runtime * 1000 < begin - startPing) {
                            break;
                        }

                } catch (IOException e) {
                    e.printStackTrace();
                    currentDateandTime = sdf.format(new Date());
                    publishProgress("Exception while pinging...");
                    // A lookup or probe exception logs 2000000 with no target field, which tells
                    // it apart from a plain unreachable result.
                    writeToTaskLog(currentDateandTime + "\t[latency]\t" + 2000 * 1000 + "\n");

                }
            }



            // Stops the shared throughput sampler when pinging ends.
            cancelThroughputMonitor();
            return null;
        }

        /**
         * Runs on the main thread, so published messages can be appended to the text view.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            TextView myTextView = (TextView) findViewById(R.id.textviewMain);
            addMessage(myTextView, values[0] + "\n");
        }
    }


    // fetch json list
    private class JsonTask extends AsyncTask<Void, Void, String> {
        /**
         * Fetches the schedule for this device in the background and, on the main thread, loads it
         * and starts either the queued tasks or one settings-only run.
         */
        @Override
        protected String doInBackground(Void... Void) {

            // With no Wi-Fi or mobile connection, nothing is fetched and the run falls back to
            // settings only.
            if (checkConnection()) {
                try {
                    // Only the first line of device_id.txt is used. An empty or missing file
                    // throws here, is caught below, and the result is null.
                    String device_id = readFileData().get(0);
                    Log.i("device_id", device_id);
                    String jsonUrl = "http://control.example/remote_control/mperfjson/" + device_id;
                    Log.i("jsonurl", jsonUrl);
                    URL url = new URL(jsonUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    InputStream stream = connection.getInputStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    StringBuffer buffer = new StringBuffer();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        buffer.append(line + "\n");

                    }
                    reader.close();
                    connection.disconnect();

                    // Lines are joined with newlines, so the JSON text reaches jsonParser intact.
                    return buffer.toString();


                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any failure, including a non-2xx reply that makes getInputStream throw, gives
                // null.
                return null;

            } else {
                return null;
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.i(getString(R.string.app_name), "fetch Json: " + result);
            jsonParser(result);

            // An empty queue, whether from failure, an empty schedule or fetching being turned
            // off, leads to one run built from settings alone.
            if (!trafficJsons.isEmpty()) {
                resumeTraffic();
            } else {
                generateTraffic(null);
            }
        }
    }

    // Get throughput
    private class getThroughput extends AsyncTask<Void, String, Void> {
        /**
         * Samples total device traffic every throughput_interval milliseconds and logs downlink
         * and uplink rates until cancelled. It optionally wraps the whole period in a tcpdump
         * capture.
         */
        private Context context;
        private Boolean enableTCPDUMP;
        private Boolean start_TCPDUMP;
        int throughput_interval;

        getThroughput(Context context, Boolean enableTCPDUMP, Boolean start_TCPDUMP, int throughput_interval) {

            this.context = context;
            this.enableTCPDUMP = enableTCPDUMP;
            this.start_TCPDUMP = start_TCPDUMP;
            this.throughput_interval = throughput_interval;
        }

        @Override
                protected Void doInBackground(Void... voids) {
            final NetSpeed netspeed = new NetSpeed();
            // The baseline is taken before the first sleep, so the first logged rate covers the
            // first interval.
            netspeed.lastTimeStamp = System.currentTimeMillis();
            netspeed.lastTotalRxBytes = netspeed.getTotalRxBytes();
            netspeed.lastTotalTxBytes = netspeed.getTotalTxBytes();

            // start tcpdump when Throughput monitoring starts
            if (enableTCPDUMP) {
                // Capture starts only when both flags are true, and the kill below uses the same
                // condition so only a capture started here is stopped.
                if (start_TCPDUMP) {
                    startTCPDUMP();
                }
            }

            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
            while (!isCancelled()) {

                try {

                    // A cancel(true) interrupts this sleep; the exception is printed and one last
                    // sample is still written before the loop checks for cancellation.
                    Thread.sleep(throughput_interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Updates downspeed and upspeed in kB/s and moves the baseline to now.
                netspeed.getNetSpeed();
                String downSpeed = String.valueOf(netspeed.downspeed) + " kB/s";
                String upSpeed = String.valueOf(netspeed.upspeed) + " kB/s";

                String currentDateandTime = sdf.format(new Date());
                // Two lines per sample with the same GMT timestamp: one tagged [Downlink], one
                // tagged [Uplink].
                writeToTaskLog(currentDateandTime + "\t[Downlink]\t" + downSpeed + "\n");
                writeToTaskLog(currentDateandTime + "\t[Uplink]\t" + upSpeed + "\n");
            }
            // stop tcpdump when Throughput monitoring stops
            if (enableTCPDUMP) {
                if (start_TCPDUMP) {
                    killTCPDUMP();
                }
            }
            return null;
        }
    }


    /**
     * Creates a zero-filled test file and uploads it again and again until the runtime passes or
     * the task is cancelled. A countdown timer also cancels the task at the end of the runtime.
     */
    private class FileUpload extends AsyncTask<Void, String, Void>{
        int runtime;
        String file_upload_size;
        Activity thisActivity;
        private CountDownTimer cdt;
        FileUpload instance;
        long start;

        FileUpload(Activity activity, int runtime, String file_upload_size){
            this.thisActivity = activity;
            this.runtime = runtime;
            this.file_upload_size = file_upload_size;
            this.instance = this;
            // The timer lasts runtime seconds and ticks every 5 seconds. It is created here but
            // started only in onPreExecute, and only for a positive runtime.
            this.cdt = new CountDownTimer(this.runtime*1000, 5000) {
                public void onTick(long millisUntilFinished) {
                    Log.i(getString(R.string.app_name), "Uplink Traffic Time Remained: " + millisUntilFinished / 1000.0);
                }

                public void onFinish() {
                    // Cancelling with interruption also makes postFile stop at its next chunk
                    // check.
                    instance.cancel(true);
                }
            };
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.runtime > 0)
                this.cdt.start();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The size is in megabytes; a non-numeric value throws NumberFormatException and ends
            // the task. JSON tasks have already rejected sizes of 0 or less.
            int fileSize = Integer.parseInt(file_upload_size);
            // The file is rebuilt once per task, before the upload loop; every upload in the loop
            // sends the same file.
            createFile(new File(Environment.getExternalStorageDirectory(), "A.txt").getAbsolutePath(), fileSize, FileUnit.MB);
            Calendar c = Calendar.getInstance();
            start = c.getTimeInMillis();
            while (!isCancelled()) {
                getFileandPost(this);
                c = Calendar.getInstance();
                long now = c.getTimeInMillis();
                // With a runtime of 0 or less the loop runs until cancellation; otherwise it stops
                // after the first upload that ends past the limit.
                if (now - start > this.runtime * 1000 && this.runtime > 0) {
                    break;
                }
            }
           // Stops the shared throughput sampler once uploading ends.
           cancelThroughputMonitor();
            return null;
        }

        /**
         * Gives getFileandPost, an outer-class method, access to the protected publishProgress.
         */
        void doProgress(String msg) {
            publishProgress(msg);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Stops the countdown as well, so a manual cancel does not leave the timer running.
            Toast.makeText(this.thisActivity, "Uploading is cancelled: ", Toast.LENGTH_LONG).show();
            this.cdt.cancel();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

    }




    /**
     * Keeps the last cumulative device totals in kilobytes and a timestamp, so each getNetSpeed
     * call gives the rate since the previous call.
     */
    private class NetSpeed {

        private long lastTotalRxBytes = 0;
        private long lastTotalTxBytes = 0;
        private long lastTimeStamp = 0;
        private long nowTimeStamp = 0;
        private long nowTotalTxBytes = 0;
        private long nowTotalRxBytes = 0;
        private long downspeed = 0;
        private long upspeed = 0;

        public NetSpeed() {
        }

        public int getNetSpeed() {
            nowTotalRxBytes = getTotalRxBytes();
            nowTimeStamp = System.currentTimeMillis();
            nowTotalTxBytes = getTotalTxBytes();
            // Delta kilobytes times 1000 over delta milliseconds gives kB/s; for example, 2048 kB
            // over 1000 ms gives 2048.
            downspeed = ((nowTotalRxBytes - lastTotalRxBytes) * 1000 / (nowTimeStamp - lastTimeStamp));
            upspeed = ((nowTotalTxBytes - lastTotalTxBytes) * 1000 / (nowTimeStamp - lastTimeStamp));
            lastTimeStamp = nowTimeStamp;
            lastTotalRxBytes = nowTotalRxBytes;
            lastTotalTxBytes = nowTotalTxBytes;
            return 1;
        }


        /**
         * TrafficStats totals cover all interfaces since boot; dividing by 1024 gives whole
         * kilobytes, so rates below 1 kB per interval read as 0.
         */
        public long getTotalRxBytes() {
            return TrafficStats.getTotalRxBytes() / 1024;
        }

        public long getTotalTxBytes() {
            return TrafficStats.getTotalTxBytes() / 1024;
        }
    }


    /**
     * Unit for createFile's length; each step multiplies by 1024.
     */
    public enum FileUnit {
        KB,
        MB,
        GB
    }



    /**
     * Receives updates from both the network and GPS providers and logs only those for which the
     * service's isBetterLocation returns true.
     */
    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(final Location loc) {
            // The accepted fix becomes the service's previousBestLocation, which the next update
            // is compared against.
            if (locationService.isBetterLocation(loc, locationService.previousBestLocation)) {
                locationService.previousBestLocation = loc;


                // Save location
                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
                String currentDateandTime = sdf.format(new Date());
                Log.v("??", "[gpsLoc]");
                // The log line holds longitude, latitude, speed and accuracy, in that order, after
                // a GMT timestamp and the [gpsLoc] tag.
                writeToTaskLog(currentDateandTime + "\t[gpsLoc]\t" + String.valueOf(loc.getLongitude()) +
                        "," + String.valueOf(loc.getLatitude()) +
                        "," + String.valueOf(loc.getSpeed()) +
                        "," + String.valueOf(loc.getAccuracy()) + "\n");


                String str = "Location updated: " + String.valueOf(loc.getLongitude()) +
                        ", " + String.valueOf(loc.getLatitude()) + ", " + String.valueOf(loc.getSpeed());
                // The same update, without accuracy, is also broadcast through
                // request_to_insert_custom_msg.
                request_to_insert_custom_msg(str);

            }


        }

        /**
         * The toast text says GPS for any provider, including the network provider.
         */
        @Override
        public void onProviderDisabled(String provider) {
            Toast.makeText(getApplicationContext(), "Gps Disabled", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProviderEnabled(String provider) {
            Toast.makeText(getApplicationContext(), "Gps Enabled", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

// end of the Main program
}
