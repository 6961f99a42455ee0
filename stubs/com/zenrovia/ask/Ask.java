// Stand-in (stubs/) for the maker's permission helper, which no registry serves.
// Ask.with(activity).forPermissions(permissions...).withRationale(rationale).request() requests the
// permissions not yet granted; for each one denied it calls the activity's public methods
// annotated @AskDenied(that permission).
package com.zenrovia.ask;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Ask {
    private static final int REQUEST_CODE = 1;
    private final FragmentActivity activity;
    private String[] permissions = new String[0];
    private String rationale;

    private Ask(FragmentActivity activity) {
        this.activity = activity;
    }

    public static Ask with(FragmentActivity activity) {
        return new Ask(activity);
    }

    public Ask forPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public Ask withRationale(String rationale) {
        this.rationale = rationale;
        return this;
    }

    /**
     * A headless fragment asks, so that the answer comes back to it and not to the activity.
     */
    public void request() {
        List<String> missing = new ArrayList<String>();
        boolean explain = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
                explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (missing.isEmpty()) return;
        if (explain && rationale != null) {
            Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
        }
        RequestFragment fragment = new RequestFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "ask").commitNow();
        fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    public static class RequestFragment extends Fragment {
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            FragmentActivity activity = getActivity();
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    onDenied(activity, permissions[i]);
                }
            }
            activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }

        private static void onDenied(FragmentActivity activity, String permission) {
            for (Method method : activity.getClass().getMethods()) {
                AskDenied annotation = method.getAnnotation(AskDenied.class);
                if (annotation != null && annotation.value().equals(permission)) {
                    try {
                        method.invoke(activity);
                    } catch (Exception e) {
                        Log.e("Ask", "Could not call " + method.getName(), e);
                    }
                }
            }
        }
    }
}
