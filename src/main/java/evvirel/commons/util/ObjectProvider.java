/*
 * Turns a ContentProvider into a cross-process method call. The static execute serializes an
 * argument wrapped in InterSign, Base64-encodes it into the first selection argument of a query,
 * and reads the reply back from a one-cell cursor. On the provider side, query decodes the
 * argument, lets only a limited set of classes load, passes the unwrapped data to the subclass's
 * execute, and serializes the result the same way. Every other ContentProvider operation throws
 * one shared UnsupportedOperationException. Client-side failures carry a bracketed code that tells
 * which check failed.
 */
package evvirel.commons.util;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;

/**
 * 使用ContentProvider实现自定义函数调用，自动处理数据的序列化和反序列化。
 * 子类实现execute(Uri uri, Serializable data)方法。
 * 参数只能由java.lang、java.util中的类型以及该Provider所在包中的类型组成，其余类型会被服务端拒绝。
 * 如果需要返回大批量的数据，建议使用FileProvider。
 * 原理：客户端序列化调用函数，调用该Provider的query函数，服务端接受到参数后，调用execute函数，返回的结果也走同样的流程来传递。
 *      由于ContentProvider的query只能返回Cursor，这里将结果传递走DEFAULT列，填充成一行数据。
 */
public abstract class ObjectProvider extends ContentProvider {

    // 返回Cursor的列名
    private final static String DEFAULT = "DEFAULT";
    // 所有不支持的操作都抛出该异常
    private UnsupportedOperationException unsupported = new UnsupportedOperationException(
            "current Provider can only be called by " + ObjectProvider.class.getSimpleName() + " API.");

    @Override
    public boolean onCreate() {
        // No setup is needed; returning true reports the provider as loaded.
        return true;
    }

    @Override
    public final String getType(Uri uri) {
        // E.g. authority x.y gives vnd.android.cursor.item/vnd.x.y.item; the method is final, so
        // subclasses keep this form.
        return "vnd.android.cursor.item/vnd." + uri.getAuthority() + ".item";
    }

