package quariza;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Bytecode patcher of the Tcl Perf agent. Adds a {@code public static volatile long tcl$frames}
 * counter to a class and increments it at the entry of one method, so that the
 * {@link Reporter} can read the number of frames rendered.
 *
 * <p>Only max stack is recomputed: computing frames would load other classes from inside the
 * transformer, and the inserted code leaves the stack empty, so the class's own frames stay
 * valid.</p>
 */
final class Patcher {
  /**
   * Returns the class bytes with the counter added and incremented at the entry of the method
   * with exactly this name and descriptor, or {@code null} when the class has no such method.
   */
  static byte[] patch(final byte[] data, final String method, final String desc) {
    final ClassReader reader = new ClassReader(data);
    // Passing the reader lets ASM copy unchanged methods as they are; COMPUTE_MAXS recomputes only
    // max stack and locals.
    final ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
    final String owner = reader.getClassName();
    final String field = "tcl$frames";
    // One-element array, because the anonymous visitors cannot assign a captured local.
    final boolean[] patched = new boolean[1];
    reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
      @Override
      public MethodVisitor visitMethod(final int access, final String name, final String descriptor,
          final String signature, final String[] exceptions) {
        final MethodVisitor visitor = super.visitMethod(access, name, descriptor, signature, exceptions);
        // Both name and descriptor must match, so an overload with another descriptor is left
        // unpatched.
        if (!name.equals(method) || !descriptor.equals(desc)) {
          return visitor;
        }
        return new MethodVisitor(Opcodes.ASM9, visitor) {
          @Override
          public void visitCode() {
            // visitCode is called only for methods with a body, so an abstract or native match
            // sets no flag and gives null.
            super.visitCode();
            patched[0] = true;
            // The long takes two stack slots and LCONST_1 two more, and the stack is empty again
            // before the method's first instruction.
            super.visitFieldInsn(Opcodes.GETSTATIC, owner, field, "J");
            super.visitInsn(Opcodes.LCONST_1);
            super.visitInsn(Opcodes.LADD);
            super.visitFieldInsn(Opcodes.PUTSTATIC, owner, field, "J");
          }
        };
      }

      @Override
      public void visitEnd() {
        // The field is declared once, and only if a method was patched.
        if (patched[0]) {
          super.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_VOLATILE, field, "J",
              null, null).visitEnd();
        }
        super.visitEnd();
      }
    }, 0);
    return patched[0] ? writer.toByteArray() : null;
  }

  /**
   * Runs the patching path once on a small class built here, so that every class it needs is
   * loaded before the transformer is installed.
   */
  static void warmup() {
    final ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, "quariza/Warmup", null,
        "java/lang/Object", null);
    final MethodVisitor method = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "tick",
        "()V", null, null);
    method.visitCode();
    method.visitInsn(Opcodes.RETURN);
    method.visitMaxs(0, 0);
    method.visitEnd();
    writer.visitEnd();
    // The patched bytes are thrown away; only the classes loaded on the way matter.
    patch(writer.toByteArray(), "tick", "()V");
  }
}
