/*
 * Gives every process of one app a SharedPreferences-like store whose reads and writes all run
 * inside the provider's process, reached through ObjectProvider's serialized query calls. Clients
 * get a MultiprocessSharedPreferences from getSharedPreferences. Its getters send a key and a
 * default to the URI ending in query/<spName>, and its Editor batches puts, removes and a clear
 * flag that apply sends to edit/<spName>. On the provider side, execute opens the named file in
 * MODE_PRIVATE and either reads one typed value or replays the batch.
 */
package evvirel.commons.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 使用Provider实现的多进程安全的SharedPreferences。
 * 使用方式：
 * 1、AndroidManifest添加Provider:
     <provider
        android:authorities="${applicationId}.MULTIPROCESS_PREFERENCES"
        android:multiprocess="true" android:name="evvirel.commons.util.MultiprocessPreferences" />
 * 2、代码调用：
     MultiprocessSharedPreferences mspf = MultiprocessPreferences.getSharedPreferences(this, "preferFileName");
     mspf.edit().putString("name", "hehe").apply();
 */
public final class MultiprocessPreferences extends ObjectProvider {

    /**
     * Appended to the package name to form the authority, so the manifest authority must be the
     * applicationId plus this suffix for the URIs built here to reach the provider.
     */
    public static final String AUTHORITY_SUFFIX = ".MULTIPROCESS_PREFERENCES";

    // query, edit
    private static final String ACTION_QUERY = "query";
    private static final String ACTION_EDIT = "edit";

    /**
     * Built once, on first use, from the first caller's package name, and then shared by every
     * handle and editor in the process.
     */
    private static Uri BASE_URI;

