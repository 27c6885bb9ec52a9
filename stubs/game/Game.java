// Stands in for a game on LWJGL, so that the agent can be tried without a real game.
package game;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.Display;

/**
 * Renders about 50 frames a second for a while, through GLFW, Display or neither.
 * Args: {@code <glfw|display|none> <seconds>}; prints {@code game: N frames} at the end.
 */
public final class Game {
  private static final long FRAME_NANOS = 20000000L;

  public static void main(final String[] args) throws InterruptedException {
    final String mode = args[0];
    final long start = System.nanoTime();
    final long end = start + Long.parseLong(args[1]) * 1000000000L;
    long frames = 0L;
    for (long next = start; next < end; next += FRAME_NANOS) {
      if (mode.equals("glfw")) {
        GLFW.glfwSwapBuffers(0L);
      } else if (mode.equals("display")) {
        Display.update();
      }
      frames++;
      final long wait = next + FRAME_NANOS - System.nanoTime();
      if (wait > 0L) {
        Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
      }
    }
    System.out.println("game: " + frames + " frames");
  }
}
