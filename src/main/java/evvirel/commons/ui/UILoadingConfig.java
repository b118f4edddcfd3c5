/*
 * Drives a four-state loading UI (loading, content, empty, error) plus optional list pagination on
 * behalf of a host Activity or Fragment. The host calls bindUI with itself and an array of
 * callbacks. The final methods read that array by fixed index (0 show empty, 1 refresh, 2 current
 * view type, 3 first-loading flag, 4 refreshing flag) and fall back to defaults when it is
 * unbound. Subclasses build the content view, start work in onLoading, which returns a Cancelable,
 * and map the result to a CompletedType in onCompleted. The other hooks supply default state
 * views, pull-to-refresh, error reporting and pagination wiring.
 */
package evvirel.commons.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Space;

import androidx.core.widget.ListViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import evvirel.commons.R;
import evvirel.commons.ui.adapterview.OnPageScrollListener;
import evvirel.commons.ui.fragment.AsyncProxy;
import evvirel.commons.util.LogManager;

/**
 * <p/>
 * 链接UI内容与多种展示类型的配置 <pre>
 * 加载中, 有内容, 空界面, 错误界面.
 * </pre>
 * <p/>
 * 控制: <br/>
 * 1. 加载的入口 <br/>
 * 2. 配置 <br/>
 * 3. 加载后的回调 <br/>
 * 4. 控制交互/展示 UI <br/>
 * 
 * @param <D> 异步加载后的回调类型
 */
public abstract class UILoadingConfig<D> {

    /**
     * This enum is separate from LoadingView.ViewType; getCurrentViewType returns it by casting
     * the result of callback index 2.
     */
    public enum ViewType {
        LOADING,//加载中
        CONTENT,//内容
        EMPTY,//空
        ERROR//错误
    }

    /**
     * Passed to onLoading, onCompleted and onError so that one implementation can tell a first
     * load, a pull refresh and a page at either end of the list apart.
     */
    public enum LoadingType {
        FIRST_LOAD,//首次加载
        REFRESHING,//刷新
        PAGINATION_FOOTER,//底部分页加载
        PAGINATION_HEADER//顶部分页加载
    }

    private Activity mActivity;
    private Fragment mFragment;
    /**
     * Host callbacks whose index meanings are fixed by the accessors below, so the host must fill
     * the array in the same order.
     */
    private SimpleRunnable[] mUIActions;

    /**
     * 绑定所在的宿主.
     */
    public final void bindUI(Activity activity, Fragment fragment, SimpleRunnable[] uiActions) {
        this.mActivity = activity;
        this.mFragment = fragment;
        this.mUIActions = uiActions;
    }

    public final Activity getActivity() {
        return mActivity;
    }

    public final Fragment getFragment() {
        return mFragment;
    }

    public final void showEmpty() {
        if (mUIActions != null && mUIActions[0] != null) {
            mUIActions[0].run();
        }
    }

    public final void doRefresh() {
        if (mUIActions != null && mUIActions[1] != null) {
            mUIActions[1].run();
        }
    }

    /**
     * Reports LOADING before bindUI or when entry 2 is missing; a callback that returns any other
     * type makes the cast throw ClassCastException.
     */
    public final ViewType getCurrentViewType() {
        if (mUIActions != null && mUIActions[2] != null) {
            return (ViewType) mUIActions[2].run();
        } else {
            return ViewType.LOADING;
        }
    }

    /**
     * Defaults to false when unbound; entry 3 must return a non-null Boolean, since unboxing null
     * would throw.
     */
    public final boolean isFirstLoading() {
        if (mUIActions != null && mUIActions[3] != null) {
            return (boolean) mUIActions[3].run();
        } else {
            return false;
        }
    }

    public final boolean isRefreshing() {
        if (mUIActions != null && mUIActions[4] != null) {
            return (boolean) mUIActions[4].run();
        } else {
            return false;
        }
    }

    public void onInitRefreshView(SwipeRefreshLayout view) {
    }

    /**
     * 当前显示的内容是否还能向上滚动.
     */
    public boolean canScrollUp(View content, ViewType type) {
        if (content instanceof ListView) {
            return ListViewCompat.canScrollList((ListView) content, -1);
        } else {
            return content.canScrollVertically(-1);
        }
    }

    public View onCreateLoadingView(LayoutInflater inflater) {
        // Inflated with a null parent, so the layout_ attributes on the layout's root are not
        // applied at inflation.
        return inflater.inflate(R.layout.xcodingcommons_loadingconfig_loading, null);
    }

