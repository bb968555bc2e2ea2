/*
 * Robolectric tests that measure AspectRatioImageView under different measure specs. inflate
 * builds the view from an attribute set with the adjust flags and optional reference ratios; each
 * test calls measure with AT_MOST or EXACTLY specs and checks the result with assertSize. The
 * cases cover each adjust flag, a cap from a reference ancestor, a reference id that no ancestor
 * carries, and a drawable with no intrinsic size.
 */
package com.selvario.kou.faouzia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    /** A drawable of 200x100. */
    private static Drawable wide() {
        GradientDrawable d = new GradientDrawable();
        d.setSize(200, 100);
        return d;
    }

    /**
     * The three reference attributes are added together, and only when widthRatio is given;
     * heightRatio is expected whenever widthRatio is, and the reference is always
     * android.R.id.content.
     */
    private AspectRatioImageView inflate(Drawable drawable, String adjust, String widthRatio,
            String heightRatio) {
        AttributeSetBuilder b = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            b.addAttribute(R.attr.referenceView, "@android:id/content")
                    .addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio);
        }
        AttributeSet attrs = b.build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void assertSize(int width, int height, View view) {
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void measuresToTheDrawablesRatioForEachFlag() {
        // A plain ImageView would measure 300x100, 200x50 and 200x100 here.
        AspectRatioImageView view = inflate(wide(), "width", null, null);
        // With the width fixed at 300, the 2:1 drawable gives a height of 300 * 100 / 200 = 150,
        // well inside the AT_MOST 1000 limit.
        view.measure(exactly(300), atMost(1000));
        assertSize(300, 150, view);

        view = inflate(wide(), "height", null, null);
        // With the height fixed at 50, the width is 50 * 200 / 100 = 100.
        view.measure(atMost(1000), exactly(50));
        assertSize(100, 50, view);

        view = inflate(wide(), "width|height", null, null);
        // Both sides are free within 300: the width takes the full 300 and the height follows at
        // 150, which fits; a height of 300 would need a width of 600.
        view.measure(atMost(300), atMost(300));
        assertSize(300, 150, view);
    }

    @Test
    public void isCappedAtTheRatiosOfTheReferenceAncestor() {
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        // The ancestor carries the referenced id and a 400x400 size, which are the numbers the
        // ratios are taken of.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(context);
        ancestor.addView(parent);
        AspectRatioImageView view = inflate(wide(), "width|height", "0.5", "0.125");
        parent.addView(view);

        ancestor.measure(exactly(400), exactly(400));

        // At most 200x50 (400 * 0.5 by 400 * 0.125), so the 200x100 drawable scales to 100x50.
        assertSize(100, 50, view);
    }

    @Test
    public void aReferenceThatNoAncestorCarriesIsIgnoredInAWindow() {
        // This view names android.R.id.list, which none of its ancestors carries once it sits in
        // the activity's content.
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.referenceView, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5").build());
        view.setImageDrawable(wide());
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        // Runs the tasks that setup and setContentView queued on the main looper, so the view is
        // attached when it is measured.
        shadowOf(Looper.getMainLooper()).idle();

        view.measure(atMost(300), atMost(300));

        // Without a usable reference, the view keeps the plain 2:1 fit within 300x300.
        assertSize(300, 150, view);
    }

    @Test
    public void drawableWithoutIntrinsicSizeMeasuresAsPlainImageView() {
        // ColorDrawable has no intrinsic width or height, so there is no ratio to apply; the view
        // must measure exactly like an ImageView holding the same drawable.
        AspectRatioImageView view = inflate(new ColorDrawable(0xff000000), "width|height", null,
                null);
        ImageView plain = new ImageView(context);
        plain.setImageDrawable(new ColorDrawable(0xff000000));

        view.measure(atMost(300), atMost(300));
        plain.measure(atMost(300), atMost(300));

        assertSize(plain.getMeasuredWidth(), plain.getMeasuredHeight(), view);
    }
}
