/*
 * Foreground Android service that keeps BLE scanning running through ScanBle and ties it to
 * Bluetooth state. onCreate registers a receiver for adapter state changes, and onDestroy
 * unregisters it. Each start command initialises through Initializer, whose initDone callback
 * starts ScanBle scanning; the command then posts the foreground notification, raises a location
 * notification when location is off and plays a sound. Whenever the adapter reaches STATE_ON,
 * including after ScanBle.restartBle, the receiver restarts scanning. Helper methods move
 * ConfigModel to and from a content provider at a fixed URI.
 */
package com.priribex.scanone.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.priribex.scanone.Logger.FileHelper;
import com.priribex.scanone.R;
import com.priribex.scanone.models.ConfigModel;
import com.intentfilter.androidpermissions.PermissionManager;

import java.util.HashSet;
import java.util.Set;

public class ServiceBLENotify extends Service {

    private static final String TAG = ServiceBLENotify.class.getSimpleName();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Content URI shared by queryGet, delete and insertData; it is parsed into mUriConfig in
     * onCreate, so those helpers need onCreate to have run.
     */
    private String mURL = "content://com.priribex.provider.ble/config";
    /**
     * Channel for the scanning notification before Oreo; CHANNEL_ID2 is used by the location
     * notification.
     */
    public static final String CHANNEL_ID = "ServiceChannel";
    public static final String CHANNEL_ID2 = "ServiceChannel2";
    private Uri mUriConfig;
    private ScanBle mScanBle;
    private Handler mhandler;
    private ScanBarre mScanBarre;


    public ServiceBLENotify() {
        FileHelper.incrementInstancesNumber("ServiceBLENotify");
        FileHelper.saveToFile("ServiceBLENotify : Construct");

    }

