/*
 * Handles a receipt endpoint: POST reads one multipart part fully as UTF-8 text and only logs it,
 * answering 200, 400 or 500 with a short text body, while GET looks up a registry entry by a
 * request parameter and writes the string built for it as the body. On GET, when a code parameter
 * is present and a configuration flag is on, the code is checked against the entry and further
 * flag-driven steps run, all inside a block entered only when lock(key) reports success for that
 * key. Most text building, formatting, writer and lock calls go through private static wrappers,
 * each invoking a call site held in one slot of Linkage.cells. A slot is linked on first use by
 * bootstrap, which turns its data into an owner class, method name and descriptor, and the linked
 * site, or a LinkageError from linking, is kept for every later call.
 */
package es.zensavia.http.receipt;

import es.zensavia.http.AbstractServlet;
import es.zensavia.transport.b.a;
import es.zensavia.transport.h.j;
import es.zensavia.transport.h.k;
import es.zensavia.transport.j_2;
import es.zensavia.transport.r;
import es.zensavia.transport.util.c;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Without this annotation the container cannot parse multipart bodies and getPart throws
 * IllegalStateException, which is why doPost catches that type next to ServletException.
 */
@MultipartConfig
public class ReceiptServlet extends HttpServlet {
	
	/**
	 * The slf4j logger is created for AbstractServlet.class rather than this class, so its output
	 * appears under that category.
	 */
	private final static org.slf4j.Logger slf4jLogger = LoggerFactory.getLogger(AbstractServlet.class);
	private final static org.apache.log4j.Logger logger = Logger.getLogger(x.u(""));
	
	/**
	 * Static, so every instance shares one map holding one lock per key; lock creates entries
	 * lazily and nothing in this class removes them.
	 */
	private static Map<String,ReentrantLock> locks = new ConcurrentHashMap<String,ReentrantLock>();
	
	/**
	 * Per-instance monitor that guards only the creation step in lock, so two threads in this
	 * instance cannot both insert a new lock for the same key.
	 */
	private Object lockMonitor = new Object();

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		slf4jLogger.debug(x.u(""));
		logger.info(x.u(""));
		response.setContentType(x.u(""));
		response.setCharacterEncoding(x.u(""));
		// Status starts at 200; the catch blocks below replace it before the writer is obtained,
		// so the final status always matches the body.
		response.setStatus(HttpServletResponse.SC_OK);
		
		// Default body for the success path; each catch block overwrites it with error text.
		String content = x.u("");
		
		try {
		
			Part part = request.getPart(x.u(""));
			// A missing part is turned into a ServletException so it lands in the same 400 branch
			// as a malformed multipart request.
			if (part == null)
				throw new ServletException("Falta la parte del fichero");
			// The whole part is buffered in memory as a String; a read failure here takes the
			// IOException branch and yields 500.
			final String fileContent = IOUtils.toString(part.getInputStream(), StandardCharsets.UTF_8);
			
			slf4jLogger.debug(x.u(""), fileContent);
			// The builder helpers return the builder they got, so the calls nest inner to outer:
			// start text, append content, append suffix, then turn it into a String.
			logger.info(contentLogText(contentLogSuffix(contentLogValue(new StringBuilder(x.u("")), fileContent), x.u(""))));
			
		} catch (ServletException | IllegalStateException sie) {
			slf4jLogger.error(x.u(""), sie);
			logger.error(multipartErrorText(multipartErrorSuffix(multipartErrorValue(new StringBuilder(x.u("")), multipartErrorDetail(sie)), x.u(""))));
			// Client-side problems (no part, unparsable multipart) map to 400, while stream read
			// failures below map to 500.
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			content = multipartErrorMessage(sie);
		} catch (IOException ioe) {
			slf4jLogger.error(x.u(""), ioe);
			logger.error(readErrorText(readErrorSuffix(readErrorValue(new StringBuilder(x.u("")), readErrorDetail(ioe)), x.u(""))));
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			content = readFailureText(readFailureSuffix(readFailureValue(new StringBuilder(x.u("")), readFailureDetail(ioe)), x.u("")));
		}
		
