/*
 * Runs a barcode check for a servlet as a Callable by calling a method that is resolved at run
 * time rather than named in the code. call() goes to invokeSite, which links a call site once and
 * caches it, or the linkage error, in slot 0 of Linkage.cells. Linking first fetches the bootstrap
 * handle, cached in slot 1, then lets bootstrap decode the encoded constant and look the target up
 * with the supplied Lookup. Later calls reuse the cached site or rethrow the cached error.
 */
package es.zensavia.http;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class BarcodeCheckCall implements Callable<CheckBarcodeResult>{

	private AbstractServlet servlet;
	private byte[] bytes;
	private es.zensavia.transport.b.a body;
	private String text;
	
	BarcodeCheckCall(final AbstractServlet servlet, final byte[] bytes, final es.zensavia.transport.b.a body, final String text) {
		super();
		this.servlet = servlet;
		this.bytes = bytes;
		this.body = body;
		this.text = text;
	}

	@Override
	public final CheckBarcodeResult call() throws Exception {
		// The raw bytes are always decoded as UTF-8 here, so the linked target receives a String
		// in place of the byte array.
		return invokeSite(servlet, new String(bytes, StandardCharsets.UTF_8), body, text);
	}

	// Decodes owner class, method name and descriptor from the encoded constant and binds them to a constant call site.
	private static Object bootstrap(Object lookup, Object key, Object type, Object encoded) {
		MethodHandle handle;
		try {
			// Four 32-bit mixing states start at zero on every call, so the same key and constant
			// always give the same output.
			int state0 = 0;
			int state1 = 0;
			int state2 = 0;
			int state3 = 0;
			int[] keyWords = new int[4];
			char[] keyChars;
			try {
				keyChars = (char[]) key;
			} catch (Exception e) {
				keyChars = ((String) key).toCharArray();
			}
			// Each key word packs two key chars, the odd one in the high 16 bits; only the first
			// eight key chars are read.
			keyWords[0] = keyChars[1] << 16 | keyChars[0];
			keyWords[1] = keyChars[3] << 16 | keyChars[2];
			keyWords[2] = keyChars[5] << 16 | keyChars[4];
			keyWords[3] = keyChars[7] << 16 | keyChars[6];
			char[] data;
			try {
				data = (char[]) encoded;
			} catch (Exception e) {
				data = ((String) encoded).toCharArray();
			}
			int length = data.length;
			for (int index = 0; index < length; index++) {
				// The states are mixed again before every block of eight chars, using 48 rounds
				// that cycle through the four key words.
				if (index % 8 == 0) {
					for (int round = 0; round <= 47; round++) {
						state1 += state0 + (state0 << 6 ^ state0 >> 8) + (keyWords[round % 4] + round);
						state0 += state1 + (state1 << 6 ^ state1 >> 8) + (keyWords[round % 4] + round);
						state3 += state2 + (state2 << 6 ^ state2 >> 8) + (keyWords[round % 4] + round);
						state2 += state3 + (state3 << 6 ^ state3 >> 8) + (keyWords[round % 4] + round);
					}
				}
				// Each char is XORed with 16 bits of state: slots 0, 2, 4 and 6 take a state's
				// high half, and slots 1, 3, 5 and 7 take the low half, which the char cast keeps.
				// The array is changed in place.
				switch (index % 8) {
				case 0:
					data[index] = (char) (state0 >> 16 ^ data[index]);
					break;
				case 1:
					data[index] = (char) (state1 ^ data[index]);
					break;
				case 2:
					data[index] = (char) (state2 >> 16 ^ data[index]);
					break;
				case 3:
					data[index] = (char) (state3 ^ data[index]);
					break;
				case 4:
					data[index] = (char) (state0 >> 16 ^ data[index]);
					break;
				case 5:
					data[index] = (char) (state1 ^ data[index]);
					break;
				case 6:
					data[index] = (char) (state2 >> 16 ^ data[index]);
					break;
				case 7:
					data[index] = (char) (state3 ^ data[index]);
					break;
				default:
					break;
				}
			}
			// Layout of the decoded chars: data[0] is the kind, data[1] is the owner name length
			// and the name starts at index 2. With data[1] = 5 the owner is data[2..6], the method
			// name length is data[7], the name starts at 8, and the descriptor fills the rest.
			Class<?> owner = Class.forName(new String(data, 2, data[1]));
			MethodHandle found;
			switch (data[0]) {
			case '\u00b8':
				found = ((MethodHandles.Lookup) lookup).findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
						MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
								data.length - (data[1] + data[data[1] + 2] + 3)), BarcodeCheckCall.class.getClassLoader()));
				break;
			default:
				found = ((MethodHandles.Lookup) lookup).findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
						MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
								data.length - (data[1] + data[data[1] + 2] + 3)), BarcodeCheckCall.class.getClassLoader()));
				break;
			}
			// asType adapts the found handle to the exact type the caller asked for, so
			// invokeExact can match it.
			handle = found.asType((MethodType) type);
		} catch (Exception e) {
			throw new BootstrapMethodError();
		}
		return new ConstantCallSite(handle);
	}

	private static CheckBarcodeResult invokeSite(Object servlet, Object content, Object body, Object text) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", checkType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// The cast and the four Object arguments make the call type match checkType() exactly,
			// which invokeExact requires.
			return (CheckBarcodeResult) ((CallSite) linked.get()).getTarget().invokeExact(servlet, content, body, text);
		} catch (Throwable thrown) {
			// Rethrows any Throwable unchanged, including checked ones, with no wrapping.
			throw Linkage.<RuntimeException>pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BarcodeCheckCall.class, "bootstrap", objectsType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Type of bootstrap: four Object parameters returning Object.
	 */
	private static MethodType objectsType(){return MethodType.methodType(Object.class,new Class<?>[]{Object.class,Object.class,Object.class,Object.class});}
	private static MethodType checkType(){return MethodType.methodType(CheckBarcodeResult.class,new Class<?>[]{Object.class,Object.class,Object.class,Object.class});}

	private static final class Linkage {
		/**
		 * Slot 0 holds the call site and slot 1 holds the bootstrap handle. Each slot is set at
		 * most once.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
		
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets the first stored result win under a race; every caller then gets that
		 * stored entry back, even if its own attempt differed.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null)
				throw error;
			else
				return value;
		}

		/**
		 * Checks that the bootstrap returned a CallSite whose target type equals args[2]. Errors
		 * pass through unchanged and other throwables are wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite))
					throw new ClassCastException();
				CallSite cs = (CallSite) site;
				if (!cs.getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Maps a reflective failure to a LinkageError. A cause that is already a LinkageError is
		 * returned as is; otherwise the exception type selects the error,
		 * IncompatibleClassChangeError is the default, and the cause is the original cause or the
		 * exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				error = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				error = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				error = new NoSuchFieldError(e.getMessage());
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		/**
		 * The cast to T is erased, so x is thrown as it is. The RuntimeException return type only
		 * lets callers write throw.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
			throw (T) x;
		}
	}
}
