package com.lorretix.cse.arkenstone.safe_beta.instructorprofile;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizStore;
import com.lorretix.cse.arkenstone.safe_beta.prefs.NetworkUtils;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

// ScanRoundTask is a timerTask as defined below
// It runs at certain predetermined scan indices and resonsible for turning
// On and off the scan accoriding to a probablity distribution
// turns off scanning (and sends data to server)      Index
// t0 x x x x x x x x x x x x        (x-> scan on)       0
//                  f f f f f        (f->finish Task)     0 1 2 3
//                  x x x x x        (x-> scan on)        0
//                      f f f        (f-> finish Task)    0 1 2
//                      x x x        (x- scan on)         0
//                            f      (f- finish Task)     0


public class BluetoothScanService extends Service {

    // Static members
    private static String logTag = "BluetoothScanService";
    /**
     * Written by each round task and read when discovery finishes, so a finished discovery
     * restarts only while a round has left scanning on.
     */
    static volatile boolean scanStopped;  // true -> no current scanning

    // Members
    private BluetoothAdapter bluetoothAdapter;
    int randomRange = 1000;  // Random number range in [0 , randomRange -1]
    String savedDeviceName;
    long retryDelayMs = 3000;  // retry time in case synch scanning not working
    long scanIntervalMs = 30000; // intended interval time between two scans
    long totalCountdownMs = 480000;  // Total time for count down
    Date scanStartTime;  // Marks the time the service was created
    Map<Long, String> scanResults;
    ScanRoundTask scanTask;  // See definition below


    // Declarations
    class ScanRoundTask extends TimerTask {   // Turn Scan on or off after each round
        int index;
        boolean finished;

        public ScanRoundTask(int index){
            this.index = index;
            this.finished = false;
        }

        public boolean isFinished(){
            return finished;
        }

        public int getIndex(){return this.index;}

        public void run(){
            // With randomRange 1000, threshold 60 gives limit 600, so draws 0..599 keep scanning,
            // about a 60% chance.
            int limit = percentThresholds[index]*randomRange/100;
            // Get a random draw
            randomDraw = random.nextInt(randomRange);
            // Save the scan results and clear map
            sendResultsToServer();
            Log.i(logTag, "Probablity-> " + Long.toString(randomDraw) + "<->" + Integer.toString(limit));
            if (randomDraw < limit){
                // Continue scan
                Log.i(logTag, "Continuing bluetooth Scan");
                startScanning();
                scanStopped = false;
            }else {
                // Stop Scan
                Log.i(logTag, "Stopping bluetooth discovery ");
                stopScanning();
                scanStopped = true;
            }
            // Marks the round done so the next countdown tick at the same index does not run it
            // again.
            this.finished = true;
        }
    }

    // Check the user scans for percent Threshold of time
    int[] percentThresholds = {20, 40, 60, 80, 100};
    Random random;
    long randomDraw = 789456133L;

    private void sendResultsToServer(){
        // An empty or not yet created map is still logged as "[]", so every round leaves a log
        // entry.
        if (this.scanResults != null && !this.scanResults.isEmpty()){
            Log.d(logTag, "Data sending to server ->" + this.scanResults.toString());
            QuizLogger.log(new QuizLogger.LogEntry(this.scanResults.toString(), QuizLogger.LogEntry.Severity.INFO));
            this.scanResults.clear();
        }else {
            Log.d(logTag, "Empty scan list");
            QuizLogger.log(new QuizLogger.LogEntry("[]", QuizLogger.LogEntry.Severity.INFO));
        }
    }

    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Bluetooth see counter
            if("com.lorretix.cse.arkenstone.quiz_countdown_br".equals(action)){
                // Get time left and start the task
                long timeLeftMs = intent.getLongExtra("countdown", -2 );
                // Set a schedule to see if actually counting down
                if (timeLeftMs > (totalCountdownMs)) return;
                // With 480000 ms total and 5 thresholds the window is 300000 ms, so once less than
                // 180000 ms remain the service finishes.
                if (timeLeftMs < totalCountdownMs - (percentThresholds.length * 60 * 1000)) {
                    // Try to stop this service
                    finishScanService();
                    return;
                }
                // Get the scan index, run the scheduled scanTask
                int scanIndex = ((int) totalCountdownMs - (int) timeLeftMs)/1000/60;   // For now per minute
                if (scanIndex >= 0){
                    if (scanTask == null){ // Somehow upstart did not happen
                        scanTask = new ScanRoundTask(scanIndex);
                        scanTask.run();
                    }else if (!scanTask.isFinished()){
                        // Previous task running for long.. this usually will not happen
                        // Run it without creating new task
                        scanTask.run();
                    }else {
                        // A new task is only created and not run here; it runs on a later tick
                        // when it is found unfinished, so each index runs once and one tick late.
                        if (scanIndex > scanTask.getIndex()) {
                            // Start a new task at next index
                            scanTask = new ScanRoundTask(scanIndex);
                        }
                    }
                }
                // TODO Display Remaining time
                Log.i(logTag, "Time left " + Long.toString(timeLeftMs));
            }


