/*
 * Stand-in for RxPermissions (not served): emits each permission's current grant from the system
 * and completes. The system's permission dialog is the host's.
 */
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class RxPermissions {

    private final Activity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    public Observable<Permission> requestEach(String... permissions) {
        return Observable.defer(() -> {
            List<Permission> results = new ArrayList<>();
            for (String name : permissions) {
                boolean granted = ContextCompat.checkSelfPermission(mActivity, name) == PackageManager.PERMISSION_GRANTED;
                results.add(new Permission(name, granted,
                        !granted && ActivityCompat.shouldShowRequestPermissionRationale(mActivity, name)));
            }
            return Observable.fromIterable(results);
        });
    }
}