    /**
     * Delete, insert and update are not part of this protocol, and all three are final.
     */
    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        throw unsupported;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        throw unsupported;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection,
                            String[] selectionArgs) {
        throw unsupported;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder,
                              CancellationSignal cancellationSignal) {
        // Forwards to ContentProvider's default, which calls the five-argument query below, so
        // both entry points share one path.
        return super.query(uri, projection, selection, selectionArgs, sortOrder,
                cancellationSignal);
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
        // Only the first selection argument carries the call; when it is missing or null, control
        // falls through to the unsupported exception at the end.
        if (selectionArgs != null && selectionArgs.length > 0 && selectionArgs[0] != null) {
            // ************************** 解析序列化数据 开始 ********************************
            byte[] data = Base64.decode(selectionArgs[0]);
            Object dObject = null;
            try {
                // An anonymous stream whose resolveClass checks each class name found in the data
                // before that class is loaded.
                ObjectInputStream dataStream = new ObjectInputStream(new ByteArrayInputStream(data)) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Only InterSign, java.lang and java.util types, and types in this provider's own
                        // package are read; no other class from the caller is built here.
                        String name = desc.getName().replaceFirst("^\\[+L?", "").replace(";", "");
                        // Array descriptors are stripped first: "[Ljava.lang.String;" becomes
                        // "java.lang.String" with package "java.lang". A name with no dot gets an
                        // empty package.
                        String pkg = name.substring(0, Math.max(name.lastIndexOf('.'), 0));
                        String own = ObjectProvider.this.getClass().getName();
                        // Allowed: one-letter names left by primitive arrays such as "[J",
                        // InterSign, Serializable, java.lang, java.util and its subpackages, and
                        // the exact package of the concrete subclass. Any other class stops the
                        // read.
                        if (name.length() > 1 && !name.equals(InterSign.class.getName()) && !name.equals(Serializable.class.getName())
                                && !pkg.equals("java.lang") && !(pkg + ".").startsWith("java.util.")
                                && !pkg.equals(own.substring(0, Math.max(own.lastIndexOf('.'), 0)))) {
                            throw unsupported;
                        }
                        return super.resolveClass(desc);
                    }
                };
                // The class checks run inside this call, before any object of a sent type is
                // built.
                dObject = dataStream.readObject();
            } catch (OptionalDataException e) {
                // Bytes that do not form a serialized object are reported as an unsupported call
                // rather than an internal error.
                throw unsupported;
            } catch (StreamCorruptedException e) {
                throw unsupported;
            } catch (IOException e) { // 这里如果发生异常说明是代码上的问题
                // Other I/O failures, such as an InterSign version mismatch, become unchecked
                // exceptions.
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            // Only an InterSign at the top level is accepted, so a plain object sent some other
            // way is refused.
            if (!(dObject instanceof InterSign)) {
                throw unsupported;
            }
            InterSign dataObj = (InterSign) dObject;
            // ************************** 解析序列化数据 结束 ********************************
            Serializable val = execute(uri, dataObj.getData());
            // The reply is one row in a single DEFAULT column that holds the serialized bytes.
            MatrixCursor cursor = new MatrixCursor(new String[] {DEFAULT});
            ByteArrayOutputStream valObject = new ByteArrayOutputStream();
            try {
                ObjectOutputStream valStream = new ObjectOutputStream(valObject);
                // Wrapped again so the client can tell a reply from this protocol apart from any
                // other blob.
                valStream.writeObject(new InterSign(val));
            } catch (IOException e) { // 这里如果发生异常说明是代码上的问题
                throw new RuntimeException(e);
            }
            cursor.newRow().add(valObject.toByteArray());
            return cursor;
        }
        throw unsupported;
    }

    /**
     * 服务端执行调用，根据uri和data决定具体操作
     */
    public abstract Serializable execute(Uri uri, Serializable data);

    /**
     * 调用Provider上指定的函数
     * @param context Context
     * @param uri 服务端ObjectProvider的URI
     * @param data 函数的参数，会被序列化传递给服务端
     * @return 服务端函数的返回值
     */
    public static Serializable execute(Context context, Uri uri, Serializable data) {
        // ************************** 序列化数据 开始 **************************
        ByteArrayOutputStream dataObject = new ByteArrayOutputStream();
        try {
            ObjectOutputStream dataStream = new ObjectOutputStream(dataObject);
            // The argument is wrapped so the provider can refuse any stream whose top object is
            // not an InterSign.
            dataStream.writeObject(new InterSign(data));
        } catch (IOException e) { // 这里如果发生异常说明是代码上的问题
            throw new RuntimeException(e);
        }
        // Base64 text lets the bytes travel in a String selection argument.
        String dataStr = Base64.encode(dataObject.toByteArray());
        // ************************** 序列化数据 结束 **************************
        ContentResolver resolver = context.getContentResolver();
        // A synchronous call into the provider's process, which may be this one.
        Cursor cursor = resolver.query(uri, null, null, new String[] {dataStr}, null);
        try {
            Object valObject;
            String uriEDesc = "the uri should assign to a Provider which extends " + ObjectProvider.class.getSimpleName();
            // A null cursor is reported as RemoteTooLargeOrConfigException; the message codes
            // below cover the other reply shapes.
            if (cursor == null) {
                // 远程抛出异常
                throw new RemoteTooLargeOrConfigException();
            } else if (cursor.moveToFirst()) {
                // No rows gives code 1; a row with no columns falls through to code 2.
                if (cursor.getColumnCount() > 0) {
                    byte[] val = cursor.getBlob(0);
                    // A null cell gives code 3.
                    if (val != null) {
                        // ************************** 反序列化操作 开始 **************************
                        try {
                            // The client reads with a plain stream and no class filter.
                            ObjectInputStream valStream = new ObjectInputStream(new ByteArrayInputStream(val));
                            valObject = valStream.readObject();
                        } catch (OptionalDataException e) { // 用户配置错Uri
                            throw new IllegalArgumentException(uriEDesc + "[4].", e);
                        } catch (StreamCorruptedException e) { // 用户配置错Uri
                            throw new IllegalArgumentException(uriEDesc + "[5].", e);
                        } catch (IOException e) { // 这里如果发生异常说明是代码上的问题
                            throw new RuntimeException(e);
                        } catch (ClassNotFoundException e) { // 这里如果发生异常说明是代码上的问题
                            throw new RuntimeException(e);
                        }
                        // ************************** 反序列化操作 结束 **************************
                        if (!(valObject instanceof InterSign)) {
                            throw new IllegalArgumentException(uriEDesc + "[6].");
                        }
                        // Removes the protocol layer; for MultiprocessPreferences the result is
                        // itself an InterSign, which its getters unwrap.
                        return ((InterSign) valObject).getData();
                    }
                    throw new IllegalArgumentException(uriEDesc + "[3].");
                }
            } else {
                throw new IllegalArgumentException(uriEDesc + "[1].");
            }
            throw new IllegalArgumentException(uriEDesc + "[2].");
        } finally {
            // Runs on every path, including each exception thrown above.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Unchecked, so callers need no throws clause; it carries no message.
     */
    public static class RemoteTooLargeOrConfigException extends RuntimeException {}

    /**
     * 内部使用的类，对传递的数据进行封装，使用serialVersionUID值来判断数据源和当前版本差距
     * 该类包可见
     */
    static class InterSign implements Serializable {
        /**
         * Both sides must load InterSign with this value, or reading the stream fails.
         */
        private static final long serialVersionUID = 1L;

        private Serializable data;

        /**
         * The wrapped data may be null, as it is for edit replies.
         */
        public InterSign(Serializable data) {this.data = data;}

        public Serializable getData() {return data;}
    }
}
