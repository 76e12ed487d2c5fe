/*
 * Shows a blocking dialog that makes the user update the app to a given version code before going
 * on. The required version travels in the fragment arguments, so it survives when the framework
 * recreates the fragment. onCreateDialog reads it and builds an AlertDialog that shows the
 * required and current version codes. Its positive button opens a store page chosen by the package
 * that installed the app, and its negative button ends the process. Subclasses can adjust the
 * built dialog through configure.
 */
package ru.pelvovia.app.client.common.ui.update;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import ru.pelvovia.app.client.BuildConfig;

public class VersionUpdateDialogFragment extends DialogFragment {

    /**
     * Bundle key for the required version code, written by the one-argument constructor and read
     * in onCreateDialog.
     */
    private static final String ARG_VERSION = "version";

    /**
     * Used by the framework to recreate the fragment; the version comes back from the arguments.
     */
    public VersionUpdateDialogFragment() {
        super();
    }

    /**
     * putLong unboxes version, so passing null throws NullPointerException here.
     */
    public VersionUpdateDialogFragment(final Long version) {
        super();
        Bundle arguments = new Bundle();
        arguments.putLong(ARG_VERSION, version);
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getContext();

        if (context == null) {
            throw new RuntimeException("Context cannot be null");
        }

        // If the fragment was created without arguments, requireArguments throws
        // IllegalStateException.
        final long receivedVersion = requireArguments().getLong(ARG_VERSION);

        // DialogFragment sets its own cancelable flag on the dialog, over the builder's.
        setCancelable(false);

        // configure runs on the created dialog before it is returned; here it only turns off
        // dismissal by touching outside.
        return configure(new AlertDialog.Builder(context)
                .setMessage(String.format(Locale.US, "Чтобы продолжить пользоваться приложением, нужно его обновить до версии %d (текущая %d)", receivedVersion, BuildConfig.VERSION_CODE))
                .setCancelable(false)
                .setPositiveButton("Обновить", (dialog, which) -> {
                    // The installer package decides which store page opens; in every other case
                    // the market: link is tried.
                    if (verifyInstallerId(context, "com.huawei.appmarket")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://appgallery.cloud.huawei.com/marketshare/app/C103511465")));
                    } else {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.pelvovia.app.client.c_4022")));
                        } catch (ActivityNotFoundException e) {
                            // Reached when no activity handles the market: scheme; opens the same
                            // listing as a web page instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.pelvovia.app.client.c_4022")));
                        }
                    }
                })
                .setNegativeButton("Выйти", (dialog, which) -> System.exit(0))
                .create()
        );
    }

    protected Dialog configure(Dialog dialog) {
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Returns true only when the installer name equals specified; a null installer name gives
     * false, because equals(null) is false.
     */
    protected boolean verifyInstallerId(Context context, String specified) {
        final String actual = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return specified.equals(actual);
    }

}
