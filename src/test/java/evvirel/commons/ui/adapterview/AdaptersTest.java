/*
 * Tests GenericAdapter and GenericExpandableListAdapter, which hand view creation, binding and
 * view-type choice to a DataProcessor or GroupDataProcessor. The tests cover list and expandable
 * list rendering, view reuse and the data editing methods. They also cover identity-based item
 * ids, which are -1 for out-of-range positions. In loop mode a non-empty adapter reports
 * Integer.MAX_VALUE items and maps each position onto the real data by remainder.
 */
package evvirel.commons.ui.adapterview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    static final Context CONTEXT = RuntimeEnvironment.getApplication();

    /**
     * Records every create and bind call and picks view type 1 for strings longer than one
     * character, so "a" is type 0 and "bb" is type 1.
     */
    static class Texts extends DataProcessor<String> {
        final List<String> calls = new ArrayList<>();

        Texts() {
            this(2);
        }

        Texts(int viewTypeCount) {
            super(viewTypeCount);
        }

        @Override
        public View onCreateView(Context context, int position, String object) {
            calls.add("create:" + object);
            return new TextView(context);
        }

        @Override
        public void onBindView(Context context, int position, View view, String object) {
            calls.add("bind:" + object);
            ((TextView) view).setText(object);
        }

        @Override
        public int getItemViewType(int position, String object) {
            // The returned type has to stay below the count given to the constructor, which is 2
            // by default.
            return object.length() > 1 ? 1 : 0;
        }
    }

    private static void layout(View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        view.layout(0, 0, 500, 500);
    }

    @Test
    public void listViewShowsItemsThroughTheProcessor() {
        Texts texts = new Texts();
        ListView listView = new ListView(CONTEXT);
        GenericAdapter<String> adapter = new GenericAdapter<>(CONTEXT, Arrays.asList("a", "bb"), texts);
        listView.setAdapter(adapter);
        layout(listView);
        assertEquals(2, listView.getChildCount());
        assertEquals("bb", ((TextView) listView.getChildAt(1)).getText().toString());
        assertTrue(texts.calls.containsAll(Arrays.asList("create:a", "bind:a", "create:bb", "bind:bb")));

        texts.calls.clear();
        View recycled = new TextView(CONTEXT);
        // A recycled view passed in is returned as it is and only bound, with no create call.
        assertSame(recycled, adapter.getView(0, recycled, listView));
        assertEquals(Arrays.asList("bind:a"), texts.calls);
        assertEquals(1, adapter.getItemViewType(1));
        assertEquals(2, adapter.getViewTypeCount());
    }

    @Test
    public void dataChangesAndIds() {
        List<String> source = new ArrayList<>(Arrays.asList("a", "b"));
        GenericAdapter<String> adapter = new GenericAdapter<>(CONTEXT, new Texts());
        adapter.setData(source);
        source.add("c");
        // The adapter keeps its own list: an item added to source later leaves the count at 2.
        assertEquals(2, adapter.getCount());
        adapter.addData("d");
        adapter.addData(0, "z");
        adapter.addData(Arrays.asList("e", "f"));
        adapter.removeData(1);
        adapter.removeData("f");
        // Traced: [a,b] plus d, z at 0, then e and f gives [z,a,b,d,e,f]; removing index 1 and
        // then "f" leaves [z,b,d,e].
        assertEquals(Arrays.asList("z", "b", "d", "e"), Arrays.asList(adapter.queryData(0), adapter.queryData(1), adapter.queryData(2), adapter.queryData(3)));
        // queryData with an object returns its index.
        assertEquals(2, adapter.queryData("d"));
        assertEquals(System.identityHashCode(adapter.queryData(0)), adapter.getItemId(0));
        // Item ids are identity hash codes, and a position past the end gives -1.
        assertEquals(-1, adapter.getItemId(4));
        assertTrue(adapter.hasStableIds());
        try {
            // A view-type count of 0 is rejected with IllegalArgumentException.
            new Texts(0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void loopModeRepeatsTheData() {
        GenericAdapter<String> adapter = new GenericAdapter<>(CONTEXT, new Texts());
        adapter.setLoopView(true);
        // An empty adapter reports 0 even in loop mode, and it has no middle position to offer.
        assertEquals(0, adapter.getCount());
        try {
            adapter.getMiddleFirstPosition();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        adapter.addData(0, "a");
        adapter.setData(Arrays.asList("a", "b", "c", "d"));
        // With four items, position 9 maps to 9 % 4 = 1, which is "b".
        assertEquals(Integer.MAX_VALUE, adapter.getCount());
        assertEquals(1, adapter.getRealPosition(9));
        assertEquals("b", adapter.getItem(9));
        int middle = adapter.getMiddleFirstPosition();
        // The middle position is a multiple of the data size, so it maps to the first item, and it
        // lies far from both ends of the range.
        assertEquals(0, middle % 4);
        assertTrue(middle > Integer.MAX_VALUE / 4);
        // Positions map by remainder for edits too: 5 % 4 = 1 puts "x" at index 1, giving
        // [a,x,b,c,d], and then 8 % 5 = 3 removes "c".
        adapter.addData(5, "x");
        adapter.removeData(8);
        assertEquals(Arrays.asList("a", "x", "b", "d"), Arrays.asList(adapter.queryData(4), adapter.queryData(5), adapter.queryData(6), adapter.queryData(7)));
        adapter.addData(4, Arrays.asList("y"));
        // After the list insert there are five items, and queryData(9) reads index 9 % 5 = 4,
        // which is where "y" ends up.
        assertEquals("y", adapter.queryData(9));
        // Stable ids are turned off in loop mode.
        assertFalse(adapter.hasStableIds());
    }

    /**
     * One group view type; child lists come from the children map, and a group with no entry in it
     * has no children. Both bind methods record the item together with isCurrentItemExpanded.
     */
    static class Groups extends GroupDataProcessor<String, String> {
        final Map<String, ArrayList<String>> children = new HashMap<>();
        final List<String> calls = new ArrayList<>();

        Groups(int childViewTypeCount) {
            super(1, childViewTypeCount);
        }

        @Override
        public View onCreateView(Context context, int position, String object) {
            return new TextView(context);
        }

        @Override
        public void onBindView(Context context, int position, View view, String object) {
            calls.add(object + ":" + isCurrentItemExpanded());
        }

        @Override
        public View onCreateChildView(Context context, int groupPosition, int childPosition, String object) {
            return new TextView(context);
        }

        @Override
        public void onBindChildView(Context context, int groupPosition, int childPosition, View view, String object) {
            calls.add(object + ":" + isCurrentItemExpanded());
        }

        @Override
        public ArrayList<String> getChildItemsQuickly(String data) {
            return children.get(data);
        }
    }

    @Test
    public void expandableListBuildsGroupsAndChildren() {
        Groups groups = new Groups(1);
        groups.children.put("g1", new ArrayList<>(Arrays.asList("c1", "c2")));
        GenericExpandableListAdapter<String, String> adapter = new GenericExpandableListAdapter<>(CONTEXT, Arrays.asList("g1", "g2"), groups);
        ExpandableListView listView = new ExpandableListView(CONTEXT);
        listView.setAdapter(adapter);
        listView.expandGroup(0);
        layout(listView);
        // With g1 expanded and g2 childless, the rows are g1, c1, c2 and g2.
        assertEquals(4, listView.getChildCount());
        // The flag is true for the expanded group g1, false for g2, and among the children true
        // only for the last one, c2.
        assertEquals(Arrays.asList("g1:true", "c1:false", "c2:true", "g2:false"), groups.calls);

        assertEquals(0, adapter.getChildrenCount(1));
        assertEquals(-1, adapter.getGroupId(2));
        // Ids are -1 when either the child or the group position is out of range.
        assertEquals(-1, adapter.getChildId(0, 2));
        assertEquals(-1, adapter.getChildId(2, 0));
        // Child ids are identity hash codes; the literal "c2" is the same interned string held in
        // the child list.
        assertEquals(System.identityHashCode("c2"), adapter.getChildId(0, 1));
        try {
            // A child view-type count of 0 is rejected with IllegalArgumentException.
            new Groups(0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
