/*
 * Checks the shared client layer against real servers: the shared local server, a private server
 * started on port 6390, and a cluster reached through a node on port 7000. Validation, clients
 * shared between storages, health probes, cluster slot lookup and the removal listener are each
 * confirmed by asking the server itself through redis-cli, whose output run returns as text. Tests
 * that create clients close them in finally blocks, so open connections do not leak into
 * connection counts or later tests.
 */
package net.mimefen.document.client;

import static net.mimefen.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.mimefen.document.DocumentInfo;
import net.mimefen.document.DocumentKey;
import net.mimefen.document.RedisDocumentStorage;
import net.mimefen.document.RedisDocumentStorageProvider;
import net.mimefen.document.ValkeyDocumentStorageProvider;
import net.mimefen.document.listener.RedisDocumentRemovedListener;
import net.mimefen.example.ExampleConfiguration;
import net.mimefen.example.ExampleFileStorage;
import net.mimefen.health.HealthState;
import net.mimefen.id.SessionId;
import net.mimefen.provider.StorageProviderCheck;
import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.server.status.HealthStatus;
import net.mimefen.session.storage.RedisSessionStorage;
import net.mimefen.session.storage.RedisSessionStorageProvider;
import net.mimefen.session.storage.ValkeySessionStorageProvider;
import net.mimefen.utils.redis.RedisSlotUtil;
import net.mimefen.ws.rest.document.id.RefDocumentId;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.redisson.api.RMapCache;

class ClientHealthTest {

    /**
     * A cluster configuration with one seed node, from which the client finds the other masters.
     */
    private static final String CLUSTER_YAML = "clusterServersConfig:\n  nodeAddresses:\n  - \"redis://127.0.0.1:7000\"\n";

    @TempDir
    File base;

    /**
     * Runs a command to completion and returns its merged, trimmed output; any failure becomes an
     * unchecked exception, so lambdas can call it.
     */
    private static String run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Output is read fully before waitFor, so a process that writes more than the pipe can
            // hold does not block on a full pipe.
            String output = new String(process.getInputStream().readAllBytes()).trim();
            process.waitFor();
            return output;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Reads connected_clients from INFO clients; substring(18) skips the 18 characters of the
     * connected_clients: label.
     */
    private static int connectedClients() {
        return Integer.parseInt(run("redis-cli", "info", "clients").lines()
                .filter(line -> line.startsWith("connected_clients:")).findFirst().orElseThrow().substring(18).trim());
    }

    @Test
    void validationReachesTheServerAndClosesTheProbeClient() throws Exception {
        ExampleConfiguration configuration = configuration("redis");
        // The baseline lets the test see whether the client opened for validation was closed
        // afterwards.
        int before = connectedClients();
        for (Object provider : List.of(new RedisSessionStorageProvider(), new ValkeySessionStorageProvider(),
                new RedisDocumentStorageProvider(), new ValkeyDocumentStorageProvider())) {
            // Valkey providers get a valkey scheme and Redis providers a redis one, chosen from
            // the class name.
            String scheme = provider.getClass().getSimpleName().startsWith("Valkey") ? "valkey" : "redis";
            Result reachable = validate(provider, configuration, ExampleConfiguration.singleServerYaml(scheme, SERVER));
            assertFalse(reachable.isError(), reachable.getMessage());
            // Polling until the count is back to the baseline allows for the server noticing the
            // closed connection later.
            assertTrue(await(() -> connectedClients() == before));

            // The test expects nothing to answer on port 1, so validation must fail with the
            // config-validate error and name the host in its message.
            Result unreachable = validate(provider, configuration, ExampleConfiguration.singleServerYaml(scheme, "127.0.0.1:1"));
            assertEquals(Error.ADMIN_CONFIG_VALIDATE_ERROR, unreachable.getError());
            assertTrue(unreachable.getMessage().contains("127.0.0.1"), unreachable.getMessage());
        }
    }

    /**
     * Session and document providers share no type here, so the call is dispatched by instanceof;
     * the casts require each Valkey provider to be a subtype of its Redis counterpart.
     */
    private static Result validate(Object provider, ExampleConfiguration configuration, String yaml) {
        return provider instanceof RedisSessionStorageProvider sessions ? sessions.validate(configuration, yaml)
                : ((RedisDocumentStorageProvider) provider).validate(configuration, yaml);
    }

    @Test
    void emptyConfigurationSharesOneClientOnTheDefaultServer() throws Exception {
        for (String scheme : List.of("redis", "valkey")) {
            ExampleConfiguration configuration = new ExampleConfiguration("test-default-" + scheme, "");
            boolean valkey = scheme.equals("valkey");
            RedisSessionStorage sessions = (valkey ? new ValkeySessionStorageProvider() : new RedisSessionStorageProvider())
                    .create(configuration);
            RedisDocumentStorage documents = (valkey ? new ValkeyDocumentStorageProvider() : new RedisDocumentStorageProvider())
                    .create(configuration, new ExampleFileStorage());
            RedisClient client = (RedisClient) sessions.getClient();
            try {
                // Session and document storages built from the same configuration must hold the
                // very same client object.
                assertSame(client, documents.getClient());
                assertEquals(scheme + "://127.0.0.1:6379", client.getClient().getConfig().useSingleServer().getAddress());
                SessionId id = sessions.createSession(TOKEN, LIVE, login(null)).getSessionId();
                assertTrue(sessions.hasSessionId(id));
            } finally {
                sessions.shutdown(false);
                client.shutdown();
            }
        }
    }

