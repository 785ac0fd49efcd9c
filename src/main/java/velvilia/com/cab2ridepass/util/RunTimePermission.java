package velvilia.com.cab2ridepass.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

/**
 * Asks for runtime permissions on behalf of a screen. The screens don't forward
 * onRequestPermissionsResult, so the request goes through a headless fragment that gets the answer
 * itself and hands it to the listener.
 */
public class RunTimePermission {

    public interface RunTimePermissionListener {
        void permissionGranted();

        void permissionDenied();
    }

    private Activity activity;

    public RunTimePermission(Activity activity) {
        this.activity = activity;
    }

    /**
     * Calls permissionGranted() at once when every permission is already held; else asks the user.
     */
    public void requestPermission(String[] permissions, RunTimePermissionListener listener) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            listener.permissionGranted();
        } else {
            PermissionFragment fragment = new PermissionFragment();
            fragment.permissions = permissions;
            fragment.listener = listener;
            ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(fragment, null).commit();
        }
    }

    public static class PermissionFragment extends Fragment {
        private String[] permissions;
        private RunTimePermissionListener listener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (listener != null) {
                requestPermissions(permissions, 1);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (granted) {
                listener.permissionGranted();
            } else {
                listener.permissionDenied();
            }
        }
    }
}