    @Override
    public Serializable execute(Uri uri, Serializable data) {
        // Calls arrive wrapped twice: the getter or apply wraps its arguments in InterSign, and
        // ObjectProvider.execute wraps that again. ObjectProvider.query removes the outer layer,
        // so this check sees the inner one.
        if (!(data instanceof InterSign)) {
            throw new UnsupportedOperationException("current Provider can only be called by MultiprocessPreferences API.");
        }
        data = ((InterSign) data).getData();
        List<String> path = uri.getPathSegments();
        // Segments come from getContentUri, action first and then the name; e.g. query/settings
        // gives action "query" and spName "settings".
        String action = path.get(0);
        String spName = path.get(1);

        Serializable result = null;
        if (action.equals(ACTION_QUERY)) {
            // For a query the array is {key, default}, and the default's runtime type picks the
            // typed getter.
            Object[] args = (Object[]) data;
            String key = (String) args[0];
            Object def = args[1];
            SharedPreferences sharedPreferences = getContext().getSharedPreferences(spName, Context.MODE_PRIVATE);
            // A null default counts as a string read, so getString(key, null) returns null for a
            // missing key. A default of any unlisted type leaves result null.
            if (def == null || def instanceof String) {
                result = sharedPreferences.getString(key, (String) def);
            } else {
                if (def instanceof Long) {
                    // E.g. getLong("n", 0) boxes 0 as a Long, so this branch returns the stored
                    // long, or 0 when the key is absent.
                    result = sharedPreferences.getLong(key, (Long) def);
                } else if (def instanceof Float) {
                    result = sharedPreferences.getFloat(key, (Float) def);
                } else if (def instanceof Boolean) {
                    result = sharedPreferences.getBoolean(key, (Boolean) def);
                } else if (def instanceof Integer) {
                    result = sharedPreferences.getInt(key, (Integer) def);
                }
            }
        } else if (action.equals(ACTION_EDIT)) {
            Object[] args = (Object[]) data;
            // For an edit the array is {clear flag, map of changes}, exactly as Editor.apply
            // builds it.
            boolean hasClear = (boolean) args[0];
            HashMap<String, Object> values = (HashMap<String, Object>) args[1];
            SharedPreferences.Editor editor = getContext().getSharedPreferences(spName, Context.MODE_PRIVATE).edit();
            // SharedPreferences applies a clear before the puts, so clear() followed by
            // putInt("a", 1) leaves only "a" in the file.
            if (hasClear) {
                editor.clear();
            }
            Set<Map.Entry<String, Object>> valueSet = values.entrySet();
            for (Map.Entry<String, Object> entry : valueSet) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Null is the marker that Editor.remove stores, and putString(key, null) stores it
                // too, so both delete the key.
                if (value == null) {
                    editor.remove(key);
                } else {
                    // A value of any type other than these five is skipped without error.
                    if (value instanceof String) {
                        editor.putString(key, (String) value);
                    } else if (value instanceof Long) {
                        editor.putLong(key, (Long) value);
                    } else if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Integer) {
                        editor.putInt(key, (Integer) value);
                    } else if (value instanceof Float) {
                        editor.putFloat(key, (Float) value);
                    }
                }
            }
            // The write is queued asynchronously in the provider's process, and no success flag
            // goes back to the client.
            editor.apply();
        }
        // Wrapped so the client getter can confirm the answer came from this provider; edit
        // replies wrap null.
        return new InterSign(result);
    }

    /**
     * Each call builds a new handle; none are cached.
     */
    public static MultiprocessSharedPreferences getSharedPreferences(Context context, String spName) {
        return new MultiprocessSharedPreferences(context, spName);
    }

    /**
     * Client handle bound to one preferences name; each getter is a blocking cross-process query
     * through ObjectProvider.execute.
     */
    public static class MultiprocessSharedPreferences {
        private Context context;
        private String spName;
        private Uri query;
        private IllegalStateException illegal; // 所有地方公用一个异常实例对象

        private MultiprocessSharedPreferences(Context context, String spName) {
            if (context == null || spName == null) {
                throw new NullPointerException();
            }
            // Names that are blank after trimming, such as "  ", are rejected; a null context or
            // name has already thrown NullPointerException.
            if (spName.trim().equals("")) {
                throw new IllegalArgumentException("spName is empty.");
            }

            // The application context is kept, so the handle does not hold on to the caller's
            // Activity.
            context = context.getApplicationContext();
            this.context = context;
            this.spName = spName;
            this.query = getContentUri(context, ACTION_QUERY, spName);

            // Built after getContentUri has run, so BASE_URI is set for the message. Every getter
            // and apply throw it when a reply lacks the InterSign wrapper.
            this.illegal = new IllegalStateException("the Provider(" + BASE_URI + ") should be '" + MultiprocessPreferences.class.getName() + "'.");
        }

        public Editor edit() {
            return new Editor(this);
        }

        public String getString(String key, String def) {
            // The default is boxed into the argument array; its type selects the read in the
            // provider, and it is what comes back when the key is absent.
            Object value = execute(context, query, new InterSign(new Serializable[] {key, def}));
            if (!(value instanceof InterSign)) {
                throw illegal;
            }
            // Removes the provider's own InterSign, leaving the value read from SharedPreferences.
            value = ((InterSign) value).getData();
            return (String) value;
        }
        public long getLong(String key, long def) {
            Object value = execute(context, query, new InterSign(new Serializable[] {key, def}));
            if (!(value instanceof InterSign)) {
                throw illegal;
            }
            value = ((InterSign) value).getData();
            return (Long) value;
        }
        public float getFloat(String key, float def) {
            Object value = execute(context, query, new InterSign(new Serializable[] {key, def}));
            if (!(value instanceof InterSign)) {
                throw illegal;
            }
            value = ((InterSign) value).getData();
            return (Float) value;
        }
        public boolean getBoolean(String key, boolean def) {
            Object value = execute(context, query, new InterSign(new Serializable[] {key, def}));
            if (!(value instanceof InterSign)) {
                throw illegal;
            }
            value = ((InterSign) value).getData();
            return (Boolean) value;
        }
        public int getInt(String key, int def) {
            Object value = execute(context, query, new InterSign(new Serializable[] {key, def}));
            if (!(value instanceof InterSign)) {
                throw illegal;
            }
            value = ((InterSign) value).getData();
            return (Integer) value;
        }
    }

    private static final Uri getContentUri(Context context, String action, String spName) {
        if (BASE_URI == null) {
            BASE_URI = Uri.parse("content://" + context.getPackageName() + AUTHORITY_SUFFIX);
        }
        return BASE_URI.buildUpon().appendPath(action).appendPath(spName).build();
    }

    /**
     * Collects changes locally; nothing reaches the provider until apply or commit.
     */
    public static class Editor {
        private MultiprocessSharedPreferences preferences;
        // 对clear进行标记，在apply或commit时进行处理。
        private boolean hasClear = false;
        // 将多次修改合并，在apply或commit时进行操作。如果value为null，将会执行remove操作
        private HashMap<String, Object> values;

        private Editor(MultiprocessSharedPreferences preferences) {
            values = new HashMap<String, Object>(8);
            this.preferences = preferences;
        }

        public void apply() {
            // The lock keeps puts from other threads from changing the map while it is serialized
            // and sent, or from being wiped by the reset that follows.
            synchronized (this) {
                Uri edit = MultiprocessPreferences.getContentUri(preferences.context, MultiprocessPreferences.ACTION_EDIT, preferences.spName);
                // The flag and the whole map travel in one call, so one SharedPreferences editor
                // in the provider applies the batch.
                Object value = execute(preferences.context, edit, new InterSign(new Serializable[] {hasClear, values}));
                if (!(value instanceof InterSign)) {
                    throw preferences.illegal;
                }
                // apply后重置修改。
                this.hasClear = false;
                // Reset only after a successful round trip; if the call throws, the pending
                // changes and the clear flag stay in the editor.
                values.clear();
            }
        }
        // 这里不是严格意义上的commit，等同于apply
        public void commit() {apply();}
        /**
         * A later put to the same key replaces the earlier one in the map, so only the last value
         * is sent.
         */
        public Editor putString(String key, String value) {
            synchronized (this) {
                values.put(key, value);
            }
            return this;
        }
        public Editor putLong(String key, long value) {
            synchronized (this) {
                values.put(key, value);
            }
            return this;
        }
        public Editor putBoolean(String key, boolean value) {
            synchronized (this) {
                values.put(key, value);
            }
            return this;
        }
        public Editor putInt(String key, int value) {
            synchronized (this) {
                values.put(key, value);
            }
            return this;
        }
        public Editor putFloat(String key, float value) {
            synchronized (this) {
                values.put(key, value);
            }
            return this;
        }
        public Editor remove(String key) {
            synchronized (this) {
                // Stored as null, which execute turns into a remove; a later put to the same key
                // overrides it.
                values.put(key, null);
            }
            return this;
        }
        public Editor clear() {
            synchronized (this) {
                // Only sets a flag; on the next apply the provider clears the file before writing
                // this batch's puts.
                hasClear = true;
            }
            return this;
        }
    }
}
