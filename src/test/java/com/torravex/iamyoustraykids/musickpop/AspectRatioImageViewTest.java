/*
 * Checks how AspectRatioImageView measures itself by measuring a fresh view that holds a 200x100
 * drawable with 10 px padding, then comparing its size as a "WxH" string. The first test changes
 * only which sides drive the size. The second puts the view under an ancestor named by the
 * reference attribute and scales that ancestor by the aspect fractions. It then places the view
 * under an activity's content view, where no ancestor has that id.
 */
package com.torravex.iamyoustraykids.musickpop;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view with 10 px padding and a 200x100 drawable, measured in the given space. */
    private static String measure(AttributeSetBuilder attrs, FrameLayout parent, int widthSpec, int heightSpec) {
        // A new view per call, so nothing measured in one case carries over to the next case in
        // the same test.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.setPadding(10, 10, 10, 10);
        // Without a parent the view is measured detached; the reference cases need it attached so
        // that an ancestor can be found.
        if (parent != null) {
            parent.addView(view);
        }
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    /**
     * Flags are given as resource text, "width", "height" or "width|height", and the returned
     * builder can take more attributes before build.
     */
    private static AttributeSetBuilder drive(String flags) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectDrive, flags);
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void sizesItselfByItsDriveFlags() {
        // Content 280 wide gives 140 high; 280 high gives 560 wide
        assertEquals("300x160", measure(drive("width"), null, exactly(300), atMost(1000)));
        // Height exact at 300 leaves 280 for content; the 560 width plus 20 padding is 580, which
        // fits in the at-most 1000.
        assertEquals("580x300", measure(drive("height"), null, atMost(1000), exactly(300)));
        // Both: the largest 2:1 content inside 280x80 is 160x80
        assertEquals("180x100", measure(drive("width|height"), null, exactly(300), exactly(100)));
    }

    @Test
    public void aReferenceAncestorCapsTheSpace() {
        FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
        // The expected sizes rest on these 400x400 layout params, since the reference itself is
        // never measured here; half of 400 is 200.
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // The view goes into parent, so the reference is a grandparent and the lookup has to climb
        // past the direct parent.
        reference.addView(parent);
        AttributeSetBuilder attrs = drive("width|height")
                .addAttribute(R.attr.aspectReferenceView, "@id/recycler")
                .addAttribute(R.attr.aspectWidth, "0.5")
                .addAttribute(R.attr.aspectHeight, "0.5");
        // Content fits half the reference less padding, 180x180; the 2:1 drawable takes 180x90
        assertEquals("200x110", measure(attrs, parent, exactly(300), atMost(1000)));

        // An id that no ancestor has leaves the space as it is, up to the window's root
        FrameLayout content = new FrameLayout(RuntimeEnvironment.getApplication());
        // Setting it as an activity's content gives the view a window root for the lookup to end
        // at.
        Robolectric.setupActivity(Activity.class).setContentView(content);
        // Width drive with the reference missing measures as in the first test: 280 content wide,
        // 140 high, plus 20 padding on each axis.
        assertEquals("300x160", measure(drive("width").addAttribute(R.attr.aspectReferenceView, "@id/recycler")
                .addAttribute(R.attr.aspectWidth, "0.5"), content, exactly(300), atMost(1000)));
    }
}
