/*
 * Tests, under Robolectric, two helpers that work through content providers registered under test
 * authorities. ObjectProvider.execute must send a Serializable to the provider's execute and
 * return its reply. It must also reject plain CRUD calls, a value type it does not carry, a
 * provider of another kind and an authority with no provider. MultiprocessPreferences must read
 * and write, through its own provider, the app's ordinary shared preferences of the same name.
 */
package evvirel.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    /**
     * Replies with the URI's last segment, a colon and twice the Integer it is sent, so /twice
     * with 21 gives "twice:42"; data that is not an Integer would throw ClassCastException at the
     * cast.
     */
    public static class Doubler extends ObjectProvider {
        @Override
        public Serializable execute(Uri uri, Serializable data) {
            return uri.getLastPathSegment() + ":" + (Integer) data * 2;
        }
    }

    /**
     * Is a bare ContentProvider, not an ObjectProvider, so that execute can be shown to refuse an
     * authority served by some other kind of provider.
     */
    public static class Plain extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return new MatrixCursor(new String[] {"x"});
        }

        @Override
        public String getType(Uri uri) {
            return null;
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

    @Test
    public void objectProviderCallsAcrossTheResolver() {
        Context context = RuntimeEnvironment.getApplication();
        // Registration binds each class to its authority in Robolectric's resolver; the URIs below
        // reach a provider only through these exact authorities.
        Robolectric.setupContentProvider(Doubler.class, "evvirel.test.doubler");
        Robolectric.setupContentProvider(Plain.class, "evvirel.test.plain");
        Uri uri = Uri.parse("content://evvirel.test.doubler/twice");
        assertEquals("twice:42", ObjectProvider.execute(context, uri, 21));

        ContentResolver resolver = context.getContentResolver();
        // The four standard resolver operations on the ObjectProvider's authority must each throw
        // UnsupportedOperationException. The AssertionError from fail() is not caught, so any call
        // that returns normally fails the test.
        Runnable[] refused = {
            () -> resolver.insert(uri, new ContentValues()),
            () -> resolver.update(uri, new ContentValues(), null, null),
            () -> resolver.delete(uri, null, null),
            () -> resolver.query(uri, null, null, null, null),
        };
        for (Runnable call : refused) {
            try {
                call.run();
                fail();
            } catch (UnsupportedOperationException expected) {
            }
        }
        try {
            // Although java.net.URI is Serializable, the test requires execute to refuse this
            // value with UnsupportedOperationException.
            ObjectProvider.execute(context, uri, java.net.URI.create("content://x"));
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            // The plain provider is registered, yet execute must reject it with
            // IllegalArgumentException.
            ObjectProvider.execute(context, Uri.parse("content://evvirel.test.plain/x"), 1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Nothing is registered for this authority, and this case expects the helper's own
            // exception type.
            ObjectProvider.execute(context, Uri.parse("content://evvirel.test.none/x"), 1);
            fail();
        } catch (ObjectProvider.RemoteTooLargeOrConfigException expected) {
        }
    }

    @Test
    public void multiprocessPreferencesReadAndWriteThroughTheProvider() {
        Context context = RuntimeEnvironment.getApplication();
        // The authority must be the package name plus AUTHORITY_SUFFIX, or getSharedPreferences
        // would reach no provider.
        Robolectric.setupContentProvider(MultiprocessPreferences.class, context.getPackageName() + MultiprocessPreferences.AUTHORITY_SUFFIX);
        MultiprocessPreferences.MultiprocessSharedPreferences preferences = MultiprocessPreferences.getSharedPreferences(context, "settings");
        // The reads just after this line expect every value at once, so apply must have written
        // through the provider before it returns.
        preferences.edit().putString("s", "v").putLong("l", 5L).putBoolean("b", true).putInt("i", 3).putFloat("f", 1.5f).apply();
        assertEquals("v", preferences.getString("s", null));
        assertEquals(5L, preferences.getLong("l", 0));
        assertTrue(preferences.getBoolean("b", false));
        assertEquals(3, preferences.getInt("i", 0));
        assertEquals(1.5f, preferences.getFloat("f", 0), 0);
        // Reading the same name straight from Context shows the provider stores into the ordinary
        // preferences file, not a separate one.
        assertEquals("v", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("s", null));
        assertEquals(9, preferences.getInt("absent", 9));

        preferences.edit().remove("s").apply();
        assertEquals("d", preferences.getString("s", "d"));
        // Only i=4 survives, so clear takes effect before the puts of the same edit, as it does on
        // a standard Android Editor.
        preferences.edit().clear().putInt("i", 4).apply();
        assertFalse(preferences.getBoolean("b", false));
        assertEquals(4, preferences.getInt("i", 0));
        try {
            // A name made only of whitespace must be refused with IllegalArgumentException.
            MultiprocessPreferences.getSharedPreferences(context, " ");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
