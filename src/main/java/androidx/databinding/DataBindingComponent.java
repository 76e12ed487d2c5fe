package androidx.databinding;

/**
 * Written by hand in the shape Android's data binding generates it (there is no Gradle in this
 * build): the app declares no binding adapters, so it has no members.
 */
public interface DataBindingComponent {
}
