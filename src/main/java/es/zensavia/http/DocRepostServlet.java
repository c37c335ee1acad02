/*
 * Answers GET and POST alike by running one operation on the object returned by j_2.a().c() while
 * holding a per-instance lock, then writes a body with status 200, 500 or 409. Requests never
 * queue: if another request holds the lock, the answer is 409 at once. The helpers firstInteger,
 * secondInteger, format, describe and write each go through a call site linked on first use.
 * bootstrap decodes the target from its data argument, and the nested Linkage class caches each
 * linked site, or its linking error, in a fixed slot. Each helper must invoke its site with
 * exactly the MethodType its slot was linked with.
 */
package es.zensavia.http;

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
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DocRepostServlet
    extends HttpServlet {

    /**
     * Instance field, so every request handled by this servlet instance contends for the same
     * lock; because only tryLock is used, it serializes the operation without making any caller
     * wait.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Builds the whole response from scratch; the request is never read, which is why doGet and
     * doPost behave identically.
     */
    private void process(HttpServletResponse res)
        throws ServletException, IOException {

        // Content type and encoding are set before getWriter is called, because the servlet API
        // ignores a character encoding set after the writer has been obtained.
        res.setContentType(CheckBarcodeResult$AbstractServlet.f(
            ""));
        res.setCharacterEncoding(CheckBarcodeResult$AbstractServlet.f(
            ""));
        // try-with-resources closes the writer once the body is written, so every branch sets its
        // status before write runs.
        try (PrintWriter pw = res.getWriter()) {
            String result;
            // Non-blocking: a concurrent request falls through to the 409 branch instead of
            // waiting for the lock.
            if (this.lock.tryLock()) {
                try {
                    // j_2.a().c() is called under the lock on each request that gets the lock.
                    r transport = j_2.a().c();
                    try {
                        // The arguments come from the sites in slots 0 and 2, applied to 0 and 12.
                        // Linking failures are Errors and escape the catch below; the finally
                        // still releases the lock, but no status or body is set here.
                        transport.a(
                                firstInteger(0),
                                new Integer[]{secondInteger(12)});
                        res.setStatus(HttpServletResponse.SC_OK);
                        result = c.a(
                            CheckBarcodeResult$AbstractServlet.f(
                            ""),
                            CheckBarcodeResult$AbstractServlet.f(
                            ""));
                    } catch (Exception e) {
                        res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        // The failure body is format applied to a pattern and to describe of the
                        // caught exception; if either of these throws, that exception leaves
                        // process with the lock already released.
                        result = c.a(
                                format(
                                        CheckBarcodeResult$AbstractServlet.f(
                                                ""),
                                        new Object[]{describe(e)}));
                    }
                } finally {
                    // Released in finally so that an exception or Error from the call cannot leave
                    // the lock held and turn every later request into 409.
                    this.lock.unlock();
                }
            } else {
                // Signals that another request is already running the operation.
                res.setStatus(HttpServletResponse.SC_CONFLICT);
                result = c.a(
                        CheckBarcodeResult$AbstractServlet.f(
                                ""));
            }
            // One write serves all three branches; it runs through the site in slot 5.
            write(pw, result);
        }
    }

    @Override
    protected void doGet(
            HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {

        process(res);
    }

    @Override
    protected void doPost(
            HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {

        process(res);
    }

    @Override
    public String getServletInfo() {
        return DocRepostServlet$InfoServlet.i("");
    }

    // Call-site bootstrap: decodes the target class, member name and descriptor, then binds the handle.
    private static Object bootstrap(
            Object lookup, Object name, Object desc, Object data) {

        // Any failure in decoding, class loading or lookup, including a name shorter than eight
        // chars or a malformed layout, becomes a BootstrapMethodError that carries no cause.
        try {
            // The first eight chars of name form the key, two 16-bit chars per int; name must be a
            // String or a char[].
            char[] key = name instanceof char[] ? (char[]) name : ((String) name).toCharArray();
            int[] hash = new int[4];
            // Example: chars 'a' (0x61) then 'b' (0x62) give hash[0] = 0x00620061, with the second
            // char in the upper half.
            hash[0] = key[0] | (key[1] << 0x10);
            hash[1] = key[2] | (key[3] << 0x10);
            hash[2] = key[4] | (key[5] << 0x10);
            hash[3] = key[6] | (key[7] << 0x10);
            // A char[] is decoded in place, so the caller's array is changed; a String is copied
            // by toCharArray first.
            char[] info = data instanceof char[] ? (char[]) data : ((String) data).toCharArray();
            int len = info.length;
            // h0 to h3 persist across blocks, so the mask for each 8-char block depends on all
            // earlier rounds and data must be decoded from its start.
            int h0 = 0;
            int h1 = 0;
            int h2 = 0;
            int h3 = 0;
            int j;
            for (int k = 0; k < len; ++k) {
                // At each block start (k = 0, 8, 16, …) 48 more mixing rounds run, cycling through
                // the key words via j % 4; the int arithmetic wraps on overflow.
                if (k % 8 == 0) {
                    for (j = 0; j <= 47; ++j) {
                        h1 += h0 + (h0 << 6 ^ h0 >> 8) + (hash[j % 4] + j);
                        h0 += h1 + (h1 << 6 ^ h1 >> 8) + (hash[j % 4] + j);
                        h3 += h2 + (h2 << 6 ^ h2 >> 8) + (hash[j % 4] + j);
                        h2 += h3 + (h3 << 6 ^ h3 >> 8) + (hash[j % 4] + j);
                    }
                }
                // A compound XOR on a char keeps only the low 16 bits, so h0 and h2 give their
                // upper halves through >> 0x10 while h1 and h3 give their lower halves; positions
                // k and k+4 in a block get the same mask.
                switch (k % 8) {
                    case 0:
                        info[k] ^= h0 >> 0x10;
                        break;
                    case 1:
                        info[k] ^= h1;
                        break;
                    case 2:
                        info[k] ^= h2 >> 0x10;
                        break;
                    case 3:
                        info[k] ^= h3;
                        break;
                    case 4:
                        info[k] ^= h0 >> 0x10;
                        break;
                    case 5:
                        info[k] ^= h1;
                        break;
                    case 6:
                        info[k] ^= h2 >> 0x10;
                        break;
                    case 7:
                        info[k] ^= h3;
                        break;
                }
            }
            // Decoded layout: info[0] picks the lookup kind, info[1] is the class-name length and
            // the name starts at index 2, the next char is the member-name length, and the rest is
            // the descriptor. Example: with info[1] = 5 the class name is info[2..6], the
            // member-name length is info[7] and the member name starts at index 8.
            Class cls = Class.forName(new String(info, 2, info[1]));
            MethodHandle mh;
            // Only 0xb8 selects findStatic; every other value looks up an instance method on cls.
            switch (info[0]) {
                case 0xb8: {
                    // The descriptor is parsed against this class's loader, so every type it names
                    // must be visible from that loader.
                    mh = ((MethodHandles.Lookup) lookup).findStatic(
                        cls,
                        new String(info, 3 + info[1], info[2 + info[1]]),
                        MethodType.fromMethodDescriptorString(new String(info,  3 + info[1] + info[2 + info[1]], info.length - (3 + info[1] + info[2 + info[1]])), DocRepostServlet.class.getClassLoader()));
                    break;
                }
                default: {
                    mh = ((MethodHandles.Lookup) lookup).findVirtual(
                        cls,
                        new String(info, 3 + info[1], info[2 + info[1]]),
                        MethodType.fromMethodDescriptorString(new String(info,  3 + info[1] + info[2 + info[1]], info.length - (3 + info[1] + info[2 + info[1]])), DocRepostServlet.class.getClassLoader()));
                    break;
                }
            }
            // asType adapts the found handle to the call shape in desc, which Linkage.site then
            // compares with args[2]; ConstantCallSite keeps the binding fixed for good.
            return new ConstantCallSite(mh.asType((MethodType) desc));
        } catch (Exception ex) {
            throw new BootstrapMethodError();
        }
    }

    /**
     * Caches one linking result per slot, either a value or the LinkageError that linking raised,
     * so a failed link is rethrown on later calls instead of being retried.
     */
    private static final class Linkage {
        /**
         * Slots 0 to 5 are used here: 0, 2, 3, 4 and 5 hold call sites, and 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage linkage = new Linkage(value, error);
            // Only the first value stored in a slot sticks; a thread that loses the race discards
            // its own result and returns the winner, so all callers share one linkage per slot.
            cells.compareAndSet(cell, null, linkage);
            return cells.get(cell);
        }

        /**
         * A cached failure rethrows the same error instance on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are passed in the order lookup, name, type, data, so args[2] must be the MethodType
         * that the caller will later use with invokeExact.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // An exact type match is required, not just a compatible one, because callers
                // invoke the target with invokeExact.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                // Rejects a bootstrap that takes fewer than two parameters or whose first
                // parameter is not Lookup.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on the class in args[2] converts the bootstrap result to that type; a
                // value that does not fit fails here and is wrapped below.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * An existing LinkageError cause is returned as it is. Otherwise IllegalAccess,
         * NoSuchMethod and NoSuchField map to their Error forms, anything else maps to
         * IncompatibleClassChangeError, and the original cause, or e itself, is attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Rethrows t unchanged, checked or not, since the cast to T is not checked at run time;
         * the RuntimeException return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Each MethodType builder must match exactly the argument and return types its helper passes
     * to invokeExact, since Linkage.site demands an exact match; this one is (int) returning
     * Integer.
     */
    private static java.lang.invoke.MethodType intType() {
        return java.lang.invoke.MethodType.methodType(
                java.lang.Integer.class,
                new Class<?>[]{ int.class });
    }

    private static java.lang.invoke.MethodType formatType() {
        return java.lang.invoke.MethodType.methodType(
                java.lang.String.class,
                new Class<?>[]{ java.lang.Object.class, java.lang.Object[].class });
    }

    private static java.lang.invoke.MethodType describeType() {
        return java.lang.invoke.MethodType.methodType(
                java.lang.String.class,
                new Class<?>[]{ java.lang.Object.class });
    }

    /**
     * Void.TYPE is primitive void, which matches write's invokeExact call that uses no result.
     */
    private static java.lang.invoke.MethodType voidTwoType() {
        return java.lang.invoke.MethodType.methodType(
                java.lang.Void.TYPE,
                new Class<?>[]{ java.lang.Object.class, java.lang.Object.class });
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap MethodHandle itself rather than a call site; it is found once
        // and reused by every helper.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                    1,
                        MethodHandles.lookup().findStatic(
                            DocRepostServlet.class, "bootstrap", bootstrapType()),
                    null);
            } catch (java.lang.ReflectiveOperationException e) {
                // Reflective failures are turned into LinkageErrors so they are cached and
                // rethrown like other link failures.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    /**
     * Four Object parameters and an Object return, matching bootstrap's declaration exactly as
     * findStatic requires.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(
                java.lang.Object.class,
                new Class<?>[]{
                    java.lang.Object.class,
                    java.lang.Object.class,
                    java.lang.Object.class,
                    java.lang.Object.class
                });
    }

    /**
     * Shares intType with secondInteger but is linked separately in slot 0 with its own name and
     * data.
     */
    private static java.lang.Integer firstInteger(int value) {
        Linkage linkage = Linkage.cells.get(0);
        // Links on first call only; a LinkageError, including one from bootstrapHandle, is cached
        // so later calls rethrow it without linking again.
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                    0,
                    Linkage.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                        intType(),
                            ""),
                    null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            // The int argument and the Integer cast must match intType exactly, or invokeExact
            // throws WrongMethodTypeException.
            return (java.lang.Integer) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (java.lang.Throwable t) {
            // Checked exceptions from the target are rethrown as they are, without being declared.
            throw Linkage.pass(t);
        }
    }

    /**
     * Same pattern as firstInteger, cached in slot 2.
     */
    private static java.lang.Integer secondInteger(int value) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                    2,
                    Linkage.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                        intType(),
                            ""),
                    null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        try {
            return (java.lang.Integer) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(value);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Linked in slot 3 with formatType; values passes through invokeExact as one Object[], not
     * spread as varargs.
     */
    private static java.lang.String format(java.lang.Object format, java.lang.Object[] values) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                    3,
                    Linkage.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                        formatType(),
                            ""),
                    null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(format, values);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Linked in slot 4; the throwable is typed as Object so the call matches describeType.
     */
    private static java.lang.String describe(java.lang.Object throwable) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                    4,
                    Linkage.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                        describeType(),
                            ""),
                    null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(throwable);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Linked in slot 5; the invokeExact call uses no result, matching the void return of
     * voidTwoType.
     */
    private static void write(java.lang.Object writer, java.lang.Object body) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                    5,
                    Linkage.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                        voidTwoType(),
                            ""),
                    null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(writer, body);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }
}