    public abstract View onCreateContentView(LayoutInflater inflater);

    public View onCreateEmptyView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.xcodingcommons_loadingconfig_empty, null);
    }

    public View onCreateErrorView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.xcodingcommons_loadingconfig_error, null);
    }

    /**
     * 是否支持下拉刷新的功能.
     */
    public boolean refreshEnabled() {
        return true;
    }

    /**
     * 发起一条异步任务.
     *
     * @param type        加载的类型
     * @param asyncSource 指定异步加载的源. 提供D的一手资源
     * @return 返回可关闭的任务
     */
    public abstract Cancelable onLoading(LoadingType type, AsyncProxy<D> asyncSource);

    /**
     * 在{@link #onLoading(LoadingType, AsyncProxy)} 执行完成后会调用本方法. <br/>
     * 包装原始数据, 返回指定的CompletedType, 用于ui的反映
     *
     * @param type 加载的类型
     * @param d    异步线程返回的ui数据
     * @return 返回当前view显示的状态.
     */
    public abstract CompletedType onCompleted(LoadingType type, D d);

    /**
     * 加载失败时的回调. 默认在刷新失败时提示, 并记录错误日志.
     *
     * @param type
     * @param exception
     */
    public void onError(LoadingType type, Throwable exception) {
        // Only refresh failures show a toast; every failure is logged under the fragment class
        // when a fragment is bound, otherwise under the activity class.
        if (type == LoadingType.REFRESHING) {
            ToastManager.showShort(getActivity(), R.string.xcodingcommons_loadingconfig_refresh_failed);
        }

        LogManager.logE(getFragment() == null ? getActivity().getClass() : getFragment().getClass(), "execute loading failed.", exception);
    }

    /**
     * 需要分页的列表View. 默认返回null, 即不分页.
     */
    public View getPaginationListView() {
        return null;
    }

    /**
     * 如果需要分页加载, 有三种内容要显示:<br/>
     * 1.result全部加载完毕 <br/>
     * 2.分页加载中 <br/>
     * 3.加载错误重试 <br/>
     * 默认提供[0] for footer.<br/>
     * 默认提供[1] for header
     */
    public View[] onCreatePaginationView(LayoutInflater inflater) {
        // The same layout is inflated twice because one View cannot be attached in two places;
        // index 0 serves as the footer and index 1 as the header.
        return new View[]{inflater.inflate(R.layout.xcodingcommons_loadingconfig_pagination, null)
                , inflater.inflate(R.layout.xcodingcommons_loadingconfig_pagination, null)};
    }

    /**
     * 将分页View添加到列表中. 默认只支持给ListView添加footer.
     *
     * @param content 当前的数据内容
     */
    public void addPaginationToList(View content, View paginationFooter, View paginationHeader) {
        // Only the footer is added, as a non-selectable item with no data; the header is ignored
        // by this default, and any content that is not a ListView throws.
        if (content instanceof ListView) {
            ((ListView) content).addFooterView(paginationFooter, null, false);
        } else {
            throw new UnsupportedOperationException("current view can not add pagination by default," +
                    " override 'addPaginationToList' to support it.");
        }
    }

    /**
     * 给列表添加滚动监听, 滚动到末端时触发底部分页加载.
     *
     * @param content 当前的数据内容
     */
    public PaginationListenerChecker addPaginationListener(View content, final PaginationDispatcher paginationDispatcher) {
        // AbsListView covers ListView and GridView; setOnScrollListener replaces any scroll
        // listener already set, whereas a RecyclerView gets an extra listener beside its existing
        // ones.
        if (content instanceof AbsListView) {
            AbsListView listView = (AbsListView) content;
            final OnPageScrollListener listener = new OnPageScrollListener() {
                @Override
                public void onPageScrolled(AbsListView view) {
                    super.onPageScrolled(view);
                    paginationDispatcher.dispatchFooter();
                }
            };
            listView.setOnScrollListener(listener);
            return new PaginationListenerChecker() {
                @Override
                public void doChecking() {
                    // doChecking lets the caller rerun the end-of-list test without waiting for a
                    // scroll event.
                    listener.checkOnPageScrolled(listView);
                }
            };
        } else if (content instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) content;
            // The cast requires a LinearLayoutManager or a subclass of it; any other layout
            // manager throws ClassCastException here.
            evvirel.commons.ui.recyclerview.OnPageScrollListener listener = new evvirel.commons.ui.recyclerview.OnPageScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
                @Override
                public void onPageScrolled(RecyclerView recyclerView) {
                    super.onPageScrolled(recyclerView);
                    paginationDispatcher.dispatchFooter();
                }
            };
            recyclerView.addOnScrollListener(listener);
            return new PaginationListenerChecker() {
                @Override
                public void doChecking() {
                    listener.checkOnPageScrolledDelay(recyclerView);
                }
            };
        }

        // Content that is neither an AbsListView nor a RecyclerView throws unless a subclass
        // overrides this method.
        throw new UnsupportedOperationException("current view can not add pagination listener by default," +
                " override 'addPaginationListener' to support it.");
    }

    //==============> static inner classes <===============

    public static class PaginationLoadingView extends LoadingView implements PaginationItem {

        public PaginationLoadingView(Context context) {
            super(context);
        }

        public PaginationLoadingView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public PaginationLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        public void showLoading() {
            super.showLoading();
        }

        @Override
        public void showLoadedAll() {
            // The content slot (child 1) is reused for the all-loaded view, and the error slot
            // (child 3) for retry.
            showContent();//加载完毕, 显示content子View
        }

        @Override
        public void showRetry(final Runnable retryAction) {
            // The retry id is looked up across the whole hierarchy, so it should be unique among
            // the children; if it is missing, the error view shows with no click handler.
            View retryView = findViewById(R.id.retry);
            if (retryView != null) {
                retryView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        retryAction.run();
                    }
                });
            }

            // As with the other show methods, the switch takes effect at the next measure pass.
            showError();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int childCount = getChildCount();
            // The pagination layout may leave out the empty child. With three children, a Space is
            // inserted at index 2, which moves the error child to index 3 and restores the
            // four-slot order that LoadingView requires.
            if (childCount != 3 && childCount != 4) {
                throw new IllegalStateException("child count is invalid.");
            }

            // Runs only once, because the count is four from then on.
            if (childCount == 3) {
                //没有empty子View时, 用Space占位
                addView(new Space(getContext()), 2);
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * PaginationItem的包装, 记录当前的展示状态.
     */
    public static class PaginationItemWrapper {
        private PaginationItem mItem;
        /**
         * 0 loading, 1 loaded all, 2 retry; starts at 0 whatever the item actually shows.
         */
        private int mUIType = 0;

        public PaginationItemWrapper(PaginationItem paginationItem) {
            if (paginationItem == null) {
                throw new NullPointerException();
            }

            this.mItem = paginationItem;
        }

        /**
         * The state is recorded after forwarding, so isLoadedAll and isRetry reflect only calls
         * made through this wrapper.
         */
        public void showLoading() {
            mItem.showLoading();
            mUIType = 0;
        }

        public void showLoadedAll() {
            mItem.showLoadedAll();
            mUIType = 1;
        }

        public void showRetry(Runnable retryAction) {
            mItem.showRetry(retryAction);
            mUIType = 2;
        }

        public boolean isLoadedAll() {
            return mUIType == 1;
        }

        public boolean isRetry() {
            return mUIType == 2;
        }
    }

    /**
     * 分页功能项.
     */
    public static interface PaginationItem {
        /**
         * 需要继续'分页加载'时, 展示该结果
         */
        void showLoading();

        /**
         * 分页完毕的情况
         */
        void showLoadedAll();

        /**
         * 分页失败时
         */
        void showRetry(Runnable retryAction);
    }

    public static interface PaginationListenerChecker {

        /**
         * 核验滚动末尾, 是否触发分页加载.
         */
        void doChecking();
    }

    /**
     * dispatchFooter is called from the scroll listeners in addPaginationListener; dispatchHeader
     * is not called anywhere in this class.
     */
    public static interface PaginationDispatcher {
        void dispatchHeader();

        void dispatchFooter();
    }

    public static enum CompletedType {
        EMPTY,//空界面.
        NORMAL,//正常显示.
        LOADED_ALL //加载完毕
    }

    /**
     * The generic result lets one array hold both plain actions and value getters; callers cast
     * the result to the type they expect.
     */
    public static interface SimpleRunnable<T> {
        T run();
    }

    /**
     * 可取消的异步任务.
     */
    public static interface Cancelable {

        /**
         * 取消当前任务
         */
        void cancel();
    }
}
