package androidx.databinding;

import android.view.View;

import ru.pelvovia.app.client.R;
import ru.pelvovia.app.client.databinding.SheetPickFileBinding;

/**
 * The mapper that DataBindingUtil instantiates, written by hand in the shape Android's data binding
 * generates it (there is no Gradle in this build): it maps the app's one bound layout to its binding.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        return layoutId == R.layout.sheet_pick_file ? new SheetPickFileBinding(component, view) : null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
