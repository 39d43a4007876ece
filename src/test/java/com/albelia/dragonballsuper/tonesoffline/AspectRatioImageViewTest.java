/*
 * These Robolectric tests check how AspectRatioImageView measures itself. Each view is built from
 * an attribute set with an optional fitBits value and extra attribute pairs. Each gets a 200 by
 * 100 bitmap drawable and is measured with EXACTLY specs. The tests assert the resulting measured
 * width and height.
 */
package com.albelia.dragonballsuper.tonesoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * more holds pairs: an attribute id as a decimal string, then its value. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private AspectRatioImageView view(String fitBits, String... more) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (fitBits != null) {
            builder.addAttribute(R.attr.fitBits, fitBits);
        }
        for (int i = 0; i < more.length; i += 2) {
            builder.addAttribute(Integer.parseInt(more[i]), more[i + 1]);
        }
        AttributeSet attrs = builder.build();
        return new AspectRatioImageView(activity, attrs);
    }

    private static void measure(AspectRatioImageView v, int w, int h) {
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    private BitmapDrawable drawable(int w, int h) {
        BitmapDrawable d = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        // The assertions take the drawable's intrinsic size to be the bitmap's 200 by 100.
        d.setTargetDensity(activity.getResources().getDisplayMetrics());
        return d;
    }

    @Test
    public void fitWidthKeepsWidthAndTakesHeightFromRatio() {
        AspectRatioImageView v = view("1");
        v.setImageDrawable(drawable(200, 100));
        measure(v, 300, 1000);
        assertEquals(300, v.getMeasuredWidth());
        // The height follows from the 2:1 ratio: 300 × 100 / 200 = 150.
        assertEquals(150, v.getMeasuredHeight());
    }

    @Test
    public void fitBothScalesUniformly() {
        AspectRatioImageView v = view("3");
        v.setImageDrawable(drawable(200, 100));
        measure(v, 300, 300);
        assertEquals(300, v.getMeasuredWidth());
        // Within a 300 by 300 box the 2:1 image is limited by width, giving 300 by 150.
        assertEquals(150, v.getMeasuredHeight());
    }

    @Test
    public void cappingAncestorLimitsSize() {
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // parentId points at the 400 by 400 FrameLayout, and widthRatio 0.5 caps the width at 400
        // × 0.5 = 200.
        AspectRatioImageView v = view("1", String.valueOf(R.attr.parentId), "@android:id/content", String.valueOf(R.attr.widthRatio), "0.5");
        parent.addView(v);
        v.setImageDrawable(drawable(200, 100));
        measure(v, 300, 1000);
        // The width spec stays; the height follows the capped width of 200.
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(100, v.getMeasuredHeight());
    }

    @Test
    public void noDrawableOrNoFitFallsBackToImageView() {
        AspectRatioImageView empty = view("1");
        measure(empty, 300, 120);
        // With no drawable the exact height spec of 120 is kept.
        assertEquals(120, empty.getMeasuredHeight());
        // With no fitBits the view measures as a plain ImageView, even though it has a drawable.
        AspectRatioImageView noFit = view(null);
        noFit.setImageDrawable(drawable(200, 100));
        measure(noFit, 300, 120);
        assertEquals(120, noFit.getMeasuredHeight());
    }
}
