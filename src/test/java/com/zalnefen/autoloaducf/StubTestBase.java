/*
 * Base of the Robolectric tests: before each test a fresh ApiStub starts and its host and port are
 * stored in the default preferences, and after each test it stops. startAndLogin builds
 * MainActivity, answers its login request through login and waits for the first list load. waitFor
 * pumps the main looper while server answers arrive from other threads, and rows, text and toast
 * read what the screens show.
 */
package com.zalnefen.autoloaducf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apistub.ApiStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the API stand-in on a free loopback port and points the app's settings at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTestBase {

    protected ApiStub stub;

    @Before
    public void startStub() throws Exception {
        // Port 0 lets the system pick a free port, so tests don't collide; port() reports the one
        // chosen.
        stub = new ApiStub(0);
        // commit writes synchronously, so the address is stored before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_host", "localhost")
                .putString("pref_port", String.valueOf(stub.port()))
                .commit();
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /** Runs the main looper until the condition holds, as the server's answers arrive. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds in all; the condition is checked right after each idle, so one that already
        // holds returns without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Robolectric runs work posted to the main looper only when told to, so answers
            // delivered there are handled here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Logs in on the login screen that the activity opened, and hands its result back. */
    protected static LoginActivity login(MainActivity main, String user, String password, boolean remember)
            throws InterruptedException {
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(request)).setup().get();
        ((TextView) login.findViewById(R.id.txtUsername)).setText(user);
        ((TextView) login.findViewById(R.id.txtPassword)).setText(password);
        if (remember) {
            login.findViewById(R.id.chkRemember).performClick();
        }
        login.findViewById(R.id.btnLogin).performClick();
        // Login has ended, either way, once the button is enabled again.
        waitFor(() -> login.findViewById(R.id.btnLogin).isEnabled());
        // Robolectric passes no results between activities, so a finished login's result code is
        // handed to main by hand; a failed login leaves main still waiting.
        if (login.isFinishing()) {
            shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), null);
        }
        return login;
    }

    protected static MainActivity startAndLogin(String user, boolean remember) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        login(main, user, user, remember);
        // The list load follows login; waiting for the refresh to stop gives callers the filled
        // list.
        waitFor(() -> !main.refreshLayout.isRefreshing());
        return main;
    }

    /** The rows that the list area shows, empty when it shows no_item. */
    protected static List<View> rows(MainActivity main) {
        List<View> rows = new ArrayList<>();
        // When child 0 is a NestedScrollView its first child holds the rows; anything else, such
        // as the no-items view, gives no rows.
        View shown = ((ViewGroup) main.findViewById(R.id.linearToRemove)).getChildAt(0);
        if (shown instanceof NestedScrollView) {
            ViewGroup list = (ViewGroup) ((NestedScrollView) shown).getChildAt(0);
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        // The toast text is read from txtMessage in the toast's own view.
        return text(ShadowToast.getLatestToast().getView(), R.id.txtMessage);
    }
}
