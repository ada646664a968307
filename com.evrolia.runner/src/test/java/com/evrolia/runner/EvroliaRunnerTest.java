/*
 * Tests command-line parsing through parseArgs. Refused input returns null and prints the usage
 * line to stderr. Accepted input returns an Arguments object, and the tests read its fields
 * directly. The refused helper swaps System.err for an in-memory buffer around a single parse. It
 * restores the real stream in a finally block, so the assertions that follow and JUnit's own
 * output still reach the console.
 */
package com.evrolia.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The argument rules of the command line, through {@link EvroliaRunner#parseArgs(String[])}.
 */
public class EvroliaRunnerTest {

    /**
     * The help tests compare the trimmed stderr text with this string, so it must match the
     * runner's usage line exactly.
     */
    private static final String USAGE = "usage: evrolia [<filename> [+<lineno>]] [-p <project-file>]";

    /** Parses args that must be refused and returns what was printed on stderr. */
    private static String refused(String... args) {
        final PrintStream err = System.err;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // With autoflush on, each println reaches the buffer before the text is read below.
        System.setErr(new PrintStream(printed, true));
        try {
            assertNull(EvroliaRunner.parseArgs(args));
        } finally {
            System.setErr(err);
        }
        final String text = printed.toString();
        // The captured text is the failure message, so a failing test shows what was actually
        // printed.
        assertTrue(text, text.contains(USAGE));
        return text;
    }

    @Test
    public void helpPrintsUsageAndStops() {
        // For help, the trimmed output equals the usage line alone, so no error text is printed.
        // The long form -help is also recognised after a filename.
        assertEquals(USAGE, refused("-h").trim());
        assertEquals(USAGE, refused("top.vhd", "-help").trim());
    }

    @Test
    public void argumentErrorsPrintTheErrorAndUsage() {
        assertTrue(refused("-x").contains(EvroliaRunner.ILLEGAL_ARGUMENT + "-x"));
        // A trailing -p with no value reports the missing project file instead of failing on the
        // array index.
        assertTrue(refused("top.vhd", "-p").contains(EvroliaRunner.ILLEGAL_ARGUMENT + "Missing <project-file>"));
        assertTrue(refused("top.vhd", "+abc").contains(EvroliaRunner.LINENUMBER_MUST_BE_A_NUMBER));
    }

    @Test
    public void lineNumberFollowsTheFilename() {
        assertEquals(12, EvroliaRunner.parseArgs(new String[] { "top.vhd", "+12" }).lineNo);
        // another argument after the filename: line 1
        assertEquals(1, EvroliaRunner.parseArgs(new String[] { "top.vhd", "-d" }).lineNo);
        // the filename last: 0, which the listener opens at the first line
        assertEquals(0, EvroliaRunner.parseArgs(new String[] { "top.vhd" }).lineNo);
    }

    @Test
    public void optionsAreTakenAndLauncherOptionsIgnored() {
        // -showlocation and -refresh are skipped rather than refused, while -p takes the next
        // argument and -d sets debug.
        final EvroliaRunner.Arguments arguments = EvroliaRunner.parseArgs(
                new String[] { "-showlocation", "top.vhd", "+3", "-refresh", "-p", "proj", "-d" });
        assertEquals("top.vhd", arguments.hdlFileLocation);
        assertEquals(3, arguments.lineNo);
        assertEquals("proj", arguments.projectFileLocation);
        assertTrue(arguments.debug);
    }
}
