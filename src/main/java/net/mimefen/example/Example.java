/*
 * Runs a demonstration against one Redis or Valkey server. It validates a single-server
 * configuration, then creates session and document storages that share one event manager. It fills
 * sessions with documents and response revisions, then prints the session table, each document's
 * revision history and a probe. Finally it terminates one session and waits for it to vanish. The
 * finally block shuts down the storages, then the event manager, then the client.
 */
package net.mimefen.example;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.mimefen.directories.Directories;
import net.mimefen.document.DocumentInfo;
import net.mimefen.document.DocumentKey;
import net.mimefen.document.RedisDocumentStorage;
import net.mimefen.document.RedisDocumentStorageProvider;
import net.mimefen.document.ValkeyDocumentStorageProvider;
import net.mimefen.document.client.RedisClient;
import net.mimefen.document.property.DocumentProperty;
import net.mimefen.id.SessionId;
import net.mimefen.provider.StorageProviderCheck;
import net.mimefen.result.Result;
import net.mimefen.session.events.DefaultEventManager;
import net.mimefen.session.options.ISessionOptions;
import net.mimefen.session.options.LoginOptions;
import net.mimefen.session.storage.RedisSessionStorage;
import net.mimefen.session.storage.RedisSessionStorageProvider;
import net.mimefen.session.storage.ValkeySessionStorageProvider;
import net.mimefen.session.table.SessionTable;
import net.mimefen.session.table.SessionTableEntry;
import net.mimefen.utils.namespace.NamespaceBuilder;
import net.mimefen.ws.rest.token.TokenProvider;

/**
 * Plays the part of the program that loads the storage providers: builds the configuration, hands
 * in a file storage, creates the storages and the event manager and runs them.
 * <p>
 * Arguments: [address, default 127.0.0.1:6379] [redis|valkey] [sessions, default 2]
 * [documents per session, default 2]
 */
public final class Example {

    /**
     * Fixed token and 30-minute session options as lambdas, enough for the demonstration sessions.
     */
    private static final TokenProvider TOKEN_PROVIDER = () -> "example";
    private static final ISessionOptions SESSION_OPTIONS = () -> Duration.ofMinutes(30);

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.1:6379";
        // Any second argument other than "valkey", in any case, selects Redis.
        boolean valkey = args.length > 1 && args[1].equalsIgnoreCase("valkey");
        // Integer.parseInt throws NumberFormatException on a non-numeric count; zero or a negative
        // count creates no sessions or documents.
        int sessionCount = args.length > 2 ? Integer.parseInt(args[2]) : 2;
        int documentCount = args.length > 3 ? Integer.parseInt(args[3]) : 2;

        String yaml = ExampleConfiguration.singleServerYaml(valkey ? "valkey" : "redis", address);
        ExampleConfiguration configuration = new ExampleConfiguration("example", yaml);
        RedisSessionStorageProvider sessionProvider = valkey ? new ValkeySessionStorageProvider() : new RedisSessionStorageProvider();
        RedisDocumentStorageProvider documentProvider = valkey ? new ValkeyDocumentStorageProvider() : new RedisDocumentStorageProvider();

        // Only the session provider validates; the document provider is created from the same
        // configuration without a separate check.
        Result validation = sessionProvider.validate(configuration, yaml);
        System.out.println(sessionProvider.getName() + " configuration for " + address + ": " + validation.getMessage());
        if (validation.isError()) {
            return;
        }

        ExampleFileStorage fileStorage = new ExampleFileStorage();
        RedisSessionStorage sessions = sessionProvider.create(configuration);
        RedisDocumentStorage documents = documentProvider.create(configuration, fileStorage);
        // The cast throws ClassCastException unless the session storage's client is a RedisClient;
        // the event manager and the final shutdown use it.
        RedisClient client = (RedisClient) sessions.getClient();
        // A fresh temporary directory serves as base, so Directories creates its subdirectories
        // there.
        DefaultEventManager eventManager = new DefaultEventManager(client, fileStorage,
                NamespaceBuilder.buildNamespace(configuration.getNamespace()), "example", "node-1",
                new Directories(Files.createTempDirectory("mimefen-example").toFile()));
        // Both storages get the same event manager before any session is created.
        sessions.setEventManager(eventManager);
        documents.setEventManager(eventManager);
        try {
            List<SessionId> sessionIds = new ArrayList<>();
            for (int i = 0; i < sessionCount; i++) {
                SessionId sessionId = sessions.createSession(TOKEN_PROVIDER, SESSION_OPTIONS, new LoginOptions()).getSessionId();
                sessionIds.add(sessionId);
                for (int j = 1; j <= documentCount; j++) {
                    DocumentInfo document = documents.createDocument(sessionId, true);
                    DocumentKey key = DocumentKey.create(sessionId, document.getDocument());
                    // updateDocument returns the changed revision; reassigning it means the
                    // response revision below is created from the renamed document.
                    document = documents.updateDocument(key, List.of(
                            DocumentProperty.create(DocumentProperty.Type.FILENAME, "document-" + j + ".pdf")));
                    // Only each session's first document gets a response revision.
                    if (j == 1) {
                        documents.createResponseDocument(key, document);
                    }
                }
            }

            SessionTable table = sessions.fillSessionTable();
            System.out.println("Sessions: " + table.getSessionCount() + " (" + table.getActiveSessions() + " active, "
                    + table.getExpiredSessions() + " expired, " + table.getUnstableSessions() + " unstable)");
            for (SessionTableEntry entry : table.getSessionList()) {
                System.out.println("  " + entry.sessionId() + " " + entry.state() + ", expires " + entry.expires());
                // A SessionId is rebuilt from the entry's id for the document lookups.
                SessionId sessionId = SessionId.create(entry.sessionId());
                // With includeHistory false, each document is listed once here; fetchHistory then
                // lists its revisions.
                for (DocumentInfo document : documents.fetchDocuments(sessionId, false)) {
                    DocumentKey key = DocumentKey.create(sessionId, document.getDocument());
                    // Joins the revision ids with ", " and suffixes the active one with "
                    // (active)".
                    String history = documents.fetchHistory(key).stream()
                            .map(revision -> revision.getId() + (revision.isActive() ? " (active)" : ""))
                            .collect(Collectors.joining(", "));
                    System.out.println("    document " + document.getDocument().getFullId() + " " + document.getFileName()
                            + ", revisions " + history);
                }
            }
            System.out.println("Probe: " + sessions.probe(new StorageProviderCheck()));

            if (!sessionIds.isEmpty()) {
                SessionId terminated = sessionIds.getFirst();
                sessions.terminateSession(terminated);
                // Waits for the session to disappear: at most 100 checks 100 ms apart, about 10
                // seconds, after which the counts are printed anyway.
                for (int i = 0; i < 100 && sessions.hasSessionId(terminated); i++) {
                    Thread.sleep(100);
                }
                System.out.println("Terminated session " + terminated + " through the event manager; remaining: "
                        + sessions.getNumberOfSessions() + " sessions, " + documents.getDocumentCount()
                        + " documents; files removed: " + fileStorage.getRemoved().size());
            }
        } finally {
            // The storages remove their data, then the event manager lets its consumers end.
            documents.shutdown(false);
            sessions.shutdown(false);
            eventManager.shutdown();
            // The client goes last, since the storages and the event manager above were built on
            // it.
            client.shutdown();
        }
    }
}
