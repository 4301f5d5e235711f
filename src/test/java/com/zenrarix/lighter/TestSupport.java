package com.zenrarix.lighter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.zenrarix.lighter.billing.BillingManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test steps: statics back to a new install, and the main looper run while the app's
 * timer threads work in real time.
 */
final class TestSupport {

    private TestSupport() {
    }

    /** A new install: no billing singleton, an unpaid store, no pending settings updates. */
    static void freshInstall() {
        ReflectionHelpers.setStaticField(BillingManager.class, "instance", null);
        BillingClient.resetStore();
        SettingsActivity.pendingHideRemoveAds = false;
        SettingsActivity.pendingHideConsent = false;
        SettingsActivity.pendingPrizeUpdate = false;
    }

    /** Runs the main looper for about ms of real time, so Timer tasks can post to it. */
    static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a dialog button, and lets the main thread handle the tap. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity the given one started, as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return start(expected, next);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }
}
