/*
 * Drives the app through two launches under Robolectric and reports the screen each one ends on.
 * start() asks the package manager for the launch intent and builds that activity. It then
 * repeatedly advances the main looper and builds whatever activity the current one started, until
 * nothing more is started or five hops have passed. services() drains the recorded service starts
 * before the first launch and after each one. print() and png() read only the final activity:
 * print walks its view tree and dialogs for text, and png redraws the window and its dialogs into
 * one bitmap. Delayed starts reach the shadow queues only once idle() has moved the shared
 * main-looper clock past them.
 */
package com.prisavel.app.car;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's launcher (run by ./start, not a test): does what Android does when the user taps the app's icon,
 * twice. Robolectric creates the manifest's Application; the launcher activity the package manager names is created,
 * its splash runs to its end on the main looper, and the activity it starts is followed; the screen reached is printed
 * (activity, fragments shown, visible texts, dialogs on top) and, where native graphics run (./start then sets
 * -Drobolectric.graphicsMode=NATIVE), written as a PNG to -Dstart.out (default target/start). The services the app
 * starts are created and started as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * True only when the property is exactly NATIVE. Any other value, or none, skips the PNG but
     * still prints the screen.
     */
    private static final boolean NATIVE_GRAPHICS = "NATIVE".equals(System.getProperty("robolectric.graphicsMode"));
    /**
     * A relative path resolves against the JVM's working directory. png() creates the directory
     * when it first writes.
     */
    private static final File OUT = new File(System.getProperty("start.out", "target/start"));

    @Test
    public void start() throws Exception {
        // The runner has already created this Application from the manifest before the test method
        // runs.
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application: " + app.getClass().getName());
        System.out.println(NATIVE_GRAPHICS ? "[start] native graphics: on, screens as PNG in " + OUT
                : "[start] native graphics: not used on this machine (" + System.getProperty("os.name") + " "
                + System.getProperty("os.arch") + "): no PNG");
        // Starts the services the Application asked for at creation, before any activity exists,
        // so they are running when the first screen appears.
        services(app);
        // Holds the controller of the last screen reached. It is kept across launches so the
        // second launch can tear that screen down first.
        ActivityController<? extends Activity> shown = null;
        for (int launch = 1; launch <= 2; launch++) {
            if (shown != null) {
                // the user closes the app before launching it again
                shown.pause().stop().destroy();
            }
            // Looked up again for each launch. The intent carries an explicit component, which
            // activityClass loads.
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // setup() runs create, start, postCreate, resume and visible, so the view tree is
            // attached before the looper is idled.
            shown = Robolectric.buildActivity(activityClass(launcher), launcher).setup();
            // Starts with the launcher's simple name and grows by one " -> Name" per hop, e.g. "A
            // -> B".
            String path = shown.get().getClass().getSimpleName();
            // the splash fades for 3 s, then starts the next screen and finishes; follow what each screen starts
            for (int i = 0; i < 5; i++) {
                idle(4000);
                // Pops the oldest recorded activity start. Null means nothing was started during
                // that idle, so the current screen is the one reached.
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next == null) {
                    break;
                }
                // The old screen is destroyed only if it called finish(). A screen that stays in
                // the back stack is left alive, as Android would keep it.
                ActivityController<? extends Activity> previous = shown;
                shown = Robolectric.buildActivity(activityClass(next), next).setup();
                if (previous.get().isFinishing()) {
                    previous.pause().stop().destroy();
                }
                path += " -> " + shown.get().getClass().getSimpleName();
            }
            // The extra 2 s lets the final screen's delayed posts, such as loads and dialogs, run
            // before it is read.
            idle(2000);
            // Services the screens started during this launch are started now, so their effects
            // are in place before printing.
            services(app);
            System.out.println("[start] launch " + launch + ": " + path);
            print(shown.get());
            // The file name joins the launch number and the screen class, e.g. launch2-X, so the
            // two launches never overwrite each other.
            png(shown.get(), "launch" + launch + "-" + shown.get().getClass().getSimpleName());
        }
    }

    /**
     * What Android does for the services the app started (Robolectric only records them): starts each, in the instance
     * a bind already created (ServiceBindingShadow) or a new one.
     */
    private static void services(Application app) throws ClassNotFoundException {
        // The cast needs the instrumentation's shadow to be a ServiceBindingShadow. With any other
        // shadow it throws ClassCastException.
        ServiceBindingShadow host = (ServiceBindingShadow) Shadow.extract(InstrumentationRegistry.getInstrumentation());
        // Each call removes the intent it returns, so a service started twice is started twice
        // here, in start order.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // A service a bind has already created is reused, so the bind and the start reach the
            // same instance. Null means no bind created one.
            ServiceController<? extends Service> service = host.service(started.getComponent());
            if (service == null) {
                // Otherwise a new instance is built from the component's class and created.
                // asSubclass throws if that class is not a Service.
                service = Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started).create();
            }
            // Every start gets flags 0, a plain start rather than a redelivery, and startId 1.
            service.withIntent(started).startCommand(0, 1);
            System.out.println("[start] service started: " + started.getComponent().getClassName());
        }
        // idle(0) runs only tasks already due, such as those onStartCommand posted, without
        // advancing the clock.
        idle(0);
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Needs an explicit component. An intent with no component makes getComponent() return
        // null, and this throws NullPointerException.
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that becomes due, including
        // delayed posts. With 0 it runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void print(Activity screen) {
        System.out.println("[start] screen: " + screen.getClass().getName());
        // Only support-library activities are asked for fragments. A plain Activity prints its
        // texts and dialogs only.
        if (screen instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
                // isVisible leaves out fragments that are added but hidden or detached, so only
                // what is on screen is listed.
                if (f.isVisible()) {
                    System.out.println("  fragment shown: " + f.getClass().getName());
                }
            }
        }
        texts(screen.getWindow().getDecorView(), "  ");
        for (Dialog dialog : dialogs(screen)) {
            System.out.println("[start] dialog on top:");
            texts(dialog.getWindow().getDecorView(), "  ");
        }
    }

    /** The dialogs showing over the screen, in the order they were shown. */
    private static List<Dialog> dialogs(Activity screen) {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context c = dialog.getContext();
            // Dialogs are often built on wrapped contexts, such as theme wrappers. Unwrapping
            // until the first Activity matches each dialog to its screen. The loop also stops at a
            // base context that is no wrapper.
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            // Compared by identity. Dismissed dialogs, and those of other screens, stay in
            // Robolectric's shown list but are skipped here.
            if (dialog.isShowing() && c == screen) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    /** The texts of the shown TextViews (and Buttons) under the view, in layout order. */
    private static void texts(View view, String indent) {
        // isShown checks this view and every ancestor, so a hidden subtree is skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are dropped, and line breaks become spaces so that each view prints on
            // one line.
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text.toString().trim().replace('\n', ' '));
            }
        }
        // Depth-first in child order, so the output follows the layout. The indent is passed on
        // unchanged, so nesting is not shown.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), indent);
            }
        }
    }

    /**
     * The screen as the window manager composes it, where native graphics run: the activity's window, then each dialog
     * window over it where its gravity puts it (a floating window without gravity is centred), dimming what lies behind.
     */
    private static void png(Activity screen, String name) throws Exception {
        if (!NATIVE_GRAPHICS) {
            return;
        }
        View decor = screen.getWindow().getDecorView();
        // Sized from the decor's laid-out size. A decor that was never laid out has width 0, and
        // createBitmap then throws IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : dialogs(screen)) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            View window = dialog.getWindow().getDecorView();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // Alpha comes from dimAmount: e.g. 0.6 gives (int)(0.6*255) = 153. The dim covers
                // everything drawn so far, including earlier dialogs.
                canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            }
            Rect at = new Rect();
            // Gravity.apply places a box the size of the window inside the whole bitmap, offset by
            // lp.x and lp.y. E.g. CENTER with a 600×400 dialog in a 1080×1920 bitmap gives left
            // 240 and top 760.
            Gravity.apply(lp.gravity == 0 ? Gravity.CENTER : lp.gravity, window.getWidth(), window.getHeight(),
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), lp.x, lp.y, at);
            // save and restore keep the translate local to this dialog, so the next dialog is
            // placed from the bitmap's origin.
            canvas.save();
            canvas.translate(at.left, at.top);
            window.draw(canvas);
            canvas.restore();
        }
        OUT.mkdirs();
        File file = new File(OUT, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] PNG: " + file.getPath());
    }
}