    @Override
    public IBinder onBind(Intent intent) {
        FileHelper.saveToFile("Entrée dans ServiceBLENotify : onBind");
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * The receiver registered here is unregistered in onDestroy, so registration spans the
     * service's lifetime.
     */
    @Override
    public void onCreate() {
        FileHelper.saveToFile("Entrée dans ServiceBLENotify : OnCreate");
        super.onCreate();
        mhandler = new Handler();

         mUriConfig = Uri.parse(mURL);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
    }

        /**
         * From KitKat on, reads LOCATION_MODE and treats any mode other than off as enabled, while
         * a missing setting counts as disabled. On older versions, a non-empty list of allowed
         * providers means enabled.
         */
        public static boolean isLocationEnabled(Context context) {
            FileHelper.saveToFile("Entrée dans ServiceBLENotify : isLocationEnabled");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    int locationMode = Settings.Secure.getInt(context.getContentResolver(),
                            Settings.Secure.LOCATION_MODE);
                    return locationMode != Settings.Secure.LOCATION_MODE_OFF;

                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                    FileHelper.saveToFile(e.getMessage());
                    return false;
                }
            } else {
                String locationProviders = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                return !TextUtils.isEmpty(locationProviders);
            }

        }

    /**
     * Reads each row as a key in column 0 and a value in column 1 into one ContentValues, then
     * hands it to ConfigModel. An empty cursor leaves ConfigModel unchanged. Any failure,
     * including a null cursor, is logged and shown as a toast.
     */
    public void queryGet() {
        FileHelper.saveToFile("Entrée dans ServiceBLENotify : queryGet");
        try {
            Cursor cursor = getContentResolver().query(mUriConfig, null, null, null, null, null);
            ContentValues values = new ContentValues();
            if (cursor.moveToFirst()) {
                do {
                    String key = cursor.getString(0);
                    String value = cursor.getString(1);
                    values.put(key, value);
                } while (cursor.moveToNext());
                // Runs once after all rows are read, so ConfigModel receives the whole set
                // together; for a duplicate key, the last row's value wins.
                ConfigModel.getInstance().fromContentValues(values);

            }
            cursor.close();
        }catch(Exception e){
            FileHelper.saveToFile(e.getMessage());
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Passes no selection or arguments to the provider.
     */
    public void delete(){
        FileHelper.saveToFile("Entrée dans ServiceBLENotify : delete");
        getContentResolver().delete(mUriConfig,null,null );
    }

    /**
     * Writes the current ConfigModel snapshot as a single insert.
     */
    public void insertData(){
        FileHelper.saveToFile("Entrée dans ServiceBLENotify : insertData");
        getContentResolver().insert(mUriConfig,ConfigModel.getInstance().toContentValues());
    }


    /**
     * Stopping the scan and the barcode cleanup share one try, so a failure in stopScanning skips
     * the cleanup; the receiver is unregistered after the try in either case.
     */
    @Override
    public void onDestroy() {
        FileHelper.saveToFile("Entrée dans ServiceBLENotify : onDestroy");
        super.onDestroy();
        try {
            ScanBle.getInstance(this).stopScanning();
            // The barcode-scanner cleanup runs only on devices whose Build.MANUFACTURER matches
            // this literal.
            if (android.os.Build.MANUFACTURER.equals("Honeywell")) {
                ScanBarre.getInstance().dimssScanBarre();
            }
        }catch(Exception ex){
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            FileHelper.saveToFile(ex.getMessage());
        }
        unregisterReceiver(mReceiver);
    }

    /**
     * Tapping the notification opens the system location settings. It uses foreground id 1, the
     * same id as the pre-Oreo scanning notification, so on those versions it takes that
     * notification's place.
     */
    public void notificationActiveLoca() {
        FileHelper.saveToFile("Entrée dans ServiceBLENotify : notificationActiveLoca");
        Intent notificationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Android 12 requires an explicit mutability flag on a PendingIntent, and this one wraps a
        // fixed settings intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID2)
                .setContentTitle("Permission request")
                .setContentText("please activate the location by clicking on the notification")
                .setSmallIcon(R.drawable.ic_location_on_black_24dp)
                .setContentIntent(pendingIntent)
                .build();
        startForeground(1, notification);

    }
    /**
     * Runs on every start request, so each request repeats initialisation, reposts the
     * notification and plays the sound. START_REDELIVER_INTENT makes the system restart the
     * service and resend the last intent if the process is killed.
     */
    public int onStartCommand(Intent intent, int flag, int startId) {
        FileHelper.saveToFile("Entrée dans ServiceBLENotify : onStartCommand");
        try {
            // Scanning starts only when Initializer calls initDone; scanSettingsDone is left
            // empty.
            Initializer.initialize(this, new Notifiable(this) {
                @Override
                public void initDone() {
                    ScanBle.getInstance(mContext).startScanning();
                }

                @Override
                public void scanSettingsDone() {
                }
            });

        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            FileHelper.saveToFile(e.getMessage());
        }
        // An explicit component makes the notification open MainActivity of this package.
        Intent launchIntent = new Intent();
        launchIntent.setComponent(new ComponentName("com.priribex.scanone", "com.priribex.scanone.MainActivity"));

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                launchIntent, PendingIntent.FLAG_IMMUTABLE);

        // Oreo and later need a notification channel, which startMyOwnForeground creates; older
        // versions use startFroreGroundTwo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            startMyOwnForeground(pendingIntent);
        } else {
            startFroreGroundTwo(pendingIntent);
        }

        if(!isLocationEnabled(this)){
            notificationActiveLoca();
        }

        try {
            // MediaPlayer.create returns null when the resource cannot be prepared, and the catch
            // then shows the exception; the completion listener releases each player after it
            // plays.
            MediaPlayer mp = MediaPlayer.create(this, R.raw.songc);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        }catch(Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        return START_REDELIVER_INTENT;
    }

    /**
     * The builder's channel id is ignored below Oreo, which is the only case in which this path
     * runs.
     */
    private void startFroreGroundTwo(PendingIntent pendingIntent) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Service Scanning")
                .setContentText("If you need to configure the beacon, please click on the notification")
                .setSmallIcon(R.drawable.ic_actset_notif)
                .setContentIntent(pendingIntent);
        Notification notification = builder.build();

        FileHelper.saveToFile("Appel de Service.startForeground");
        startForeground(1, notification);
    }

     /**
      * Creates or reuses a channel with importance NONE, then posts an ongoing service
      * notification under foreground id 2.
      */
     private void startMyOwnForeground(PendingIntent pendingIntent) {

        String NOTIFICATION_CHANNEL_ID = "com.example.simpleapp";

        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "My Background Service", NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_actset_notif)
                .setContentTitle("Service Scanning")
                .setContentIntent(pendingIntent)
                .setContentText("If you need to configure the beacon, please click on the notification")
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)

                .build();

        startForeground(2, notification);

    }

    /**
     * Only STATE_ON acts; other states, and ERROR when the extra is missing, fall through the
     * switch. Restarting drops the old callback and registers a new one on the adapter that just
     * came up.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        Toast.makeText(context, "Bluetooth on", Toast.LENGTH_SHORT).show();
                        ScanBle.getInstance(context).restartScanning();
                        break;
                }
            }
        }
    };

    /**
     * Asks for coarse location through the PermissionManager library and reports the outcome as
     * toasts.
     */
    private void NotifyPermission(final Context context) {
        FileHelper.saveToFile("Entrée dans ServiceBLENotify : NotifyPermission");
        try {
            PermissionManager permissionManager = PermissionManager.getInstance(context);
            Set<String> permissions = new HashSet<>();
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissionManager.checkPermissions(permissions, new PermissionManager.PermissionRequestListener() {
                @Override
                public void onPermissionGranted() {
                    FileHelper.saveToFile("OnPermissionGranted");
                    Toast.makeText(context, "Permissions Granted, please click  to START SERVICE button", Toast
                            .LENGTH_LONG).show();

                }

                @Override
                public void onPermissionDenied() {
                    FileHelper.saveToFile("OnPermissionDenied");
                    Toast.makeText(context, "Permissions Denied", Toast
                            .LENGTH_LONG).show();

                }


            });
        }catch(Exception e){
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            FileHelper.saveToFile(e.getMessage());
        }

    }
    /**
     * True only when both fine and coarse location are granted; if either is missing it returns
     * false.
     */
    public static boolean checkPermission(Context context) {
        FileHelper.saveToFile("Entrée dans CheckPermission");
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }



}
