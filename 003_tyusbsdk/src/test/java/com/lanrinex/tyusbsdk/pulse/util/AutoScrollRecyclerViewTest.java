package com.lanrinex.tyusbsdk.pulse.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AutoScrollRecyclerViewTest {

    @Test
    public void scrollsAtItsSpeedInItsDirectionAndZeroStops() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoScrollRecyclerView view = new AutoScrollRecyclerView(activity, null);
        view.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        view.setAdapter(new Cells());
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 100));
        shadowOf(Looper.getMainLooper()).idle();

        view.openAutoScroll(100, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int offset = view.computeHorizontalScrollOffset();
        assertTrue("offset " + offset, offset >= 180 && offset <= 200);

        view.openAutoScroll(100, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int back = view.computeHorizontalScrollOffset();
        assertTrue("offset " + back, back < offset - 80);

        view.openAutoScroll(0, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(back, view.computeHorizontalScrollOffset());
    }

    /** 100 cells, 100 px wide each. */
    private static class Cells extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View cell = new View(parent.getContext());
            cell.setLayoutParams(new RecyclerView.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 100;
        }
    }
}