            if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Cancels before restarting so the next startDiscovery does not overlap a running
                // one.
                if (bluetoothAdapter.isDiscovering()){
                    bluetoothAdapter.cancelDiscovery();
                }
                // Restarting on every finish keeps discovery continuous while scanning is on.
                if (! scanStopped) bluetoothAdapter.startDiscovery();
            }else if(BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Handle the device.
                if (device != null){
                    // The key is milliseconds since onCreate; two devices found in the same
                    // millisecond share a key and the later one overwrites the earlier.
                    long timerLong = Calendar.getInstance().getTime().getTime() - scanStartTime.getTime();
                    // Short.MIN_VALUE marks a missing RSSI in the logged string.
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    String name = device.getName();
                    String result =  device.toString() + "#" + Integer.toString(rssi) + "#" + name;
                    scanResults.put(timerLong, result);
                    Log.i(logTag, "Logged in Entry" + timerLong + "\t" + result);
                }

            }
        }
    };

    public void startScanning(){
        // Starts scanning BT devices
        prepareAdapter();
        if (bluetoothAdapter.isDiscovering()){
            bluetoothAdapter.cancelDiscovery();
        }
        // startDiscovery returns false when it cannot start, for example while the adapter is
        // still being enabled by prepareAdapter.
        boolean scanStartSuccess = bluetoothAdapter.startDiscovery();
        if (!scanStartSuccess){
            // Retry after some time
            TimerTask startScanTask = new TimerTask() {
                @Override
                public void run() {
                    if (!scanStopped) startScanning();
                }
            };
            Timer timer = new Timer();
            // Each failed attempt makes a new Timer and tries again after retryDelayMs, without
            // limit until a start succeeds.
            timer.schedule(startScanTask, retryDelayMs);
        }
    }

    public void stopScanning(){
        // Stops scanning BT devices
        if (bluetoothAdapter.isDiscovering()){
            bluetoothAdapter.cancelDiscovery();
        }
    }

    public void finishScanService(){
        scanStopped = true;
        sendResultsToServer();
        if (bluetoothAdapter != null){
            // Restores the phone's own name, saved by the first prepareAdapter, before turning Bluetooth off.
            bluetoothAdapter.setName(savedDeviceName);
            bluetoothAdapter.disable();
        }
        stopSelf();
    }

    public void prepareAdapter(){
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // turn On Bluetooth
        if(!bluetoothAdapter.isEnabled()){
            bluetoothAdapter.enable();   // Request to turn on BT
            Log.i(logTag, "Bluetooth turned on");
        }
        // Saved in the first round only (later rounds find the user id) and restored in finishScanService.
        if (savedDeviceName == null)
            savedDeviceName = bluetoothAdapter.getName();
        // Other devices see the current user's id as this device's Bluetooth name during scanning.
        bluetoothAdapter.setName(OfflineQuizStore.getCurrentUser().getUserId());
    }

    @Override
    public void onCreate(){
        super.onCreate();
        scanStartTime = Calendar.getInstance().getTime();
        prepareAdapter();
        scanResults = new HashMap<>();

    }

    @Override
    public void onDestroy(){
        unregisterReceiver(eventReceiver);
        super.onDestroy();
        Log.i(logTag, "Bluetooth Service stopped");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        random = new Random();
        try {
            // The seed comes from the IMEI so draws repeat per device; any parse failure falls
            // back to a fixed seed.
            random.setSeed((int) Long.parseLong(NetworkUtils.getImei()) + 1);
        }catch (Exception e){
            Log.i(logTag, "Setting seed failed");
            random.setSeed(789456123L);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction("com.lorretix.cse.arkenstone.quiz_countdown_br");
        // From Android 13 a dynamic receiver must declare whether it is exported; the countdown
        // broadcast is taken only from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(eventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(eventReceiver, filter);
        }
        // Not restarted after being killed, since the receiver and seed are set up only here.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // if other remote process wants to bind with service
        return null;
    }
}
