/*
 * Robolectric tests, drawing with native graphics, that check each custom view by its visible
 * result: pixels in a bitmap, visibility during and after an animation, the color filter in use,
 * the focus and marquee state, the adapter after detaching, the span count and the decoration
 * offsets. The scrim test is shared by three layouts through assertScrim, with the red color
 * supplied by scrimAttrs. Rows and Holder build blank 10 px rows for the divider test. Some rows
 * implement the decoration's DividerVisibility question and some use a plain ViewHolder, so every
 * answer the decoration can get is covered.
 */
package com.mivorio.dev453956.app932755;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * Application context for views that never need a window; tests that attach views or need
     * focus build an Activity instead.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets the scrim color to opaque red so that painted strips can be told apart from the
     * transparent (0) background by exact pixel value.
     */
    private AttributeSet scrimAttrs() {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.statusBarBackground, "#ffff0000").build();
    }

    /** Insets 10, 20, 30, 40 on a 100 x 200 layout: the four strips are red, the rest is left alone. */
    private void assertScrim(ViewGroup layout) {
        // Before insets arrive the layout skips drawing; after dispatch it must draw, or the
        // strips would never be painted.
        assertTrue(layout.willNotDraw());
        WindowInsets rest = layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build());
        // NONE means the layout consumed every system window inset and passed nothing on.
        assertEquals(Insets.NONE, rest.getSystemWindowInsets());
        assertFalse(layout.willNotDraw());

        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 200);
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // With left 10, top 20, right 30 and bottom 40, the strips are rows 0–19, rows 160–199,
        // columns 0–9 and columns 70–99; each probe is a pixel on the inner edge of one strip.
        assertEquals(Color.RED, bitmap.getPixel(99, 19));  // top
        assertEquals(Color.RED, bitmap.getPixel(0, 160));  // bottom
        assertEquals(Color.RED, bitmap.getPixel(9, 20));   // left
        assertEquals(Color.RED, bitmap.getPixel(70, 159)); // right
        // (10, 20) and (69, 159) are the opposite corners of the content area, so both staying 0
        // shows the paint stops exactly at each inset.
        assertEquals(0, bitmap.getPixel(10, 20));
        assertEquals(0, bitmap.getPixel(69, 159));
    }

    @Test
    public void scrimInsetsFrameLayoutPaintsTheInsets() {
        assertScrim(new ScrimInsetsFrameLayout(context, scrimAttrs()));
    }

    @Test
    public void scrimInsetsLinearLayoutPaintsTheInsets() {
        assertScrim(new ScrimInsetsLinearLayout(context, scrimAttrs()));
    }

    @Test
    public void scrimInsetsRelativeLayoutPaintsTheInsets() {
        assertScrim(new ScrimInsetsRelativeLayout(context, scrimAttrs()));
    }

    @Test
    public void slidingPanelFadesOutForItsDurationAndRestoresItsVisibility() {
        // A real activity window is needed so the panel is attached and its hide can run as an
        // animation.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.duration, "500").build());
        // Hierarchy state is saved and restored only for views with an id, so both panels share
        // one.
        panel.setId(R.id.music_controls);
        activity.setContentView(panel);
        // Runs pending main-looper work so the panel is attached and laid out before it is hidden.
        shadowOf(Looper.getMainLooper()).idle();
        panel.setVisibility(View.GONE);
        // The hide is deferred: the panel stays VISIBLE while the fade started by setVisibility
        // runs, and its length comes from the duration attribute.
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(500, panel.getAnimation().getDuration());
        // 600 ms is past the 500 ms fade, so the end of the animation has applied GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, panel.getVisibility());

        SparseArray<Parcelable> state = new SparseArray<>();
        panel.saveHierarchyState(state);
        SlidingPanel restored = new SlidingPanel(context, Robolectric.buildAttributeSet().build());
        restored.setId(R.id.music_controls);
        // The restored panel takes GONE straight from the saved state, without running a fade.
        restored.restoreHierarchyState(state);
        assertEquals(View.GONE, restored.getVisibility());
        // Showing and then hiding again starts a new fade, and its duration is the one checked
        // next.
        restored.setVisibility(View.VISIBLE);
        restored.setVisibility(View.GONE);
        assertEquals(300, restored.getAnimation().getDuration());
    }

    @Test
    public void tintableImageViewTintsWithTheColourOfItsState() {
        // appcompat's list: white, half-transparent white when disabled
        TintableImageView image = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@color/abc_primary_text_disable_only_material_dark").build());
        // Enabled, the list gives opaque white, applied in SRC_IN mode so that only the image's
        // own pixels take the color.
        assertEquals(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN), image.getColorFilter());
        image.setEnabled(false);
        // Disabled, the filter changes at once to white at alpha 0x80.
        assertEquals(new PorterDuffColorFilter(0x80ffffff, PorterDuff.Mode.SRC_IN), image.getColorFilter());
    }

    @Test
    public void scrollingTextViewKeepsFocusAndMarquee() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollingTextView text = new ScrollingTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.singleLine, "true")
                .addAttribute(android.R.attr.ellipsize, "marquee")
                .addAttribute(android.R.attr.focusableInTouchMode, "true")
                .addAttribute(android.R.attr.text, "a line of text far too long for its narrow view").build());
        // The view reports itself focused even before it is attached, which is what keeps the
        // marquee allowed to run.
        assertTrue(text.isFocused());
        EditText other = new EditText(activity);
        LinearLayout root = new LinearLayout(activity);
        // A 50 px width makes the long single-line text overflow, so the marquee has something to
        // scroll.
        root.addView(text, new LinearLayout.LayoutParams(50, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(other);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text.requestFocus());
        // mMarquee is TextView's own marquee object, read by reflection because it has no public
        // accessor.
        Object marquee = ReflectionHelpers.getField(text, "mMarquee");
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(marquee, "isStopped"));

        assertTrue(other.requestFocus());
        // Real focus has moved to the EditText, yet isFocused stays true and the marquee is not
        // stopped.
        assertFalse(text.hasFocus());
        assertTrue(text.isFocused());
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(marquee, "isStopped"));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity, Robolectric.buildAttributeSet().build());
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new Rows(true, true));
        activity.setContentView(list);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    /** The comment's example: width 1080, reference width 720, count 2 gives 3. */
    @Test
    @Config(qualifiers = "w1080dp-h720dp-land-mdpi")
    public void columnGridLayoutManagerFitsTheSpanCountToTheWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity, Robolectric.buildAttributeSet().build());
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(grid);
        list.setAdapter(new Rows(true, true, true));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        // At mdpi one dp is one pixel, so the w1080dp qualifier gives the list exactly 1080 px.
        assertEquals(1080, list.getWidth());
        // 1080 / 720 × 2 = 3 columns.
        assertEquals(3, grid.getSpanCount());

        // Attached again, the refit starts from the given 2 once more, not from the 3 it set.
        ((ViewGroup) list.getParent()).removeView(list);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        // Still 3: had the refit started from the current 3 it would be 4.5, not 3.
        assertEquals(3, grid.getSpanCount());
    }

    /** The comment's numbers: padding 16 and divider height 2 (appcompat's 2dp cursor shape at mdpi). */
    @Test
    public void selectiveDividerItemDecorationOffsetsOnlyRowsThatAskForIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        LinearLayoutManager rows = new LinearLayoutManager(activity);
        list.setLayoutManager(rows);
        list.addItemDecoration(new SelectiveDividerItemDecoration(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.listDivider, "@drawable/abc_text_cursor_material").build(),
                LinearLayoutManager.VERTICAL));
        // Positions 0 and 4 use a plain ViewHolder, 3 answers false, and 1, 2 and 5 answer true.
        list.setAdapter(new Rows(null, true, true, false, null, true));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 gets a top of 34 (16 + 2 + 16) and rows 2 and 5 get 18 (2 + 16). Only the last row
        // gets a bottom offset, which is the 16 padding. Rows that do not ask, or that answer
        // false, get nothing.
        int[][] topAndBottom = { {0, 0}, {34, 0}, {18, 0}, {0, 0}, {0, 0}, {18, 16} };
        for (int i = 0; i < topAndBottom.length; i++) {
            // Every row must be laid out for findViewByPosition to return it; six 10 px rows fit
            // on the default screen.
            View row = rows.findViewByPosition(i);
            assertEquals(topAndBottom[i][0], rows.getTopDecorationHeight(row));
            assertEquals(topAndBottom[i][1], rows.getBottomDecorationHeight(row));
        }
    }

    /** Rows that ask for a divider (true), ask for none (false) or do not ask (null). */
    static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * One entry per row; the array passed in is kept as is.
         */
        final Boolean[] dividers;

        Rows(Boolean... dividers) {
            this.dividers = dividers;
        }

        @Override
        public int getItemCount() {
            return dividers.length;
        }

        @Override
        public int getItemViewType(int position) {
            // Maps null to type 0, true to 1 and false to 2, so onCreateViewHolder can rebuild the
            // answer from the type alone.
            return dividers[position] == null ? 0 : dividers[position] ? 1 : 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View row = new View(parent.getContext());
            // Fixed 10 px rows keep all rows on screen and keep the offsets apart from the row
            // content.
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
            if (type == 0) {
                // Anonymous plain holder that does not implement DividerVisibility: the "does not
                // ask" case.
                return new RecyclerView.ViewHolder(row) { };
            }
            return new Holder(row, type == 1);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }

    /**
     * Gives the decoration a fixed answer chosen when the holder is created.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerVisibility {
        final boolean divider;

        Holder(View row, boolean divider) {
            super(row);
            this.divider = divider;
        }

        @Override
        public boolean isDividerVisible() {
            return divider;
        }
    }
}
