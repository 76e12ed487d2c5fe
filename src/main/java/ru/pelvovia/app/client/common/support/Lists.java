package ru.pelvovia.app.client.common.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Lists {

    private Lists() {
    }

    /**
     * Unlike List.of, the list can still be added to.
     */
    @SafeVarargs
    public static <T> List<T> of(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
