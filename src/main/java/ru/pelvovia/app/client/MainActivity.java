package ru.pelvovia.app.client;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import ru.pelvovia.app.client.common.OpenAfterDownloadReceiver;
import ru.pelvovia.app.client.common.ui.files.pick.PickFileSheet;
import ru.pelvovia.app.client.common.ui.files.pick.enums.FilePickVariant;
import ru.pelvovia.app.client.common.ui.files.pick.interfaces.OnFilePickListener;
import ru.pelvovia.app.client.common.ui.update.VersionUpdateDialogFragment;

/**
 * Главный экран: выбор файла или изображения, открытие скачанных файлов, обязательное обновление
 */
public class MainActivity extends AppCompatActivity implements OnFilePickListener {

    /**
     * A long extra: the version code the app must have at least; above this build's it forces the
     * update dialog.
     */
    public static final String EXTRA_REQUIRED_VERSION = "required_version";

    private BroadcastReceiver downloadReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        downloadReceiver = OpenAfterDownloadReceiver.register(this);

        findViewById(R.id.btn_attach_file).setOnClickListener(view ->
                PickFileSheet.open(getSupportFragmentManager(), FilePickVariant.PICK_FILE, this));
        findViewById(R.id.btn_attach_image).setOnClickListener(view ->
                PickFileSheet.open(getSupportFragmentManager(), FilePickVariant.PICK_IMAGE, this));

        // On recreation the fragment manager restores a dialog that is already shown.
        long requiredVersion = getIntent().getLongExtra(EXTRA_REQUIRED_VERSION, 0);
        if (savedInstanceState == null && requiredVersion > BuildConfig.VERSION_CODE) {
            new VersionUpdateDialogFragment(requiredVersion).show(getSupportFragmentManager(), "version_update");
        }
    }

    /**
     * The activity, not a view it holds, is the sheet's listener, so a sheet recreated after a
     * rotation reaches the new screen.
     */
    @Override
    public void onPick(File file) {
        ((TextView) findViewById(R.id.text_picked_file)).setText(file.getName());
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }
}
