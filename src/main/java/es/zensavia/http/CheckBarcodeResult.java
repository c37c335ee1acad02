/*
 * Holds the outcome of a barcode check: a numeric code, a message and, when the code is neither 0
 * nor successCode, an IllegalStateException built from both. The constructors and decodeCode reach
 * their helper methods through call sites that bootstrap links at run time. Each helper keeps its
 * linked target, or the error that linking raised, in a fixed slot of LinkageCell.cells. Slot 1
 * holds the handle to bootstrap, so every other slot is filled only after lookupBootstrap has run.
 * Results are fixed once built; only successCode is shared and can change.
 */
package es.zensavia.http;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CheckBarcodeResult{

  /**
   * Shared and writable: a new value changes both the constructor's error test and isSuccess, but
   * results built earlier keep the error they already have.
   */
  public static int successCode = -777;


  //Atributos
  private Exception error;
  /**
   * Set once by the constructor; 0 and successCode are the only values that leave error null.
   */
  private int code;
  private String message;

  /**
   * Turns the text code into an int through decodeCode, then applies the same error rule as the
   * int constructor.
   */
  public CheckBarcodeResult(String code, String message){
    this(decodeCode(code), message);
  }

  public CheckBarcodeResult(int code, String message){
    this.code = code;
    this.message = message;

    // Code 0 gives no error yet is not a success either, so hasError and isSuccess are both false;
    // -777 gives hasError false and isSuccess true; any other value, such as 5, sets an error.
    if (code != 0 && code != successCode) {
      // The exception text joins the code, a separator from CheckBarcodeResult$AbstractServlet.f
      // and the message, in that order, through the linked append helpers.
      this.error = new IllegalStateException(toText(appendText(appendValue(appendInt(new StringBuilder(), code), CheckBarcodeResult$AbstractServlet.f("")), message)));
    } else {
      this.error = null;
    }

  }

  /**
  * Indica si ha ocurrido un error en el proceso.
  */
  public final boolean hasError(){
    // True exactly when the constructor saw a code other than 0 and successCode.
    return error != null;
  }

  /**
  * Indica si la llamada se ha completado correctamente.
  */
  public final boolean isSuccess(){
    // Compares against successCode as it stands now, not as it stood when this result was built.
    return code == successCode;
  }

  public final Exception getError(){
    return error;
  }

  /**
  * Mensaje que ha completado la operación.
  */
  public final String getMessage(){
    return message;
  }

  // Método de arranque de las llamadas dinámicas: descifra la clase, el nombre y el descriptor del destino.
  private static Object bootstrap(Object lookup, Object keyData, Object type, Object data) {
    MethodHandle handle;
    try {
      int mixA = 0;
      int mixB = 0;
      int mixC = 0;
      int mixD = 0;
      int[] key = new int[4];
      // Both arguments may arrive as char[] or as String; a char[] is decoded in place, so the
      // caller's array is overwritten.
      char[] keyChars;
      try {
        keyChars = (char[]) keyData;
      } catch (Exception e) {
        keyChars = ((String) keyData).toCharArray();
      }
      // Packs the first eight chars into four ints, low char first; chars 0x0002 and 0x0001 give
      // key[0] = 0x00010002.
      key[0] = keyChars[1] << 16 | keyChars[0];
      key[1] = keyChars[3] << 16 | keyChars[2];
      key[2] = keyChars[5] << 16 | keyChars[4];
      key[3] = keyChars[7] << 16 | keyChars[6];
      char[] chars;
      try {
        chars = (char[]) data;
      } catch (Exception e) {
        chars = ((String) data).toCharArray();
      }
      int length = chars.length;
      for (int index = 0; index < length; index++) {
        // Every eight chars, 48 rounds stir the four mix values with the key; the values carry
        // over from block to block, so each block gets a new keystream.
        if (index % 8 == 0) {
          for (int round = 0; round <= 47; round++) {
            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
          }
        }
        // Positions 0 and 4 take the high 16 bits of mixA, 1 and 5 the low 16 bits of mixB (the
        // char cast drops the rest), 2 and 6 the high bits of mixC, 3 and 7 the low bits of mixD.
        switch (index % 8) {
          case 0:
            chars[index] = (char) (mixA >> 16 ^ chars[index]);
            break;
          case 1:
            chars[index] = (char) (mixB ^ chars[index]);
            break;
          case 2:
            chars[index] = (char) (mixC >> 16 ^ chars[index]);
            break;
          case 3:
            chars[index] = (char) (mixD ^ chars[index]);
            break;
          case 4:
            chars[index] = (char) (mixA >> 16 ^ chars[index]);
            break;
          case 5:
            chars[index] = (char) (mixB ^ chars[index]);
            break;
          case 6:
            chars[index] = (char) (mixC >> 16 ^ chars[index]);
            break;
          case 7:
            chars[index] = (char) (mixD ^ chars[index]);
            break;
          default:
            break;
        }
      }
      // Decoded layout: chars[1] = n is the owner name length, held at 2..n+1; chars[n+2] = m is
      // the member name length; the descriptor fills the rest. With n = 5 and m = 3 the name is at
      // 8..10 and the descriptor starts at 11.
      Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
      MethodHandle found;
      // The first decoded char picks the lookup: one tag value gives findStatic, any other
      // findVirtual.
      switch (chars[0]) {
        case '\u00b8':
          found = ((MethodHandles.Lookup) lookup)
              .findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
              MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
              chars.length - (chars[1] + chars[chars[1] + 2] + 3)), CheckBarcodeResult.class.getClassLoader()));
          break;
        default:
          found = ((MethodHandles.Lookup) lookup)
              .findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
              MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
              chars.length - (chars[1] + chars[chars[1] + 2] + 3)), CheckBarcodeResult.class.getClassLoader()));
          break;
      }
      // Adapts the found handle to the type the call site asked for; any failure above becomes a
      // BootstrapMethodError without a cause.
      handle = found.asType((MethodType) type);
    } catch (Exception e) {
      throw new BootstrapMethodError();
    }
    return new ConstantCallSite(handle);
  }

  private static int decodeCode(Object key) {
    // Slot 0 caches this call site; a failed link is cached too, so each later call rethrows the
    // same LinkageError.
    LinkageCell cell = LinkageCell.cells.get(0);
    if (cell == null) {
      try {
        cell = LinkageCell.remember(0, LinkageCell.makeCallSite(lookupBootstrap(), MethodHandles.lookup(), "", intFromObjectType(), ""), null);
      } catch (LinkageError e) {
        cell = LinkageCell.remember(0, null, e);
      }
    }
    try {
      // invokeExact requires the site's type to match (Object)int exactly, which makeCallSite has
      // already checked.
      return (int)((CallSite)cell.resolve()).getTarget().invokeExact(key);
    } catch (Throwable e) { throw LinkageCell.rethrow(e); }
  }

  private static MethodHandle lookupBootstrap() {
    LinkageCell cell = LinkageCell.cells.get(1);
    if (cell == null) {
      try {
        // Looks bootstrap up by name with four Object parameters; a lookup failure is turned into
        // a LinkageError and cached like any other.
        cell = LinkageCell.remember(1, MethodHandles.lookup().findStatic(CheckBarcodeResult.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        cell = LinkageCell.remember(1, null, LinkageCell.toLinkageError(e));
      } catch (LinkageError e) {
        cell = LinkageCell.remember(1, null, e);
      }
    }
    return (MethodHandle)cell.resolve();
  }

  /**
   * Must match bootstrap's signature exactly, or findStatic cannot find it.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {
      Object.class, Object.class, Object.class, Object.class
    };
    return MethodType.methodType(Object.class, parameters);
 }

  private static MethodType intFromObjectType() {
    Class<?>[] parameters = {
      Object.class
    };
    return MethodType.methodType(int.class, parameters);
  }

  private static String toText(Object first) {
    // Slot 2; same cache-then-invoke pattern as decodeCode, with type (Object)String.
    LinkageCell cell = LinkageCell.cells.get(2);
    if (cell == null) {
      try {
        cell = LinkageCell.remember(2, LinkageCell.makeCallSite(lookupBootstrap(), MethodHandles.lookup(), "", textType(), ""), null);
      } catch (LinkageError e) {
        cell = LinkageCell.remember(2, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.resolve()).getTarget().invokeExact(first);
    } catch (Throwable e) { throw LinkageCell.rethrow(e); }
  }

  private static MethodType textType() {
    Class<?>[] parameters = {
      Object.class
    };
    return MethodType.methodType(String.class, parameters);
  }

  private static StringBuilder appendText(Object value, Object other) {
    // Slot 3; shares its (Object, Object)StringBuilder type with appendValue but has its own slot
    // and its own call site.
    LinkageCell cell = LinkageCell.cells.get(3);
    if (cell == null) {
      try {
        cell = LinkageCell.remember(3, LinkageCell.makeCallSite(lookupBootstrap(), MethodHandles.lookup(), "", appendType(), ""), null);
      } catch (LinkageError e) {
        cell = LinkageCell.remember(3, null, e);
      }
    }
    try {
      return (StringBuilder)((CallSite)cell.resolve()).getTarget().invokeExact(value, other);
    } catch (Throwable e) { throw LinkageCell.rethrow(e); }
  }

  private static MethodType appendType() {
    Class<?>[] parameters = {
      Object.class, Object.class
    };
    return MethodType.methodType(StringBuilder.class, parameters);
  }

  private static StringBuilder appendValue(Object value, Object other) {
    // Slot 4; linked on its own, so a failure here does not affect appendText.
    LinkageCell cell = LinkageCell.cells.get(4);
    if (cell == null) {
      try {
        cell = LinkageCell.remember(4, LinkageCell.makeCallSite(lookupBootstrap(), MethodHandles.lookup(), "", appendType(), ""), null);
      } catch (LinkageError e) {
        cell = LinkageCell.remember(4, null, e);
      }
    }
    try {
      return (StringBuilder)((CallSite)cell.resolve()).getTarget().invokeExact(value, other);
    } catch (Throwable e) { throw LinkageCell.rethrow(e); }
  }

  private static StringBuilder appendInt(Object value, int other) {
    // Slot 5; the int stays primitive in the type, so no boxing happens at the call.
    LinkageCell cell = LinkageCell.cells.get(5);
    if (cell == null) {
      try {
        cell = LinkageCell.remember(5, LinkageCell.makeCallSite(lookupBootstrap(), MethodHandles.lookup(), "", appendIntType(), ""), null);
      } catch (LinkageError e) {
        cell = LinkageCell.remember(5, null, e);
      }
    }
    try {
      return (StringBuilder)((CallSite)cell.resolve()).getTarget().invokeExact(value, other);
    } catch (Throwable e) { throw LinkageCell.rethrow(e); }
  }

  private static MethodType appendIntType() {
    Class<?>[] parameters = {
      Object.class, int.class
    };
    return MethodType.methodType(StringBuilder.class, parameters);
  }

  /**
   * One slot per linked item, each holding either a target or the LinkageError that linking
   * raised.
   */
  private static final class LinkageCell {
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(6);

    final Object target;
    final LinkageError failure;

    LinkageCell(Object target, LinkageError failure) {
      this.target = target;
      this.failure = failure;
    }

    static LinkageCell remember(int cell, Object target, LinkageError failure) {
      // compareAndSet keeps whichever cell reached the slot first, so racing threads all get back
      // the same stored cell, even if their own link attempt gave a different outcome.
      cells.compareAndSet(cell, null, new LinkageCell(target, failure));
      return cells.get(cell);
    }

    Object resolve() {
      if (this.failure != null) {
        throw this.failure;
      }
      return this.target;
    }

    static Object makeCallSite(MethodHandle bootstrap, Object... arguments) {
      try {
        // The arguments are lookup, name, type and data, so arguments[2] is the call site's
        // requested type.
        Object bootstrapped = bootstrap.invokeWithArguments(arguments);
        if (!(bootstrapped instanceof CallSite))
          throw new ClassCastException();
        // A site whose target type differs from the requested one is refused here, which keeps the
        // later invokeExact calls valid.
        if (!((CallSite)bootstrapped).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return bootstrapped;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object makeConstant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError toLinkageError(ReflectiveOperationException exception) {
      // A LinkageError cause is returned as it is; otherwise the exception kind selects the
      // matching error, with IncompatibleClassChangeError as the fallback.
      if (exception.getCause() instanceof LinkageError)
        return (LinkageError)exception.getCause();
      LinkageError thrown = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException)
        thrown = new IllegalAccessError(exception.getMessage());
      if (exception instanceof NoSuchMethodException)
        thrown = new NoSuchMethodError(exception.getMessage());
      if (exception instanceof NoSuchFieldException)
        thrown = new NoSuchFieldError(exception.getMessage());
      thrown.initCause(exception.getCause() == null ? exception : exception.getCause());
      return thrown;
    }

    /**
     * The unchecked cast lets a checked throwable escape without being declared; the
     * RuntimeException return type lets callers write throw rethrow(e).
     */
    static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T)t;
    }
  }
}
