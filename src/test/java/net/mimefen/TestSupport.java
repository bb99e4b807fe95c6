package net.mimefen;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.mimefen.example.ExampleConfiguration;
import net.mimefen.session.events.EventManager;
import net.mimefen.session.events.StorageStreamEvent;
import net.mimefen.session.options.ISessionOptions;
import net.mimefen.session.options.LoginOptions;
import net.mimefen.ws.rest.token.TokenProvider;

/**
 * What the tests share: configurations on the test servers, and the caller's session types.
 */
public final class TestSupport {

    public static final String SERVER = "127.0.0.1:6379";
    public static final TokenProvider TOKEN = () -> "test";
    public static final ISessionOptions LIVE = () -> Duration.ofHours(1);
    public static final ISessionOptions EXPIRED = () -> Duration.ofMillis(-1);

    private TestSupport() {
    }

    /** A configuration on the single test server, in a namespace of its own. */
    public static ExampleConfiguration configuration(String scheme) {
        return new ExampleConfiguration("test-" + UUID.randomUUID(),
                ExampleConfiguration.singleServerYaml(scheme, SERVER));
    }

    public static LoginOptions login(String sessionId) {
        LoginOptions loginOptions = new LoginOptions();
        if (sessionId != null) {
            loginOptions.setSessionId(net.mimefen.id.SessionId.create(sessionId));
        }
        return loginOptions;
    }

    /** Waits up to ten seconds for the condition; true when it holds. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** Records the events that a storage queues instead of removing data itself. */
    public static class RecordingEventManager implements EventManager {
        public final List<StorageStreamEvent> events = new ArrayList<>();

        public void enqueueMessage(StorageStreamEvent message) {
            events.add(message);
        }

        public void shutdown() {
        }
    }
}
