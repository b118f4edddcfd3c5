/*
 * A ViewModel that observes a LifecycleOwner and holds back actions until that owner is resumed
 * and, when the owner reports a visible hint, visible to the user. packResult wraps a VMRunnable
 * in an ActionHandler on the main thread and queues it; onResume or a visible hint of true then
 * runs the queue. packResultNoLazy runs at once but stays tracked. On destroy every tracked
 * handler is cancelled, which calls the Cancelable returned by its runnable. Each lifecycle
 * override must call super, which a shared flag checks. dynamicUniqueObserve keeps one instance
 * per owner.
 */
package evvirel.commons.mvvm;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.MainThread;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import evvirel.commons.ui.fragment.VisibleHintObserver;
import evvirel.commons.ui.fragment.VisibleHintOwner;

public class BaseViewModel extends ViewModel implements LifecycleObserver {

    /**
     * Reset before each lifecycle hook and set by the base implementation, so assertSuperCalled
     * can tell whether an override skipped super.
     */
    private boolean mCalled = false;
    /**
     * Stays null until addToLifecycle; while null, packResult runs actions at once and tracks
     * nothing.
     */
    private VMRunnableWrapperList mVMRunnables;
    /**
     * Every handler that destroy must cancel: queued ones from packResult and immediate ones from
     * packResultNoLazy.
     */
    private PendingHandlers mPendingHandlers = new PendingHandlers();
    private boolean mIsResumed = false;
    private Handler mUIHandler = new Handler(Looper.getMainLooper());

    private VisibleHintOwner mVisibleHintOwner;
    private VisibleHintObserver mVisibleHintObserver;
    private boolean mObserving = false;

    @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
    protected final void performAny(LifecycleOwner owner, Lifecycle.Event event) {

        // Without the super call, onAny would leave mCalled false and assertSuperCalled would
        // throw.
        mCalled = false;
        onAny(owner, event);
        assertSuperCalled();
    }

