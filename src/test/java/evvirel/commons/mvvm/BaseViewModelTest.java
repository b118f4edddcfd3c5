/*
 * Checks BaseViewModel under Robolectric with a fake owner that supplies both a lifecycle and a
 * visible hint. Actions packed with packResult wait for a resumed, visible owner, or run at once
 * when no owner is attached; packResultNoLazy never waits. The ActionHandler it returns reports
 * loading and cancellation. It keeps only the first result it is given and replays that result to
 * each observer once. Destroying the owner cancels running and queued actions. The tests also
 * cover one model per live owner, lifecycle hooks overridden without super, and StateLiveData's
 * routing of results.
 */
package evvirel.commons.mvvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import evvirel.commons.ui.fragment.VisibleHintObserver;
import evvirel.commons.ui.fragment.VisibleHintOwner;

@RunWith(RobolectricTestRunner.class)
public class BaseViewModelTest {

    /**
     * A hand-driven owner: its lifecycle moves only through move, and setVisible pushes each
     * visibility change to the registered observers.
     */
    static class Owner implements LifecycleOwner, VisibleHintOwner {
        final LifecycleRegistry registry = new LifecycleRegistry(this);
        final Set<VisibleHintObserver> observers = new LinkedHashSet<>();
        boolean visible = true;

        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }

        @Override
        public void addVisibleHintObserver(VisibleHintObserver observer) {
            observers.add(observer);
        }

        @Override
        public void removeVisibleHintObserver(VisibleHintObserver observer) {
            observers.remove(observer);
        }

        @Override
        public boolean getCurrentVisibleHint() {
            return visible;
        }

        void setVisible(boolean isVisible) {
            visible = isVisible;
            // Iterates over a copy, so an observer can remove itself during the callback without a
            // ConcurrentModificationException.
            for (VisibleHintObserver observer : new ArrayList<>(observers)) {
                observer.setUserVisibleHint(isVisible);
            }
        }