    @Test
    void probeTurnsDownWhenTheServerStops() throws Exception {
        // A private server with no persistence and its files in the temporary directory, so
        // stopping it leaves the shared test server untouched.
        Process server = new ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port", "6390", "--save", "",
                "--appendonly", "no", "--dir", base.getAbsolutePath()).redirectErrorStream(true)
                .redirectOutput(new File(base, "redis.log")).start();
        RedisSessionStorage storage = null;
        try {
            // Waits for the new server to answer PING before a storage is created against it.
            assertTrue(await(() -> run("redis-cli", "-p", "6390", "ping").equals("PONG")));
            storage = new RedisSessionStorageProvider().create(new ExampleConfiguration("test-probe",
                    ExampleConfiguration.singleServerYaml("redis", "127.0.0.1:6390")));
            HealthStatus up = storage.probe(new StorageProviderCheck());
            assertEquals(HealthState.UP, up.getState());
            assertTrue(up.getMessage().contains("6390"), up.getMessage());

            // The probe runs only after isDown turns true, so it reads the down state rather than
            // racing the client's detection.
            server.destroy();
            // storage is assigned twice, so the lambda needs this effectively final copy.
            RedisSessionStorage probed = storage;
            assertTrue(await(() -> probed.getClient().isDown()));
            HealthStatus down = storage.probe(new StorageProviderCheck());
            assertEquals(HealthState.DOWN, down.getState());
            assertTrue(down.getMessage().contains("6390") && down.getMessage().contains("lost"), down.getMessage());
        } finally {
            // Stopping the server here as well means it is stopped even when an assertion fails
            // earlier.
            server.destroy();
            if (storage != null) {
                ((RedisClient) storage.getClient()).shutdown();
            }
        }
    }

    @Test
    void clusterHealthAndSlotsAreReadFromTheMasters() throws Exception {
        // true makes a cluster-mode client from the cluster YAML.
        RedisClient client = RedisClient.create(CacheServer.REDIS, CLUSTER_YAML, true);
        try {
            assertTrue(client.isClusterMode());
            // Driving the listener directly refreshes the health state at once; the expected
            // message counts three masters covering all 16384 slots.
            RedissonConnectionListener listener = (RedissonConnectionListener) client.getClient().getConfig().getConnectionListener();
            listener.updateHealthStatus(null);
            assertEquals("Cluster operational: 3 master node(s) covering all 16384 slots", client.getHealthState().getMessage());
            assertEquals(HealthState.UP, client.getHealthState().getState());

            // A down state set by hand is expected to be replaced by the client's own checks,
            // which turn it up again within the wait.
            client.setHealthState(HealthStatus.createDown("test"));
            assertTrue(await(() -> !client.isDown()));

            // A plain key, two hash-tagged keys (the one with an empty tag is hashed as a whole
            // key), and a session data key, each compared with the slot the cluster itself
            // reports.
            for (String key : List.of("foo", "{user1000}.following", "{}.empty", "session:data:00ff")) {
                int slot = Integer.parseInt(run("redis-cli", "-p", "7000", "cluster", "keyslot", key));
                assertEquals(slot, RedisSlotUtil.getSlot(key), key);
                // The node description is expected to show the slot in parentheses, a node
                // address, and the node's low-high slot range as its last word.
                String node = RedisClusterSlotHelper.getClusterNodeForKey(client.getClient(), key).orElseThrow();
                String[] range = node.substring(node.lastIndexOf(' ') + 1).split("-");
                assertTrue(node.contains("(" + slot + ")") && node.contains("127.0.0.1:700"), node);
                assertTrue(Integer.parseInt(range[0]) <= slot && slot <= Integer.parseInt(range[1]), node);
            }
        } finally {
            client.shutdown();
        }
        // A single-server client has no cluster nodes, so the lookup gives an empty Optional
        // rather than failing.
        RedisClient single = RedisClient.create(CacheServer.REDIS, "", false);
        try {
            assertEquals(Optional.empty(), RedisClusterSlotHelper.getClusterNodeForKey(single.getClient(), "foo"));
        } finally {
            single.shutdown();
        }
    }

    @Test
    void removedDocumentsAreCollectedOnce() throws Exception {
        RedisClient client = RedisClient.create(CacheServer.REDIS, "", false);
        try {
            // The map name includes the temporary directory's name, so this map does not collide
            // with maps left by other runs.
            RMapCache<DocumentKey, DocumentInfo> documents = client.getClient().getMapCache("test-removed-" + base.getName());
            RedisDocumentRemovedListener listener = new RedisDocumentRemovedListener();
            documents.addListener(listener);
            DocumentKey key = DocumentKey.create(SessionId.create("s"), RefDocumentId.create("abc"));
            DocumentInfo info = new DocumentInfo();
            info.setFullQualifiedId("abc");
            documents.put(key, info);
            // Removing the entry fires the listener, which keeps the removed value until it is
            // collected.
            documents.remove(key);

            List<DocumentInfo> collected = new ArrayList<>();
            // addAll returns true once anything was added, which ends the wait; each call to
            // getRemoteDocuments drains what was kept, so the next call returns empty.
            await(() -> collected.addAll(listener.getRemoteDocuments()));
            assertEquals(1, collected.size());
            assertEquals("abc", collected.getFirst().getDocument().getFullId());
            assertTrue(listener.getRemoteDocuments().isEmpty());
            // The map is deleted so its key does not outlive the test.
            documents.delete();
        } finally {
            client.shutdown();
        }
    }
}
