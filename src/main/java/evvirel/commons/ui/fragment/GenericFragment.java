/*
 * A base fragment that works out whether it is really visible to the user, from its own
 * user-visible hint and those of every GenericFragment ancestor, and pushes changes down to
 * descendant GenericFragments through observers it registers with each ancestor. It tells apart
 * resumes and pauses caused by a pager changing menu visibility from ordinary lifecycle ones, and
 * binds refresh types to a shared activity-level receiver. It builds a loading, content, empty and
 * error screen from a UILoadingConfig, with swipe refresh and footer or header pagination loaded
 * through the ViewModel's StateLiveData, and it runs permission requests with callbacks keyed by
 * request code. Visibility reports wait until a runnable posted from onActivityCreated marks the
 * view ready, and onDestroyView and onDestroy undo this state. Subclasses overriding
 * bindRefreshTypes or setUserVisibleHintBetter must call super, which is checked through the
 * shared called flag.
 */
package evvirel.commons.ui.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import evvirel.commons.R;
import evvirel.commons.mvvm.ActionHandler;
import evvirel.commons.mvvm.StateLiveData;
import evvirel.commons.mvvm.StateObserver;
import evvirel.commons.ui.GenericActivity;
import evvirel.commons.ui.LoadingView;
import evvirel.commons.ui.PermissionCallback;
import evvirel.commons.ui.RefreshTypeCallback;
import evvirel.commons.ui.UILoadingConfig;

public class GenericFragment extends Fragment implements VisibleHintOwner {

    /**
     * Fetched in onCreate through ViewModelProviders, scoped to this fragment; it holds
     * loadingConfigData and starts each load in loadLoadingConfig.
     */
    private GenericFragmentVM mVM;

    /**
     * Pending permission callbacks keyed by the request code that was passed to
     * requestPermissions; entries are removed when their result arrives.
     */
    private Map<Integer, PermissionCallback> mPermissionCallbacks = new HashMap<>();
    /**
     * Last code handed out; codes run from 1 up to PermissionCallback.MAX_REQUEST_CODE and then
     * wrap, because the counter is reset to 0 and pre-incremented.
     */
    private int mPermissionRequestCode = 0;

    /**
     * Three states: null before onActivityCreated and after onDestroyView, false between
     * onActivityCreated and its posted runnable, true after that; visibility is delivered only
     * while true.
     */
    private Boolean hasViewCreated;

    /**
     * Latest visibility held back while the view is not ready; only the last value survives, it is
     * delivered once by the posted runnable, and onDestroy clears it.
     */
    private Boolean mDelayVisibleToUser;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, normally
     * the main thread, so posted runnables run after the current UI message.
     */
    private Handler mUIHandler = new Handler();

    /**
     * Observers of descendant GenericFragments, added by their onCreate; LinkedHashSet keeps
     * registration order and ignores a second add of the same observer.
     */
    private Set<VisibleHintObserver> mVisibleHintObservers = new LinkedHashSet<VisibleHintObserver>();
    /**
     * This fragment's own observer, registered with every GenericFragment ancestor; kept so
     * onDestroy can remove the same instance from each of them.
     */
    private VisibleHintObserver mVisibleHintObserver;

