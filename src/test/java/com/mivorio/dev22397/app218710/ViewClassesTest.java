/*
 * Checks three view classes that the screens use. The three scrim layouts must paint their inset
 * foreground only in the inset bands. SelectiveDividerItemDecoration must give offsets only to
 * rows whose holder asks for a divider, with extra padding at the list's edges. The Glide module
 * listed in the manifest must set ARGB_8888 decoding. NATIVE graphics mode makes Robolectric draw
 * real pixels, which the scrim test reads back from a bitmap.
 */
package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.List;

/** The rules of the first commit's view classes that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewClassesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void scrimIsDrawnInTheInsetBandsOnly() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#FFFF0000").build();
        // Rect(left 5, top 10, right 0, bottom 20). On the 100×200 layout the bands are x 0–4, y
        // 0–9 and y 180–199, so the probes at (50,5), (50,190) and (2,100) fall inside them, while
        // (50,100) and (99,100) fall outside.
        Rect insets = new Rect(5, 10, 0, 20);
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(context, attrs);
        // fitSystemWindows is how each layout receives the insets that decide where its bands are
        // drawn.
        frame.fitSystemWindows(insets);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(context, attrs);
        linear.fitSystemWindows(insets);
        ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(context, attrs);
        relative.fitSystemWindows(insets);
        for (ViewGroup layout : new ViewGroup[] {frame, linear, relative}) {
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 200);
            Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            String name = layout.getClass().getSimpleName();
            assertEquals(name + " top band", Color.RED, bitmap.getPixel(50, 5));
            assertEquals(name + " bottom band", Color.RED, bitmap.getPixel(50, 190));
            assertEquals(name + " left band", Color.RED, bitmap.getPixel(2, 100));
            // 0 is a fully transparent pixel: nothing at all is drawn where there is no inset.
            assertEquals(name + " content", 0, bitmap.getPixel(50, 100));
            assertEquals(name + " right edge has no inset", 0, bitmap.getPixel(99, 100));
        }
    }

    /** Rows at odd positions ask for a divider. */
    private static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerFilter {
        Row(View view) {
            super(view);
        }

        @Override
        public boolean shouldDivide() {
            // With four rows, getAdapterPosition gives 0 to 3 here, so only rows 1 and 3 ask for a
            // divider.
            return getAdapterPosition() % 2 == 1;
        }
    }

    @Test
    public void dividerOffsetsGoOnlyToRowsThatAskAndEdgesGetPadding() {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new RecyclerView.Adapter<Row>() {
            @Override
            public Row onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                // 10 px rows in a 400 px list, so all four rows are laid out and
                // getChildAt(position) matches the adapter position.
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
                return new Row(row);
            }

            @Override
            public void onBindViewHolder(Row holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        // The decoration is never added to the list; its getItemOffsets is called directly in the
        // loop below.
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // Layout makes the adapter create and attach the four children that getChildAt reads.
        list.layout(0, 0, 100, 400);

        int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        int dividerHeight = context.obtainStyledAttributes(new int[] {android.R.attr.listDivider})
                .getDrawable(0).getIntrinsicHeight();
        // With divider height d and padding p, row 1 expects d + 2p on top, and row 3, the last
        // item, expects d + p on top and p at the bottom. Rows 0 and 2 expect no offsets at all.
        int[][] expectedTopBottom = {
                {0, 0},                                     // first row: no divider, no edge
                {dividerHeight + padding + padding, 0},     // divides, and gets the leading edge
                {0, 0},                                     // does not ask for a divider
                {dividerHeight + padding, padding}};        // divides, and gets the trailing edge
        for (int position = 0; position < 4; position++) {
            Rect offsets = new Rect();
            // A fresh RecyclerView.State is enough here, because the offsets depend only on the
            // row's holder and its position.
            decoration.getItemOffsets(offsets, list.getChildAt(position), list, new RecyclerView.State());
            assertEquals("top of " + position, expectedTopBottom[position][0], offsets.top);
            assertEquals("bottom of " + position, expectedTopBottom[position][1], offsets.bottom);
        }
    }

    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesToArgb8888() throws Exception {
        // ManifestParser collects every GlideModule named in the app's manifest meta-data, and
        // exactly one is expected.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        GlideBuilder builder = new GlideBuilder(context);
        modules.get(0).applyOptions(context, builder);
        // decodeFormat is a private field of GlideBuilder, so it is read by reflection to see what
        // applyOptions set; if the library renames that field, getDeclaredField throws and the
        // test fails.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
