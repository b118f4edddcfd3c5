package evvirel.commons;

import java.lang.reflect.Field;

/** Robolectric keeps static state between tests; this clears the library's singletons. */
public final class Statics {

    private Statics() {}

    public static void clear(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            // The receiver is null because the field is static; an instance field would throw
            // here.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            // Turns a renamed or missing field into a test failure.
            throw new AssertionError(e);
        }
    }
}
