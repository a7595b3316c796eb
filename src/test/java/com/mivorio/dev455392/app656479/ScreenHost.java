/*
 * The constructor starts the test media server and marks external storage as mounted. It then
 * builds one AudioService and one AudioCacheService and registers their binders for the bind
 * intents the app sends. show and open record each screen controller and make it the screen that
 * text, click, row and the menu helpers act on. run drains the started-service queue and sends
 * every intent to the matching controller or to a new IntentService. started keeps those intents
 * in order for ran and actions. close must end each test, so that screens, services and the static
 * cache registration do not carry over.
 */
package com.mivorio.dev455392.app656479;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android host for the audio screens' tests, as Robolectric runs no service by itself:
 * builds an AudioService and an AudioCacheService, connects the screens' binds to them, runs every
 * service the app starts, and acts on the screen shown as a user would.
 */
final class ScreenHost {
    /**
     * Prefix added to the short action names in bind, so they match the actions the app uses.
     */
    private static final String P = "com.mivorio.dev455392.app656479.";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    /** The service intents run, in order. */
    final List<Intent> started = new ArrayList<>();
    /** The screens opened, closed by closeScreens. */
    final List<ActivityController<?>> opened = new ArrayList<>();
    /** The screen that the helpers below act on: the last one shown. */
    Activity screen;

    ScreenHost() {
        TestMediaServer.start();
        // Marks external storage as mounted, so code that checks its state goes on to use it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Both services are created before any screen opens, so a screen's bind always has a
        // binder to connect to.
        bind("audio.action.START", AudioService.class, audio.get());
        bind("AudioCache.action.START", AudioCacheService.class, cache.get());
    }

    /** Connects the app's bind of action to the service's binder. */
    private void bind(String action, Class<? extends Service> type, Service service) {
        // The intent carries both the action and the service class, so only a bind of this action
        // to this class gets this binder.
        Intent intent = new Intent(P + action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
    }

    /** Closes the screens and ends the services, as when the app's process goes. */
    void close() {
        closeScreens();
        // Screens that close may start services, so these run before the services are destroyed.
        run();
        audio.destroy();
        cache.destroy();
        // The cache registry is static; clearing it keeps one test's cache out of the next.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    void closeScreens() {
        for (ActivityController<?> controller : opened) {
            controller.close();
        }
        opened.clear();
    }

    /** Opens the screen from the launcher and runs what it starts. */
    <T extends Activity> ActivityController<T> open(Class<T> type) {
        return show(Launcher.open(type));
    }

    <T extends Activity> ActivityController<T> show(ActivityController<T> controller) {
        opened.add(controller);
        screen = controller.get();
        // What the new screen starts as it opens is run at once, so the helpers find services
        // already set up.
        run();
        return controller;
    }

    /** Makes the screen again, as turning the device does; what it starts is left to run. */
    void recreate(ActivityController<?> controller) {
        controller.recreate();
        screen = controller.get();
    }

    /** Runs what the app started, as the host would, and delivers the broadcasts, until all is done. */
    @SuppressWarnings("unchecked")
    void run() {
        // Idling first lets posted work on the main thread start its services before the queue is
        // read.
        shadowOf(getMainLooper()).idle();
        Intent next;
        // getNextStartedService takes each intent off the queue, so a service started while
        // another is handled is picked up by the same loop.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            started.add(next);
            Class<?> type;
            try {
                type = Class.forName(next.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                // A component that names no class stops the test instead of being skipped.
                throw new AssertionError(e);
            }
            if (type == AudioService.class) {
                // The two long-lived services use the controllers built in the constructor, so
                // their state carries over between commands; flags 0, start id 1.
                audio.withIntent(next).startCommand(0, 1);
            } else if (type == AudioCacheService.class) {
                cache.withIntent(next).startCommand(0, 1);
            } else {
                // Every other service is built as a new IntentService each time and handles its
                // intent at once on this thread.
                Robolectric.buildIntentService((Class<IntentService>) type, next).create().handleIntent();
            }
            // Idling after each service delivers its broadcasts and posted results before the next
            // intent is handled.
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Runs the host until the condition holds, as background tasks post their results. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 tries of 10 ms, about five seconds, with the host run between tries so that
        // results posted from background threads get delivered.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
        // If the time runs out, this assertion fails the test.
        assertTrue(condition.getAsBoolean());
    }

    /** The actions of the service intents run, in order. */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : started) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Only intents that run() has taken off the queue count, so a service that was started but not
     * yet run is not reported.
     */
    boolean ran(Class<?> service) {
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    /** The screen's track list, laid out with room for all its rows. */
    RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A 2000 pixel height binds every row, so findViewHolderForAdapterPosition finds each one;
        // a shorter height could leave rows unbound and give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    View row(int index) {
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    /** Whether the row's background marks it as the current track. */
    boolean marked(int index) {
        // getCurrent gives the drawable shown for the row's current state, which is a plain
        // ColorDrawable when the row is activated.
        Drawable background = row(index).getBackground().getCurrent();
        return background instanceof ColorDrawable
                && ((ColorDrawable) background).getColor() == screen.getResources().getColor(R.color.row_activated);
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    void play(int index) {
        row(index).performClick();
        run();
    }

    /** Picks the entry of group from the row's context menu, as a long press offers it. */
    void pick(int index, int group) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        // Takes the first entry of the group; the screen must report that it handled the
        // selection.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        // A missing group fails the test, naming the group and the row.
        fail("no context menu entry of group " + group + " for row " + index);
    }

    void trackMenu(int index, int group) {
        pick(index, group);
        run();
    }

    /** The text the screen sent to share. */
    String shared() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Opens the row's track info and returns its dialog once the screen's task has filled it. */
    Dialog trackInfo(int index) throws InterruptedException {
        // Group 6 is the row's track-info entry; the dialog is filled later by a task, hence the
        // wait below.
        trackMenu(index, 6);
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Waits for an AlertDialog that is showing and already has its title view, not just
            // any dialog.
            return dialog instanceof AlertDialog && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Asks for the row's track info, turns the device before it comes, and returns the dialog the
     * new screen fills. Android shows the progress dialog again on the new screen, before its list
     * is back; Robolectric restores no managed dialog, so this does.
     */
    Dialog trackInfoOnTheScreenMadeAgain(ActivityController<?> controller, int index) throws InterruptedException {
        // Picks without running the host, so the task's result can only reach the screen made
        // again.
        pick(index, 6);
        recreate(controller);
        screen.showDialog(3);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    void setWriteSettings(int mode) {
        // Sets the write-settings operation for this app's uid and package to the given
        // AppOpsManager mode.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }
}
