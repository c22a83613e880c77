/*
 * Gates entry to MainActivity on camera and location permissions. On API 23 and up it asks
 * ScanQRAsyncTask which of needPermissions are not yet granted. If none are missing, it starts
 * MainActivity and finishes; otherwise it requests them and waits for onRequestPermissionsResult.
 * Below API 23, permissions are granted at install, so it goes straight on. If any permission is
 * still missing after the request, a dialog offers the app's settings page or exit.
 */
package com.dratafen.CRobotgplay;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {


    public static final int MY_PERMISSIONS_REQUEST_CALL_CAMERA = 2;

    /**
     * All three permissions are checked and requested together, and each must be granted before
     * MainActivity starts.
     */
    String[] needPermissions = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    List<String> mPermissionList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_permission);

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            // An empty array means nothing is missing.
            if(ScanQRAsyncTask.getAsyncTask().getUnGrantedPermission(this, needPermissions).length < 1){
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }else{
                ScanQRAsyncTask.getAsyncTask().requestPermission(this, needPermissions);
            }
        }else{
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The decision re-checks the live state of all three permissions rather than reading
        // grantResults. It therefore does not depend on requestCode or on which permissions were
        // in this request.
        if(hasUnGrantedPermission()){
            showPermissionDialog();
        }else{
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    private void showPermissionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
        builder.setTitle(R.string.txt_attention);
        builder.setMessage(R.string.msg_permission_error);
        builder.setPositiveButton(R.string.txt_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent();
                // Settings is started from a new task, and this activity finishes right after. The
                // check therefore runs again only when this activity is started anew.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // API 9 and up uses the app-details settings action with a package URI. Older
                // levels name the settings component directly and pass the package as an extra.
                if (Build.VERSION.SDK_INT >= 9) {
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                } else if (Build.VERSION.SDK_INT <= 8) {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                    intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
                }
                startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton(R.string.txt_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        // Back and outside taps are ignored, so the user must press either settings or exit.
        builder.setCancelable(false);
        builder.show();
    }

    private boolean hasUnGrantedPermission(){
        if(ScanQRAsyncTask.getAsyncTask().getUnGrantedPermission(this, needPermissions).length > 0){
            return true;
        }else{
            return false;
        }
    }
}
