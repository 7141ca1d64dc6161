/*
 * Wraps the runner so that tests can feed it text lines and read back only the output those lines
 * produced. Everything the runner prints goes into one in-memory buffer. run slices off the part
 * after the previous call, and the static shows and lacks helpers assert on such slices.
 * Constructing a Host starts the plugin in the given folder, and close sends stop.
 */
package se.galvenex.smpconnect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import standin.Runner;

/** The plugin enabled in the stand-in host, driven by the runner's input lines. */
final class Host implements AutoCloseable {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * The stream flushes on each write and encodes UTF-8, which matches the decoding in run and
     * printedSoFar.
     */
    final Runner runner = new Runner(new PrintStream(printed, true, StandardCharsets.UTF_8));
    /**
     * The length of buffer text already returned by run. It only grows.
     */
    private int seen;

    Host(Path dataFolder) throws Exception { runner.start(dataFolder); }

    /** Carries out the lines and returns what they printed. */
    String run(String... lines) {
        for (String line : lines) runner.run(line);
        String all = printed.toString(StandardCharsets.UTF_8);
        // For example, if 40 characters were returned before and 65 exist now, the 25 new ones are
        // returned and seen becomes 65.
        String output = all.substring(seen);
        seen = all.length();
        return output;
    }

    String printedSoFar() { return printed.toString(StandardCharsets.UTF_8); }

    static void shows(String output, String... expected) {
        // The message supplier is evaluated only on failure, so the full output is concatenated
        // just then.
        for (String text : expected) assertTrue(output.contains(text), () -> "Missing \"" + text + "\" in:\n" + output);
    }

    static void lacks(String output, String... unexpected) {
        for (String text : unexpected) assertFalse(output.contains(text), () -> "Unexpected \"" + text + "\" in:\n" + output);
    }

    /**
     * Anything stop prints stays in the buffer, where printedSoFar can reach it.
     */
    @Override public void close() { runner.run("stop"); }
}
