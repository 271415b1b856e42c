/*
 * Builds one launcher activity chosen by its simple class name and prints its title and view tree
 * to standard output. start registers binders for the two bound services, looks the name up among
 * the package's launcher activities, builds the activity through setup, runs the services it
 * started and then prints. A name that matches no launcher activity ends in an AssertionError.
 */
package com.mivorio.dev236075.app222733;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the screen named by -Dscreen the way the launcher does and
 * prints its title and the texts of its views. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        // The screen is chosen with the system property, for example -Dscreen=Radio28725; without
        // it, About18576 is used.
        String screen = System.getProperty("screen", "About18576");
        // As on a device, the services that screens bind are created and hand back their binders.
        bind("com.mivorio.dev236075.app222733.audio.action.START", AudioService.class);
        bind("com.mivorio.dev236075.app222733.AudioCache.action.START", AudioCacheService.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0)) {
            // Matching on "." plus the name compares whole simple names, so "Screen" does not
            // match a class named MyScreen.
            if (info.activityInfo.name.endsWith("." + screen)) {
                Intent intent = new Intent(launch).setClassName(info.activityInfo.packageName, info.activityInfo.name);
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                runStartedServices();
                System.out.println("Screen: " + screen + "\nTitle: " + activity.getTitle());
                print(activity.getWindow().getDecorView(), "");
                return;
            }
        }
        throw new AssertionError("No launcher screen named " + screen);
    }

    /**
     * Runs the services that the screen started, as the system would, until none is left.
     */
    @SuppressWarnings("unchecked")
    private static void runStartedServices() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Services can start further services, so a fixed 20 rounds of idling and draining bounds
        // the run at about two seconds of sleeping.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(application).getNextStartedService()) != null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                // Each service goes through onCreate and onStartCommand, with the round number
                // plus one as the start id.
                Robolectric.buildService(type, next).create().startCommand(0, round + 1);
            }
            // Gives work that runs on other threads time to post its results before the next idle.
            Thread.sleep(100);
        }
    }

    private static void bind(String action, Class<? extends Service> type) {
        Application application = RuntimeEnvironment.getApplication();
        // One instance per service type is created, and its binder is handed to every bind of that
        // intent.
        Service service = Robolectric.buildService(type).create().get();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, application, type),
                new ComponentName(application, type), service.onBind(null));
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only app resource ids are named: 0x7f0a0012 shifted right by 24 gives 0x7f, while
        // framework ids give 0x01 and NO_ID (-1) fails the first test.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The indent grows only below printed views, so unlabelled containers add no
                // depth.
                print(((ViewGroup) view).getChildAt(i), indent + (id.isEmpty() && text.isEmpty() ? "" : "  "));
            }
        }
    }
}
