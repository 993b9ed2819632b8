/*
 * Asks for runtime permissions before opening the camera or an image picker. Each request method
 * builds an anonymous InternalRequestPermissions whose constructor does the checking at once. On
 * older platforms, or when every permission is held, it runs process immediately; otherwise it
 * asks the system, first showing an indefinite Snackbar when a rationale is due. The request is
 * kept in the static internalRequest, so onRequestPermissionsResult can match its code and then
 * run process or show an error dialog.
 */
package com.zenvetec.beautifulfacefree;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.ArrayList;

public class RequestPermissions {

    /**
     * Sent to the system and kept in rcID, so a returning result can be matched to its request.
     */
    public final static int RC_HANDLE_CAMERA_PERM = 1;
    public final static int RC_HANDLE_OPENIMAGE_PERM = 2;

    /**
     * Holds only the latest request; a result whose code differs from it is not handled here.
     */
    public static InternalRequestPermissions internalRequest = null;

    static void requestCameraPermission(final ContactPhotoActivity activity, View view) {
        internalRequest = new InternalRequestPermissions(
                activity,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},
                RC_HANDLE_CAMERA_PERM,
                view, R.string.permission_camera) {
            @Override
            public void process(Activity act) {
                // Both callers pass an Activity, so this overload is the one that runs.
                activity.camera();
            }

            @Override
            public void process(Fragment frag) {

            }
        };
    }

    /**
     * On grant opens a chooser for any image type, started with request code SELECT_PICTURE.
     */
    static void requestOpenImagePermission(final Activity activity, View view) {
        internalRequest = new InternalRequestPermissions(
                activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},
                RC_HANDLE_OPENIMAGE_PERM,
                view, R.string.permission_storage) {
            @Override
            public void process(Activity act) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                act.startActivityForResult(Intent.createChooser(intent, act.getString(R.string.selpicture)),ContactPhotoActivity.SELECT_PICTURE);
            }

            @Override
            public void process(Fragment frag) {

            }
        };
    }

    public static boolean onRequestPermissionsResult(final Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Returns false when nothing is pending or the code belongs to another request, so the
        // caller can tell the result was not handled here.
        if ((internalRequest==null)||(internalRequest.rcID!=requestCode)) return false;

        boolean allGranted = true;
        // Grant results line up with permissions by index, and the first denial ends the scan. An
        // empty permissions array leaves allGranted true, so process runs.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        if (allGranted) {
            internalRequest.process(activity);
        } else {
            showError(activity);
        }

        return true;
    }

    private static void showError(Activity activity) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getTitle())
                .setMessage(R.string.no_permission)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    public static abstract class InternalRequestPermissions {
        public int rcID;

        public InternalRequestPermissions(Object actOrFragment, final String[] permissions, int requestCode, View view, int strID) {
            // Runtime permissions start at API 23 (M). Below that they are granted at install, so
            // process runs straight away.
            boolean isV23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            Activity activity = (actOrFragment instanceof Activity) ? (Activity)actOrFragment : null;
            final Fragment fragment = (actOrFragment instanceof Fragment) ? (Fragment)actOrFragment : null;

            // For a support Fragment, its host activity is used for the permission checks.
            if(fragment != null)
                activity = fragment.getActivity();

            // Set before any process call or system request, so results can be matched.
            rcID = requestCode;

            if (!isV23) {
                if (fragment == null)
                    process(activity);
                else
                    process(fragment);
                return;
            } else {
                final ArrayList<String> missing = new ArrayList<String>();
                for (int i = 0; i < permissions.length; i++) {
                    // Only permissions not yet granted are collected, and only those are
                    // requested.
                    if (ActivityCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permissions[i]);
                    }
                }
                if (missing.size() == 0) {
                    if (fragment == null)
                        process(activity);
                    else
                        process(fragment);
                    return;
                } else {
                    final String[] missingPermissions = new String[missing.size()];
                    boolean shouldShowRequestPermission = false;

                    for (int i=0;i<missing.size();i++) {
                        missingPermissions[i] = missing.get(i);
                        // If any missing permission needs a rationale, the whole set is requested
                        // only after OK is pressed on the Snackbar. Otherwise the request goes out
                        // at once.
                        if(ActivityCompat.shouldShowRequestPermissionRationale(activity, missingPermissions[i]))
                            shouldShowRequestPermission = true;
                    }

                    if (!shouldShowRequestPermission) {
                        // A fragment requests through Fragment.requestPermissions so the result
                        // reaches that fragment; an activity uses ActivityCompat.
                        if(fragment != null && isV23)
                            fragment.requestPermissions(missingPermissions, rcID);
                        else
                            ActivityCompat.requestPermissions(activity, missingPermissions, rcID);
                    } else {
                        final View.OnClickListener listener;
                        final boolean isV23Copy = isV23;
                        final Activity activityCopy = activity;
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(fragment != null && isV23Copy)
                                    fragment.requestPermissions(missingPermissions, rcID);
                                else
                                    ActivityCompat.requestPermissions(activityCopy, missingPermissions, rcID);
                            }
                        };
                        // LENGTH_INDEFINITE keeps the message up until the user acts, because the
                        // request is sent only from its OK action.
                        Snackbar.make(view, strID, Snackbar.LENGTH_INDEFINITE)
                                .setAction(android.R.string.ok, listener)
                                .show();
                    }
                }
            }
        }

        public abstract void process(Activity activity);
        public abstract void process(Fragment fragment);
    }
}