		final PrintWriter pw = response.getWriter();
		
		// On any failure while writing or flushing, the writer is closed, a failure from closing
		// is attached to the first one through suppress, and the first is rethrown; throw t
		// compiles because this block declares no checked exceptions.
		try {
			writeOut(pw, content);
			flushOut(pw);
		} catch (Throwable t) {
			// se cierra el writer sin perder el error original
			try {
				closeOnError(pw);
			} catch (Throwable closeError) {
				suppress(t, closeError);
			}
			throw t;
		}
		// Reached only when writing and flushing succeeded.
		closeOut(pw);

	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		slf4jLogger.info(mg.e(""));
		slf4jLogger.debug(mg.e(""), request.getParameterMap());
		
		response.setContentType(mg.e(""));
		response.setCharacterEncoding(mg.e(""));
		response.setStatus(HttpServletResponse.SC_OK);

		final a config = a.b();
		// When this flag is false every request takes the direct path at the first receipt call,
		// whatever the code parameter holds.
		final boolean configFlag = config.getBoolean(mg.e(""), false);
		if (configFlag)
			slf4jLogger.debug(mg.e(""));
		
		final PrintWriter pw = response.getWriter();
		
		// Both parameters may be null; StringUtils.isBlank treats null, empty and whitespace
		// alike, so key null or blank fails at once with 500.
		final String key = request.getParameter(mg.e(""));
		final String code = request.getParameter(mg.e(""));
		
		String receipt = null;
		String name = null;
		
		try {
			
			if(StringUtils.isBlank(key)){
				throw new IllegalStateException(mg.e(""));
			}
				
			final j registry = j.a();
			
			final k entry = registry.a(key);
			
			// An unknown key is reported like a blank one: the exception is caught below, the
			// status becomes 500 and the error text becomes the receipt.
			if (entry == null)
				throw new IllegalStateException(format(mg.e(""), new Object[]{key}));
			
			// name stays null until the lookup succeeds, which is why the logging in the catch
			// block and at the end is guarded by name != null.
			name = entry.g();
			
			slf4jLogger.debug(mg.e(""), key, entry);
			
			/**
			 * Sin código o sin el modo activado, el recibo se genera directamente
			 */
			if(StringUtils.isBlank(code) || !configFlag){
				// The direct path takes no lock and makes no checks; the same five entry values
				// are passed as in the checked path.
				receipt = c.a(key, entry.b(), entry.c(), entry.i(), entry.d());
				logger.info(formatDirect(mg.e(""), new Object[]{name, key}));
			} else {
				
				slf4jLogger.debug(mg.e(""), code);
				logger.info(formatInfo(mg.e(""), new Object[]{name, code}));
				
				// When lock(key) returns false the request is not queued: the else branch answers
				// 500 with a lock-failure receipt instead of throwing.
				if(lock(key)){
					try{
						
						/**
						 * Comprobaciones anteriores a la generación del recibo
						 */
						if(!matches(code, entry.h()))
							throw new IllegalStateException(formatMismatch(mg.e(""), new Object[]{code, key, entry.h()}));

						// All three flag tests receive entry.i(), the same value later passed to
						// the receipt call, each paired with its own first argument.
						if(isFlagSet(mg.e(""), entry.i())){
							slf4jLogger.debug(mg.e(""), code);
							logger.info(formatSecond(mg.e(""), new Object[]{name, code}));
						}
						
						// Only in this branch is the entry changed through g and passed to the
						// object from j_2 before registry.c is called with the key; all of it runs
						// before the receipt is built.
						if(isSecondFlagSet(mg.e(""), entry.i())){
							final r store = j_2.a().c();
							entry.g(mg.e(""));
							store.b(entry);
							
							registry.c(key);
							
							slf4jLogger.debug(mg.e(""), key);
							logger.info(formatThird(mg.e(""), new Object[]{name, key}));
						}
						
						if(isThirdFlagSet(mg.e(""), entry.i())){
							slf4jLogger.debug(mg.e(""), code);
							logger.info(formatFourth(mg.e(""), new Object[]{name, code}));
						}

						// Built only after the code check passed, so a mismatch leaves receipt
						// null until the catch block replaces it.
						receipt = c.a(key, entry.b(), entry.c(), entry.i(), entry.d());
						
					}finally{
						// Runs on every exit from the locked block, including a thrown mismatch,
						// so the key's lock is released before the catch block runs.
						unlock(key);
					}
				} else {
					// Status is set here because no exception follows; the catch block is not
					// involved on this path.
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					slf4jLogger.debug(mg.e(""), key);
					logger.info(formatLockFailure(mg.e(""), new Object[]{name, key}));
					receipt = c.a(formatLockFailureMessage(mg.e(""), new Object[]{key}));
				}
			}
		} catch (Exception e) {
			slf4jLogger.error(mg.e(""), e);
			if(name != null)
				logger.error(errorOut(errorAppend(errorStart(new StringBuilder(mg.e("")), name), mg.e(""))));
			// Any Exception, including a failed lookup or code mismatch, becomes a 500 response
			// whose body is the error text, so callers always receive a body.
			receipt = c.a(errorMessage(e));
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		
		if(name != null)
			logger.info(formatDone(mg.e(""), new Object[]{name, receipt}));
		slf4jLogger.debug(mg.e(""), receipt);
		// The writer is flushed but not closed on GET, unlike the POST path.
		writeOutFinal(pw, receipt);
		flushFinal(pw);
		
		slf4jLogger.debug(mg.e(""));
		if(name != null)
			logger.info(formatClose(mg.e(""), new Object[]{name}));
	}
	
