/*
 * Tests the pick-file bottom sheet end to end through MainActivity. A main-screen button opens the
 * sheet, and a sheet button starts a camera, gallery or document app. The test answers that app's
 * result as the app would, then checks that the picked file's name appears in the activity's text
 * view and that the sheet has closed. Documents, registered under ITEM's authority, serves the
 * name, type and bytes each test sets. Further tests cover rotation, a refused camera, an unnamed
 * item and an unreadable one.
 */
package ru.pelvovia.app.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.pelvovia.app.client.common.ui.files.pick.PickFileSheet;

@RunWith(RobolectricTestRunner.class)
public class PickFileSheetTest {

    /** The gallery's or the document app's side: one item, with the name and type a test gives. */
    public static class Documents extends ContentProvider {
        /**
         * Set by pick before each selection; null name is used for the unnamed case.
         */
        String name;
        String type;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query answers one row holding only DISPLAY_NAME, whatever the URI or
            // projection, so a name lookup gets whatever name holds, null included.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{name});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Returns the test's type for any URI; the unnamed test expects a .pdf extension when
            // this is application/pdf.
            return type;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * The one item URI every test uses: its authority is where Documents gets registered, and
     * every picker answer carries it as the data.
     */
    private static final Uri ITEM = Uri.parse("content://org.example.documents/1");

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Documents documents;

    @Before
    public void startMainActivity() throws ReflectiveOperationException {
        MainActivityTest.clearFileProviderCache();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Registers the provider under ITEM's authority, so the app's content resolver reaches it
        // for that URI.
        documents = Robolectric.setupContentProvider(Documents.class, ITEM.getAuthority());
    }

    private static void idle() {
        // Runs the main looper's queued work, such as fragment transactions and dismissals, so the
        // assertions see their results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PickFileSheet sheet() {
        // Finds the sheet by its "pick_file" tag; null once the sheet is dismissed, which many
        // tests assert.
        return (PickFileSheet) activity.getSupportFragmentManager().findFragmentByTag("pick_file");
    }

    /** Opens the sheet with one of MainActivity's buttons, and returns the sheet's view. */
    private View open(int mainButton) {
        activity.findViewById(mainButton).performClick();
        idle();
        // requireView throws while the sheet has no view, which is why the looper must be idled
        // first.
        return sheet().requireView();
    }

    private void click(int mainButton, int sheetButton) {
        open(mainButton).findViewById(sheetButton).performClick();
        idle();
    }

    /** Picks with the sheet's button, and returns the intent its picker app got. */
    private Intent pick(int sheetButton, String name, String type, InputStream content) {
        documents.name = name;
        documents.type = type;
        // The shadow content resolver serves this stream when ITEM is opened, so a copy receives
        // exactly these bytes or this stream's failure.
        shadowOf(activity.getContentResolver()).registerInputStream(ITEM, content);
        click(R.id.btn_attach_file, sheetButton);
        // Opens the sheet from the file button, which shows both gallery and file buttons, and
        // answers with ITEM as the picked data.
        return answer(Activity.RESULT_OK, new Intent().setData(ITEM));
    }

    /** Answers the app the sheet started, as that app would, and returns the intent it got. */
    private Intent answer(int resultCode, Intent data) {
        // Takes the intent the sheet started for a result, then delivers the answer against that
        // same request, so it reaches the callback that asked.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, resultCode, data);
        idle();
        return request;
    }

    private String shown() {
        return ((TextView) activity.findViewById(R.id.text_picked_file)).getText().toString();
    }

    /** Grants the camera permission and installs a camera app. */
    private void installCamera() {
        // Without this grant, take photo asks for the permission instead of starting a camera, as
        // closesWithAMessageWhenTheCameraIsRefused shows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Camera");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // Implicit intents started with startActivity match only activities that declare
        // CATEGORY_DEFAULT, so the capture intent resolves to this camera only with it.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);
    }

