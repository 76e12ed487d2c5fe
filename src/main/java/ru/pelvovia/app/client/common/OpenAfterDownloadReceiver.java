/*
 * Opens a file once DownloadManager has finished downloading it. register attaches a new receiver
 * for the download-complete broadcast to the given context. Each broadcast makes onReceive look
 * the download up by its id and, if it succeeded, turn its local file into a content URI from the
 * app's FileProvider and start a chooser to view it. getMimeType supplies the type from the file
 * extension. Any exception along the way ends in a short toast instead of a crash.
 */
package ru.pelvovia.app.client.common;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.net.URI;

import ru.pelvovia.app.client.BuildConfig;

/**
 * Широковещательный приемник для открытия файла после скачивания
 */
public class OpenAfterDownloadReceiver extends BroadcastReceiver {

    /**
     * One filter shared by every registered instance; it matches only the download-complete
     * action, which onReceive checks again before doing anything.
     */
    static IntentFilter INTENT_FILTER = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

    /**
     * Each call creates and registers a fresh receiver; the returned instance is the one the
     * caller must pass to unregisterReceiver later.
     */
    public static BroadcastReceiver register(ContextWrapper contextWrapper) {
        BroadcastReceiver broadcastReceiver = new OpenAfterDownloadReceiver();
        // The export flags exist only from API 33; older versions take the two-argument call.
        // DownloadManager's broadcast comes from the download provider, another app, so the
        // receiver must be exported for it to arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            contextWrapper.registerReceiver(broadcastReceiver, INTENT_FILTER, Context.RECEIVER_EXPORTED);
        } else {
            contextWrapper.registerReceiver(broadcastReceiver, INTENT_FILTER);
        }
        return broadcastReceiver;
    }

    @SuppressLint("Range")
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                return;
            }

            // Falls back to 0 when the broadcast carries no id extra.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager == null) {
                return;
            }

            // try-with-resources closes the cursor on every path; filtering by a single id gives
            // at most one row, so only the first row is read.
            try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId))) {
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // Failed, paused or still-running downloads are ignored without any message.
                    if (DownloadManager.STATUS_SUCCESSFUL == status) {
                        // COLUMN_LOCAL_URI holds a file URI string; URI.create and new File turn
                        // it into a path, which getUriForFile maps under the authority
                        // APPLICATION_ID + ".fileprovider" and throws for a path the provider does
                        // not share, ending in the toast.
                        String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        Intent openIntent = new Intent(Intent.ACTION_VIEW);
                        openIntent.setDataAndType(
                                FileProvider.getUriForFile(
                                        context,
                                        BuildConfig.APPLICATION_ID + ".fileprovider",
                                        new File(URI.create(uriString))),
                                getMimeType(uriString));
                        // Gives the chosen app temporary read access to the content URI; without
                        // it the viewer could not open the file.
                        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(Intent.createChooser(openIntent, "Выберите приложение"));
                    }
                }
            }
        } catch (Exception e) {
            // Covers a missing column, a bad URI, an unshared path or no app able to open the
            // type.
            Toast.makeText(context, "Невозможно открыть файл", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Derives the type from the URL's extension, e.g. ".../report.pdf" gives "pdf" and then
     * "application/pdf"; an unknown or empty extension yields null, and the view intent then
     * carries no type.
     */
    protected String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return type;
    }
}
