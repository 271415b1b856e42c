/*
 * Robolectric tests, run in native graphics mode so that drawing into a bitmap gives real pixels,
 * check app-wide pieces one at a time. They cover the application object and its static context,
 * and the toolbar of a screen started through a launcher intent. They also cover the three
 * inset-scrim layouts drawn into a bitmap, the scrolling title and track list across a stop and
 * restart of the radio screen, Glide module discovery with its decode format, and a preferences
 * fragment added to a live screen. Every test builds its own objects and shares only the launcher
 * helper and the package constant.
 */
package com.mivorio.dev236075.app222733;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The application class, the base screen, the controls and the modules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModulesTest {
    /**
     * Used both as the component's package and as the prefix of its class name, so screen names
     * passed to launcher are simple class names in this package.
     */
    private static final String PACKAGE = "com.mivorio.dev236075.app222733";

    /**
     * Builds the same main and launcher intent the home screen would send; for example,
     * launcher("About18576") targets PACKAGE + ".About18576".
     */
    static Intent launcher(String screen) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(PACKAGE, PACKAGE + "." + screen);
    }

    @Test
    public void applicationStartsWithContext() {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof MivorioApplication);
        // assertSame checks identity, so the static getter must return the very context object the
        // application holds, not an equal one.
        assertSame(application.getApplicationContext(), MivorioApplication.getAppContext());
    }

    @Test
    public void screenHasToolbarWithTitleAndNoUpWithoutParent() {
        // setup() drives the screen through create, start, post-create, resume and visible, so the
        // support action bar exists when it is read.
        About18576 activity = Robolectric.buildActivity(About18576.class, launcher("About18576")).setup().get();
        ActionBar actionBar = activity.getSupportActionBar();
        assertNotNull(actionBar);
        assertEquals(activity.getString(R.string.About18576_activity_title), actionBar.getTitle().toString());
        // Masking the display options with DISPLAY_HOME_AS_UP gives 0 only when the Up arrow is
        // off.
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // The parent check for "material" must fail here, which agrees with the Up arrow being
        // off.
        assertFalse(new MivorioActivity.ParentChecker().isReachable(activity, "material"));
    }

    @Test
    public void scrimLayoutsDrawScrimOverInsetsOnly() throws Exception {
        for (Class<?> type : new Class<?>[]{ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class,
                ScrimInsetsRelativeLayout.class}) {
            // With a green scrim the assertions run inside scrimPixels, so the returned pixels are
            // not needed here.
            scrimPixels(type, "#ff00ff00");
            // Without the insetForeground attribute nothing covers the insets, so all five
            // samples, edges and centre alike, keep the child's white.
            for (int pixel : scrimPixels(type, null)) {
                assertEquals(type.getSimpleName() + " without scrim", Color.WHITE, pixel);
            }
        }
    }

    /**
     * Returns the pixels at the top inset, left inset, right inset, bottom inset and centre.
     */
    private int[] scrimPixels(Class<?> type, String scrim) throws Exception {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (scrim != null) {
            // Given as an attribute so that the layout reads it in its two-argument constructor,
            // the same path as inflation from XML.
            builder.addAttribute(R.attr.insetForeground, scrim);
        }
        AttributeSet attrs = builder.build();
        // The layout class varies per loop pass, so its (Context, AttributeSet) constructor is
        // looked up and called by reflection.
        Constructor<?> constructor = type.getConstructor(android.content.Context.class, AttributeSet.class);
        ViewGroup layout = (ViewGroup) constructor.newInstance(RuntimeEnvironment.getApplication(), attrs);
        View child = new View(RuntimeEnvironment.getApplication());
        child.setBackgroundColor(Color.WHITE);
        layout.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // fitSystemWindows is reached by reflection, and it must report that the insets were taken
        // before measuring starts.
        Method fit = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
        fit.setAccessible(true);
        // Insets of 10 left, 20 top, 30 right and 40 bottom leave bands at x < 10, y < 20, x >=
        // 170 and y >= 160 of the 200 by 200 layout.
        assertTrue((Boolean) fit.invoke(layout, new Rect(10, 20, 30, 40)));
        // An exact 200 px measure and layout come before draw, so the MATCH_PARENT child fills the
        // whole area under the scrim.
        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // Each sample lies inside one band: (100,5) in the 20 px top band, (5,100) in the 10 px
        // left band, (185,100) past 170 on the right, (100,180) past 160 at the bottom, and
        // (100,100) in the uncovered centre.
        int[] pixels = {bitmap.getPixel(100, 5), bitmap.getPixel(5, 100), bitmap.getPixel(185, 100),
                bitmap.getPixel(100, 180), bitmap.getPixel(100, 100)};
        if (scrim != null) {
            for (int i = 0; i < 4; i++) {
                // Color.GREEN equals the opaque scrim value, so the edges must be covered fully,
                // with no blending with the white child.
                assertEquals(type.getSimpleName() + " edge " + i, Color.GREEN, pixels[i]);
            }
            assertEquals(type.getSimpleName() + " centre", Color.WHITE, pixels[4]);
        }
        return pixels;
    }

    @Test
    public void radioTitleScrollsAndListComesBackAfterStopAndStart() {
        ShadowConnectivityManager connectivity = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(android.net.ConnectivityManager.class));
        // With no active network and both audio services unbindable, the radio screen starts with
        // no service behind it.
        connectivity.setActiveNetworkInfo(null);
        for (Class<?> service : new Class<?>[]{AudioService.class, AudioCacheService.class}) {
            shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                    new android.content.ComponentName(PACKAGE, service.getName()));
        }
        ActivityController<Radio28725> controller = Robolectric.buildActivity(Radio28725.class, launcher("Radio28725")).setup();
        Radio28725 activity = controller.get();
        ScrollingTextView title = activity.findViewById(R.id.track_title);
        title.setText("A title far too long to fit on one line of the player controls");
        // A second of main-looper time lets the marquee start and move before focus is taken away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Focus and window focus move away: the marquee goes on where it was
        title.onFocusChanged(false, View.FOCUS_DOWN, null);
        title.onWindowFocusChanged(false);
        // mMarquee is the TextView's internal marquee object; it is read by reflection to check
        // that it keeps running and has scrolled past 0.
        Object marquee = ReflectionHelpers.getField(title, "mMarquee");
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(marquee, "isStopped"));
        assertTrue((Float) ReflectionHelpers.callInstanceMethod(marquee, "getScroll") > 0);

        // A full pause, stop, restart, start and resume cycle; afterwards the list must again hold
        // one row per entry of the track-files array.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        int tracks = activity.getResources().getStringArray(R.array.Radio28725_track_files).length;
        assertEquals(tracks, list.getAdapter().getItemCount());

        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsModuleAndPrefersArgb8888() throws Exception {
        boolean found = false;
        // ManifestParser reads the GlideModule entries declared in the manifest; found turns true
        // if any of them is a GlideConfiguration.
        for (GlideModule module : new ManifestParser(RuntimeEnvironment.getApplication()).parse()) {
            found |= module instanceof GlideConfiguration;
        }
        assertTrue(found);
        // The decode format is read by reflection from the instance that Glide.get builds from
        // those modules.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void preferencesFragmentShowsInScreen() {
        About18576 activity = Robolectric.buildActivity(About18576.class, launcher("About18576")).setup().get();
        PreferenceFragmentCompat fragment = new MivorioPreferencesFragment();
        // commitNow adds the fragment at once into the screen's content view, so its list view
        // exists right after this line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        assertNotNull(fragment.getListView());
        assertEquals(View.VISIBLE, fragment.getView().getVisibility());
    }
}
