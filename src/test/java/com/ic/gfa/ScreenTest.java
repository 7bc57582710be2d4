/*
 * Base class for the screen tests. Before each test it starts StubServer from the data file named
 * by the stub.data system property. login writes a session straight into the preferences, and
 * start builds and resumes activities with Robolectric. The wait helpers pump the main looper
 * until a reply from a background thread shows up as a started screen, toast, dialog or view text.
 */
package com.ic.gfa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stub.StubServer;

/** Starts the stand-in servers once, reloads their data before each test, and drives the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    protected Application app;

    @Before
    public void startStub() throws Exception {
        // Runs before every test, so each test begins from the same data.
        StubServer.start(System.getProperty("stub.data"));
        app = RuntimeEnvironment.getApplication();
    }

    /** Writes the session values as the login screen would, for a member of the stand-in's data. */
    protected void login(String nickname, String vabni) {
        StubServer.Member m = StubServer.member(x -> x.nickname.equals(nickname));
        // commit writes at once, so a screen started right afterwards reads these values.
        app.getSharedPreferences(app.getString(R.string.session), Context.MODE_PRIVATE).edit()
                .putString("email", m.email).putString("userid", m.nickname).putString("name", m.name)
                .putString("telepon", m.telepon).putString("vabni", vabni == null ? m.vabni : vabni)
                .putString("keamanancashless", m.keamanan).putString("agen1", m.agen1).putString("agen2", m.agen2)
                .commit();
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        // A given intent is reused with its class set to the screen, which changes the caller's
        // object; setup takes the activity through creation to a resumed, visible state.
        return Robolectric.buildActivity(screen, intent == null ? new Intent(app, screen) : intent.setClass(app, screen))
                .setup().get();
    }

    /** Runs the main looper until the condition holds (the replies come from real threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Gives up after 15 seconds with an assertion that names what was awaited.
        long end = System.currentTimeMillis() + 15000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Runs whatever background threads have posted to the main thread, such as AsyncTask
            // results and Volley deliveries, before the condition is rechecked.
            looper.idle();
            try {
                // The pause lets those threads make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs work posted together with the event that met the condition.
        looper.idle();
    }

    protected static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected Intent waitForStarted(Activity from, Class<?> target) {
        waitFor("start of " + target.getSimpleName(), () -> {
            // Only the next queued start is checked, and peek leaves it queued until it matches.
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && target.getName().equals(next.getComponent().getClassName());
        });
        // Taking the intent removes it from the queue, so a second wait for the same start would
        // time out.
        return shadowOf(from).getNextStartedActivity();
    }

    /** Waits until every "Please wait" dialog of the screen's loads is gone. */
    protected static void waitForLoads() {
        // A load counts as running while any ProgressDialog is showing.
        waitFor("the loads", () -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /** The showing dialog that holds this view, once it is shown. */
    protected static Dialog waitForDialog(int viewId) {
        // Only the latest dialog is checked, so an earlier dialog holding the view does not count.
        waitFor("a dialog with " + viewId, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    protected static void click(Dialog dialog, int viewId) {
        dialog.findViewById(viewId).performClick();
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        // Returns the text as a plain String for comparison.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