    @Test
    public void takesAPhotoIntoTheAppsPicturesFolder() {
        installCamera();
        click(R.id.btn_attach_image, R.id.btn_take_photo);
        // A camera answers with no data, so the photo's location is read from the EXTRA_OUTPUT URI
        // that the sheet put in its request.
        Uri output = answer(Activity.RESULT_OK, null).getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // The output is a content URI under the provider's "pictures" root, and its last segment
        // begins with JPEG_.
        assertTrue(output.toString().startsWith("content://ru.pelvovia.app.client.c_4022.fileprovider/pictures/JPEG_"));
        assertEquals(output.getLastPathSegment(), shown());
        // The shown name is also a file under the app's external Pictures folder, so the URI
        // points at a file that was actually created.
        assertTrue(new File(activity.getExternalFilesDir(null), "Pictures/" + shown()).exists());
        assertNull(sheet());
    }

    @Test
    public void keepsTheVariantAndTheCameraPhotoWhenTheScreenRotates() {
        installCamera();
        click(R.id.btn_attach_image, R.id.btn_take_photo);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;

        // Recreation replaces the activity, and the fragment manager restores the sheet. The
        // restored sheet must keep the image variant, which has no file button, and accept a
        // result for the request made before the rotation.
        activity = controller.recreate().get();
        assertEquals(View.GONE, sheet().requireView().findViewById(R.id.btn_pick_file).getVisibility());
        // The result for the old request is delivered to the new activity.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        idle();

        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(output.getLastPathSegment(), shown());
        assertNull(sheet());
    }

    @Test
    public void picksAnImageFromTheGallery() {
        Intent request = pick(R.id.btn_pick_photo, "cat.png", "image/png", new ByteArrayInputStream(new byte[]{1}));

        assertEquals(Intent.ACTION_PICK, request.getAction());
        // The gallery request is limited to JPEG and PNG, in that order.
        assertArrayEquals(new String[]{"image/jpeg", "image/png"}, request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertEquals("cat.png", shown());
        assertNull(sheet());
    }

    @Test
    public void picksAnyFileIntoTheCache() throws IOException {
        Intent request = pick(R.id.btn_pick_file, "report.pdf", "application/pdf", new ByteArrayInputStream("%PDF".getBytes()));

        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertTrue(request.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", request.getType());
        // The copy lands in the cache folder under its display name and holds exactly the bytes
        // that were served.
        assertEquals("%PDF", new String(Files.readAllBytes(new File(activity.getCacheDir(), "report.pdf").toPath())));
        assertEquals("report.pdf", shown());
    }

    @Test
    public void opensExpandedAndCancelsWithNothingPicked() {
        View view = open(R.id.btn_attach_file);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED,
                ((BottomSheetDialog) sheet().requireDialog()).getBehavior().getState());

        view.findViewById(R.id.btn_cancel).performClick();
        idle();
        assertNull(sheet());
        // Cancelling leaves the text empty because no file ever reached onPick.
        assertEquals("", shown());
    }

    @Test
    public void closesWithAMessageWhenTheCameraIsRefused() {
        // This test grants no camera permission, so take photo asks for it instead of starting a
        // camera.
        click(R.id.btn_attach_file, R.id.btn_take_photo);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);

        // Answers the permission request directly with PERMISSION_DENIED, as the system dialog
        // would.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("Предоставьте приложению доступ к камере и хранилищу", ShadowToast.getTextOfLatestToast());
        assertNull(sheet());
    }

    @Test
    public void theImageVariantOffersNoFile() {
        View view = open(R.id.btn_attach_image);
        assertEquals(View.GONE, view.findViewById(R.id.btn_pick_file).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.btn_take_photo).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.btn_pick_photo).getVisibility());
    }

    @Test
    public void namesAnUnnamedCopyByItsTypeAndReportsUnreadableContent() {
        pick(R.id.btn_pick_file, null, "application/pdf", new ByteArrayInputStream(new byte[]{1}));
        // With a null display name the copy is named upload_, then digits, then .pdf; passing
        // shown() as the message makes a failure report the actual name.
        assertTrue(shown(), shown().matches("upload_\\d+\\.pdf"));

        // A stream that throws on its first read; the error toast appears and the sheet closes.
        pick(R.id.btn_pick_file, "broken.pdf", "application/pdf", new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("unreadable");
            }
        });
        assertEquals("При загрузке файла произошла ошибка", ShadowToast.getTextOfLatestToast());
        assertNull(sheet());
    }

    @Test
    public void aCancelledPickHandsNothingOn() {
        click(R.id.btn_attach_file, R.id.btn_pick_file);
        // A cancelled result with no data leaves the text empty, yet still closes the sheet.
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("", shown());
        assertNull(sheet());
    }
}