	/**
	 * Double-checked creation: the unsynchronized get serves the common case, and the second get
	 * under lockMonitor stops a thread from replacing a lock another thread just stored.
	 */
	private boolean lock(final String id) throws InterruptedException{
		
		ReentrantLock l = locks.get(id);
		
		if(l == null){
			synchronized (lockMonitor) {
				l = locks.get(id);
				if(l == null){
					l = new ReentrantLock();
					locks.put(id, l);
				}
			}
		}
			
		// Whether the lock was obtained is decided by the call routed through slot 44, given the
		// key's ReentrantLock.
		return tryLock(l);
		
	}
	
	/**
	 * Expects an existing lock for id; doGet calls it only after lock(id) returned true, so the
	 * map already holds one.
	 */
	private static void unlock(final String id) throws InterruptedException{
		final ReentrantLock l = locks.get(id);
		
		release(l);
	}
	
	public String getServletInfo(){
		return x.u("");
	}

	/**
	 * Método de arranque de los call sites dinámicos: descifra clase, método y descriptor del destino
	 */
	private static Object bootstrap(Object lookup, Object key, Object type, Object data) {
		// Turns the slot data into a method handle: the data is XORed with a keystream derived
		// from the key, then read as an opcode char, an owner class name, a method name and a
		// descriptor.
		MethodHandle handle;
		try {
			// Needs at least eight chars; chars 0 and 1 form seed[0] with char 1 in the high half,
			// so 'A','B' give 0x00420041.
			final char[] keyChars = toChars(key);
			final int[] seed = new int[4];
			seed[0] = keyChars[1] << 16 | keyChars[0];
			seed[1] = keyChars[3] << 16 | keyChars[2];
			seed[2] = keyChars[5] << 16 | keyChars[4];
			seed[3] = keyChars[7] << 16 | keyChars[6];
			
			// toChars may hand back the caller's own array, which is then changed in place.
			final char[] chars = toChars(data);
			int a0 = 0;
			int a1 = 0;
			int b0 = 0;
			int b1 = 0;
			for (int i = 0; i < chars.length; i++) {
				// The four keystream words are stirred with 48 rounds before chars 0, 8, 16 and so
				// on, so each block of eight chars uses fresh values.
				if (i % 8 == 0) {
					for (int round = 0; round <= 47; round++) {
						a1 += a0 + ((a0 << 6) ^ (a0 >> 8)) + (seed[round % 4] + round);
						a0 += a1 + ((a1 << 6) ^ (a1 >> 8)) + (seed[round % 4] + round);
						b1 += b0 + ((b0 << 6) ^ (b0 >> 8)) + (seed[round % 4] + round);
						b0 += b1 + ((b1 << 6) ^ (b1 >> 8)) + (seed[round % 4] + round);
					}
				}
				// Position modulo 4 picks the word: high 16 bits of a0, low 16 bits of a1 (the
				// char cast drops the rest), high bits of b0, low bits of b1.
				switch (i % 4) {
					case 0:
						chars[i] = (char) ((a0 >> 16) ^ chars[i]);
						break;
					case 1:
						chars[i] = (char) (a1 ^ chars[i]);
						break;
					case 2:
						chars[i] = (char) ((b0 >> 16) ^ chars[i]);
						break;
					default:
						chars[i] = (char) (b1 ^ chars[i]);
						break;
				}
			}
			
			// Layout after the XOR: chars[1] is the owner name length and the name starts at index
			// 2; with chars[1] = 5 the owner is chars 2 to 6, the method name length sits at index
			// 7 and the name starts at 8.
			final Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
			final int nameStart = chars[1] + 3;
			final int nameLength = chars[chars[1] + 2];
			// The descriptor runs from the end of the method name to the end of the array, so it
			// needs no stored length.
			final int descriptorStart = nameStart + nameLength;
			final String methodName = new String(chars, nameStart, nameLength);
			// The descriptor is resolved with this class's loader, so every type it names must be
			// visible from there.
			final MethodType methodType = MethodType.fromMethodDescriptorString(
					new String(chars, descriptorStart, chars.length - descriptorStart), ReceiptServlet.class.getClassLoader());
			final MethodHandles.Lookup caller = (MethodHandles.Lookup) lookup;
			final MethodHandle target;
			// 0xB8 es el código de operación de invokestatic
			if (chars[0] == '\u00b8') {
				target = caller.findStatic(owner, methodName, methodType);
			} else {
				// Any other opcode char is looked up as an instance method, whose receiver becomes
				// the handle's first parameter.
				target = caller.findVirtual(owner, methodName, methodType);
			}
			// asType adapts the found method to the type requested by the slot, such as
			// (Object)String, so the wrappers' invokeExact calls match exactly.
			handle = target.asType((MethodType) type);
		} catch (Exception e) {
			// Every failure while reading or resolving the data becomes a BootstrapMethodError
			// with no cause attached.
			throw new BootstrapMethodError();
		}
		// A ConstantCallSite keeps its target for good, so the lookup is never repeated for a
		// slot.
		return new ConstantCallSite(handle);
	}
	