    private void assertSuperCalled() {
        if (!mCalled) {
            throw new IllegalStateException("super has not called.");
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    protected final void performCreate() {
        mCalled = false;
        onCreate();
        assertSuperCalled();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    protected final void performDestroy() {
        mCalled = false;
        onDestroy();

        assertSuperCalled();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected final void performStart() {
        mCalled = false;
        onStart();

        assertSuperCalled();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    protected final void performStop() {
        mCalled = false;
        onStop();

        assertSuperCalled();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    protected final void performResume() {
        mCalled = false;
        onResume();

        assertSuperCalled();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    protected final void performPause() {
        mCalled = false;
        onPause();

        assertSuperCalled();
    }

    protected void onAny(LifecycleOwner owner, Lifecycle.Event event) {
        mCalled = true;
        // Detaching on destroy and clearing mObserving lets a later addToLifecycle attach to a new
        // owner.
        if (event == Lifecycle.Event.ON_DESTROY){
            owner.getLifecycle().removeObserver(this);
            mObserving = false;
        }
    }

    protected void onCreate() {
        mCalled = true;
    }

    protected void onDestroy() {
        mCalled = true;
        if (mVisibleHintOwner != null && mVisibleHintObserver != null) {
            mVisibleHintOwner.removeVisibleHintObserver(mVisibleHintObserver);
        }
        mVisibleHintOwner = null;
        // Each pending handler is cancelled, which also removes it from the run queue and calls
        // its runnable's Cancelable.
        mPendingHandlers.cancelAll();
    }

    protected void onStart() {
        mCalled = true;
    }

    protected void onStop() {
        mCalled = true;
    }

    protected void onResume() {
        mCalled = true;
        mIsResumed = true;
        runIfOk();
    }

    protected void onPause() {
        mCalled = true;
        mIsResumed = false;
    }

    /**
     * Two static maps keep a two-way link between each owner and its instance, so the destroy
     * override can find and remove both entries.
     */
    private static Map<BaseViewModel, LifecycleOwner> sVMToOwner = new HashMap<>();
    private static Map<LifecycleOwner, BaseViewModel> sOwnerToVM = new HashMap<>();

    @MainThread
    public static BaseViewModel dynamicUniqueObserve(LifecycleOwner owner) {
        BaseViewModel viewModel = sOwnerToVM.get(owner);
        if (viewModel != null) {
            return viewModel;
        }
        // A destroyed owner gets a fresh instance that is never attached, so its packResult
        // actions run at once.
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return new BaseViewModel();
        }
        // This subclass removes its own map entries on destroy, so a later call for the same owner
        // cannot return it.
        BaseViewModel returnVM = new BaseViewModel() {
            @Override
            protected void onDestroy() {
                super.onDestroy();
                LifecycleOwner thisOwner = sVMToOwner.remove(this);
                if (thisOwner != null) {
                    sOwnerToVM.remove(thisOwner);
                }
            }
        };
        returnVM.addToLifecycle(owner);
        sVMToOwner.put(returnVM, owner);
        sOwnerToVM.put(owner, returnVM);
        return returnVM;
    }

    /**
     * Does nothing while an owner is observed, even with a different owner. Once that owner is
     * destroyed, a later call observes the new owner, and queued actions wait for it.
     */
    public final void addToLifecycle(LifecycleOwner owner) {

        if (mObserving) {
            return;
        }
        // The queue is created once and kept; after the owner is destroyed, queued actions wait
        // for the next owner to resume.
        if (mVMRunnables == null) {
            mVMRunnables = new VMRunnableWrapperList();
        }
        mObserving = true;
        owner.getLifecycle().addObserver(this);
        // For owners that report a visible hint, queued actions also run when the hint turns true.
        if (owner instanceof VisibleHintOwner) {
            mVisibleHintOwner = (VisibleHintOwner) owner;
            mVisibleHintOwner.addVisibleHintObserver(mVisibleHintObserver = new VisibleHintObserver() {
                @Override
                public void setUserVisibleHint(boolean isVisibleToUser) {
                    if (isVisibleToUser) {
                        runIfOk();
                    }
                }
            });
        }
    }

    /**
     * Actions run only when both gates are open: the owner is resumed, and any visible-hint owner
     * reports visible. For example, a resumed fragment with a hint of false keeps its queue until
     * setUserVisibleHint(true).
     */
    private void runIfOk() {
        if (!mIsResumed) {
            return;
        }
        if (mVisibleHintOwner != null && !mVisibleHintOwner.getCurrentVisibleHint()) {
            return;
        }
        mVMRunnables.runAll();
    }

    /**
     * Example: attached and paused, a call queues the wrapper; the next onResume runs it. Never
     * attached, the call runs it at once with no tracking, so destroy cannot cancel it.
     */
    public final <T> ActionHandler<T> packResult(VMRunnable<T> runnable) {
        if (runnable == null) {
            throw new NullPointerException();
        }
        VMRunnableWrapper handler;
        if (mVMRunnables == null) {
            handler = new VMRunnableWrapper<>(null, null, runnable);
            runOnMainThread(handler, true);
        } else {
            handler = new VMRunnableWrapper<>(mPendingHandlers, mVMRunnables, runnable);
            runOnMainThread(handler, false);
        }
        return handler;
    }

    /**
     * Off the main thread the work is posted, so the returned handler may not have run yet.
     */
    private void runOnMainThread(VMRunnableWrapper handler, boolean noLazy) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            execVMRunnable(handler, noLazy);
        } else {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    execVMRunnable(handler, noLazy);
                }
            });
        }
    }

    private void execVMRunnable(VMRunnableWrapper handler, boolean noLazy) {
        // Tracking starts only after addToLifecycle, because only then does destroy cancel pending
        // handlers.
        if (mVMRunnables != null) {
            mPendingHandlers.add(handler);
        }
        if (noLazy) {
            handler.run();
        } else {
            mVMRunnables.add(handler);
            // If the owner is already resumed and visible, the queued action runs right away.
            runIfOk();
        }
    }

    public final <T> ActionHandler<T> packResultNoLazy(VMRunnable<T> runnable) {
        if (runnable == null) {
            throw new NullPointerException();
        }
        VMRunnableWrapper handler;
        if (mVMRunnables == null) {
            handler = new VMRunnableWrapper<>(null, null, runnable);
        } else{
            // Passing no queue means destroy can still cancel this handler, but it never waits for
            // resume or visibility.
            handler = new VMRunnableWrapper<>(mPendingHandlers, null, runnable);
        }
        runOnMainThread(handler, true);
        return handler;
    }

    private static class PendingHandlers {

        private HashSet<ActionHandler> mPendingHandlers = new HashSet<>();

        public void cancelAll() {
            // Each cancel removes its handler from this set through onCancel, so the loop iterates
            // a copy and the live set is cleared first.
            Set<ActionHandler> copys = (Set<ActionHandler>) mPendingHandlers.clone();
            mPendingHandlers.clear();
            for (ActionHandler handler : copys) {
                handler.cancel();
            }
        }

        public void add(ActionHandler handler) {
            mPendingHandlers.add(handler);
        }

        public void remove(ActionHandler handler) {
            mPendingHandlers.remove(handler);
        }

    }

    private static class VMRunnableWrapperList {

        private LinkedHashSet<VMRunnableWrapper> mRunnables = new LinkedHashSet<>();

        public void runAll() {
            if (mRunnables.isEmpty()) {
                return;
            }
            // Running an action can complete it and remove it from the live set, so the loop
            // iterates a copy taken before clearing.
            Set<VMRunnableWrapper> copys = (Set<VMRunnableWrapper>) mRunnables.clone();
            mRunnables.clear();
            for (VMRunnableWrapper runnable : copys) {
                runnable.run();
            }
        }

        public void add(VMRunnableWrapper runnable) {
            mRunnables.add(runnable);
        }

        public void remove(VMRunnableWrapper runnable) {
            mRunnables.remove(runnable);
        }

    }

    /**
     * Joins a VMRunnable to the ActionHandler it reports to and keeps the links it must leave on
     * completion or cancel. Either list may be null when nothing tracks it.
     */
    private static class VMRunnableWrapper<T> extends ActionHandler<T> {

        private PendingHandlers mPendingHandlers;
        private VMRunnableWrapperList mVMRunnableList;
        private VMRunnable mVMRunnable;
        private Cancelable mCancelable;

        public VMRunnableWrapper(PendingHandlers pendingHandlers, VMRunnableWrapperList vmRunnableList, VMRunnable vmRunnable) {
            mPendingHandlers = pendingHandlers;
            mVMRunnableList = vmRunnableList;
            mVMRunnable = vmRunnable;
        }

        public void run() {
            // A handler that already finished or was cancelled while it waited in the queue does
            // not start its runnable.
            if (!isLoading()) {
                return;
            }
            // The runnable may complete this handler before returning; the Cancelable is kept only
            // for onCancel.
            mCancelable = mVMRunnable.run(this);
        }

        @Override
        protected void onComplete() {
            if (mPendingHandlers != null) {
                mPendingHandlers.remove(this);
            }
            if (mVMRunnableList != null) {
                mVMRunnableList.remove(this);
            }
        }

        @Override
        protected void onCancel() {
            if (mPendingHandlers != null) {
                mPendingHandlers.remove(this);
            }
            if (mVMRunnableList != null) {
                mVMRunnableList.remove(this);
            }
            // A cancel before run leaves this null, and the runnable never starts.
            if (mCancelable != null) {
                mCancelable.cancel();
            }
        }

    }

}
