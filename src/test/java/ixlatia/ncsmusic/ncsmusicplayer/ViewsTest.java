/*
 * Builds the app's custom views inside a MainActivity under Robolectric's native graphics mode,
 * which gives real RenderNode and RecordingCanvas objects. Each test checks a view's effect
 * through the framework path it hooks: the colour filter for a state, visibility after a fade,
 * nested scrolling of a parent, recorded texture limits, and the decode format Glide is configured
 * with.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.os.SystemClock;
import android.support.v4.widget.NestedScrollView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * JUnit makes a new test instance per test method, so every test gets a freshly set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void tintableImageViewTintsForItsState() {
        // The tint is a colour state list resource, so the expected filter is that list's colour
        // for the view's current drawable state, applied with SRC_IN.
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_light").build());
        ColorStateList tint = activity.getColorStateList(android.R.color.primary_text_light);
        int enabled = tint.getColorForState(view.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        view.setEnabled(false);
        int disabled = tint.getColorForState(view.getDrawableState(), 0);
        // Guards that the list really differs between enabled and disabled; otherwise the second
        // check would prove nothing.
        assertNotEquals(enabled, disabled);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelHidesWhenItsFadeEnds() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fadeDuration, "500").build());
        activity.setContentView(panel);
        AlphaAnimation fade = new AlphaAnimation(1, 0);
        fade.setDuration(100);
        // The fade lasts 100 ms, not the 500 given as fadeDuration, and carries the panel's own
        // listener, so the check is on what that listener does when the fade ends.
        fade.setAnimationListener(panel.animationListener);
        panel.startAnimation(fade);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Advancing the main looper by a second takes the 100 ms fade past its end.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void nestedScrollWebViewScrollsItsParent() {
        int[] childConsumed = new int[1];
        NestedScrollView parent = new NestedScrollView(activity) {
            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
                    int dyUnconsumed, int type) {
                childConsumed[0] = dyConsumed;
                super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
            }
        };
        LinearLayout content = new LinearLayout(activity);
        NestedScrollWebView web = new NestedScrollWebView(activity, Robolectric.buildAttributeSet().build());
        // A 300 px page inside a 100 px viewport gives the parent 200 px of scroll range, and
        // scrollTo puts it in the middle at 100.
        content.addView(web, new LinearLayout.LayoutParams(100, 300));
        parent.addView(content);
        activity.setContentView(parent, new ViewGroup.LayoutParams(100, 100));
        parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 100, 100);
        parent.scrollTo(0, 100);

        long t = SystemClock.uptimeMillis();
        web.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        // Moving the finger from y 20 to y 60 is a 40 px drag downwards, which scrolls the content
        // back: the parent goes from 100 to 100 - 40 = 60.
        web.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 60, 0));
        assertEquals(60, parent.getScrollY());
        // The page is at its top: it takes none of the drag itself.
        assertEquals(0, childConsumed[0]);
    }

    @Test
    public void maxTextureSizeLayoutRecordsHardwareLimits() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity,
                Robolectric.buildAttributeSet().build());
        RenderNode node = new RenderNode("test");
        node.setPosition(0, 0, 10, 10);
        RecordingCanvas canvas = node.beginRecording();
        // Drawing into a render node's recording canvas gives the layout a hardware canvas, whose
        // maximum bitmap width and height it stores in TextureSizeLimits.
        layout.draw(canvas);
        node.endRecording();
        assertEquals(canvas.getMaximumBitmapWidth(), TextureSizeLimits.maxWidth);
        assertEquals(canvas.getMaximumBitmapHeight(), TextureSizeLimits.maxHeight);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void glideAppliesConfiguration() throws Exception {
        // getDecodeFormat is not public, so it is read by reflection; Glide.get builds the
        // singleton from the app's Glide configuration.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(activity)));
    }
}