	/**
	 * Accepts a char[] or a String; any other type makes the cast in the catch block throw
	 * ClassCastException, which bootstrap turns into BootstrapMethodError.
	 */
	private static char[] toChars(Object value) {
		try {
			return (char[]) value;
		} catch (ClassCastException e) {
			return ((String) value).toCharArray();
		}
	}
	
	/**
	 * Slot 1 caches the handle of bootstrap itself, which is why no wrapper uses index 1; a lookup
	 * failure is stored and rethrown by get on every later call.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ReceiptServlet.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	
	/**
	 * Enlaza una sola vez el call site de la celda indicada y lo conserva
	 */
	private static CallSite callSite(int cell, String name, MethodType type, String data) {
		// The fast path reads the slot without locking; if two threads link at once both may run
		// bootstrap, but keep stores only the first result and both return it.
		Linkage linked = Linkage.cells.get(cell);
		if (linked == null) {
			try {
				// site wraps non-Error failures in BootstrapMethodError, a LinkageError, so they
				// are cached here as well.
				linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), name, type, data), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(cell, null, error);
			}
		}
		return (CallSite) linked.get();
	}
	
	private static MethodType bootstrapType() {
		// Four Object parameters and an Object result, matching the declared signature of
		// bootstrap, which findStatic requires exactly.
		Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
		return MethodType.methodType(Object.class, parameters);
	}
	
	private static MethodType textType() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(String.class, parameters);
	}
	
	private static MethodType builderType() {
		Class<?>[] parameters = {Object.class, Object.class};
		return MethodType.methodType(StringBuilder.class, parameters);
	}
	
	private static MethodType binaryVoidType() {
		Class<?>[] parameters = {Object.class, Object.class};
		return MethodType.methodType(void.class, parameters);
	}
	
	private static MethodType unaryVoidType() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(void.class, parameters);
	}
	
	private static MethodType formatType() {
		Class<?>[] parameters = {Object.class, Object[].class};
		return MethodType.methodType(String.class, parameters);
	}
	
	private static MethodType binaryTestType() {
		Class<?>[] parameters = {Object.class, Object.class};
		return MethodType.methodType(boolean.class, parameters);
	}
	
	private static MethodType unaryTestType() {
		Class<?>[] parameters = {Object.class};
		return MethodType.methodType(boolean.class, parameters);
	}
	
	/**
	 * invokeExact needs the call's static types to equal the slot type exactly, so the Object
	 * parameter and the cast to String must stay in step with textType.
	 */
	private static String contentLogText(Object p0) {
		try {
			// Any Throwable from the target is rethrown unchanged through pass, so checked
			// exceptions reach the caller without being wrapped.
			return (String) callSite(0, "", textType(), "").getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	/**
	 * Builder wrappers take and return Object/StringBuilder per builderType; doPost passes the
	 * result of one as the first argument of the next.
	 */
	private static StringBuilder contentLogSuffix(Object p0, Object p1) {
		try {
			return (StringBuilder) callSite(2, "", builderType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static StringBuilder contentLogValue(Object p0, Object p1) {
		try {
			return (StringBuilder) callSite(3, "", builderType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static String multipartErrorText(Object p0) {
		try {
			return (String) callSite(4, "", textType(), "").getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static StringBuilder multipartErrorSuffix(Object p0, Object p1) {
		try {
			return (StringBuilder) callSite(5, "", builderType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static StringBuilder multipartErrorValue(Object p0, Object p1) {
		try {
			return (StringBuilder) callSite(6, "", builderType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static String multipartErrorDetail(Object p0) {
		try {
			return (String) callSite(7, "", textType(), "").getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static String multipartErrorMessage(Object p0) {
		try {
			return (String) callSite(8, "", textType(), "").getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static String readErrorText(Object p0) {
		try {
			return (String) callSite(9, "", textType(), "").getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static StringBuilder readErrorSuffix(Object p0, Object p1) {
		try {
			return (StringBuilder) callSite(10, "", builderType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static StringBuilder readErrorValue(Object p0, Object p1) {
		try {
			return (StringBuilder) callSite(11, "", builderType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static String readErrorDetail(Object p0) {
		try {
			return (String) callSite(12, "", textType(), "").getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static String readFailureText(Object p0) {
		try {
			return (String) callSite(13, "", textType(), "").getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static StringBuilder readFailureSuffix(Object p0, Object p1) {
		try {
			return (StringBuilder) callSite(14, "", builderType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static StringBuilder readFailureValue(Object p0, Object p1) {
		try {
			return (StringBuilder) callSite(15, "", builderType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static String readFailureDetail(Object p0) {
		try {
			return (String) callSite(16, "", textType(), "").getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	/**
	 * Void wrappers call invokeExact without a cast, matching the void return in binaryVoidType.
	 */
	private static void writeOut(Object p0, Object p1) {
		try {
			callSite(17, "", binaryVoidType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static void flushOut(Object p0) {
		try {
			callSite(18, "", unaryVoidType(), "").getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static void closeOnError(Object p0) {
		try {
			callSite(19, "", unaryVoidType(), "").getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static void suppress(Object p0, Object p1) {
		try {
			callSite(20, "", binaryVoidType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static void closeOut(Object p0) {
		try {
			callSite(22, "", unaryVoidType(), "").getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	/**
	 * Format wrappers keep the Object[] parameter type; passing another array type would no longer
	 * match formatType under invokeExact.
	 */
	private static String format(Object p0, Object[] p1) {
		try {
			return (String) callSite(23, "", formatType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static String formatInfo(Object p0, Object[] p1) {
		try {
			return (String) callSite(24, "", formatType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	/**
	 * Boolean wrappers need the primitive (boolean) cast; casting to Boolean would change the call
	 * type and fail.
	 */
	private static boolean matches(Object p0, Object p1) {
		try {
			return (boolean) callSite(25, "", binaryTestType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static String formatMismatch(Object p0, Object[] p1) {
		try {
			return (String) callSite(26, "", formatType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static boolean isFlagSet(Object p0, Object p1) {
		try {
			return (boolean) callSite(27, "", binaryTestType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static String formatSecond(Object p0, Object[] p1) {
		try {
			return (String) callSite(28, "", formatType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static boolean isSecondFlagSet(Object p0, Object p1) {
		try {
			return (boolean) callSite(29, "", binaryTestType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static String formatThird(Object p0, Object[] p1) {
		try {
			return (String) callSite(30, "", formatType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static boolean isThirdFlagSet(Object p0, Object p1) {
		try {
			return (boolean) callSite(31, "", binaryTestType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static String formatFourth(Object p0, Object[] p1) {
		try {
			return (String) callSite(32, "", formatType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static String formatLockFailure(Object p0, Object[] p1) {
		try {
			return (String) callSite(33, "", formatType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static String formatLockFailureMessage(Object p0, Object[] p1) {
		try {
			return (String) callSite(34, "", formatType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static String formatDirect(Object p0, Object[] p1) {
		try {
			return (String) callSite(35, "", formatType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static String errorOut(Object p0) {
		try {
			return (String) callSite(36, "", textType(), "").getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static StringBuilder errorAppend(Object p0, Object p1) {
		try {
			return (StringBuilder) callSite(37, "", builderType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static StringBuilder errorStart(Object p0, Object p1) {
		try {
			return (StringBuilder) callSite(38, "", builderType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static String errorMessage(Object p0) {
		try {
			return (String) callSite(39, "", textType(), "").getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static String formatDone(Object p0, Object[] p1) {
		try {
			return (String) callSite(40, "", formatType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static void writeOutFinal(Object p0, Object p1) {
		try {
			callSite(41, "", binaryVoidType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static void flushFinal(Object p0) {
		try {
			callSite(42, "", unaryVoidType(), "").getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static String formatClose(Object p0, Object[] p1) {
		try {
			return (String) callSite(43, "", formatType(), "").getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	/**
	 * Slot 44 receives the ReentrantLock found or created in lock and its boolean decides whether
	 * doGet enters the checked block.
	 */
	private static boolean tryLock(Object p0) {
		try {
			return (boolean) callSite(44, "", unaryTestType(), "").getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static void release(Object p0) {
		try {
			callSite(45, "", unaryVoidType(), "").getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	/**
	 * Guarda el resultado del enlace (o su error) de cada call site
	 */
	private static final class Linkage {
		/**
		 * Forty-six slots, indexes 0 to 45; each holds at most one Linkage, set once by keep.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(46);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet against null keeps the first stored result; a later value for the same
			// slot is dropped and the winner is returned.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				// A cached failure is thrown again on each use, so a slot that failed once keeps
				// failing with the same error object.
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				// arguments[2] is the MethodType the caller asked for; a site whose target has any
				// other type is rejected before it is cached.
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError already carried as cause is reused as is; otherwise the reflective
			// exception is mapped to the matching error, defaulting to
			// IncompatibleClassChangeError.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			// The cause is the original cause when present, else the reflective exception itself,
			// so the stack trace still reaches the lookup failure.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
