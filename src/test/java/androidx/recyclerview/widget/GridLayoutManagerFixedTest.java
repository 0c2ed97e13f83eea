/*
 * Lays out four items in a RecyclerView with a 4-span GridLayoutManagerFixed and checks where the
 * children land in pixels. The anonymous subclass marks position 1 as having a sibling and lays
 * position 3 out from the opposite side, while the span lookup gives each position its width in
 * spans. An exact 400 by 1000 measure followed by layout runs one full layout pass before any view
 * is looked up, so each span is 100 px wide.
 */
package androidx.recyclerview.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GridLayoutManagerFixedTest {

    /** Four spans over 400 px, one row per item: spans 4, 3, 4 and 1. */
    @Test
    public void siblingRowMovesPastFreeSpansAndOppositeChildIsMirrored() {
        Context context = RuntimeEnvironment.getApplication();
        int[] spans = {4, 3, 4, 1};
        RecyclerView list = new RecyclerView(context);
        // Only position 3 is mirrored and only position 1 has a sibling; every other position
        // takes the default path of the manager.
        GridLayoutManagerFixed manager = new GridLayoutManagerFixed(context, 4) {
            @Override
            public boolean shouldLayoutChildFromOpositeSide(View child) {
                return getPosition(child) == 3;
            }

            @Override
            protected boolean hasSiblingChild(int position) {
                return position == 1;
            }
        };
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // getItemCount returns spans.length, so the lookup is never asked for a position
                // beyond the array.
                return spans[position];
            }
        });
        list.setLayoutManager(manager);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = new View(parent.getContext());
                // Every item is 50 px tall, so the four rows start at 0, 50, 100 and 150. Position
                // 2 needs all 4 spans and cannot share position 1's row, so each item gets its own
                // row.
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new RecyclerView.ViewHolder(view) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return spans.length;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 1000);

        // All four rows fit within the 1000 px height, so findViewByPosition returns attached
        // views and none of them is null.
        View first = manager.findViewByPosition(0), sibling = manager.findViewByPosition(1), mirrored = manager.findViewByPosition(3);
        assertEquals(0, first.getLeft());
        // The free span is left at the row's start, so the sibling row begins at 100 px.
        assertEquals(100, sibling.getLeft());
        // 100 + 3 spans × 100 px gives 400, so the sibling row ends flush with the right edge.
        assertEquals(400, sibling.getRight());
        assertEquals(50, sibling.getTop());
        // Laid out from the opposite side, the one-span child stands at the right edge.
        assertEquals(300, mirrored.getLeft());
        // 150 is three 50 px rows above position 3.
        assertEquals(150, mirrored.getTop());
    }
}
