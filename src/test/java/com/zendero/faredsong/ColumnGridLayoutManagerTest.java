/*
 * Checks under Robolectric how ColumnGridLayoutManager, built with a minimum of two, picks its
 * span count from the RecyclerView's laid-out width. setUp gives the recycler a six-item adapter
 * of blank views. Each test either lays the recycler out and then attaches the manager, or
 * attaches it first and lets the main looper run the layout. The expected counts are 2 on a phone
 * and on an 800-pixel portrait tablet, and 3 on a 1280-pixel landscape tablet, including after
 * detaching and reattaching.
 */
package com.zendero.faredsong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * Qualifiers for a landscape tablet 1280 dp wide at mdpi, where one dp is one pixel, so the
     * laid-out width is 1280.
     */
    private static final String LAND = "sw800dp-w1280dp-h800dp-land-mdpi";
    private Activity activity;
    private RecyclerView recycler;
    private ColumnGridLayoutManager manager;

    @Before
    public void setUp() {
        // setup() takes the activity through its lifecycle, so setContentView attaches the
        // recycler to a live window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        recycler = new RecyclerView(activity);
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 6;
            }
        });
        manager = new ColumnGridLayoutManager(activity, 2);
    }

    /** Shows the recycler, lays it out, then attaches the manager: the count is computed at once. */
    private int attachAfterLayout(int expectedWidth) {
        activity.setContentView(recycler);
        // Idling the main looper runs the pending layout pass; without it the width stays 0, as
        // attachedBeforeLayoutWaitsForIt shows.
        shadowOf(Looper.getMainLooper()).idle();
        // Checking the width first tells a wrong layout size apart from a wrong span count.
        assertEquals(expectedWidth, recycler.getWidth());
        recycler.setLayoutManager(manager);
        return manager.getSpanCount();
    }

    /** Detaches the manager and attaches it again: the count is computed anew from the minimum. */
    private int reattach() {
        // Passing null detaches the manager, so the next call attaches it afresh.
        recycler.setLayoutManager(null);
        recycler.setLayoutManager(manager);
        return manager.getSpanCount();
    }

    @Test
    public void phoneKeepsMinimum() {
        // The default qualifiers describe a phone, so the expected width is read from the display
        // metrics.
        assertEquals(2, attachAfterLayout(recycler.getResources().getDisplayMetrics().widthPixels));
    }

    @Test
    @Config(qualifiers = LAND)
    public void landscapeTabletTakesThree() {
        assertEquals(3, attachAfterLayout(1280));
        assertEquals(3, reattach());
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-port-mdpi")
    public void portraitTabletKeepsTwo() {
        // At 800 pixels wide the count stays at the minimum of two.
        assertEquals(2, attachAfterLayout(800));
    }

    @Test
    @Config(qualifiers = LAND)
    public void attachedBeforeLayoutWaitsForIt() {
        recycler.setLayoutManager(manager);
        activity.setContentView(recycler);
        // Attached before any layout, the width is still 0 and the count holds at the minimum of
        // 2.
        assertEquals(0, recycler.getWidth());
        assertEquals(2, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        // After layout gives 1280 pixels, the count becomes 3 without reattaching the manager.
        assertEquals(3, manager.getSpanCount());
        assertEquals(3, reattach());
    }
}
