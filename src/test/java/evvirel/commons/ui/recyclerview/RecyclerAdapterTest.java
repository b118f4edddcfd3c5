/*
 * Exercises RecyclerAdapter with a RecyclerDataProcessor that supplies holders, binding and view
 * types. One test lays out a real RecyclerView to check that holders are created and bound per
 * type. The other records the insert and remove notifications the adapter sends while its list is
 * edited.
 */
package evvirel.commons.ui.recyclerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecyclerAdapterTest {

    /**
     * The view type is the string's length, so a gets type 1 and bb gets type 2; each holder
     * stores its TextView as param 0, and each bind logs the data and the type.
     */
    static class Texts extends RecyclerDataProcessor<String> {
        final List<String> bound = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(Context context, int viewType) {
            TextView text = new TextView(context);
            return new RecyclerViewHolder(text).setParams(text);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vHolder, int position, int viewType, String data) {
            bound.add(data + ":" + viewType);
            ((TextView) ((RecyclerViewHolder) vHolder).getParam(0)).setText(data);
        }

        @Override
        public int getItemViewType(int position, String data) {
            return data.length();
        }
    }

    /**
     * Logs inserted ranges as +start x count and removed ranges as -start x count; other
     * notifications are not logged.
     */
    static class Changes extends RecyclerView.AdapterDataObserver {
        final List<String> events = new ArrayList<>();

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            events.add("+" + positionStart + "x" + itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            events.add("-" + positionStart + "x" + itemCount);
        }
    }

    @Test
    public void recyclerViewCreatesAndBindsHoldersByType() {
        Context context = RuntimeEnvironment.getApplication();
        Texts texts = new Texts();
        RecyclerAdapter<String> adapter = new RecyclerAdapter<>(context, Arrays.asList("a", "bb"));
        adapter.bindDataProcessor(texts);
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        // Measuring and laying out at 500 by 500 pixels makes the RecyclerView create and bind
        // both rows.
        int spec = View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY);
        recyclerView.measure(spec, spec);
        recyclerView.layout(0, 0, 500, 500);
        assertEquals(Arrays.asList("a:1", "bb:2"), texts.bound);
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(1);
        assertEquals(2, holder.getItemViewType());
        // The holder's param 0 is the same TextView as its item view, as set in
        // onCreateViewHolder.
        assertSame(holder.itemView, ((RecyclerDataProcessor.RecyclerViewHolder) holder).getParam(0));
    }

    @Test
    public void changesNotifyTheirRanges() {
        RecyclerAdapter<String> adapter = new RecyclerAdapter<>(RuntimeEnvironment.getApplication());
        // Asking for a view type before any processor is bound throws IllegalStateException.
        try {
            adapter.getItemViewType(0);
            fail();
        } catch (IllegalStateException expected) {
        }
        Changes changes = new Changes();
        adapter.registerAdapterDataObserver(changes);
        // Trace: setData logs nothing and gives a b c. Then d is added at 3, x at 1, e f at 5, and
        // y z at 0, giving y z a x b c d e f. Removing index 2 drops a, f then sits at 7, and a
        // value that is not present logs nothing.
        adapter.setData(Arrays.asList("a", "b", "c"));
        adapter.addData("d");
        adapter.addData(1, "x");
        adapter.addData(Arrays.asList("e", "f"));
        adapter.addData(0, Arrays.asList("y", "z"));
        adapter.removeData(2);
        adapter.removeData("f");
        adapter.removeData("missing");
        assertEquals(Arrays.asList("+3x1", "+1x1", "+5x2", "+0x2", "-2x1", "-7x1"), changes.events);
        assertEquals(Arrays.asList("y", "z", "x", "b", "c", "d", "e"), Arrays.asList(adapter.queryData(0), adapter.queryData(1),
                adapter.queryData(2), adapter.queryData(3), adapter.queryData(4), adapter.queryData(5), adapter.queryData(6)));
    }
}
