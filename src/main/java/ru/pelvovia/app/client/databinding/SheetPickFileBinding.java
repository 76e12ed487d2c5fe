/*
 * Binds the pick-file sheet's layout, which has no variables. The constructor looks up the four
 * buttons once and keeps them in final fields. Every binding hook is empty or answers false, so
 * nothing is ever pending, observed or rebound.
 */
package ru.pelvovia.app.client.databinding;

import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import ru.pelvovia.app.client.R;

/**
 * Binding of res/layout/sheet_pick_file.xml, written by hand in the shape Android's data binding
 * generates it (there is no Gradle in this build). The layout binds no variables.
 */
public class SheetPickFileBinding extends ViewDataBinding {

    @NonNull
    public final Button btnCancel;

    @NonNull
    public final Button btnPickFile;

    @NonNull
    public final Button btnPickPhoto;

    @NonNull
    public final Button btnTakePhoto;

    public SheetPickFileBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The 0 tells ViewDataBinding that there are no observable local fields to track.
        super(bindingComponent, root, 0);
        // findViewById returns null for an id the layout lacks, and that null would end up in a
        // field marked @NonNull. These four ids must therefore stay in sheet_pick_file.
        btnCancel = root.findViewById(R.id.btn_cancel);
        btnPickFile = root.findViewById(R.id.btn_pick_file);
        btnPickPhoto = root.findViewById(R.id.btn_pick_photo);
        btnTakePhoto = root.findViewById(R.id.btn_take_photo);
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
