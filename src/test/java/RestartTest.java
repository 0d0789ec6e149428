/*
 * Runs GameRun twice as separate java processes that share one temporary user.home, so the second
 * run reads the file record store written by the first. Each run's output is scanned for KEY=value
 * lines. The first run must pass through the language list, state 15, and end up with the default
 * name. The second run must skip the language list and name entry, keep the name and read back
 * volume 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;

/** Quit and start again with a file record store: the second start goes straight on to the menu with the saved settings. */
public class RestartTest {
    static String run(File home, String mode) throws Exception {
        // The child reuses this JVM's class path and merges stderr into stdout, so an exception
        // trace appears in the output that is checked at the end.
        Process process = new ProcessBuilder("java", "-Djava.awt.headless=true", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), "GameRun", mode).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child never blocks on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    static String line(String output, String key) {
        for (String line : output.split("\n")) {
            if (line.startsWith(key + "=")) {
                // Everything after "KEY=" is returned trimmed, which also drops a trailing
                // carriage return.
                return line.substring(key.length() + 1).trim();
            }
        }
        throw new AssertionError("no " + key + " in:\n" + output);
    }

    @Test
    public void secondStartSkipsLanguageAndSoundAndKeepsTheName() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        String first = run(home, "first");
        assertTrue(line(first, "STATES"), line(first, "STATES").contains("15"));
        assertEquals("an empty name gets the default name", "PLAYER", line(first, "NAME"));
        String second = run(home, "second");
        String states = line(second, "STATES");
        assertFalse("no language list: " + states, states.contains("15"));
        assertFalse("no name entry: " + states, states.contains("13"));
        assertEquals("PLAYER", line(second, "NAME"));
        assertEquals("the volume chosen in the options is kept", "1", line(second, "VOLUME"));
        assertFalse(second, second.contains("Exception in thread"));
    }
}
