/*
 * Checks that GroupedListModel and HeadFooterListModel report every insertion and removal through
 * an adapter. rows() wraps a model in a DecoratedAdapter and keeps a running row count from its
 * observer, and each test compares that count with the model's size after a series of changes.
 */
package co.welnevo.nelson.list;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import co.welnevo.nelson.adapter.DecoratedAdapter;
import co.welnevo.nelson.model.data.Identifier;
import co.welnevo.nelson.viewholder.BaseViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

/**
 * The list models' changes, as an adapter passes them on, keep the list's row count equal to the
 * model's: sections (topics, contacts) that fill, empty and show their placeholder, and a
 * head-and-footer list without a key provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListModelsTest {

    @Test
    public void groupsFillAndEmptyAroundTheirPlaceholders() {
        GroupedListModel model = new GroupedListModel();
        int[] rows = rows(model);
        // A group made before its placeholder gets its first items.
        model.ensureGroup("people");
        model.setGroupItems("people", Arrays.asList("Ann", "Bob"));
        // Two items plus one more row give 3; setting the placeholder afterwards adds no row while
        // the group has items.
        assertEquals(3, rows[0]);
        model.setGroupPlaceholder("people", "No people yet");
        assertEquals(3, rows[0]);
        // A group emptied shows its placeholder again.
        model.setGroupPlaceholder("hidden", "Nothing hidden");
        model.setGroupItems("hidden", Arrays.asList("#a", "#b", "#c"));
        model.setGroupItems("hidden", Collections.emptyList());
        // Once the hidden group empties, its placeholder comes back. With the people group's rows
        // at 0 to 2, the placeholder is at position 4.
        assertEquals(model.size(), rows[0]);
        assertEquals("Nothing hidden", model.get(4));
    }

    @Test
    public void childrenAfterAnEmptyGroupAreRemoved() {
        GroupedListModel model = new GroupedListModel();
        int[] rows = rows(model);
        model.setGroupPlaceholder("hidden", "Nothing hidden");
        model.setGroupPlaceholder("joined", "No topics");
        model.setGroupItems("joined", Arrays.asList("#x", "#y"));
        // With hidden at 0 and 1 and joined's first row at 2, joined's items start at 3; removing
        // the last one puts the placeholder at 3, leaving 4 rows.
        model.remove("#x");
        assertEquals("#y", model.get(3));
        model.remove("#y");
        assertEquals("No topics", model.get(3));
        assertEquals(4, model.size());
        assertEquals(4, rows[0]);
    }

    @Test
    public void insertWithoutKeyProviderGoesToTheHead() {
        HeadFooterListModel model = new HeadFooterListModel(new Identifier("head"), new Identifier("footer"), null);
        int[] rows = rows(model);
        model.insert(0, "a");
        // The head stays at 0, so "a" lands at 1 between head and footer: 2 rows plus 1 inserted
        // gives 3.
        assertEquals("a", model.get(1));
        assertEquals(3, rows[0]);
    }

    /** The row count that a list showing model keeps from its adapter's notifications. */
    private static int[] rows(ListModel model) {
        DecoratedAdapter adapter = new DecoratedAdapter(model) {
            @Override
            protected BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
                // Nothing is ever bound, so the holder factory returns null; only the adapter's
                // notifications are used.
                return null;
            }
        };
        // The count starts from the model's size. Only inserts and removals change it; change
        // notifications are not counted.
        final int[] rows = {model.size()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                rows[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                rows[0] -= count;
            }
        });
        return rows;
    }
}
