/*
 * Tests the forced-update dialog that MainActivity shows when the required version is above the
 * build's. The message must name both versions, and Update opens a store page chosen by the
 * installer and by whether any app handles market links. The dialog must stay a single dialog
 * across rotation and must not give way to back or an outside touch. Helpers start the activity
 * with version 300 and find the dialog by its "version_update" tag.
 */
package ru.pelvovia.app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelvovia.app.client.common.ui.update.VersionUpdateDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdateDialogFragmentTest {

    /**
     * Shared by the tests, which set the installer and read the activities started through it.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    /** Starts MainActivity with version 300 required and returns the update dialog it shows. */
    private static AlertDialog updateDialog() {
        return updateDialog(MainActivityTest.start(300));
    }

    private static AlertDialog updateDialog(MainActivity activity) {
        // requireDialog throws when the fragment has no dialog, so a missing dialog fails the test
        // at once instead of later.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("version_update")).requireDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks "Обновить" and returns the address of the page opened. */
    private String update() {
        AlertDialog dialog = updateDialog();
        assertEquals("Обновить", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the click before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The page's address is the data of the next activity the application started.
        return shadowOf(application).getNextStartedActivity().getDataString();
    }

    @Test
    public void namesBothVersionsAndOpensTheMarketOnUpdate() {
        // 300 is the required version passed in, and the second number is the running build's
        // version.
        assertEquals("Чтобы продолжить пользоваться приложением, нужно его обновить до версии 300 (текущая 216)",
                message(updateDialog()));

        assertEquals("market://details?id=ru.pelvovia.app.client.c_4022", update());
    }

    @Test
    public void sendsAppGalleryInstallsToAppGallery() {
        // With this installer package name set, Update leaves market links aside and opens that
        // store's own web address.
        application.getPackageManager().setInstallerPackageName(application.getPackageName(), "com.huawei.appmarket");
        assertEquals("https://appgallery.cloud.huawei.com/marketshare/app/C103511465", update());
    }

    @Test
    public void opensThePlayWebPageWhenNoAppTakesMarketLinks() {
        // checkActivities(true) makes a start fail when nothing resolves the intent. Only an https
        // browser is installed, so the market link cannot open and the store's web page opens
        // instead.
        shadowOf(application).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(browser, web);

        assertEquals("https://play.google.com/store/apps/details?id=ru.pelvovia.app.client.c_4022", update());
    }

    @Test
    public void staysOneDialogWithTheSameVersionWhenTheScreenRotates() {
        // Recreation runs onCreate again with saved state, so MainActivity does not show a second
        // dialog and the restored one remains.
        MainActivity activity = MainActivityTest.launch(300).recreate().get();

        // Exactly one instance is expected; a second show during recreation would make this two.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof VersionUpdateDialogFragment).count());
        // The restored fragment still carries 300, so the required version survives recreation.
        assertTrue(message(updateDialog(activity)).contains("до версии 300 (текущая 216)"));
    }

    @Test
    public void cannotBeCancelledByBackOrATouchOutside() {
        AlertDialog dialog = updateDialog();
        // A touch outside the dialog must not cancel it.
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());

        // Back is pressed and the looper idled; the dialog still showing proves back does not
        // cancel it.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
    }
}
