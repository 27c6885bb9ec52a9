/*
 * Runs game.Game in a child JVM with target/quariza.jar attached as a Java agent, once for each
 * rendering mode, and checks the agent's report line against the frame count the game prints
 * itself. run needs the child to exit with status 0 before any output is parsed, and assertCounted
 * accepts the agent's fps only within a factor of two of the game's own average rate.
 */
package quariza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** Starts the stand-in game with the built agent jar and reads what both print. */
final class GameIT {
  private static final int SECONDS = 6;
  /**
   * heapMax may be negative, and cpu is either the sentinel -1 or one digit with two decimals.
   */
  private static final Pattern LINE = Pattern.compile(
      "\\[QUARIZA\\] fps=(\\d+) heapUsed=\\d+ heapMax=-?\\d+ cpu=(-1|\\d\\.\\d\\d) gcMs=\\d+");

  private static String run(final String mode) throws Exception {
    final String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // Merging stderr into stdout puts every line in one text; the paths are relative, so the build
    // must already have made the jar and test-classes.
    final Process process = new ProcessBuilder(java, "-javaagent:target/quariza.jar",
        "-cp", "target/test-classes", "game.Game", mode, String.valueOf(SECONDS))
        .redirectErrorStream(true).start();
    final StringBuilder out = new StringBuilder();
    // Reading to the end before waitFor keeps the child from blocking on a full pipe.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        out.append(line).append('\n');
      }
    }
    assertEquals(0, process.waitFor(), out.toString());
    return out.toString();
  }

  private static void assertCounted(final String mode) throws Exception {
    final String out = run(mode);
    final Matcher game = Pattern.compile("game: (\\d+) frames").matcher(out);
    assertTrue(game.find(), out);
    // For example, about 50 frames a second over 6 seconds gives roughly 300 frames and a rate of
    // 50.0, so fps must fall between 25 and 100.
    final double rate = Long.parseLong(game.group(1)) / (double) SECONDS;
    final Matcher line = LINE.matcher(out);
    assertTrue(line.find(), out);
    final long fps = Long.parseLong(line.group(1));
    assertTrue(fps > 0 && fps >= rate / 2 && fps <= rate * 2, out);
  }

  @Test
  void countsGlfwFrames() throws Exception {
    assertCounted("glfw");
  }

  @Test
  void countsDisplayFrames() throws Exception {
    assertCounted("display");
  }

  @Test
  void staysSilentWithoutLwjgl() throws Exception {
    // This mode calls neither GLFW nor Display, so no report line is expected.
    final String out = run("none");
    assertTrue(out.contains("game: "), out);
    assertFalse(out.contains("[QUARIZA]"), out);
  }
}
