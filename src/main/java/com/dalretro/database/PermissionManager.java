/*
 * Checks the microphone, storage and location permissions and asks for all missing ones in one
 * system request from the current Activity. checkAndRequest builds a Permission entry for each
 * missing permission. requestPermissions shows a rationale toast where the system advises one and
 * submits all the names under request code 100. The callback runs only when nothing was missing;
 * after a request, the answer goes to the Activity's onRequestPermissionsResult with code 100, not
 * to the callback.
 */
package com.dalretro.database;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.dalretro.R;
import com.dalretro.model.Permission;
import com.dalretro.ui.view.CustomToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one instance for the whole process; each getInstance call hands it the Activity that asks.
 */
public class PermissionManager {

    private static PermissionManager permissionManager;

    private Activity activity;

    private PermissionManager(Activity activity) {
        this.activity = activity;
    }

    public static PermissionManager getInstance(Activity activity) {
        if (permissionManager == null) {
            permissionManager = new PermissionManager(activity);
        }
        // The Activity is replaced on each call, so toasts and requests attach to the caller
        // rather than to the Activity that created the instance.
        permissionManager.activity = activity;
        return permissionManager;
    }

    private void requestPermissions(List<Permission> permissions, int requestCode) {
        String[] items = new String[permissions.size()];
        for(int i=0; i< permissions.size(); i++){
            Permission p = permissions.get(i);
            // The system advises a rationale after the user has denied a permission without
            // choosing not to be asked again; the toast then shows that permission's description
            // alongside the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p.getName())) {
                CustomToast toast = new CustomToast(activity, p.getDescription(), Toast.LENGTH_LONG, CustomToast.ToastType.WARNING);
                toast.show();
            }
            items[i] = p.getName();
        }

        if(items.length > 0)
            ActivityCompat.requestPermissions(activity, items, requestCode);
    }

    public void checkAndRequest(PermissionCallback callback) {
        List<Permission> listPermissions = new ArrayList<>();


        // Each missing permission gets a name, a description from resources and a level from 101
        // to 104; requestPermissions reads only the name and the description.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Permission recordAudio = new Permission();
            recordAudio.setName(Manifest.permission.RECORD_AUDIO);
            recordAudio.setDescription(activity.getResources().getString(R.string.record_audio_request_permission_message));
            recordAudio.setLevel(101);
            listPermissions.add(recordAudio);
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Permission readStorage = new Permission();
            readStorage.setName(Manifest.permission.READ_EXTERNAL_STORAGE);
            readStorage.setDescription(activity.getResources().getString(R.string.read_ext_storage_request_permission_message));
            readStorage.setLevel(102);
            listPermissions.add(readStorage);
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Permission writeStorage = new Permission();
            writeStorage.setName(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            writeStorage.setDescription(activity.getResources().getString(R.string.write_ext_storage_request_permission_message));
            writeStorage.setLevel(103);
            listPermissions.add(writeStorage);
        }
        int fineLocation = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocation = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only one location entry is added even when both are missing, and it always carries the
        // fine-location description.
        if (fineLocation != PackageManager.PERMISSION_GRANTED || coarseLocation != PackageManager.PERMISSION_GRANTED) {
            Permission location = new Permission();
            location.setName(Manifest.permission.ACCESS_FINE_LOCATION);
            // It carries the fine location name, or the coarse one when only that is missing.
            if (fineLocation == PackageManager.PERMISSION_GRANTED)
                location.setName(Manifest.permission.ACCESS_COARSE_LOCATION);
            location.setDescription(activity.getResources().getString(R.string.access_fine_location_request_permission_message));
            location.setLevel(104);
            listPermissions.add(location);
        }

        // For example, with audio granted and both storage permissions missing, two names are
        // requested and onGranted is not called now.
        if(!listPermissions.isEmpty()) {
            requestPermissions(listPermissions, 100);
        } else {
            callback.onGranted();
        }
    }

    public interface PermissionCallback {
        void onGranted();
    }

}
