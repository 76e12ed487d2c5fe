/*
 * Opens every bottom sheet built from this class fully expanded instead of at its peek height. It
 * sets the behavior's state on the dialog the superclass builds, before that dialog is shown.
 */
package ru.pelvovia.app.client.common.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Нижний лист, открывающийся сразу полностью развёрнутым
 */
public class ExpandedBottomSheetDialogFragment extends BottomSheetDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Setting the state here, before the first show, makes the sheet appear already expanded;
        // the picker test asserts STATE_EXPANDED right after opening.
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        return dialog;
    }
}
