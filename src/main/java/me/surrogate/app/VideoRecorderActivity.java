/*
 * Hosts the video recorder screen once camera, storage and audio permissions are all granted, and
 * closes itself otherwise. When permissions are present it registers a receiver for
 * finish_activity_video_recorder, draws edge to edge and shows Camera2VideoFragment in
 * R.id.container. When that broadcast arrives from the preview screen, the activity finishes. On
 * destroy it clears MainActivity.isMediaRecorderVisible and broadcasts
 * closed_activity_video_recorder.
 */
package me.surrogate.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class VideoRecorderActivity extends AppCompatActivity implements PreferenceManager.OnActivityDestroyListener {
    /**
     * Request code passed to requestPermissions for the whole missing-permission batch.
     */
    public static int REQUEST_CODE = 65235;
    BroadcastReceiver broadcastReceiver;
    private boolean isReceiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_recorder);
        askForMultiplePermissions();
    }

    /**
     * Runs only after getMissingPermissions returned an empty list, either directly from onCreate
     * or after the permission dialog.
     */
    private void setupFragmentAndListeners(){
        registerReceivers();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        getFragmentManager().beginTransaction()
                .replace(R.id.container, Camera2VideoFragment.newInstance())
                .commit();
    }

    @Override
    public void onActivityDestroy() {
        // Assumes the receiver was registered, which happens only after every permission is
        // granted.
        unregisterReceiver(broadcastReceiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void registerReceivers() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregisters itself before finishing so the receiver stops getting this action.
                if (intent.getAction().equals("finish_activity_video_recorder")) {
                    unregisterReceiver(this);
                    finish();
                }
            }
        };

        IntentFilter filterFinishReceiver = new IntentFilter("finish_activity_video_recorder");
        registerReceiver(broadcastReceiver, filterFinishReceiver);
        isReceiverRegistered = true;
    }

    @Override
    protected void onDestroy() {
        MainActivity.isMediaRecorderVisible = false;
        // The receiver may already be unregistered by onReceive; unregisterReceiver then throws,
        // which the empty catch absorbs so the close broadcast and super.onDestroy still run.
        try {
            if(broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
            }
        }
        catch (Exception e) { }

        // Sent on every destroy, whether the screen was accepted, cancelled or closed for lack of
        // permissions.
        sendBroadcast(new Intent("closed_activity_video_recorder"));

        super.onDestroy();
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void askForMultiplePermissions() {
        List<String> missing = getMissingPermissions();
        if (!missing.isEmpty()) {
            String[] missingArray = missing.toArray(new String[missing.size()]);
            ActivityCompat.requestPermissions(this, missingArray, REQUEST_CODE);
        } else {
            setupFragmentAndListeners();
        }
    }

    private List<String> getMissingPermissions() {
        // Collects in a fixed order camera, write storage, record audio, read storage; an empty
        // list means all are granted.
        List<String> missing = new ArrayList<String>();
        if (!hasPermission(Manifest.permission.CAMERA)) {
            missing.add(Manifest.permission.CAMERA);
        }
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            missing.add(Manifest.permission.RECORD_AUDIO);
        }
        if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            missing.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        return missing;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Rechecks all permissions rather than reading grantResults, so a single denial finishes
        // the activity and nothing is set up.
        List<String> missing = getMissingPermissions();
        if (missing.size() > 0) {
            finish();
        } else {
            setupFragmentAndListeners();
        }
    }
}
