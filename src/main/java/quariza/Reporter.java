package quariza;

import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Background reporter of the Tcl Perf agent. Runs on a daemon thread spawned when the agent
 * loads and emits one line every {@link #INTERVAL_MS} milliseconds to the console:
 *
 * <pre>[QUARIZA] fps=60 heapUsed=1432 heapMax=4096 cpu=0.37 gcMs=12</pre>
 *
 * <p>FPS comes from the static frame counters injected into the LWJGL classes by the
 * {@link Patcher}, so it is computed as an actual frame delta over the elapsed time. CPU and
 * GC time are read from the management beans. Anything unavailable is reported with a
 * sentinel value instead of failing: CPU as {@code -1} (when the JVM does not expose a
 * process-CPU reading), GC time as {@code 0}, and heap via {@link Runtime}. The thread never
 * throws; it writes diagnostics nowhere else.</p>
 */
final class Reporter implements Runnable {
  /** Sampling interval, in milliseconds. */
  static final long INTERVAL_MS = 2000L;

  /** Binary name of the class patched with the frame counters; written by the {@link Agent}. */
  static volatile String target;

  private final Instrumentation inst;
  private final PrintStream out;

  /**
   * Stays null until find() succeeds, and also marks whether the baseline has been taken.
   */
  private Field[] counters;
  private long lastNanos;
  private long lastFrames;
  private long lastGcMs;

  private boolean mgmtTried;
  private Object osBean;
  private Method cpuMethod;
  private Method cpuTimeMethod;
  /**
   * -1 means no CPU-time reading is available.
   */
  private long lastCpuTime = -1L;
  private List<GarbageCollectorMXBean> gcBeans;

  Reporter(final Instrumentation inst, final PrintStream out) {
    this.inst = inst;
    this.out = out;
  }

  @Override
  public void run() {
    while (true) {
      try {
        // Interrupts are ignored, so this loop never ends while the JVM runs.
        Thread.sleep(INTERVAL_MS);
      } catch (final Throwable ignored) {
      }
      try {
        tick();
      } catch (final Throwable ignored) {
        // Statistics must never propagate failures into the host JVM.
      }
    }
  }

  private void tick() throws Exception {
    if (counters == null) {
      if (!find()) {
        // Until the Agent has patched a class, every tick retries and prints nothing.
        return;
      }
      // Establish the baseline that every next tick's delta is measured against.
      lastNanos = System.nanoTime();
      lastFrames = frames();
      lastGcMs = gcMs();
      lastCpuTime = cpuTime();
      // The result is discarded; with equal timestamps the fallback cannot compute a load, so this
      // only refreshes lastCpuTime and takes a first load reading.
      cpu(lastNanos, lastNanos);
      return;
    }

    final long nowNanos = System.nanoTime();
    final long frames = frames();
    final long gcMs = gcMs();
    final double cpu = cpu(lastNanos, nowNanos);
    final double seconds = (nowNanos - lastNanos) / 1000000000.0;
    // For example, 120 new frames over 2.0 s gives fps=60; a zero interval prints 0.
    long fps = seconds > 0.0 ? Math.round((frames - lastFrames) / seconds) : 0L;
    // Clamped so a counter that goes backwards never prints a negative rate.
    if (fps < 0L) {
      fps = 0L;
    }
    final long gcDelta = Math.max(0L, gcMs - lastGcMs);
    lastNanos = nowNanos;
    lastFrames = frames;
    lastGcMs = gcMs;

    final Runtime runtime = Runtime.getRuntime();
    // Integer division truncates to whole MiB, so 1,501,560,832 bytes prints 1432.
    final long used = (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L);
    final long maxBytes = runtime.maxMemory();
    // maxMemory() returns Long.MAX_VALUE when the heap has no limit; that is printed as -1.
    final long max = maxBytes == Long.MAX_VALUE ? -1L : maxBytes / (1024L * 1024L);

    out.println("[QUARIZA] fps=" + fps
        + " heapUsed=" + used
        + " heapMax=" + max
        + " cpu=" + cpuText(cpu)
        + " gcMs=" + gcDelta);
    out.flush();
  }

  /** Locates the patched target class through the {@link #target} hook and its frame counters. */
  private boolean find() {
    final String name = target;
    if (name == null) {
      return false;
    }
    Field[] found = new Field[0];
    // Same-named classes from different class loaders each carry their own counter, and all of
    // them are summed.
    for (final Class<?> cls : inst.getAllLoadedClasses()) {
      if (cls == null || !name.equals(cls.getName())) {
        continue;
      }
      try {
        // getField only finds public fields; reading the value once proves it is static and
        // readable, since an instance field fails on a null target.
        final Field field = cls.getField("tcl$frames");
        try {
          field.getLong(null);
        } catch (final IllegalAccessException inaccessible) {
          // A public field in a non-public class can still refuse access, so access checks are
          // suppressed here.
          field.setAccessible(true);
          field.getLong(null);
        }
        final Field[] next = new Field[found.length + 1];
        System.arraycopy(found, 0, next, 0, found.length);
        next[found.length] = field;
        found = next;
      } catch (final Throwable ignored) {
        // This particular class does not expose the counter.
      }
    }
    if (found.length == 0) {
      return false;
    }
    counters = found;
    return true;
  }

  private long frames() throws Exception {
    long sum = 0L;
    for (final Field field : counters) {
      sum += field.getLong(null);
    }
    return sum;
  }

  private void initManagement() {
    // Lookups run at most once; anything that failed stays null for the life of the thread.
    if (mgmtTried) {
      return;
    }
    mgmtTried = true;
    try {
      gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
    } catch (final Throwable ignored) {
    }
    try {
      final OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
      osBean = bean;
      cpuMethod = lookup(bean, "getProcessCpuLoad", Double.TYPE);
      cpuTimeMethod = lookup(bean, "getProcessCpuTime", Long.TYPE);
    } catch (final Throwable ignored) {
    }
  }

  /**
   * Looks up a named no-argument method with the given return type without depending on
   * compile-time {@code com.sun} types. Declarations on the bean's interfaces are preferred;
   * otherwise the public method of the implementing class is made accessible.
   */
  private static Method lookup(final Object bean, final String name, final Class<?> returnType) {
    // Interface declarations are tried first so invocation avoids access errors from a non-public
    // implementing class.
    for (Class<?> cls = bean.getClass(); cls != null; cls = cls.getSuperclass()) {
      final Method found = fromInterfaces(cls, name, returnType);
      if (found != null) {
        return found;
      }
    }
    try {
      final Method method = bean.getClass().getMethod(name);
      // The return type must match exactly, so a boxed type does not match a primitive.
      if (method.getReturnType() != returnType) {
        return null;
      }
      method.setAccessible(true);
      return method;
    } catch (final Throwable ignored) {
      return null;
    }
  }

  private static Method fromInterfaces(final Class<?> cls, final String name, final Class<?> returnType) {
    for (final Class<?> iface : cls.getInterfaces()) {
      try {
        final Method method = iface.getMethod(name);
        if (method.getReturnType() == returnType) {
          return method;
        }
      } catch (final Throwable ignored) {
      }
      final Method found = fromInterfaces(iface, name, returnType);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * JVM-wide process CPU as a 0..1 fraction. Uses {@code getProcessCpuLoad()} where available,
   * otherwise {@code getProcessCpuTime()} deltas over the wall-clock interval. Returns {@code -1}
   * when neither is readable, which the agent prints as the {@code -1} sentinel.
   */
  private double cpu(final long prevNanos, final long nowNanos) {
    initManagement();
    final long cpuTime = cpuTime();
    // The previous reading is kept before overwriting, and the baseline advances even when the
    // load method answers, so the fallback always measures one interval.
    final long prev = lastCpuTime;
    lastCpuTime = cpuTime;

    if (cpuMethod != null && osBean != null) {
      try {
        final Object value = cpuMethod.invoke(osBean);
        if (value instanceof Number) {
          final double load = ((Number) value).doubleValue();
          // A negative value means the bean has no reading yet.
          if (load >= 0.0 && !Double.isNaN(load)) {
            return Math.min(1.0, load);
          }
        }
      } catch (final Throwable ignored) {
      }
    }

    final long elapsedNanos = nowNanos - prevNanos;
    if (cpuTime >= 0L && prev >= 0L && elapsedNanos > 0L) {
      final int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
      // For example, 4e9 ns of CPU over 2e9 ns elapsed on 4 cores gives 0.5.
      final double load = (cpuTime - prev) / ((double) elapsedNanos * cores);
      if (load < 0.0 || Double.isNaN(load)) {
        return -1.0;
      }
      return Math.min(1.0, load);
    }

    return -1.0;
  }

  private long cpuTime() {
    initManagement();
    if (cpuTimeMethod == null || osBean == null) {
      return -1L;
    }
    try {
      final Object value = cpuTimeMethod.invoke(osBean);
      if (value instanceof Number) {
        return ((Number) value).longValue();
      }
    } catch (final Throwable ignored) {
    }
    return -1L;
  }

  /** Total GC collection time in milliseconds, summed across all collectors where available. */
  private long gcMs() {
    initManagement();
    if (gcBeans == null) {
      return 0L;
    }
    long total = 0L;
    try {
      for (final GarbageCollectorMXBean gc : gcBeans) {
        final long time = gc.getCollectionTime();
        // Collectors report -1 when the time is undefined; those are skipped.
        if (time > 0L) {
          total += time;
        }
      }
    } catch (final Throwable ignored) {
    }
    return total;
  }

  /** Formats a 0..1 CPU fraction (or a {@code -1} sentinel) with exactly two decimals. */
  static String cpuText(final double cpu) {
    if (cpu < 0.0) {
      return "-1";
    }
    // For example, 0.374 becomes 37 and prints "0.37", 0.05 prints "0.05", and 1.0 prints "1.00".
    final long centi = Math.round(cpu * 100.0);
    final long whole = centi / 100L;
    final long fraction = centi % 100L;
    return whole + "." + (fraction < 10L ? "0" : "") + fraction;
  }
}
