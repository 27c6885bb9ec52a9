// Stands in for LWJGL 2's Display class, so that the agent can be tried without a real game.
package org.lwjgl.opengl;

public final class Display {
  /**
   * Empty here; LWJGL 2 swaps buffers.
   */
  public static void update() {
  }
}
