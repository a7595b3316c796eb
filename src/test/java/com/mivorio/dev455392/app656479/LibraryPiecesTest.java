/*
 * Exercises small library pieces one by one: AspectRatioImageView sizing from layout attributes,
 * the data-bound item holder and its view provider, the no-op adapters, DetachingRecyclerView,
 * Glide's configuration and ParcelableMaps. Each test builds its piece directly or in a plain
 * Activity, measures or drives it, and checks the outcome. The image views all show a 200x100
 * drawable, so their aspect is 2:1 and the expected sizes follow from it.
 */
package com.mivorio.dev455392.app656479;

import android.app.Activity;
import android.content.Context;
import android.databinding.ViewDataBinding;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.mivorio.dev455392.app656479.databinding.ItemBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** An AspectRatioImageView from layout attributes naming R.id.content, showing a 200x100 image. */
    private AspectRatioImageView imageView(String mode, String widthRatio, String heightRatio) {
        // The attributes are built as a layout file would give them, so the view reads them
        // through its normal constructor.
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode)
                .addAttribute(R.attr.parentId, "@id/content")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        return view;
    }

    private static void measure(View view, int width, int height) {
        // A size of 0 gives an UNSPECIFIED spec and any other size an EXACTLY spec, so measure(v,
        // 400, 0) leaves the height open.
        view.measure(MeasureSpec.makeMeasureSpec(width, width == 0 ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, height == 0 ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY));
    }

    @Test
    public void aspectRatioImageViewTakesItsHeightFromItsWidth() {
        AspectRatioImageView view = imageView("height", "1", "1");
        // In height mode the exact 400 width is kept and the 2:1 image gives a height of 200.
        measure(view, 400, 0);
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewFitsInTheShareOfTheAncestorItNames() {
        // The ancestor's share is 0.5 of 1000 wide and 0.2 of 1000 tall, so 500 by 200; at height
        // 200 the 2:1 image is 400 wide, which fits within 500.
        AspectRatioImageView view = imageView("height|width", "0.5", "0.2");
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.content);
        FrameLayout parent = new FrameLayout(context);
        ancestor.addView(parent);
        parent.addView(view);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        measure(view, 1000, 1000);
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewInAScrollOrAWindowWithoutTheNamedAncestor() {
        // Fitting both sides with no bound on the height, as in a vertical scroll.
        AspectRatioImageView view = imageView("height|width", "1", "1");
        // With the height open, the 400 width alone bounds the 2:1 image, giving 400 by 200.
        measure(view, 400, 0);
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());

        // On a screen where no ancestor has the id, the walk stops at the window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = imageView("height|width", "0.5", "0.2");
        activity.setContentView(view);
        // No ancestor has the id, so the ratios are not applied and the 300 width bounds the
        // image, giving 300 by 150.
        measure(view, 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void itemViewHolderBindsItselfAndTheProviderGivesTheItemsViews() {
        ItemBinding binding = ItemBinding.inflate(LayoutInflater.from(context), null);
        ItemViewHolder holder = new ItemViewHolder(binding);
        // The holder sets itself into the binding and takes the binding's root as its itemView.
        assertSame(holder, binding.getHolder());
        assertSame(binding.getRoot(), holder.itemView);

        ItemViewProvider provider = new ItemViewProviderImpl();
        assertSame(binding.getRoot().findViewById(R.id.header), provider.getHeaderView(binding));
        assertSame(binding.getRoot().findViewById(R.id.content), provider.getContentView(binding));
        assertSame(binding.getRoot().findViewById(R.id.footer), provider.getFooterView(binding));
        // A binding of some other type has none of the three views, and the provider answers null
        // for each.
        ViewDataBinding other = new ViewDataBinding(new View(context)) {
            @Override
            public boolean setVariable(int variableId, Object value) {
                return false;
            }
        };
        assertNull(provider.getHeaderView(other));
        assertNull(provider.getContentView(other));
        assertNull(provider.getFooterView(other));
    }

    @Test
    public void noOpAdaptersDeclineEveryView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        for (BaseItemAdapter adapter : new BaseItemAdapter[]{new NoOpHeaderAdapter(), new NoOpFooterAdapter()}) {
            assertFalse(adapter.isEnabled());
            assertFalse(adapter.isEnabledFor(activity, parent));
            // Positions 0 and 1 both check that shouldHandle declines, not just the first one.
            assertFalse(adapter.shouldHandle(activity, parent, 0));
            assertFalse(adapter.shouldHandle(activity, parent, 1));
        }
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(list);
        // While attached the adapter is kept; removing the list from its parent detaches it, after
        // which the adapter is null.
        assertTrue(list.getAdapter() != null);
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideStartsWithTheConfigurationFromTheManifest() throws Exception {
        Glide glide = Glide.get(context);
        // getDecodeFormat is not public, so reflection reads it; the value must be
        // PREFER_ARGB_8888 right after Glide.get builds the instance.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }

    @Test
    public void parcelableMapsWritesAMapAndReadsItBack() {
        Map<String, Point> map = new HashMap<>();
        map.put("a", new Point(1, 2));
        map.put("b", new Point(3, 4));
        Parcel parcel = Parcel.obtain();
        ParcelableMaps.writeParcelableMap(map, parcel);
        // Writing leaves the position at the end, so it is rewound before the map is read back.
        parcel.setDataPosition(0);
        assertEquals(map, ParcelableMaps.readParcelableMap(parcel, Point.class));
        // A null parcel reads back as an empty map rather than throwing.
        assertTrue(ParcelableMaps.readParcelableMap(null, Point.class).isEmpty());
        parcel.recycle();
    }
}