        void move(Lifecycle.State state) {
            registry.setCurrentState(state);
        }
    }

    /**
     * Counts runs, keeps the handler it was given, and returns a Cancelable that sets cancelled.
     */
    static class Work implements VMRunnable<String> {
        int runs;
        boolean cancelled;
        ActionHandler<String> handler;

        @Override
        public Cancelable run(ActionHandler<String> actionHandler) {
            runs++;
            handler = actionHandler;
            return () -> cancelled = true;
        }
    }

    static class Results implements StateObserver<String> {
        final List<Object> got = new ArrayList<>();

        @Override
        public void onSuccess(String data) {
            got.add(data);
        }

        @Override
        public void onError(Throwable error) {
            got.add(error);
        }
    }

    @Test
    public void actionWaitsForResumedAndVisibleOwnerThenDeliversOnce() {
        Owner owner = new Owner();
        // The owner starts hidden, so reaching RESUMED alone must not run the action.
        owner.visible = false;
        BaseViewModel vm = new BaseViewModel();
        vm.addToLifecycle(owner);
        Work work = new Work();
        ActionHandler<String> handler = vm.packResult(work);
        owner.move(Lifecycle.State.RESUMED);
        assertEquals(0, work.runs);
        // Becoming visible while resumed runs the action exactly once; the handler then reports
        // loading until a result is set.
        owner.setVisible(true);
        assertEquals(1, work.runs);
        assertTrue(handler.isLoading());

        handler.setOnceSuccess("done");
        assertFalse(handler.isLoading());
        Results results = new Results();
        handler.onceObserve(owner, results);
        handler.onceObserve(owner, new Results());
        assertEquals(Arrays.asList("done"), results.got);
        // A second setOnceSuccess reaches no one: the existing observer keeps only "done", and a
        // later observer is also given "done".
        handler.setOnceSuccess("again");
        assertEquals(Arrays.asList("done"), results.got);
        Results later = new Results();
        handler.onceObserve(owner, later);
        assertEquals(Arrays.asList("done"), later.got);
    }

    @Test
    public void actionsRunAtOnceWhenNotLazy() {
        BaseViewModel vm = new BaseViewModel();
        Work before = new Work();
        // With no owner attached, packResult runs the action at once.
        vm.packResult(before);
        assertEquals(1, before.runs);

        vm.addToLifecycle(new Owner());
        Work noLazy = new Work();
        // The owner is still INITIALIZED, yet packResultNoLazy runs the action without waiting.
        vm.packResultNoLazy(noLazy);
        assertEquals(1, noLazy.runs);
    }

    @Test
    public void cancelStopsDeliveryAndDestroyCancelsPending() {
        Owner owner = new Owner();
        BaseViewModel vm = new BaseViewModel();
        vm.addToLifecycle(owner);
        owner.move(Lifecycle.State.RESUMED);
        Work cancelled = new Work();
        ActionHandler<String> handler = vm.packResult(cancelled);
        Results results = new Results();
        handler.onceObserve(owner, results);
        // cancel invokes the Cancelable returned by run, and a result set afterwards is not
        // delivered.
        handler.cancel();
        assertTrue(cancelled.cancelled);
        handler.setOnceError(new Exception());
        assertTrue(results.got.isEmpty());

        Work running = new Work();
        // This action runs at once because the owner is RESUMED; the one packed after dropping to
        // STARTED waits.
        ActionHandler<String> runningHandler = vm.packResult(running);
        owner.move(Lifecycle.State.STARTED);
        Work queued = new Work();
        ActionHandler<String> queuedHandler = vm.packResult(queued);
        // DESTROYED cancels both: the running action through its Cancelable, and the queued one
        // without ever running it.
        owner.move(Lifecycle.State.DESTROYED);
        assertTrue(running.cancelled);
        assertTrue(runningHandler.isCancelled());
        assertTrue(queuedHandler.isCancelled());
        assertEquals(0, queued.runs);
    }

    @Test
    public void dynamicUniqueObserveKeepsOneModelPerLiveOwner() {
        Owner owner = new Owner();
        owner.move(Lifecycle.State.CREATED);
        // While the owner is alive, repeated calls return the same model.
        BaseViewModel vm = BaseViewModel.dynamicUniqueObserve(owner);
        assertSame(vm, BaseViewModel.dynamicUniqueObserve(owner));
        owner.move(Lifecycle.State.DESTROYED);
        // After DESTROYED, every call returns a new model, so none is kept for a dead owner.
        BaseViewModel afterDestroy = BaseViewModel.dynamicUniqueObserve(owner);
        assertNotSame(vm, afterDestroy);
        assertNotSame(afterDestroy, BaseViewModel.dynamicUniqueObserve(owner));
    }

    @Test
    public void lifecycleOverrideWithoutSuperThrows() {
        Owner owner = new Owner();
        // Overriding onStart without calling super must be detected when the owner reaches
        // STARTED.
        new BaseViewModel() {
            @Override
            protected void onStart() {
            }
        }.addToLifecycle(owner);
        try {
            owner.move(Lifecycle.State.STARTED);
            fail();
        } catch (RuntimeException e) {
            // Lifecycle dispatch may wrap the IllegalStateException, so the test walks down to the
            // root cause.
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(cause instanceof IllegalStateException);
        }
    }

    @Test
    public void stateLiveDataReachesStateObserver() {
        Owner owner = new Owner();
        owner.move(Lifecycle.State.STARTED);
        StateLiveData<String> data = new StateLiveData<>();
        Results results = new Results();
        // Because the owner is STARTED, both values arrive at once: setSuccess at onSuccess and
        // setError at onError, in the order they were set.
        data.observe(owner, results);
        Exception error = new Exception();
        data.setSuccess("a");
        data.setError(error);
        assertEquals(Arrays.asList("a", error), results.got);
    }
}
