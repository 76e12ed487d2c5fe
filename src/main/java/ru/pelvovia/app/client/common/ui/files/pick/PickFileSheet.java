/*
 * Bottom sheet that lets the user supply a file by taking a photo, choosing a JPEG or PNG image,
 * or choosing any openable document, and hands it to an OnFilePickListener as a local File. Each
 * button checks permissions first (storage only matters below Android Q), then either requests
 * them through a launcher whose callback continues the action or launches the matching intent
 * directly. Photo results are reported as the file created before the camera started; gallery and
 * document results are content URIs that doFileSelect copies into the cache directory. Each result
 * handler and each error message dismisses the sheet.
 */
package ru.pelvovia.app.client.common.ui.files.pick;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;

import ru.pelvovia.app.client.BuildConfig;
import ru.pelvovia.app.client.R;
import ru.pelvovia.app.client.common.support.Lists;
import ru.pelvovia.app.client.common.support.PathUtil;
import ru.pelvovia.app.client.common.ui.ExpandedBottomSheetDialogFragment;
import ru.pelvovia.app.client.common.ui.PermissionUtils;
import ru.pelvovia.app.client.common.ui.files.pick.enums.FilePickVariant;
import ru.pelvovia.app.client.common.ui.files.pick.interfaces.OnFilePickListener;
import ru.pelvovia.app.client.databinding.SheetPickFileBinding;

/**
 * Нижний лист, открыватель для выбора файла
 */
public class PickFileSheet extends ExpandedBottomSheetDialogFragment {

    /**
     * Timestamp for camera file names: an eight-digit date, an underscore and a six-digit 24-hour
     * time, so names sort by capture time.
     */
    protected static final SimpleDateFormat fileOutputDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

    /**
     * Bundle keys for the state that the no-argument constructor cannot supply after recreation.
     */
    private static final String STATE_VARIANT = "variant";
    private static final String STATE_CAMERA_PICTURE_PATH = "camera_picture_path";

    protected SheetPickFileBinding binding;
    /**
     * Absolute path of the file the camera writes into; set by createImageFile before the camera
     * starts and saved across recreation, since the camera result does not carry it.
     */
    protected String cameraPicturePath;

    /**
     * Receives each picked File; set by the two-argument constructor, or after recreation only
     * when the host activity implements the interface.
     */
    protected OnFilePickListener pickListener;

    /**
     * PICK_IMAGE hides the any-file button; any other value leaves the button as the layout
     * defines it.
     */
    protected FilePickVariant variant;

    /**
     * One permission launcher per button; each callback continues to that button's action once the
     * permissions are granted.
     */
    private ActivityResultLauncher<String[]> permissionCameraRequest;
    private ActivityResultLauncher<String[]> permissionGalleryRequest;
    private ActivityResultLauncher<String[]> permissionStorageRequest;
    /**
     * The camera result goes to handleTakePhotoActivityResult; the storage and gallery results
     * share handleTakeFileActivityResult because both return a content URI.
     */
    private ActivityResultLauncher<Intent> cameraRequestContract;
    private ActivityResultLauncher<Intent> storageRequestContract;
    private ActivityResultLauncher<Intent> galleryRequestContract;

    /**
     * Used by the framework to recreate the sheet; onCreate restores the variant and the camera
     * path, and takes the host activity as the listener when it is one.
     */
    public PickFileSheet() {
    }

    /**
     * The listener is held only in a field, which is lost on recreation; onCreate restores what it
     * can from the saved state and the host activity.
     */
    public PickFileSheet(FilePickVariant variant, OnFilePickListener pickListener) {
        this.variant = variant;
        this.pickListener = pickListener;
    }

