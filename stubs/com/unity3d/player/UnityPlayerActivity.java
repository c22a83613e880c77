// Plain stand-in for the Unity engine's activity: an Activity whose content is the player view. At start-up it asks,
// as the Unity player does, for the dangerous permissions the manifest declares that are not granted yet, unless the
// application's meta-data sets unityplayer.SkipPermissionsDialog to true.
package com.unity3d.player;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayerActivity extends Activity {

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        if (Build.VERSION.SDK_INT >= 23) requestManifestPermissions();
    }

    private void requestManifestPermissions() {
        PackageManager pm = getPackageManager();
        List<String> missing = new ArrayList<>();
        try {
            Bundle meta = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null && meta.getBoolean("unityplayer.SkipPermissionsDialog")) return;
            String[] declared = pm.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            for (String name : declared == null ? new String[0] : declared) {
                PermissionInfo info;
                try {
                    info = pm.getPermissionInfo(name, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    continue; // a permission the platform does not define
                }
                if ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS
                        && checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) missing.add(name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), 0);
    }
}
