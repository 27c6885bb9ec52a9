package quariza;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

/**
 * Entry point of the Tcl Perf agent.
 *
 * <p>{@link #premain(String, Instrumentation)} prepares the patcher, installs the bytecode
 * transformer and starts the stats thread. Any failure here is swallowed so the game keeps
 * running even if the agent is broken.</p>
 */
public final class Agent implements ClassFileTransformer {
  static final String GLFW = "org/lwjgl/glfw/GLFW";
  static final String DISPLAY = "org/lwjgl/opengl/Display";

  public static void premain(final String args, final Instrumentation inst) {
    try {
      Patcher.warmup();
      inst.addTransformer(new Agent());

      final Reporter reporter = new Reporter(inst, System.out);
      final Thread thread = new Thread(reporter, "tcl-perf");
      // As a daemon thread it never keeps the JVM alive after the game exits.
      thread.setDaemon(true);
      thread.setPriority(Thread.MIN_PRIORITY);
      thread.start();
    } catch (final Throwable ignored) {
      // Leave the game running on any error.
    }
  }

  @Override
  public byte[] transform(final ClassLoader loader, final String name, final Class<?> redefined,
      final ProtectionDomain domain, final byte[] data) {
    try {
      // Retransformations and redefinitions pass a non-null class and are left alone, so only a
      // class's first load is patched.
      if (name == null || redefined != null || data == null) {
        return null;
      }

      final byte[] result;
      if (name.equals(GLFW)) {
        result = Patcher.patch(data, "glfwSwapBuffers", "(J)V");
      } else if (name.equals(DISPLAY)) {
        result = Patcher.patch(data, "update", "()V");
      } else {
        return null;
      }

      // A non-null result means the class was patched; tell the reporter to count frames here.
      if (result != null) {
        // The most recently patched class wins; Reporter reads this volatile field and converts it
        // to the dotted binary name it matches.
        Reporter.target = name.replace('/', '.');
      }
      return result;
    } catch (final Throwable ignored) {
      return null;
    }
  }
}
