/*
 * Tests what the download receiver registered by MainActivity does with a broadcast. A successful
 * download inside the provider's paths opens in a chooser as a content URI with a read grant. A
 * failed download or another action opens nothing, and a file outside those paths shows a toast.
 * Each test enqueues a request on DownloadManager, sets its status, and then calls the receiver's
 * onReceive directly.
 */
package ru.pelvovia.app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OpenAfterDownloadReceiverTest {

    private MainActivity activity;

    @Before
    public void startMainActivity() throws ReflectiveOperationException {
        // Cleared before the activity starts, so the provider's roots are worked out against this
        // test's storage folders rather than those of an earlier test.
        MainActivityTest.clearFileProviderCache();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Puts the file where DownloadManager would, and returns the download's id. */
    private long download(File file, int status) throws IOException {
        // Creates the folders and an empty file, so the destination the request names exists on
        // disk when the broadcast is handled.
        file.getParentFile().mkdirs();
        file.createNewFile();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://example.org/" + file.getName()))
                .setDestinationUri(Uri.fromFile(file));
        long id = activity.getSystemService(DownloadManager.class).enqueue(request);
        // Sets the status this download reports; each test picks STATUS_SUCCESSFUL or
        // STATUS_FAILED.
        shadowOf(request).setStatus(status);
        return id;
    }

    /**
     * Delivers the broadcast to the receiver MainActivity registered, with the activity as its
     * context, as Android does (Robolectric would pass the activity's base context), and returns
     * the activity started.
     */
    private Intent deliver(String action, long id) {
        Intent broadcast = new Intent(action).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // get(0) counts on exactly one such receiver, as MainActivityTest asserts for a live
        // activity.
        MainActivityTest.downloadReceivers().get(0).broadcastReceiver.onReceive(activity, broadcast);
        // getNextStartedActivity gives null when nothing was started, which is what the negative
        // tests assert.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    private static File downloads(String name) {
        // A file under the external storage's Download folder, the folder the expected content URI
        // below reaches through its "downloads" root.
        return new File(Environment.getExternalStorageDirectory(), "Download/" + name);
    }

    @Test
    public void opensASuccessfulDownloadInAChosenApp() throws IOException {
        Intent chooser = deliver(DownloadManager.ACTION_DOWNLOAD_COMPLETE, download(downloads("report.pdf"), DownloadManager.STATUS_SUCCESSFUL));

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Выберите приложение", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // For Download/report.pdf the URI swaps the folder for the "downloads" root name and keeps
        // the file name as the last segment.
        assertEquals("content://ru.pelvovia.app.client.c_4022.fileprovider/downloads/report.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        // Without this read grant, the app chosen from the list could not open the provider's
        // content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The broadcast comes from the download provider, another app.
        assertTrue((MainActivityTest.downloadReceivers().get(0).flags & Context.RECEIVER_EXPORTED) != 0);
    }

    @Test
    public void opensNothingForAFailedDownloadOrAnotherAction() throws IOException {
        // A download whose status is STATUS_FAILED starts no activity.
        assertNull(deliver(DownloadManager.ACTION_DOWNLOAD_COMPLETE, download(downloads("failed.pdf"), DownloadManager.STATUS_FAILED)));

        // This download succeeded, but the broadcast carries ACTION_VIEW instead of the
        // download-complete action, so nothing opens and no toast is shown either.
        assertNull(deliver(Intent.ACTION_VIEW, download(downloads("done.pdf"), DownloadManager.STATUS_SUCCESSFUL)));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void showsAToastForAFileOutsideTheProvidersPaths() throws IOException {
        // The app's internal files folder lies outside the provider's paths, so nothing is started
        // and only the toast reports the failure.
        assertNull(deliver(DownloadManager.ACTION_DOWNLOAD_COMPLETE, download(new File(activity.getFilesDir(), "report.pdf"), DownloadManager.STATUS_SUCCESSFUL)));
        assertEquals("Невозможно открыть файл", ShadowToast.getTextOfLatestToast());
    }
}
