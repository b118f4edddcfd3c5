/*
 * Drives a fragment page whose loading, content, empty and error states come from a
 * UILoadingConfig under Robolectric, and checks which loads the config is asked for and which view
 * it shows. Each test builds a Config and stores it in the static ConfigPage.next, so the page's
 * onCreateView hands it to createLoadingConfigView. It then adds the page to an activity. Config
 * records every requested load type and keeps the newest AsyncProxy. The tests finish or fail that
 * load through complete and fail, which also idle the main looper before the assertions run.
 */
package evvirel.commons.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import evvirel.commons.R;
import evvirel.commons.ui.GenericFragmentActivity;
import evvirel.commons.ui.LoadingView;
import evvirel.commons.ui.UILoadingConfig;
import evvirel.commons.ui.UILoadingConfig.CompletedType;
import evvirel.commons.ui.UILoadingConfig.LoadingType;
import evvirel.commons.ui.UILoadingConfig.ViewType;
import evvirel.commons.ui.recyclerview.RecyclerAdapter;
import evvirel.commons.ui.recyclerview.RecyclerDataProcessor;

@RunWith(RobolectricTestRunner.class)
public class LoadingConfigTest {

    /**
     * Kept public and static with an implicit no-argument constructor, which the fragment manager
     * needs to rebuild the page when its activity is recreated; root holds the view built from the
     * config next held at view creation.
     */
    public static class ConfigPage extends GenericFragment {
        /**
         * Shared by every page instance and every test, so it must be set before a page creates
         * its view; a page rebuilt later picks up whatever value is current then.
         */
        static UILoadingConfig<?> next;
        View root;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return root = createLoadingConfigView(inflater, next);
        }
    }

    /**
     * Fake config that records its callbacks instead of loading anything, and builds either a
     * ListView or a RecyclerView as content.
     */
    static class Config extends UILoadingConfig<List<String>> {
        /**
         * Each load type passed to onLoading, in call order; errors does the same for onError.
         */
        final List<LoadingType> loads = new ArrayList<>();
        final List<LoadingType> errors = new ArrayList<>();
        /**
         * Only the proxy of the latest onLoading call is kept, so complete and fail answer the
         * newest load; a test that needs an older load saves its proxy first.
         */
        AsyncProxy<List<String>> proxy;
        /**
         * Value onCompleted hands back; complete sets it just before dispatching.
         */
        CompletedType result = CompletedType.NORMAL;
        /**
         * refresh feeds refreshEnabled and paging decides whether getPaginationListView offers the
         * list; both start on.
         */
        boolean refresh = true;
        boolean paging = true;
        boolean recycler;
        View list;
        ArrayAdapter<String> listAdapter;
        RecyclerAdapter<String> recyclerAdapter;
        /**
         * Captured in addPaginationListener so a test can start a header page load directly.
         */
        PaginationDispatcher dispatcher;

        @Override
        public View onCreateContentView(LayoutInflater inflater) {
            Context context = inflater.getContext();
            if (!recycler) {
                ListView listView = new ListView(context);
                listView.setAdapter(listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1));
                return list = listView;
            }
            RecyclerView recyclerView = new RecyclerView(context);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerAdapter = new RecyclerAdapter<>(context);
            recyclerAdapter.bindDataProcessor(new RecyclerDataProcessor<String>() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(Context context, int viewType) {
                    return new RecyclerDataProcessor.RecyclerViewHolder(new TextView(context));
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder vHolder, int position, int viewType, String data) {
                    ((TextView) vHolder.itemView).setText(data);
                }
            });
            recyclerView.setAdapter(recyclerAdapter);
            return list = recyclerView;
        }

        /**
         * With paging off this returns null; the test that turns paging off sees only FIRST_LOAD
         * requests and no footer load.
         */
        @Override
        public View getPaginationListView() {
            return paging ? list : null;
        }

        /**
         * The superclass step runs only for the ListView; for the RecyclerView it is skipped, and
         * the recycler test relies on the listener from addPaginationListener to page.
         */
        @Override
        public void addPaginationToList(View content, View paginationFooter, View paginationHeader) {
            if (!recycler) {
                super.addPaginationToList(content, paginationFooter, paginationHeader);
            }
        }

        @Override
        public PaginationListenerChecker addPaginationListener(View content, PaginationDispatcher paginationDispatcher) {
            dispatcher = paginationDispatcher;
            return super.addPaginationListener(content, paginationDispatcher);
        }

        @Override
        public boolean refreshEnabled() {
            return refresh;
        }

        @Override
        public UILoadingConfig.Cancelable onLoading(LoadingType type, AsyncProxy<List<String>> asyncSource) {
            loads.add(type);
            proxy = asyncSource;
            return null;
        }

        /**
         * A non-footer result replaces what is shown and a footer result is appended. With the
         * ListView, a first load of a, b clears then adds two rows, and a footer load of c adds
         * one more, giving three. The RecyclerView gets setData for a, b and addData for c, also
         * three.
         */
        @Override
        public CompletedType onCompleted(LoadingType type, List<String> data) {
            if (type != LoadingType.PAGINATION_FOOTER) {
                if (recycler) recyclerAdapter.setData(data);
                else listAdapter.clear();
            }
            if (recycler && type == LoadingType.PAGINATION_FOOTER) recyclerAdapter.addData(data);
            if (!recycler) listAdapter.addAll(data);
            return result;
        }

        @Override
        public void onError(LoadingType type, Throwable exception) {
            super.onError(type, exception);
            errors.add(type);
        }

        /**
         * Throws IndexOutOfBoundsException if no load has been requested yet.
         */
        LoadingType lastLoad() {
            return loads.get(loads.size() - 1);
        }

        /**
         * result is set before the dispatch because onCompleted returns it while the dispatch is
         * handled; idle then runs whatever the dispatch posted to the main looper.
         */
        void complete(CompletedType type, String... items) {
            result = type;
            proxy.dispatchCompleted(Arrays.asList(items));
            idle();
        }

        void fail() {
            proxy.dispatchError(new Exception("offline"));
            idle();
        }
    }

    /**
     * Runs the tasks queued on the main looper so later assertions see their effects.
     */
    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * next must be set before the transaction because onCreateView reads it; commitNow runs the
     * transaction at once, so the page's view exists when this returns.
     */
    static ConfigPage show(Config config) {
        ConfigPage.next = config;
        GenericFragmentActivity activity = Robolectric.buildActivity(GenericFragmentActivity.class).setup().get();
        ConfigPage page = new ConfigPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page;
    }

    @Test
    public void listPageLoadsShowsContentAndPagesToLoadedAll() {
        Config config = new Config();
        ConfigPage page = show(config);
        // The page reports the LOADING view even before the looper is idled.
        assertEquals(ViewType.LOADING, config.getCurrentViewType());
        idle();
        assertTrue(page.root instanceof SwipeRefreshLayout);
        assertEquals(Arrays.asList(LoadingType.FIRST_LOAD), config.loads);
        assertTrue(config.isFirstLoading());

        // A two-item first page is followed at once by a request for the next footer page.
        config.complete(CompletedType.NORMAL, "a", "b");
        assertEquals(ViewType.CONTENT, config.getCurrentViewType());
        assertFalse(config.isFirstLoading());
        assertEquals(LoadingType.PAGINATION_FOOTER, config.lastLoad());

        config.complete(CompletedType.LOADED_ALL, "c");
        // After LOADED_ALL, forcing the list to redraw must not trigger another footer load, so
        // the count stays the same.
        int loads = config.loads.size();
        config.listAdapter.notifyDataSetChanged();
        idle();
        assertEquals(loads, config.loads.size());
        // The ListView's adapter reports one row beyond the three data items, which the minus one
        // discounts.
        assertEquals(3, ((ListView) config.list).getAdapter().getCount() - 1);
    }

    @Test
    public void pageLoadsAgainAfterItsActivityIsRecreated() {
        ConfigPage.next = new Config();
        // The first page uses a throwaway config; swapping next before recreate hands the rebuilt
        // page a fresh Config, which must get its own FIRST_LOAD.
        ActivityController<GenericFragmentActivity> controller = Robolectric.buildActivity(GenericFragmentActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ConfigPage()).commitNow();
        idle();
        Config config = new Config();
        ConfigPage.next = config;
        controller.recreate();
        idle();
        assertEquals(Arrays.asList(LoadingType.FIRST_LOAD), config.loads);
        config.complete(CompletedType.NORMAL, "a");
        assertEquals(ViewType.CONTENT, config.getCurrentViewType());
    }

    @Test
    public void statesRefreshAndFailures() {
        Config config = new Config();
        ConfigPage page = show(config);
        idle();
        SwipeRefreshLayout layout = (SwipeRefreshLayout) page.root;
        // Pull-to-refresh stays disabled while the first load runs.
        assertFalse(layout.isEnabled());
        config.fail();
        assertEquals(ViewType.ERROR, config.getCurrentViewType());
        assertEquals(Arrays.asList(LoadingType.FIRST_LOAD), config.errors);

        // Refreshing from the ERROR view issues a REFRESHING load and turns the layout's spinner
        // on; an EMPTY result then stops the spinner and enables the layout.
        config.doRefresh();
        assertEquals(LoadingType.REFRESHING, config.lastLoad());
        assertTrue(layout.isRefreshing());
        assertTrue(config.isRefreshing());
        config.complete(CompletedType.EMPTY);
        assertEquals(ViewType.EMPTY, config.getCurrentViewType());
        assertFalse(layout.isRefreshing());
        assertTrue(layout.isEnabled());

        config.doRefresh();
        config.complete(CompletedType.NORMAL, "a");
        assertEquals(ViewType.CONTENT, config.getCurrentViewType());

        // Mimics a user swipe by setting the spinner and calling the layout's own refresh
        // listener, read from its private mListener field.
        layout.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
        assertEquals(LoadingType.REFRESHING, config.lastLoad());
        // A failed refresh over existing content keeps CONTENT, clears both refreshing flags and
        // shows the refresh-failed toast; a later refresh is still accepted.
        config.fail();
        assertEquals(ViewType.CONTENT, config.getCurrentViewType());
        assertFalse(layout.isRefreshing());
        assertFalse(config.isRefreshing());
        assertEquals(page.getString(R.string.xcodingcommons_loadingconfig_refresh_failed), ShadowToast.getTextOfLatestToast());

        config.doRefresh();
        assertEquals(LoadingType.REFRESHING, config.lastLoad());
    }

    @Test
    public void pageWithoutRefreshReloadsAsFirstLoad() {
        Config config = new Config();
        config.refresh = false;
        config.paging = false;
        ConfigPage page = show(config);
        idle();
        // With refresh off, the root is the LoadingView itself, not a SwipeRefreshLayout.
        assertTrue(page.root instanceof LoadingView);
        AsyncProxy<List<String>> first = config.proxy;
        // Without refresh, doRefresh starts another FIRST_LOAD instead of REFRESHING.
        config.doRefresh();
        assertEquals(Arrays.asList(LoadingType.FIRST_LOAD, LoadingType.FIRST_LOAD), config.loads);
        // The first proxy's late result is ignored, and the page stays LOADING because a newer
        // load replaced it.
        first.dispatchCompleted(Arrays.asList("stale"));
        idle();
        assertEquals(ViewType.LOADING, config.getCurrentViewType());

        // After an EMPTY result, doRefresh goes back to the LOADING view with a FIRST_LOAD.
        config.complete(CompletedType.EMPTY);
        config.doRefresh();
        idle();
        assertEquals(ViewType.LOADING, config.getCurrentViewType());
        assertEquals(LoadingType.FIRST_LOAD, config.lastLoad());
        config.complete(CompletedType.NORMAL, "a");
        config.doRefresh();
        // Four FIRST_LOAD requests in all: the initial one and one per doRefresh, with no footer
        // load because paging is off.
        assertEquals(4, config.loads.size());
        assertEquals(LoadingType.FIRST_LOAD, config.lastLoad());
    }

    @Test
    public void failedPageShowsRetryThatLoadsAgain() {
        Config config = new Config();
        ConfigPage page = show(config);
        idle();
        config.complete(CompletedType.NORMAL, "a");
        assertEquals(LoadingType.PAGINATION_FOOTER, config.lastLoad());
        // A failed footer page keeps the CONTENT view and offers a retry view inside the page.
        config.fail();
        assertEquals(ViewType.CONTENT, config.getCurrentViewType());
        int loads = config.loads.size();
        View retry = page.root.findViewById(R.id.retry);
        // Clicking retry issues exactly one new load, again of type PAGINATION_FOOTER.
        retry.performClick();
        assertEquals(loads + 1, config.loads.size());
        assertEquals(LoadingType.PAGINATION_FOOTER, config.lastLoad());
    }

    @Test
    public void footerPageStillDeliversWhileTheHeaderPageLoads() {
        Config config = new Config();
        show(config);
        idle();
        config.complete(CompletedType.NORMAL, "a");
        // Saved before the header load replaces proxy, so the footer load can be finished
        // afterwards.
        AsyncProxy<List<String>> footer = config.proxy;
        config.dispatcher.dispatchHeader();
        assertEquals(LoadingType.PAGINATION_HEADER, config.lastLoad());
        // The footer result still arrives after the header load has started; onCompleted appends b
        // without clearing, leaving two rows.
        footer.dispatchCompleted(Arrays.asList("b"));
        idle();
        assertEquals(2, config.listAdapter.getCount());
    }

    @Test
    public void recyclerViewPagesThroughItsScrollListener() {
        Config config = new Config();
        config.recycler = true;
        show(config);
        idle();
        // The RecyclerView content also triggers a footer load after the first page and appends
        // its items, reaching three.
        config.complete(CompletedType.NORMAL, "a", "b");
        assertEquals(LoadingType.PAGINATION_FOOTER, config.lastLoad());
        config.complete(CompletedType.LOADED_ALL, "c");
        assertEquals(3, config.recyclerAdapter.getItemCount());

        // A refresh after LOADED_ALL brings paging back, and its NORMAL result is followed by a
        // new footer request.
        config.doRefresh();
        config.complete(CompletedType.NORMAL, "x");
        assertEquals(LoadingType.PAGINATION_FOOTER, config.lastLoad());
    }

    @Test
    public void paginationViewsMustBeTwo() {
        Config config = new Config() {
            @Override
            public View[] onCreatePaginationView(LayoutInflater inflater) {
                // Keeps only the first of the default pagination views; showing the page must then
                // throw IllegalStateException.
                return new View[] {super.onCreatePaginationView(inflater)[0]};
            }
        };
        try {
            show(config);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