    /**
     * Set to false before an overridable hook is called; the base implementation sets it to true,
     * so false afterwards means an override skipped super and an exception is thrown.
     */
    private boolean called = false;

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Both flags take the new value, so a page made current by a pager while already resumed
        // reports isResumeByPageScroll as true.
        mIsResumeByPageScroll = mMenuVisible = menuVisible;
    }

    /**
     * Null until setMenuVisibility is first called; onPause treats null as visible and onResume
     * skips its check.
     */
    private Boolean mMenuVisible;

    private boolean mIsResumeByPageScroll = false;
    /**
     * Set in onPause and reset to null in onResume, so the getter throws before the first pause
     * and after each resume.
     */
    private Boolean mIsPauseByPageScroll;

    public boolean isResumeByPageScroll(){
        return mIsResumeByPageScroll;
    }

    /**
     * True until the first onPause, letting callers tell the first resume from later ones.
     */
    private boolean mIsResumeByFirst = true;

    public boolean isResumeByFirst(){
        return mIsResumeByFirst;
    }

    public boolean isPauseByPageScroll(){
        if(mIsPauseByPageScroll == null){
            throw new IllegalStateException("please call isPauseByPageScroll() in 'onPause()' and after 'super.onPause()'.");
        }
        return mIsPauseByPageScroll;
    }

    @Override
    public void onResume() {
        super.onResume();
        // findReceiver can return null, because onCreate registers a receiver only when some
        // fragment bound at least one refresh type.
        GenericActivity.RefreshBroadcastReceiver receiver = GenericActivity.RefreshBroadcastReceiver.findReceiver();
        if(receiver != null){
            receiver.executeCache(this);
        }
        // Example: menu visible, then a lifecycle pause sets mIsResumeByPageScroll to false; on
        // the next resume the flags differ, so code inside onResume still reads false and the flag
        // is restored to true at the front of the queue right after.
        if(mMenuVisible != null && (mMenuVisible != mIsResumeByPageScroll)){
            mUIHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    mIsResumeByPageScroll = mMenuVisible;
                }
            });
        }
        // Makes isPauseByPageScroll throw again until the next onPause.
        mIsPauseByPageScroll = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pause while the menu is hidden counts as caused by page scrolling; with no menu
        // information it counts as a normal pause.
        mIsPauseByPageScroll = mMenuVisible == null ? false : !mMenuVisible;
        // A lifecycle pause clears the scroll flag unless an enclosing GenericFragment has its
        // menu hidden; then the pause is put down to that outer pager and both flags stay true.
        // Non-GenericFragment ancestors are passed over and the walk goes on to the root.
        if(mIsResumeByPageScroll){
            mIsResumeByPageScroll = false;
            Fragment parent = this;
            while((parent = parent.getParentFragment()) != null){
                if(parent instanceof GenericFragment){
                    GenericFragment current = (GenericFragment)parent;
                    if(current.mMenuVisible != null && !current.mMenuVisible){
                        mIsResumeByPageScroll = true;
                        mIsPauseByPageScroll = true;
                        break;
                    }
                }
            }

        }
        mIsResumeByFirst = false;
    }

    /**
     * Null is rejected at once, since setUserVisibleHintBetter calls every stored observer.
     */
    public void addVisibleHintObserver(VisibleHintObserver observer){
        if(observer == null){
            throw new NullPointerException();
        }
        mVisibleHintObservers.add(observer);
    }

    public void removeVisibleHintObserver(VisibleHintObserver observer){
        mVisibleHintObservers.remove(observer);
    }

    public boolean getCurrentVisibleHint() {
        return getUserVisibleHintBetter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // addToLifecycle is called once per onCreate, on the ViewModel instance returned for this
        // fragment.
        mVM = ViewModelProviders.of(this).get(GenericFragmentVM.class);
        mVM.addToLifecycle(this);

        // The subclass fills this map with refresh-type callbacks; a missing super call is
        // detected through called.
        Map<String, RefreshTypeCallback> binder = new GenericActivity.RefreshTypeMap();
        called = false;
        bindRefreshTypes(binder);
        if(!called){
            throw new IllegalStateException("super not called in 'bindRefreshTypes'.");
        }
        // No receiver is looked up or registered when nothing was bound; otherwise an existing one
        // is reused or a new one is registered on the activity.
        if(binder.size() > 0){
            GenericActivity.RefreshBroadcastReceiver receiver = GenericActivity.RefreshBroadcastReceiver.findReceiver();
            if(receiver == null){
                receiver = GenericActivity.RefreshBroadcastReceiver.registerReceiver(getActivity());
            }
            receiver.bindRefreshTypes(this, binder);
        }

        // The observer is added to every GenericFragment ancestor, not only the parent, so a
        // change in any ancestor reaches this fragment. On true it reports visible only if this
        // fragment and all its ancestors are visible; on false it reports hidden only if its own
        // hint is true, since otherwise it was already reported hidden.
        addVisibleObservers(getParentFragment(), mVisibleHintObserver = new VisibleHintObserver() {
            @Override
            public void setUserVisibleHint(boolean isVisibleToUser) {
                if(isVisibleToUser){
                    if(getUserVisibleHintBetter()){
                        setUserVisibleHintForAll(true);
                    }
                }else if(getUserVisibleHint()){
                    setUserVisibleHintForAll(false);
                }
            }
        });
    }

    /**
     * Walks to the root; fragments of other types are not registered with, but the walk continues
     * through them.
     */
    private void addVisibleObservers(Fragment fragment, VisibleHintObserver observer){
        if(fragment == null){
            return;
        }
        if(fragment instanceof GenericFragment){
            ((GenericFragment) fragment).addVisibleHintObserver(observer);
        }
        addVisibleObservers(fragment.getParentFragment(), observer);
    }

    private void removeVisibleObservers(Fragment fragment, VisibleHintObserver observer){
        if(fragment == null){
            return;
        }
        if(fragment instanceof GenericFragment){
            ((GenericFragment) fragment).removeVisibleHintObserver(observer);
        }
        removeVisibleObservers(fragment.getParentFragment(), observer);
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            if(getUserVisibleHintBetter()){
                setUserVisibleHintForAll(true);
            }
        }else{
            setUserVisibleHintForAll(false);
        }
    }


    /**
     * Before the view is ready the value is stored and delivered later by the runnable from
     * onActivityCreated; afterwards the hook runs at once and the super call is checked.
     */
    private void setUserVisibleHintForAll(boolean isVisibleToUser){
        if(hasViewCreated == null || !hasViewCreated){
            mDelayVisibleToUser = isVisibleToUser;
        }else{
            called = false;
            setUserVisibleHintBetter(isVisibleToUser);
            if(!called){
                throw new IllegalStateException("super not called in 'setUserVisibleHintBetter'.");
            }
        }
    }

    /**
     * Override point for visibility changes; an override must call super, which marks called and
     * forwards the value to every descendant observer in registration order.
     */
    protected void setUserVisibleHintBetter(boolean isVisibleToUser){
        called = true;
        for(VisibleHintObserver observer : mVisibleHintObservers){
            observer.setUserVisibleHint(isVisibleToUser);
        }
    }

    /**
     * Example: own hint true but the GenericFragment parent's hint false gives false; own hint
     * false gives false without looking at ancestors.
     */
    public boolean getUserVisibleHintBetter(){
        if(!getUserVisibleHint()){
            return false;
        }
        return getUserVisibleHintBetterImpl(getParentFragment());
    }

    /**
     * Null means the root was passed, so true; only GenericFragment ancestors can make the result
     * false.
     */
    private boolean getUserVisibleHintBetterImpl(Fragment fragment){
        if(fragment == null){
            return true;
        }
        if(fragment instanceof GenericFragment &&
                !fragment.getUserVisibleHint()){
            return false;
        }
        return getUserVisibleHintBetterImpl(fragment.getParentFragment());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Marked false first so setUserVisibleHintForAll keeps deferring until the posted runnable
        // runs after the current message.
        hasViewCreated = false;
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                // Null here means onDestroyView already ran before the runnable, so nothing is
                // delivered to a destroyed view.
                if(hasViewCreated == null){
                    return;
                }
                hasViewCreated = true;
                if(mDelayVisibleToUser != null) {
                    boolean isVisibleToUser = mDelayVisibleToUser;
                    mDelayVisibleToUser = null;
                    called = false;
                    setUserVisibleHintBetter(isVisibleToUser);
                    if(!called){
                        throw new IllegalStateException("super not called in 'setUserVisibleHintBetter'.");
                    }
                }
            }
        });
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * True between onStart and onStop.
     */
    private boolean isStarted = false;

    public boolean isStarted(){
        return isStarted;
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
    }

    public void refresh(){
        // Detaching and attaching destroys and recreates the view, which runs onCreateView again.
        // They are separate transactions, since one that holds both changes nothing.
        // getFragmentManager must be non-null, meaning the fragment is attached.
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction()
                .detach(this)
                .commit();
        fm.beginTransaction()
                .attach(this)
                .commit();
    }

    /**
     * Configuration bound to the current view; replaced on each createLoadingConfigView and set to
     * null in onDestroyView.
     */
    private UILoadingConfig mLoadingConfig;
    /**
     * Returned by addPaginationToList's listener setup; after a refresh its doChecking is called
     * so pagination is checked again.
     */
    private UILoadingConfig.PaginationListenerChecker mLoadingPaginationChecker;
    /**
     * Last handler started for each loading type, kept so later loads can see whether it is still
     * running and cancel it.
     */
    private ActionHandler mFirstLoadConfigHandler;
    private ActionHandler mRefreshConfigHandler;
    private ActionHandler mFooterLoadConfigHandler;
    private ActionHandler mHeaderLoadConfigHandler;
    /**
     * The uiActions array is handed to bindUI before its slots are filled, so the config reads
     * them later; slots 1 to 4 are assigned only after the first load has started and are null
     * during that call.
     */
    protected View createLoadingConfigView(LayoutInflater inflater, UILoadingConfig loadingConfig){
        if(mLoadingConfig != null){
            //View重建时,先移除旧的生命周期接口,待新View创建后再加入新View的生命周期中
            mLoadingConfig.bindUI(null, null, null);
        }
        mLoadingConfig = loadingConfig;
        final SwipeRefreshLayout refreshableView;
        final LoadingView loadingView;

        // Five slots, indexed as the comments below describe.
        final UILoadingConfig.SimpleRunnable[] uiActions = new UILoadingConfig.SimpleRunnable[5];
        mLoadingConfig.bindUI(getActivity(), this, uiActions);

        final View rootView;
        // With refresh enabled the layout holding a SwipeRefreshLayout is used; otherwise
        // refreshableView stays null and each null check below skips refresh handling.
        if(loadingConfig.refreshEnabled()){
            rootView = inflater.inflate(R.layout.xcodingcommons_loadingconfig_content, null);
            refreshableView = rootView.findViewById(R.id.xcodingcommons_refreshable_content);
            loadingView = rootView.findViewById(R.id.xcodingcommons_loading_view);
        }else{
            rootView = inflater.inflate(R.layout.xcodingcommons_loadingconfig_content_norefresh, null);
            refreshableView = null;
            loadingView = rootView.findViewById(R.id.xcodingcommons_loading_view);
        }
        // The view is inflated with a null parent, so no layout params come from a parent;
        // match_parent is set here instead.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // 0: show the empty view
        uiActions[0] = new UILoadingConfig.SimpleRunnable() {
            @Override
            public Object run() {
                loadingView.showEmpty();
                return null;
            }
        };
        if(refreshableView != null){
            loadingConfig.onInitRefreshView(refreshableView);
        }

        // The four views from the config are added to loadingView in a fixed order: loading,
        // content, empty, error.
        loadingView.addView(loadingConfig.onCreateLoadingView(inflater));
        loadingView.addView(loadingConfig.onCreateContentView(inflater));
        loadingView.addView(loadingConfig.onCreateEmptyView(inflater));
        loadingView.addView(loadingConfig.onCreateErrorView(inflater));

        final UILoadingConfig.PaginationItemWrapper paginationFooterItem;
        final UILoadingConfig.PaginationItemWrapper paginationHeaderItem;
        final View listView;
        // Pagination exists only when the config returns a list view; the returned array must hold
        // exactly two PaginationItem views, footer at index 0 and header at index 1.
        if((listView = loadingConfig.getPaginationListView()) != null){
            final View views[] = loadingConfig.onCreatePaginationView(inflater);
            if(views == null || views.length != 2){
                throw new IllegalStateException("the 'onCreatePaginationView' should return a array which length is 2, first is footer and second is header.");
            }
            if(!(views[0] instanceof UILoadingConfig.PaginationItem) ||
                    !(views[1] instanceof UILoadingConfig.PaginationItem)){
                throw new IllegalStateException("the array item created by 'onCreatePaginationView' should implements 'UILoadingConfig.PaginationItem'.");
            }
            paginationFooterItem = new UILoadingConfig.PaginationItemWrapper((UILoadingConfig.PaginationItem)views[0]);
            paginationHeaderItem = new UILoadingConfig.PaginationItemWrapper((UILoadingConfig.PaginationItem)views[1]);
            loadingConfig.addPaginationToList(listView, views[0], views[1]);
            // A direction that shows loaded-all or retry starts no load; after a failure only the
            // retry action loads again.
            mLoadingPaginationChecker = loadingConfig.addPaginationListener(listView, new UILoadingConfig.PaginationDispatcher() {
                @Override
                public void dispatchFooter() {
                    if(paginationFooterItem.isLoadedAll() || paginationFooterItem.isRetry()){
                        return;
                    }
                    loadLoadingConfig(UILoadingConfig.LoadingType.PAGINATION_FOOTER, refreshableView, loadingView, paginationFooterItem, paginationHeaderItem);
                }

                @Override
                public void dispatchHeader() {
                    if(paginationHeaderItem.isLoadedAll() || paginationHeaderItem.isRetry()){
                        return;
                    }
                    loadLoadingConfig(UILoadingConfig.LoadingType.PAGINATION_HEADER, refreshableView, loadingView, paginationFooterItem, paginationHeaderItem);
                }
            });
        }else{
            paginationFooterItem = null;
            paginationHeaderItem = null;
        }

        // Swipe refresh stays disabled until a load completes, since onSuccess and onError
        // re-enable it; a layout already refreshing is left as it is.
        if(refreshableView != null) {
            if(!refreshableView.isRefreshing()){
                refreshableView.setEnabled(false);
            }
            refreshableView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadLoadingConfig(UILoadingConfig.LoadingType.REFRESHING, refreshableView, loadingView, paginationFooterItem, paginationHeaderItem);
                }
            });
            refreshableView.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
                @Override
                public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View childView) {
                    // The refreshable child is cast to LoadingView, and the config decides per
                    // current view type whether it can scroll up, which keeps a pull from starting
                    // a refresh.
                    LoadingView loadingView = (LoadingView) childView;
                    View currentView = loadingView.getCurrentView();
                    switch (loadingView.getCurrentViewType()) {
                        case LOADING:
                            return loadingConfig.canScrollUp(currentView, UILoadingConfig.ViewType.LOADING);
                        case CONTENT:
                            return loadingConfig.canScrollUp(currentView, UILoadingConfig.ViewType.CONTENT);
                        case EMPTY:
                            return loadingConfig.canScrollUp(currentView, UILoadingConfig.ViewType.EMPTY);
                        case ERROR:
                            return loadingConfig.canScrollUp(currentView, UILoadingConfig.ViewType.ERROR);
                    }
                    return false;
                }
            });
        }
        // The first load starts as soon as the view is built, before the root view is returned.
        loadLoadingConfig(UILoadingConfig.LoadingType.FIRST_LOAD, refreshableView, loadingView, paginationFooterItem, paginationHeaderItem);

        // 1: reload the data according to the current view
        uiActions[1] = new UILoadingConfig.SimpleRunnable() {
            @Override
            public Object run() {
                // LOADING reruns the first load; CONTENT reruns it only without a refresh layout,
                // else shows the spinner and refreshes; EMPTY or ERROR shows the loading view when
                // there is no refresh layout, else refreshes under the spinner.
                LoadingView.ViewType viewType = loadingView.getCurrentViewType();
                if(viewType == null){
                    //已经离开了View,不继续加载了
                    return null;
                }
                if (viewType == LoadingView.ViewType.LOADING){
                    loadLoadingConfig(
                            UILoadingConfig.LoadingType.FIRST_LOAD,
                            refreshableView,
                            loadingView,
                            paginationFooterItem,
                            paginationHeaderItem);
                } else if(viewType == LoadingView.ViewType.CONTENT){
                    if(refreshableView == null){
                        loadLoadingConfig(
                                UILoadingConfig.LoadingType.FIRST_LOAD,
                                refreshableView,
                                loadingView,
                                paginationFooterItem,
                                paginationHeaderItem);
                    }else{
                        if(!refreshableView.isRefreshing()){
                            refreshableView.setRefreshing(true);
                        }
                        loadLoadingConfig(
                                UILoadingConfig.LoadingType.REFRESHING,
                                refreshableView,
                                loadingView,
                                paginationFooterItem,
                                paginationHeaderItem);
                    }
                }else{
                    if(refreshableView == null){
                        loadingView.showLoading();
                        loadLoadingConfig(
                                UILoadingConfig.LoadingType.FIRST_LOAD,
                                refreshableView,
                                loadingView,
                                paginationFooterItem,
                                paginationHeaderItem);
                    }else{
                        if(!refreshableView.isRefreshing()){
                            refreshableView.setRefreshing(true);
                        }
                        loadLoadingConfig(
                                UILoadingConfig.LoadingType.REFRESHING,
                                refreshableView,
                                loadingView,
                                paginationFooterItem,
                                paginationHeaderItem);
                    }
                }
                return null;
            }
        };
        // 2: current view type
        uiActions[2] = new UILoadingConfig.SimpleRunnable<UILoadingConfig.ViewType>() {
            @Override
            public UILoadingConfig.ViewType run() {
                // Before the first measure the view type is null, which reports LOADING.
                LoadingView.ViewType viewType = loadingView.getCurrentViewType();
                if(viewType == null){
                    return UILoadingConfig.ViewType.LOADING;
                }
                switch (viewType){
                    case CONTENT:
                        return UILoadingConfig.ViewType.CONTENT;
                    case EMPTY:
                        return UILoadingConfig.ViewType.EMPTY;
                    case ERROR:
                        return UILoadingConfig.ViewType.ERROR;
                    case LOADING:
                    default:
                        return UILoadingConfig.ViewType.LOADING;
                }
            }
        };
        // 3: whether the first load is running
        uiActions[3] = new UILoadingConfig.SimpleRunnable<Boolean>() {
            @Override
            public Boolean run() {
                // False when no first load was ever started.
                return mFirstLoadConfigHandler != null && mFirstLoadConfigHandler.isLoading();
            }
        };
        // 4: whether a refresh is running
        uiActions[4] = new UILoadingConfig.SimpleRunnable<Boolean>() {
            @Override
            public Boolean run() {
                return mRefreshConfigHandler != null && mRefreshConfigHandler.isLoading();
            }
        };
        return rootView;
    }

    /**
     * A first load or refresh cancels every running handler before it starts; a page load returns
     * without loading while a first load, a refresh or a page load in the same direction runs, so
     * a footer and a header load can run together.
     */
    private void loadLoadingConfig(final UILoadingConfig.LoadingType loadingType,
                                   final SwipeRefreshLayout refreshableView, final LoadingView loadingView,
                                   final UILoadingConfig.PaginationItemWrapper paginationFooter,
                                   final UILoadingConfig.PaginationItemWrapper paginationHeader) {
        switch (loadingType){
            case FIRST_LOAD:
            case REFRESHING:
                if(mFirstLoadConfigHandler != null && mFirstLoadConfigHandler.isLoading()){
                    mFirstLoadConfigHandler.cancel();
                }
                if(mRefreshConfigHandler != null && mRefreshConfigHandler.isLoading()){
                    mRefreshConfigHandler.cancel();
                }
                if(mFooterLoadConfigHandler != null && mFooterLoadConfigHandler.isLoading()){
                    mFooterLoadConfigHandler.cancel();
                }
                if(mHeaderLoadConfigHandler != null && mHeaderLoadConfigHandler.isLoading()){
                    mHeaderLoadConfigHandler.cancel();
                }
                break;
            case PAGINATION_FOOTER:
                if(mFirstLoadConfigHandler != null && mFirstLoadConfigHandler.isLoading()){
                    return;
                }
                if(mRefreshConfigHandler != null && mRefreshConfigHandler.isLoading()){
                    return;
                }
                if(mFooterLoadConfigHandler != null && mFooterLoadConfigHandler.isLoading()){
                    return;
                }
                break;
            case PAGINATION_HEADER:
                if(mFirstLoadConfigHandler != null && mFirstLoadConfigHandler.isLoading()){
                    return;
                }
                if(mRefreshConfigHandler != null && mRefreshConfigHandler.isLoading()){
                    return;
                }
                if(mHeaderLoadConfigHandler != null && mHeaderLoadConfigHandler.isLoading()){
                    return;
                }
                break;
        }

        // A first load or refresh stops observing the last LiveData; a page load keeps it, so a
        // page load still running in the other direction delivers its result.
        if(mVM.loadingConfigData != null && (loadingType == UILoadingConfig.LoadingType.FIRST_LOAD
                || loadingType == UILoadingConfig.LoadingType.REFRESHING)){
            mVM.loadingConfigData.removeObservers(this);
        }
        // Each call makes a new StateLiveData observed by this fragment, and the ViewModel reports
        // this load's result into it.
        mVM.loadingConfigData = new StateLiveData<>();
        mVM.loadingConfigData.observe(this, new StateObserver<Object>() {
            @Override
            public void onSuccess(Object data) {
                // Any completion re-enables swipe and stops the spinner, including the first load.
                if(refreshableView != null) {
                    refreshableView.setEnabled(true);
                    if(refreshableView.isRefreshing()){
                        refreshableView.setRefreshing(false);
                    }
                }
                // The config turns the data into a completion type; EMPTY shows the empty view and
                // anything else shows content.
                final UILoadingConfig.CompletedType completedType = mLoadingConfig.onCompleted(loadingType, data);
                if(completedType == UILoadingConfig.CompletedType.EMPTY){
                    loadingView.showEmpty();
                }else{
                    loadingView.showContent();
                    // Loaded-all marks only the page direction that loaded; after a refresh that
                    // did not report loaded-all, both page items go back to loading and pagination
                    // is checked again.
                    if(completedType == UILoadingConfig.CompletedType.LOADED_ALL){
                        if(loadingType == UILoadingConfig.LoadingType.PAGINATION_FOOTER){
                            paginationFooter.showLoadedAll();
                        }else if(loadingType == UILoadingConfig.LoadingType.PAGINATION_HEADER){
                            paginationHeader.showLoadedAll();
                        }
                    }else if(loadingType == UILoadingConfig.LoadingType.REFRESHING){
                        if(paginationFooter != null) {
                            paginationFooter.showLoading();
                        }
                        if(paginationHeader != null) {
                            paginationHeader.showLoading();
                        }
                        if(mLoadingPaginationChecker != null) {
                            mLoadingPaginationChecker.doChecking();
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable error) {
                if(refreshableView != null) {
                    refreshableView.setEnabled(true);
                    if(refreshableView.isRefreshing()){
                        refreshableView.setRefreshing(false);
                    }
                }
                // An error while content is shown keeps the content: a failed refresh checks
                // pagination again and a failed page load shows retry, which resets that item to
                // loading and reruns the same load type. Any other view switches to the error
                // view.
                if(loadingView.getCurrentViewType() == LoadingView.ViewType.CONTENT){
                    if(loadingType == UILoadingConfig.LoadingType.REFRESHING) {
                        if(mLoadingPaginationChecker != null) {
                            mLoadingPaginationChecker.doChecking();
                        }
                    }
                    else if(loadingType == UILoadingConfig.LoadingType.PAGINATION_FOOTER) {
                        paginationFooter.showRetry(new Runnable() {
                            @Override
                            public void run() {
                                paginationFooter.showLoading();
                                loadLoadingConfig(loadingType, refreshableView, loadingView, paginationFooter, paginationHeader);
                            }
                        });
                    }
                    else if(loadingType == UILoadingConfig.LoadingType.PAGINATION_HEADER) {
                        paginationHeader.showRetry(new Runnable() {
                            @Override
                            public void run() {
                                paginationHeader.showLoading();
                                loadLoadingConfig(loadingType, refreshableView, loadingView, paginationFooter, paginationHeader);
                            }
                        });
                    }
                }
                else{
                    loadingView.showError();
                }
                // The config is told about every error, after the views have been updated.
                mLoadingConfig.onError(loadingType, error);
            }
        });
        // The handler is stored under its type so later calls can test or cancel it.
        ActionHandler handler = mVM.loadLoadingConfig(mVM.loadingConfigData, mLoadingConfig, loadingType);
        switch (loadingType){
            case FIRST_LOAD:
                mFirstLoadConfigHandler = handler;
                break;
            case REFRESHING:
                mRefreshConfigHandler = handler;
                break;
            case PAGINATION_FOOTER:
                mFooterLoadConfigHandler = handler;
                break;
            case PAGINATION_HEADER:
                mHeaderLoadConfigHandler = handler;
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null stops a pending runnable from onActivityCreated and makes visibility changes wait
        // again for the next view.
        hasViewCreated = null;
        if(mLoadingConfig != null){
            // Unbinding keeps the old config from acting on views that are gone.
            mLoadingConfig.bindUI(null, null, null);
            mLoadingConfig = null;
        }
        mLoadingPaginationChecker = null;
    }

    /**
     * Permissions the callback already reports as held are dropped; if none remain, onGranted runs
     * at once and no request is made.
     */
    public void requestPermissionsIfNeeded(String permissions[], PermissionCallback callback){
        List<String> permissionList = new ArrayList<String>(permissions.length);
        for(String permission : permissions){
            if(!callback.hasPermission(getActivity(), permission)){
                permissionList.add(permission);
            }
        }
        if(permissionList.isEmpty()){
            callback.onGranted();
        }else{
            if(mPermissionRequestCode >= PermissionCallback.MAX_REQUEST_CODE){
                mPermissionRequestCode = 0;
            }
            // Example: with the counter at MAX_REQUEST_CODE it is reset to 0 and this request gets
            // code 1.
            final int curCode = ++ mPermissionRequestCode;
            requestPermissions(permissionList.toArray(new String[permissionList.size()]), curCode);
            // The callback is stored under the code used for the request, and the result arrives
            // through onRequestPermissionsResult later.
            mPermissionCallbacks.put(curCode, callback);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Removing the entry answers each code once; a code with no entry, such as one held by an
        // earlier instance of the fragment, is ignored.
        final PermissionCallback callback = mPermissionCallbacks.remove(requestCode);
        if(callback != null){
           List<String> deniedPermissions = new ArrayList<String>(permissions.length);
            // Only explicitly denied entries are collected; empty result arrays mean the request
            // was cancelled, which is reported as a denial.
            for(int i=0; i<grantResults.length; i++){
                if(grantResults[i] == PackageManager.PERMISSION_DENIED){
                    deniedPermissions.add(permissions[i]);
                }
            }

            // Granted only if some result arrived and none was denied.
            if(deniedPermissions.isEmpty() && grantResults.length > 0){
                callback.onGranted();
            }else{
                // The message comes from the callback and is passed to onDenied with the denied
                // permissions.
                String deniedMsg = callback.getDeniedMsg(getActivity());
                callback.onDenied(getActivity(), deniedMsg, deniedPermissions);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds this fragment's refresh types from the shared receiver when one exists.
        GenericActivity.RefreshBroadcastReceiver receiver = GenericActivity.RefreshBroadcastReceiver.findReceiver();
        if(receiver != null){
            receiver.unBindRefreshTypes(this);
        }

        mDelayVisibleToUser = null;
        // Descendant observers are dropped, and this fragment's own observer is removed from each
        // GenericFragment ancestor it was added to.
        mVisibleHintObservers.clear();
        removeVisibleObservers(getParentFragment(), mVisibleHintObserver);
        mVisibleHintObserver = null;
    }

    /**
     * Subclasses put refresh-type keys and their callbacks into binder and must call super, or
     * onCreate throws.
     */
    protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
        called = true;
    }
}
