/*
 * Runs the example program against the shared test server with a valkey scheme, capturing what it
 * prints by replacing System.out and restoring it in finally. The test then checks the report's
 * lines for validation, session counts, document revisions, probe state, and what remains once a
 * session has been terminated.
 */
package net.mimefen.example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ExampleTest {

    @Test
    void exampleRunsTheStoragesAndTerminatesASession() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Example.main(new String[] {"127.0.0.1:6379", "valkey", "2", "1"});
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text.contains("VALKEY configuration for 127.0.0.1:6379: SUCCESS"), text);
        assertTrue(text.contains("Sessions: 2 (2 active, 0 expired, 0 unstable)"), text);
        assertTrue(text.contains("document-1.pdf, revisions 1, 2 (active)"), text);
        assertTrue(text.contains("Probe: UP"), text);
        assertTrue(text.contains("remaining: 1 sessions, 2 documents; files removed: 1"), text);
    }
}