    /**
     * Shows a new sheet with the tag "pick_file" on the given fragment manager.
     */
    public static void open(FragmentManager fragmentManager, FilePickVariant variant, OnFilePickListener pickListener) {
        PickFileSheet pickDialog = new PickFileSheet(variant, pickListener);
        pickDialog.show(fragmentManager, "pick_file");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only on recreation, when the fields set by the constructor are empty.
        if (savedInstanceState != null) {
            variant = (FilePickVariant) savedInstanceState.getSerializable(STATE_VARIANT);
            cameraPicturePath = savedInstanceState.getString(STATE_CAMERA_PICTURE_PATH);
            if (getActivity() instanceof OnFilePickListener) {
                pickListener = (OnFilePickListener) getActivity();
            }
        }

        // Launchers must be registered before the fragment is started, so all six are created here
        // rather than inside the click handlers.
        permissionCameraRequest = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                grantResults -> {
                    // Below Q the request may include WRITE_EXTERNAL_STORAGE, so every requested
                    // permission must be granted; from Q on only CAMERA is looked at.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        if (!grantResults.containsValue(false)) {
                            takePhoto();
                        } else {
                            showErrorMessage("Предоставьте приложению доступ к камере и хранилищу");
                        }
                    } else {
                        // get returns null when CAMERA is missing from the result, which counts as
                        // denied.
                        Boolean granted = grantResults.get(Manifest.permission.CAMERA);
                        if (granted != null && granted) {
                            takePhoto();
                        } else {
                            showErrorMessage("Предоставьте приложению доступ к камере и хранилищу");
                        }
                    }
                });

        permissionGalleryRequest = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                grantResults -> {
                    // containsValue(false) is true when at least one permission was denied; an
                    // empty result map counts as granted.
                    if (!grantResults.containsValue(false)) {
                        pickImage();
                    } else {
                        showErrorMessage("Предоставьте приложению доступ к хранилищу");
                    }
                });

        permissionStorageRequest = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                grantResults -> {
                    if (!grantResults.containsValue(false)) {
                        pickFile();
                    } else {
                        showErrorMessage("Предоставьте приложению доступ к хранилищу");
                    }
                });

        cameraRequestContract = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleTakePhotoActivityResult);

        storageRequestContract = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleTakeFileActivityResult);

        galleryRequestContract = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleTakeFileActivityResult);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_VARIANT, variant);
        outState.putString(STATE_CAMERA_PICTURE_PATH, cameraPicturePath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        binding = DataBindingUtil.inflate(inflater, R.layout.sheet_pick_file, container, false);

        binding.btnCancel.setOnClickListener(view -> dismiss());

        if (variant == FilePickVariant.PICK_IMAGE) {
            binding.btnPickFile.setVisibility(View.GONE);
        }

        binding.btnTakePhoto.setOnClickListener(new OnTakePhotoClickListener());
        binding.btnPickPhoto.setOnClickListener(new OnPickPhotoClickListener());
        binding.btnPickFile.setOnClickListener(new OnPickFileClickListener());

        return binding.getRoot();
    }

    /**
     * On RESULT_OK the camera has written into the file at cameraPicturePath; on cancel nothing is
     * reported to the listener.
     */
    private void handleTakePhotoActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            pickListener.onPick(new File(cameraPicturePath));
        }
        dismiss();
    }

    /**
     * A missing result intent or URI just dismisses the sheet without calling the listener.
     */
    private void handleTakeFileActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent resultData = result.getData();
            if (resultData != null) {
                Uri selected = resultData.getData();
                if (selected != null) {
                    doFileSelect(selected);
                }
            }
        }
        dismiss();
    }

    /**
     * Copies the chosen content into the app's cache directory, so the listener always gets an
     * ordinary File whichever provider served the URI.
     */
    private void doFileSelect(Uri selected) {
        if (selected != null) {
            Context context = requireContext();
            File cacheDir = context.getCacheDir();
            try {
                ContentResolver contentResolver = context.getContentResolver();
                String mimeType = contentResolver.getType(selected);
                String filename = PathUtil.getFilename(context, selected);
                InputStream inputStream = contentResolver.openInputStream(selected);
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

                File file;
                // With a display name the copy keeps that name, replacing any cache file of the
                // same name; without one, createTempFile makes a unique "upload_" name ending in
                // the extension mapped from the MIME type.
                if (filename != null) {
                    // only the last path segment, so the copy stays inside the cache directory
                    file = new File(cacheDir, new File(filename).getName());
                } else {
                    file = File.createTempFile("upload_", "." + extension, cacheDir);
                }
                file.deleteOnExit();

                if (inputStream != null) {
                    // The resource list closes both streams even if the copy throws; when
                    // openInputStream returns null no copy is made, but the file is still passed
                    // to the listener.
                    try (inputStream; FileOutputStream outputStream = new FileOutputStream(file)) {
                        IOUtils.copy(inputStream, outputStream);
                    }
                }

                pickListener.onPick(file);
            } catch (Exception e) {
                e.printStackTrace();
                showErrorMessage("При загрузке файла произошла ошибка");
            }
            dismiss();
        }
    }

    /**
     * createTempFile inserts a unique part between prefix and suffix, giving
     * "JPEG_<stamp>_<digits>.jpg" in the app-specific Pictures directory.
     */
    private File createImageFile() throws IOException {
        String timeStamp = fileOutputDateFormat.format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Recorded here because the camera's result does not say where the image went.
        cameraPicturePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Proceeds only when some app can handle image capture and the file was created; otherwise
     * nothing happens and the sheet stays open.
     */
    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ignored) {
            }
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(
                        requireContext(),
                        BuildConfig.APPLICATION_ID + ".fileprovider",
                        photoFile);
                // EXTRA_OUTPUT makes the camera write the full image to the FileProvider URI
                // instead of returning a thumbnail.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                cameraRequestContract.launch(takePictureIntent);
            }
        }
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // EXTRA_MIME_TYPES narrows the broad image type to JPEG and PNG where the picker honours
        // it.
        String[] mimeTypes = {"image/jpeg", "image/png"};
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        galleryRequestContract.launch(intent);
    }

    private void pickFile() {
        // CATEGORY_OPENABLE limits the choice to URIs that openInputStream can read; the type
        // filter accepts anything.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        storageRequestContract.launch(intent);
    }

    /**
     * Each permission denial and each copy failure ends here, so the sheet closes after showing
     * the message.
     */
    private void showErrorMessage(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
        dismiss();
    }

    private class OnTakePhotoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Asks for CAMERA, and below Q also for storage write when it is not granted, in one
            // request; if CAMERA is already held the photo starts at once even when storage is
            // denied.
            if (PermissionUtils.denied(requireContext(), Manifest.permission.CAMERA)) {

                List<String> permissions = Lists.of(Manifest.permission.CAMERA);

                if (PermissionUtils.denied(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                permissionCameraRequest.launch(permissions.toArray(new String[0]));
            } else {
                takePhoto();
            }
        }
    }

    private class OnPickPhotoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // From Q on storage permission is never requested and the picker opens directly; below
            // Q it is requested only while denied.
            if (PermissionUtils.denied(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                permissionGalleryRequest.launch(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            } else {
                pickImage();
            }
        }
    }

    private class OnPickFileClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Same rule as the gallery button, leading to the document picker instead.
            if (PermissionUtils.denied(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                permissionStorageRequest.launch(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            } else {
                pickFile();
            }
        }
    }
}
