/*
 * Helpers the screen tests share: each test reaches the backend and the app's services the same
 * way and pumps the main looper while it waits for background work. Tests call backend() first in
 * setUp, so the server is listening before any service call. register() builds on freshMobile()
 * and on the SMS code the backend recorded. await() and settle() are how the tests let callbacks
 * posted to the main looper run; without them, results from background threads are never seen.
 */
package com.prisavel.app.car;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;
import com.solveren.im.db.ProviderConfig;
import com.solveren.im.db.provider.SEIMMessageContentProvider;
import com.solveren.im.service.SEIMService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the backend replacement where api.properties points, the host's service binding, waiting.
 */
public final class TestSupport {

    /**
     * Never instantiated: every member is static.
     */
    private TestSupport() {
    }

    /** The backend replacement on 127.0.0.1:18080, started once per JVM. */
    public static Backend backend() {
        try {
            return Backend.start(18080);
        } catch (Exception e) {
            // Any startup failure becomes an AssertionError, so the test fails in setUp instead of
            // going on without a server.
            throw new AssertionError(e);
        }
    }

    /**
     * The chat service the app bound at start (ServiceBindingShadow created it, as Android would). Android would also
     * have run the start the SDK asked for: call startCommand on it where a test needs the chat connection.
     */
    public static ServiceController<SEIMService> chatService() {
        Application app = RuntimeEnvironment.getApplication();
        // Android creates the app's providers on the main thread at start; Robolectric only on first use
        Robolectric.setupContentProvider(SEIMMessageContentProvider.class, ProviderConfig.SEIMFriendsMessageConfig.CHAT_MESSAGE_AUTHORITY);
        // Returns whatever the binding host holds for this component. StartApp.services treats
        // that value as possibly null when no bind created the service.
        return ((ServiceBindingShadow) Shadow.extract(InstrumentationRegistry.getInstrumentation()))
                .service(new ComponentName(app, SEIMService.class));
    }

    /** A mobile no test has used yet (microseconds, so two in one test differ). */
    public static String freshMobile() {
        // Takes microseconds from nanoTime, modulo 10^9, and zero-pads them to nine digits after
        // "15", giving 11 digits. E.g. nanoTime 1234567890123000 → 1234567890123 µs → 567890123 →
        // "15567890123".
        return String.format("15%09d", System.nanoTime() / 1000 % 1000000000L);
    }

    /** A new account (password "secret1") made through the app's AccountService as RegisterActivity does, logged in or not. */
    public static String register(boolean login) {
        // Goes through the app's own service, so the account is created on the backend the same
        // way the screens create it.
        AccountService accounts = AndroidApplication.getApplication().getService(AccountService.class);
        String mobile = freshMobile();
        accounts.checkUserId(mobile);
        // The code is known only after this send. lastSmsCode then reads what the backend recorded
        // for this mobile, and checkValidCode and register both reuse that code.
        accounts.issueAuthCode(mobile, 0);
        String code;
        try {
            code = backend().lastSmsCode(mobile);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        accounts.checkValidCode(mobile, code, 0);
        accounts.register(mobile, "secret1", code, null, null, null, null, null);
        if (login) {
            // Logs in with the same fixed password, so tests can log in again later with
            // "secret1".
            accounts.login(mobile, "secret1", null, null, null, null);
        }
        return mobile;
    }

    /** Binds a demo device (bind code 123456) to the owner and gives the car a plate, as the binding form's second step does. */
    public static void ownCar(String owner, String device, String plate) {
        // Two calls in order: the bind must exist before bindCar sets the plate for it. CType is
        // passed as "1", and the length and remark are left empty.
        AndroidApplication.getApplication().getService(CarManageService.class).bindDevice(owner, device, "123456");
        AndroidApplication.getApplication().getService(ApiInvoker.class).invoke("telematicsBizAction.bindCar", "CUserId", owner,
                "CDevCde", device, "password", "123456", "CLcnNo", plate, "CType", "1", "CLength", "", "CRmk", "");
    }

    /**
     * Lets the app take in what it has just sent (the chat SDK's notices of it on the main looper) before another side
     * answers, as a person's answer comes later: the SDK keeps one count of new messages, which the record of a send and
     * its notice clear, so an answer stored just before either would be counted as none.
     */
    public static void settle() throws InterruptedException {
        // The 100 ms real sleep gives the SDK's threads time to post their notices. The 1 s idle
        // then runs those notices on the main looper.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The adapter of an activity's list, unwrapped from the list's header and footer views. */
    public static ListAdapter adapter(Activity activity, int list) {
        // Casts without checking: the id must name a ListView in the activity, or this throws.
        ListAdapter adapter = ((ListView) activity.findViewById(list)).getAdapter();
        // A list with header or footer views wraps its adapter, so its count and items would
        // include them. Unwrapping leaves only the data rows.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** Runs the main looper (where background tasks report) until the condition holds, for at most 20 s. */
    public static void await(BooleanSupplier condition) {
        // A wall-clock deadline, because the looper's clock only moves when it is idled.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each pass advances looper time by 50 ms, running due posts and delayed callbacks. It
            // then sleeps 20 ms of real time so background threads can post their results. The
            // condition is checked again before the deadline.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
