package net.mimefen.session;

import static net.mimefen.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import net.mimefen.document.client.RedisClient;
import net.mimefen.example.ExampleConfiguration;
import net.mimefen.session.storage.RedisSessionStorage;
import net.mimefen.session.storage.RedisSessionStorageProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SessionStorageTest {

    private ExampleConfiguration configuration;
    private RedisSessionStorage storage;

    @BeforeEach
    void create() {
        configuration = configuration("redis");
        storage = new RedisSessionStorageProvider().create(configuration);
    }

    @AfterEach
    void shutdown() {
        storage.shutdown(false);
        ((RedisClient) storage.getClient()).shutdown();
    }

    @Test
    void createdSessionReadsBack() throws Exception {
        IntfSessionData created = storage.createSession(TOKEN, LIVE, login(null));

        IntfSessionData fetched = storage.fetchSessionData(created.getSessionId());
        assertNotNull(fetched);
        assertEquals(created.getSessionId(), fetched.getSessionId());
        assertFalse(created.getSessionId().isEmpty());
    }
}
