/*
 * Runs ApiClient against the test backend under Robolectric, creating accounts and tokens directly
 * in its store. Each test starts a request, waits in TestBackend.await until the callback fills an
 * AtomicReference, then checks the parsed model or the store's changed state. signIn sets the
 * shared Configuration token, which the routes put in their Authorization header. The last test
 * stops the server and restarts it in finally, so tests that run after it still reach a live
 * server.
 */
package me.surrogate.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import me.surrogate.app.api.ApiClient;
import me.surrogate.app.api.ApiRoute;
import me.surrogate.app.api.models.User;
import me.surrogate.app.api.models.WalletResponse;
import me.surrogate.app.helpers.Configuration;
import me.surrogate.backend.Store;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Store store = TestBackend.store();

    /**
     * Creates a client-role user and makes its issued token the current one, so the next ApiClient
     * call is made as that user.
     */
    private Store.User signIn(String nick, double wallet) {
        Store.User user = store.addUser(nick, nick + "@example.com", "pass", "client", 20, wallet);
        Configuration.Companion.setTOKEN(store.issueToken(user.id));
        return user;
    }

    @Test
    public void loginAndGetParseIntoTheirModels() {
        Store.User user = store.addUser("ana", "ana@example.com", "secret", "surro", 30, 0);
        // A token the store never issued; login sends no bearer, so it must succeed anyway.
        Configuration.Companion.setTOKEN("not-a-token");
        AtomicReference<User> login = new AtomicReference<>();
        // The callback is a Kotlin function type, so the Java lambda has to return Unit.INSTANCE.
        new ApiClient(ctx).loginUser("ana@example.com", "secret", (me, message) -> { login.set(me); return Unit.INSTANCE; });
        // The callback arrives asynchronously, so the asserts wait until the reference is set.
        TestBackend.await(() -> login.get() != null);
        assertEquals(user.id, login.get().getId());
        assertEquals("ana", login.get().getNick());

        signIn("bob", 12.5);
        AtomicReference<WalletResponse> wallet = new AtomicReference<>();
        new ApiClient(ctx).getWallet((response, message) -> { wallet.set(response); return Unit.INSTANCE; });
        TestBackend.await(() -> wallet.get() != null);
        // The 12.5 given at creation comes back parsed into the wallet model's value.
        assertEquals(12.5, wallet.get().getWallet().getValue(), 0.001);
    }

    @Test
    public void postWithParamsAndPutChangeTheServersState() {
        Store.User receiver = store.addUser("cid", "cid@example.com", "pass", "surro", 20, 0);
        Store.User sender = signIn("dan", 10);
        AtomicReference<String> sent = new AtomicReference<>();
        new ApiClient(ctx).postSendCashToUser(receiver.id, 2.5, (response, message) -> { sent.set(response.getStatus()); return Unit.INSTANCE; });
        TestBackend.await(() -> sent.get() != null);
        // 10 - 2.5 = 7.5 for the sender and 0 + 2.5 for the receiver, read from the store, so the
        // server really moved the money.
        assertEquals(7.5, store.user(sender.id).wallet, 0.001);
        assertEquals(2.5, store.user(receiver.id).wallet, 0.001);

        AtomicReference<String> put = new AtomicReference<>();
        new ApiClient(ctx).putUserStatus("taken", (response, message) -> { put.set(response.getStatus()); return Unit.INSTANCE; });
        TestBackend.await(() -> put.get() != null);
        // The PUT names no user, yet the signed-in sender's status changed, so the server went by
        // the bearer token.
        assertEquals("taken", store.user(sender.id).status);
    }

    @Test
    public void everyClientSharesOneRequestQueue() {
        signIn("fay", 3);
        // Three separate ApiClient instances, each waited on before the next starts.
        for (int i = 0; i < 3; i++) {
            AtomicReference<WalletResponse> wallet = new AtomicReference<>();
            new ApiClient(ctx).getWallet((response, message) -> { wallet.set(response); return Unit.INSTANCE; });
            TestBackend.await(() -> wallet.get() != null);
        }
        // one queue's four network threads, however many calls were made
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
    }

    @Test
    public void bearerGoesOnEveryRouteButLogin() {
        // Set before the routes are built; only the login route must leave it out.
        Configuration.Companion.setTOKEN("abc");
        assertFalse(new ApiRoute.Login("a", "b", ctx).getHeaders().containsKey("Authorization"));
        assertEquals("Bearer abc", new ApiRoute.GetWallet(ctx).getHeaders().get("Authorization"));
        assertEquals("Bearer abc", new ApiRoute.PutUserStatus("free", ctx).getHeaders().get("Authorization"));
    }

    @Test
    public void serverDownReachesTheCallerAsNullAndItsMessage() throws Exception {
        signIn("eve", 1);
        // With the server down, the request fails at the network level.
        TestBackend.get().stop();
        try {
            AtomicReference<String> message = new AtomicReference<>();
            AtomicReference<WalletResponse> wallet = new AtomicReference<>();
            new ApiClient(ctx).getWallet((response, text) -> { wallet.set(response); message.set(text); return Unit.INSTANCE; });
            // Waits on the message, not the model, because the model stays null on failure.
            TestBackend.await(() -> message.get() != null);
            assertNull(wallet.get());
            assertEquals("The conection couldn´t be established.", message.get());
        } finally {
            // Restarted even if an assertion fails, so later tests still have a server.
            TestBackend.get().start();
        }
    }
}
