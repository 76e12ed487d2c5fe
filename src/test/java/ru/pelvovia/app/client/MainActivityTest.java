/*
 * Robolectric tests of MainActivity, plus static helpers that the other test classes reuse. launch
 * and start build the activity with a required-version extra, and downloadReceivers finds the
 * registered download receiver. clearFileProviderCache empties FileProvider's static root cache.
 * The one test checks the controls, that the receiver is registered exactly while the activity
 * lives, and when the update dialog appears.
 */
package ru.pelvovia.app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import ru.pelvovia.app.client.common.OpenAfterDownloadReceiver;
import ru.pelvovia.app.client.common.ui.update.VersionUpdateDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static ActivityController<MainActivity> launch(long requiredVersion) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_REQUIRED_VERSION, requiredVersion);
        // setup() takes the activity through create, start and resume, so a dialog shown in
        // onCreate is already in the fragment manager when the caller looks for it.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity start(long requiredVersion) {
        return launch(requiredVersion).get();
    }

    static List<ShadowApplication.Wrapper> downloadReceivers() {
        // Keeps only OpenAfterDownloadReceiver instances that listen for the download-complete
        // action, so other receivers registered in the application never change the counts the
        // tests assert.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof OpenAfterDownloadReceiver
                        && wrapper.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
                .collect(Collectors.toList());
    }

    /**
     * FileProvider keeps the roots it found in a static cache, which would outlive the temporary
     * folders of an earlier test.
     */
    static void clearFileProviderCache() throws ReflectiveOperationException {
        // Reads the private static field by its name through reflection; if the FileProvider in
        // use has no field of that name, getDeclaredField throws NoSuchFieldException.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void startsWithItsControlsTheDownloadReceiverWhileItLivesAndTheUpdateDialogWhenDue() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertEquals("Прикрепить файл", ((Button) activity.findViewById(R.id.btn_attach_file)).getText().toString());
        assertEquals("Прикрепить изображение", ((Button) activity.findViewById(R.id.btn_attach_image)).getText().toString());
        assertNotNull((TextView) activity.findViewById(R.id.text_picked_file));
        // Exactly one is expected, so a second registration during a single launch would fail
        // here.
        assertEquals(1, downloadReceivers().size());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("version_update"));

        controller.destroy();
        // destroy() runs onDestroy, which unregisters the receiver, so the count drops back to
        // zero.
        assertEquals(0, downloadReceivers().size());

        // Checks the edge of the strict comparison: VERSION_CODE + 1 shows the dialog and
        // VERSION_CODE does not. The first launch above passed no extra, so it read 0 and showed
        // nothing.
        assertTrue(start(BuildConfig.VERSION_CODE + 1).getSupportFragmentManager()
                .findFragmentByTag("version_update") instanceof VersionUpdateDialogFragment);
        assertNull(start(BuildConfig.VERSION_CODE).getSupportFragmentManager().findFragmentByTag("version_update"));
    }
}
