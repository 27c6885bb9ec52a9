/*
 * Unit checks on Patcher, Agent.transform and Reporter.cpuText, using the compiled GLFW class from
 * test-classes as input.
 */
package quariza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

/** The rules the agent's jobs rest on: what is patched, what is left alone, how CPU prints. */
final class RulesTest {
  private static byte[] glfw() throws Exception {
    return Files.readAllBytes(Paths.get("target/test-classes/org/lwjgl/glfw/GLFW.class"));
  }

  @Test
  void patchGivesNullWithoutTheExactMethod() throws Exception {
    // The second call fails because GLFW's method takes a long, "(J)V"; both name and descriptor
    // must match.
    assertNull(Patcher.patch(glfw(), "update", "()V"));
    assertNull(Patcher.patch(glfw(), "glfwSwapBuffers", "()V"));
  }

  @Test
  void transformLeavesUnrelatedAndRedefinedClassesAlone() throws Exception {
    final Agent agent = new Agent();
    assertNull(agent.transform(null, "game/Game", null, null, glfw()));
    // A non-null third argument, the class being redefined, is also refused, and no Reporter
    // target is set.
    assertNull(agent.transform(null, Agent.GLFW, Agent.class, null, glfw()));
    assertNull(Reporter.target);
  }

  @Test
  void cpuTextHasTwoDecimalsOrTheSentinel() {
    // -1 is printed as-is, while other values always get two decimals.
    assertEquals("-1", Reporter.cpuText(-1.0));
    assertEquals("0.05", Reporter.cpuText(0.05));
    assertEquals("1.00", Reporter.cpuText(1.0));
  }
}
