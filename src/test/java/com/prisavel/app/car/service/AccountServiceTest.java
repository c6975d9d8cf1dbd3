/*
 * Drives AccountService inside a Robolectric application over HTTP: sign-up by SMS code, login,
 * password reset, automatic login from saved preferences, and how server refusals and a revoked
 * token reach the app. setUp prepares the backend and chat helpers and then fetches the service
 * from the application, and each test runs after it. Accounts live on the backend, so each test
 * makes its own account from a fresh mobile or through TestSupport.register. Two tests build their
 * own ApiInvokerImpl, one to capture the raw request and one to log in from a second client.
 */
package com.prisavel.app.car.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.prisaren.util.MySharedPreferences;
import com.prisavel.app.car.Const;
import com.prisavel.app.car.TestSupport;
import com.prisavel.app.car.api.ApiInvokerImpl;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.Main3Activity;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.service.impl.AccountServiceImpl;
import com.prisavel.app.car.util.StreamUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest {

    private AccountService accountService;

    @Before
    public void setUp() {
        // Both helpers are called before the service is fetched; their return values are not kept.
        TestSupport.backend();
        TestSupport.chatService();
        accountService = AndroidApplication.getApplication().getService(AccountService.class);
    }

    @Test
    public void registeredUserLogsIn() throws Exception {
        // An 11-digit number drawn from the clock so that each run registers a new account. For a
        // nanoTime of 482913377561024 this gives "139" + "48291337" = "13948291337". A number that
        // is already taken would make checkUserId throw, as serverRefusalCarriesStatusAndMessage
        // shows.
        String mobile = "139" + String.valueOf(System.nanoTime()).substring(0, 8);
        accountService.checkUserId(mobile);
        accountService.issueAuthCode(mobile, 0);
        // The code is read back from the backend instead of from an SMS, and the same code is then
        // both checked and passed to register.
        String code = TestSupport.backend().lastSmsCode(mobile);
        accountService.checkValidCode(mobile, code, 0);
        accountService.register(mobile, "secret1", code, null, null, null, null, null);
        Account account = accountService.login(mobile, "secret1", null, null, null, null);
        assertEquals(mobile, account.getAccountNum());
        assertNotNull(accountService.getSessionIdOfCurrentUser());
    }

    /** A request carries the signature, but not the secret that it is signed with. */
    @Test
    public void requestIsSignedWithoutSendingTheSecret() throws Exception {
        // A one-slot array, because the handler lambda can only capture effectively final locals
        // but must still hand the body back.
        final String[] body = new String[1];
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the invoker's base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            body[0] = new String(StreamUtil.streamToByteArray(x.getRequestBody()), "UTF-8");
            // A minimal success envelope (status "0"), so that invoke returns normally instead of
            // throwing ApiInvocationException.
            byte[] reply = "{\"status\":\"0\",\"message\":\"\",\"data\":{}}".getBytes("UTF-8");
            x.sendResponseHeaders(200, reply.length);
            x.getResponseBody().write(reply);
            x.close();
        });
        server.start();
        try {
            new ApiInvokerImpl("http://127.0.0.1:" + server.getAddress().getPort() + "/", "YOUR_API_KEY", "YOUR_API_SECRET", "-", "-",
                    new AccountServiceImpl(), AndroidApplication.getApplication()).invoke("accountBizAction.checkUserId", "CMobile", "13800000000");
        } finally {
            // Stopped in finally, so a failing invoke does not leave the port bound.
            server.stop(0);
        }
        // The body is the assertion message, so a failure shows exactly what was sent.
        assertTrue(body[0], body[0].contains("\"sign\""));
        assertFalse(body[0], body[0].contains("YOUR_API_SECRET"));
    }

    /** A non-zero status becomes ApiInvocationException carrying the server's status and message. */
    @Test
    public void serverRefusalCarriesStatusAndMessage() throws Exception {
        // register(false) yields a registered mobile. Both the wrong password and the repeated
        // check are then refused, and the exception carries the server's own status and text
        // unchanged.
        final String mobile = TestSupport.register(false);
        InvocationStatus wrongPassword = assertThrows(ApiInvocationException.class,
                () -> accountService.login(mobile, "wrong1", null, null, null, null)).getInvocationStatus();
        assertEquals("2003", wrongPassword.getStatus());
        assertEquals("密码错误", wrongPassword.getMessage());

        InvocationStatus taken = assertThrows(ApiInvocationException.class,
                () -> accountService.checkUserId(mobile)).getInvocationStatus();
        assertEquals("2006", taken.getStatus());
        assertEquals("该手机号已注册", taken.getMessage());
    }

    /** Status 1009 reaches the guard's kick-out listener, which brings Main3Activity back; it logs the user out. */
    @Test
    public void tokenRevokedByLoginElsewhereKicksUserOut() throws Exception {
        final String mobile = TestSupport.register(true);
        // the same account logs in on another device: the server revokes this device's token
        new ApiInvokerImpl(Const.API_MAIN, "YOUR_API_KEY", "YOUR_API_SECRET", "-", "-", new AccountServiceImpl(),
                AndroidApplication.getApplication()).invoke("accountBizAction.login", "CUserId", mobile, "CPassword", "secret1");

        // The first call made with the old token after the second login is refused with 1009.
        ApiInvocationException e = assertThrows(ApiInvocationException.class, () -> accountService.getAccountInfo(mobile));
        assertEquals("1009", e.getInvocationStatus().getStatus());
        // The kick-out is posted to the main looper, so the looper must be idled before the
        // started activity can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(AndroidApplication.getApplication()).getNextStartedActivity();
        assertEquals(Main3Activity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(Main3Activity.EXTRA_IS_USER_KICKED_OUT, false));
        // Still logged in at this point: the refusal alone does not clear the session.
        assertTrue(accountService.isLogin());

        // Delivering the captured intent to a set-up activity runs its kick-out handling, after
        // which the login flag and the access token are both gone.
        Robolectric.buildActivity(Main3Activity.class).setup().newIntent(intent);
        assertFalse(accountService.isLogin());
        assertNull(accountService.getAccessTokenOfCurrentUser());
    }

    @Test
    public void passwordResetBySmsCode() throws Exception {
        String mobile = TestSupport.register(false);
        accountService.issueAuthCode(mobile, 1);
        String code = TestSupport.backend().lastSmsCode(mobile);
        accountService.checkValidCode(mobile, code, 1);
        // Once a type-1 code has been checked, the service holds a session id for that code.
        assertNotNull(accountService.getSessionIdOfCode());
        accountService.resetPassword(mobile, "secret2", code);

        assertEquals(mobile, accountService.login(mobile, "secret2", null, null, null, null).getAccountNum());
    }

    /** autoLogin renews the session the last login saved (here: the prefs as a finished process left them). */
    @Test
    public void autoLoginRestoresSavedSession() throws Exception {
        String mobile = TestSupport.register(true);
        String sessionId = accountService.getSessionIdOfCurrentUser();
        // The snapshot is taken while logged in; every entry is written back after logout to mimic
        // a process that ended without logging out.
        SharedPreferences prefs = MySharedPreferences.getSharedPreferences(null, "ACCOUNT_CACHE");
        Map<String, ?> saved = prefs.getAll();
        accountService.logout();
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : saved.entrySet()) {
            // The cast assumes every cached value is a String; a value of any other type would
            // throw ClassCastException here.
            editor.putString(entry.getKey(), (String) entry.getValue());
        }
        // commit rather than apply, so the entries are written before autoLogin reads them.
        editor.commit();

        accountService.autoLogin();

        assertEquals(mobile, accountService.currentUser().getAccountNum());
        // An unchanged session id shows that autoLogin renewed the saved session instead of
        // opening a new one.
        assertEquals(sessionId, accountService.getSessionIdOfCurrentUser());
    }
}
