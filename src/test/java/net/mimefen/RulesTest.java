/*
 * Checks the fixed rules the storages depend on, with no server involved: how key namespaces build
 * their strings from a prefix, how document ids split into an id and a revision, how annotated
 * settings fields are filled from system properties, and how results build messages and wrap into
 * exceptions. Each test builds its objects directly and compares them with literal expected
 * values, so a changed key layout or parse rule shows up as a string mismatch.
 */
package net.mimefen;

import static org.junit.jupiter.api.Assertions.*;

import net.mimefen.document.DocumentKey;
import net.mimefen.id.SessionId;
import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.session.keynamespace.DocumentHistoryKeyNamespace;
import net.mimefen.session.keynamespace.DocumentKeyNamespace;
import net.mimefen.session.keynamespace.EventsKeyNamespace;
import net.mimefen.session.keynamespace.SessionKeyNamespace;
import net.mimefen.system.environment.Environment;
import net.mimefen.system.environment.EnvironmentReader;
import net.mimefen.system.environment.EnvironmentRoot;
import net.mimefen.ws.rest.document.id.RefDocumentId;

import org.junit.jupiter.api.Test;

/**
 * Rules that the storage jobs rest on: key layout, document ids, settings and results.
 */
class RulesTest {

    /**
     * The root prefix and each field's name together give the property that is read, so count is
     * looked up as rules.test.count; the field initialisers are the defaults that remain when no
     * usable value is found.
     */
    @EnvironmentRoot(prefix = "rules.test")
    static class Settings {
        @Environment(name = "count")
        int count = 1;
        @Environment(name = "enabled")
        boolean enabled = false;
        @Environment(name = "name")
        String name = "default";
    }

    @Test
    void sessionKeysFollowTheNamespaceLayout() {
        SessionKeyNamespace keys = new SessionKeyNamespace("app");
        SessionId id = SessionId.create("00ff");

        // The base prefix has no trailing colon while the bare data key keeps one, so
        // dataKeyFor(id) is dataKey() with the id appended: app:session:data: plus 00ff.
        assertEquals("app:session", keys.basePrefix());
        assertEquals("app:session:index", keys.indexKey());
        assertEquals("app:session:data:", keys.dataKey());
        assertEquals("app:session:data:00ff", keys.dataKeyFor(id));
        assertEquals("app:session:lock:00ff", keys.lockKeyFor(id));
        assertEquals("app:session:lock:expiration", keys.expirationLockKey());
        // The event lock sits outside the session namespace, under app:event, and is built by a
        // static method from the raw prefix.
        assertEquals("app:event:lock", EventsKeyNamespace.createLock("app"));
    }

    @Test
    void documentKeysCarryTheRevisionOnlyWhenGiven() {
        SessionId session = SessionId.create("s1");
        DocumentKeyNamespace documents = new DocumentKeyNamespace("app");

        // Without a revision the data key is prefix, document, data, then the session id and the
        // plain id.
        assertEquals("app:document:data:s1:abc", documents.dataKeyFor(DocumentKey.create(session, RefDocumentId.create("abc"))));
        // Parsing abc-3 gives revision 3, which the lock key appends as a last segment after the
        // session and the id.
        assertEquals("app:document:lock:s1:abc:3", documents.lockKeyFor(DocumentKey.create(session, RefDocumentId.parse("abc-3"))));
        // History keys use history in place of document, and sessionKeyFor stops after the session
        // id, so its result begins every history key of that session.
        assertEquals("app:history:data:s1:abc",
                new DocumentHistoryKeyNamespace("app").dataKeyFor(DocumentKey.create(session, RefDocumentId.create("abc"))));
        assertEquals("app:history:data:s1", new DocumentHistoryKeyNamespace("app").sessionKeyFor(session));
    }

    @Test
    void documentIdsParseAsTheyAreWritten() {
        // The text after the dash is the revision: abc-3 splits into id abc and history id 3, and
        // getFullId joins them again.
        RefDocumentId withRevision = RefDocumentId.parse("abc-3");
        assertEquals("abc", withRevision.getId());
        assertEquals(3, withRevision.getHistoryId().getId());
        assertEquals("abc-3", withRevision.getFullId());
        // A parsed id equals one created from the same parts, so equality does not depend on how
        // the id was built.
        assertEquals(RefDocumentId.create("abc", 3), withRevision);

        // Without a dash no revision is set, yet getId still reports 1, so callers must check
        // isSet or hasHistoryId to tell a plain id from revision 1.
        RefDocumentId plain = RefDocumentId.parse("abc");
        assertFalse(plain.hasHistoryId());
        assertFalse(plain.getHistoryId().isSet());
        assertEquals(1, plain.getHistoryId().getId());
        assertEquals(RefDocumentId.create("abc"), plain);
        // A non-numeric suffix is not kept as part of the id; parse fails with
        // NumberFormatException.
        assertThrows(NumberFormatException.class, () -> RefDocumentId.parse("abc-x"));
    }

    @Test
    void settingReplacesDefaultAndBadValueKeepsIt() {
        // The properties must exist before scan runs, because scan copies them into the instance's
        // annotated fields.
        System.setProperty("rules.test.count", "7");
        System.setProperty("rules.test.enabled", "yes");
        System.setProperty("rules.test.name", "given");
        try {
            Settings settings = new Settings();
            EnvironmentReader.forInstance(settings).scan();
            assertEquals(7, settings.count);
            // yes is not taken as true, so enabled keeps its default false.
            assertFalse(settings.enabled);
            assertEquals("given", settings.name);

            // An unparseable number on a second scan leaves the earlier 7 in place, with no
            // exception and no reset to the default 1.
            System.setProperty("rules.test.count", "many");
            EnvironmentReader.forInstance(settings).scan();
            assertEquals(7, settings.count);
        } finally {
            System.clearProperty("rules.test.count");
            System.clearProperty("rules.test.enabled");
            System.clearProperty("rules.test.name");
        }
    }

    @Test
    void resultMessagesFillPlaceholdersAndKeepTheCause() {
        IllegalStateException cause = new IllegalStateException("down");
        // The first parameter fills the error's slot as it is; the second is a format whose {}
        // placeholders take the following arguments in order, so s1 and 20 fill both and the extra
        // dropped is left out.
        Result result = Result.build(Error.WEBSERVICE_SESSION_PROVIDER_ERROR, cause)
                .addParameter("REDIS")
                .addParameter("Failed for session '{}' after {} ms", "s1", 20, "dropped");

        assertTrue(result.isError());
        assertFalse(Result.SUCCESS.isError());
        // The message is the error name, a colon, then the parameters joined by a semicolon and a
        // space.
        assertEquals("WEBSERVICE_SESSION_PROVIDER_ERROR: REDIS; Failed for session 's1' after 20 ms", result.getMessage());
        // The exception takes its message from the result and hands back both the result and the
        // result's cause.
        ResultException ex = new ResultException(result);
        assertEquals(result.getMessage(), ex.getMessage());
        assertSame(cause, ex.getCause());
        assertSame(result, ex.getResult());
    }
}
