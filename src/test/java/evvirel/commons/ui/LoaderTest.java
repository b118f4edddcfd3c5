/*
 * Drives a BaseAsyncLoader subclass through a LoaderManager inside a Robolectric FragmentActivity.
 * It checks how first loads, refreshes, progress, failures, superseded requests, stop and start,
 * and destruction interact. TextLoader records each AsyncCallback handed to loadAsync, and the
 * test completes those callbacks by hand through last(), so results arrive in the order the test
 * calls them. Callbacks turns every delivered result into a string such as "success:a:false", so
 * whole sequences can be compared at once.
 */
package evvirel.commons.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {

    /**
     * Records every request instead of doing work: each loadAsync call appends its callback and
     * refresh flag, cancelAsync counts, and onReleaseData keeps every value the loader lets go of,
     * in order.
     */
    static class TextLoader extends BaseAsyncLoader<String> {
        final List<AsyncCallback> callbacks = new ArrayList<>();
        final List<Boolean> refreshes = new ArrayList<>();
        final List<String> released = new ArrayList<>();
        int cancels;
        /**
         * When set, loadAsync completes inside the call itself, which lets the test check a load
         * that finishes before forceLoad returns.
         */
        String cached;

        TextLoader(Context context) {
            super(context, true);
        }

        @Override
        protected void loadAsync(boolean isRefresh, AsyncCallback callback) {
            callbacks.add(callback);
            refreshes.add(isRefresh);
            if (cached != null) callback.onSuccess(cached);
        }

        @Override
        protected void cancelAsync() {
            cancels++;
        }

        @Override
        protected void onReleaseData(String data) {
            released.add(data);
        }

        /**
         * Newest callback only; throws IndexOutOfBoundsException if no load has started yet.
         */
        AsyncCallback last() {
            return callbacks.get(callbacks.size() - 1);
        }
    }

    static class Callbacks extends BaseLoaderCallbacks<String> {
        final List<String> events = new ArrayList<>();
        TextLoader loader;

        /**
         * Returns the prebuilt loader so the test keeps a handle on the exact instance the
         * LoaderManager uses.
         */
        @Override
        public Loader<LoaderResult<String>> onCreateLoader(int id, Bundle args) {
            return loader;
        }

        @Override
        protected void onLoadSuccess(Loader<LoaderResult<String>> loader, String data, boolean isRefresh) {
            events.add("success:" + data + ":" + isRefresh);
        }

        @Override
        protected void onLoadFailure(Loader<LoaderResult<String>> loader, Exception error, boolean isRefresh) {
            events.add("failure:" + error.getMessage() + ":" + isRefresh);
        }

        @Override
        protected void onProgressUpdate(Loader<LoaderResult<String>> loader, Object progress, boolean isRefresh) {
            events.add("progress:" + progress + ":" + isRefresh);
        }
    }

    @Test
    public void loaderLoadsRefreshesFailsAndReleases() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        Callbacks callbacks = new Callbacks();
        TextLoader loader = callbacks.loader = new TextLoader(activity);
        LoaderManager.getInstance(activity).initLoader(0, null, callbacks);
        // initLoader starts exactly one load, and it is not flagged as a refresh.
        assertEquals(Arrays.asList(false), loader.refreshes);
        loader.last().onSuccess("a");

        loader.forceRefresh();
        loader.last().onProgress(50);
        // A failed refresh is reported with its flag true but does not replace the held data, so
        // mResult still carries "a".
        loader.last().onFailure(new Exception("offline"));
        assertEquals(Arrays.asList("success:a:false", "progress:50:true", "failure:offline:true"), callbacks.events);
        assertEquals("a", loader.mResult.mData);

        callbacks.events.clear();
        loader.forceLoad();
        // Kept so that it can be answered after forceRefresh has replaced it with a newer request.
        BaseAsyncLoader<String>.AsyncCallback superseded = loader.last();
        loader.forceRefresh();
        // The superseded success and failure raise no events, yet "stale" is still handed to
        // onReleaseData; "a" is released when "b" replaces it.
        superseded.onSuccess("stale");
        superseded.onFailure(new Exception("stale"));
        loader.last().onSuccess("b");
        assertEquals(Arrays.asList("success:b:true"), callbacks.events);
        assertEquals(Arrays.asList("stale", "a"), loader.released);

        callbacks.events.clear();
        loader.forceRefresh();
        int cancels = loader.cancels;
        // Stopping during a refresh cancels the running request exactly once.
        controller.pause().stop();
        assertEquals(cancels + 1, loader.cancels);
        // On start the held "b" is delivered again with isRefresh false, and a new request is
        // issued as a refresh, so the loader reports refreshing.
        controller.start();
        assertEquals(Arrays.asList("success:b:false"), callbacks.events);
        assertEquals(true, loader.refreshes.get(loader.refreshes.size() - 1));
        assertTrue(loader.isRefreshing());

        loader.cached = "c";
        loader.forceLoad();
        // cached makes the load complete synchronously, so isLoading is already false when
        // forceLoad returns.
        assertFalse(loader.isLoading());
        assertEquals("success:c:false", callbacks.events.get(callbacks.events.size() - 1));

        LoaderManager.getInstance(activity).destroyLoader(0);
        // By the time the loader is destroyed, every value it held has been released, in arrival
        // order.
        assertEquals(Arrays.asList("stale", "a", "b", "c"), loader.released);
        try {
            // A null error is rejected with NullPointerException, even after destruction.
            loader.last().onFailure(null);
            fail();
        } catch (NullPointerException expected) {
        }
    }
}
