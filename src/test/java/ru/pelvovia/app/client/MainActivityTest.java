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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.pelvovia.app.client.common.OpenAfterDownloadReceiver;
import ru.pelvovia.app.client.common.ui.update.VersionUpdateDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity start(long requiredVersion) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_REQUIRED_VERSION, requiredVersion);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static long downloadReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof OpenAfterDownloadReceiver
                        && wrapper.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
                .count();
    }

    @Test
    public void startsWithItsControlsTheDownloadReceiverWhileItLivesAndTheUpdateDialogWhenDue() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertEquals("Прикрепить файл", ((Button) activity.findViewById(R.id.btn_pick_file)).getText().toString());
        assertEquals("Прикрепить изображение", ((Button) activity.findViewById(R.id.btn_pick_image)).getText().toString());
        assertNotNull((TextView) activity.findViewById(R.id.text_picked_file));
        assertEquals(1, downloadReceivers());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("version_update"));

        controller.destroy();
        assertEquals(0, downloadReceivers());

        assertTrue(start(BuildConfig.VERSION_CODE + 1).getSupportFragmentManager()
                .findFragmentByTag("version_update") instanceof VersionUpdateDialogFragment);
        assertNull(start(BuildConfig.VERSION_CODE).getSupportFragmentManager().findFragmentByTag("version_update"));
    }
}
