// Stands in for LWJGL 3's GLFW class, so that the agent can be tried without a real game.
package org.lwjgl.glfw;

public final class GLFW {
  /**
   * Empty here; LWJGL swaps buffers natively.
   */
  public static void glfwSwapBuffers(final long window) {
  }
}
