/*
 * Handles an uploaded XML file: the request method stores the multipart file part through an
 * inherited overload of a, parses the stored file into a DOM document, checks a series of values
 * read from it, and passes the parsed form to a handler chosen by document type. The result is the
 * stored file's bytes, or re-serialized XML when a configured recovery path applies. Many calls in
 * the request method go through private static dispatch methods instead of being made directly.
 * Each dispatch method links its call site on first use and caches it, or the linking error, in a
 * numbered slot of the shared Linkage.cells array. Linking runs bootstrap, which turns a keyed
 * character specification into a static or virtual method handle.
 */
package es.zensavia.http;

import es.zensavia.transport.h.n;
import es.zensavia.transport.h.p;
import es.zensavia.transport.h.q;
import es.zensavia.transport.s;
import es.zensavia.transport.t;
import es.zensavia.transport.util.k;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Multipart-enabled servlet that overrides the a(String, HttpServletRequest) hook of
 * AbstractServlet. All request work happens in that override; the remaining members exist only to
 * link and invoke the call sites it uses.
 */
@MultipartConfig
public class XmlServlet extends AbstractServlet {

    /**
     * Used for debug output of the parsed document and the n built from it, and for error logs of
     * validation, recovery and parse failures.
     */
    private static final Logger LOG = LoggerFactory.getLogger(XmlServlet.class);

    /**
     * Runs a fixed sequence: locate the file part, derive fileName from one of its headers, store
     * the stream to a File, parse it, run the two s.a passes, build an n, and check its values one
     * by one. It returns the bytes read back from the stored file, or from the recovery branch at
     * 201 the UTF-8 bytes of the re-serialized document. Every throwable that leaves the body goes
     * out through rethrow unchanged, including checked ones, so callers see the original exception
     * types rather than wrapped ones.
     */
    @Override
    protected final byte[] a(final String xmlFile, final HttpServletRequest req)
            throws ServletException, IOException {
        try {
            // The servlet API returns null from getPart when a multipart request has no part with
            // the given name, which is why the null check follows.
            final Part filePart = req.getPart(DocRepostServlet$InfoServlet.i(""));
            if (filePart == null) {
                // Raised before anything is stored, so no file or stream exists yet to clean up.
                throw new IllegalArgumentException("Falta la parte del fichero");
            }
            // The header value and a second string go to dispatch0, and the result is cast to
            // String[]. A target returning anything else would fail here with a
            // ClassCastException.
            final String[] headers = (String[]) dispatch0(filePart.getHeader(DocRepostServlet$InfoServlet.i("")),
                    DocRepostServlet$InfoServlet.i(""));
            // Stays null when no element of headers matches. Its only use is the parse-failure log
            // message at 212, so null simply appears in that message.
            String fileName = null;
            for (final String header : headers) {
                // Each element is first mapped through dispatch2 and then tested with dispatch1
                // against a fixed string. The break at 61 means the first matching element wins
                // and later ones are ignored.
                if (dispatch1(dispatch2(header), DocRepostServlet$InfoServlet.i(""))) {
                    // The calls apply inside out. An int is derived from header and '=' and
                    // advanced by one, and that int and header go to dispatch7. The result passes
                    // through dispatch6 and then dispatch5 with two more arguments, giving value.
                    final String value = dispatch5(dispatch6(dispatch7(header, dispatch8(header, '=') + 1)),
                            DocRepostServlet$InfoServlet.i(""), "");
                    // The same pattern runs twice, first with '/' on value and then with '\\' on
                    // afterSlash. Each int result is advanced by one and used with the string it
                    // came from, so swapping the two steps would change which string each int is
                    // applied to.
                    final String afterSlash = dispatch4(value, dispatch9(value, '/') + 1);
                    fileName = dispatch3(afterSlash, dispatch10(afterSlash, '\\') + 1);
                    break;
                }
            }
            // The stream is closed on both paths: at 89 when storing succeeds, and inside the
            // catch at 74 when it fails.
            final InputStream fileContent = filePart.getInputStream();
            // Holds the throwable raised while storing. A later failure to close the stream can
            // then be attached to it instead of replacing it.
            Throwable primary = null;
            final File file;
            try {
                try {
                    // The overload of a that takes the target name and the stream returns the File
                    // that every later step parses, overwrites or reads back.
                    file = a(xmlFile, fileContent);
                } catch (Throwable thrown) {
                    primary = thrown;
                    // Rethrown so the enclosing catch can close the stream before the failure
                    // propagates.
                    throw thrown;
                }
            } catch (Throwable thrown) {
                if (fileContent != null) {
                    // When storing failed, a failure from the close call is handed to dispatch12
                    // together with primary rather than thrown. This makes the storing failure,
                    // not the close failure, the one rethrown at 86.
                    if (primary != null) {
                        try {
                            dispatch11(fileContent);
                        } catch (Throwable suppressed) {
                            dispatch12(primary, suppressed);
                        }
                    } else {
                        dispatch13(fileContent);
                    }
                }
                // The original throwable continues to the outermost catch at 217, so file is never
                // used after a failed store.
                throw thrown;
            }
            // Reached only after a returned normally, so the stream is closed once the file has
            // been written.
            if (fileContent != null) {
                dispatch14(fileContent);
            }
            // Declared outside the try so the catch at 193 can test whether parsing got far enough
            // to attempt recovery. It is still null if dispatch15 fails.
            Document document = null;
            try {
                // k.a() supplies the parser used for the stored file.
                final DocumentBuilder documentBuilder = k.a();
                // The assignment sits inside the argument so that document is set before n.a
                // derives docType. The same docType then selects both the handler at 96 and the
                // builder at 112, keeping them consistent for one upload.
                final int docType = n.a(document = dispatch15(documentBuilder, file));
                LOG.debug(DocRepostServlet$InfoServlet.i(""), document);
                // The handler chosen here takes part in the type check at 123 and receives the
                // finished n at 190.
                final s signedDoc = t.a(docType);
                try {
                    // First pass over the document with false. An IllegalArgumentException from it
                    // either ends the request or, under the conditions checked at 101, triggers a
                    // second pass with true.
                    s.a(document, false);
                }
                catch (IllegalArgumentException e) {
                    // The exception is rethrown unless all four conditions hold: document is
                    // non-null, dispatch16(e) is non-null, dispatch17 accepts dispatch18(e) with a
                    // fixed string, and a configuration flag read with false as its second
                    // argument is true. Evaluation short-circuits, so dispatch18 runs only when
                    // dispatch16 returned non-null, and the configuration lookup runs last.
                    if (document == null || dispatch16(e) == null
                            || !dispatch17(dispatch18(e), DocRepostServlet$InfoServlet.i(""))
                            || !es.zensavia.transport.b.a.b().a(DocRepostServlet$InfoServlet.i(""), false)) {
                        throw e;
                    }
                    // Logged at error level even though processing continues. The two s.a calls
                    // after it run in this order: the pass with true first, then the
                    // single-argument call.
                    LOG.error(DocRepostServlet$InfoServlet.i(""), e);
                    LOG.debug(DocRepostServlet$InfoServlet.i(""));
                    s.a(document, true);
                    LOG.debug(DocRepostServlet$InfoServlet.i(""));
                    s.a(document);
                }
                // q.a maps the same docType to the p that turns the DOM document into an n.
                final p afxml = q.a(docType);
                LOG.debug(DocRepostServlet$InfoServlet.i(""));
                final n afirmaDocument = afxml.a(document);
                LOG.debug(DocRepostServlet$InfoServlet.i(""), afirmaDocument);
                LOG.debug(DocRepostServlet$InfoServlet.i(""), afirmaDocument);
                // Configuration object obtained once and used for validateDocNameMask, which both
                // branches of the name check below rely on.
                final es.zensavia.transport.b.a aconf = es.zensavia.transport.b.a.b();
                final String validateDocNameMask = aconf.getString(DocRepostServlet$InfoServlet.i(""));
                // Checked for null before use because the following checks pass it to dispatch19,
                // signedDoc.b and dispatch23.
                final String tipoFichero = afirmaDocument.c();
                if (tipoFichero == null) {
                    throw new IllegalArgumentException(DocRepostServlet$InfoServlet.i(""));
                }
                // Both tests must pass: dispatch19 against a fixed string and signedDoc.b for the
                // type chosen from docType. If either fails, the message is built from
                // tipoFichero.
                if (!dispatch19(DocRepostServlet$InfoServlet.i(""), tipoFichero) || !signedDoc.b(tipoFichero)) {
                    // The message is built inside out. A StringBuilder seeded with a fixed string
                    // is combined with tipoFichero by dispatch22, then with a second fixed string
                    // by dispatch21, and finally turned into a String by dispatch20. Each later
                    // message in this method follows the same pattern.
                    throw new IllegalArgumentException(dispatch20(dispatch21(dispatch22(
                            new StringBuilder(DocRepostServlet$InfoServlet.i("")), tipoFichero),
                            DocRepostServlet$InfoServlet.i(""))));
                }
                final String nombreDoc = afirmaDocument.d();
                // The branch depends on whether the int that dispatch23 derives from tipoFichero
                // equals 10. Any other value, including larger or smaller ones, takes the else
                // branch at 142.
                if (dispatch23(tipoFichero) == 10) {
                    // In this branch nombreDoc is tested against one fixed string, and the
                    // tipoFichero check uses a reduced form of the mask.
                    if (!dispatch24(DocRepostServlet$InfoServlet.i(""), nombreDoc)) {
                        throw new IllegalArgumentException(dispatch25(dispatch26(dispatch27(
                                new StringBuilder(DocRepostServlet$InfoServlet.i("")), nombreDoc),
                                DocRepostServlet$InfoServlet.i(""))));
                    }
                    // The mask is first passed through dispatch29 with the int 2 and only then
                    // compared with tipoFichero. The else branch at 147 compares against the full
                    // mask, so the two branches can accept different values of tipoFichero for the
                    // same configuration.
                    if (!dispatch28(tipoFichero, dispatch29(validateDocNameMask, 2))) {
                        throw new IllegalArgumentException(dispatch30(dispatch31(dispatch32(dispatch33(dispatch34(
                                new StringBuilder(DocRepostServlet$InfoServlet.i("")), tipoFichero),
                                DocRepostServlet$InfoServlet.i("")), validateDocNameMask),
                                DocRepostServlet$InfoServlet.i(""))));
                    }
                } else {
                    // Same shape as the branch above, but with its own fixed string and call-site
                    // slots. Changing one branch leaves the other unaffected.
                    if (!dispatch35(DocRepostServlet$InfoServlet.i(""), nombreDoc)) {
                        throw new IllegalArgumentException(dispatch36(dispatch37(dispatch38(
                                new StringBuilder(DocRepostServlet$InfoServlet.i("")), nombreDoc),
                                DocRepostServlet$InfoServlet.i(""))));
                    }
                    // Compares tipoFichero with validateDocNameMask unchanged. The failure message
                    // includes both the value and the mask.
                    if (!dispatch39(tipoFichero, validateDocNameMask)) {
                        throw new IllegalArgumentException(dispatch40(dispatch41(dispatch42(dispatch43(dispatch44(
                                new StringBuilder(DocRepostServlet$InfoServlet.i("")), tipoFichero),
                                DocRepostServlet$InfoServlet.i("")), validateDocNameMask),
                                DocRepostServlet$InfoServlet.i(""))));
                    }
                }
                // Required before the threshold test, because dispatch45 derives an int from it.
                final String tipoDocu = afirmaDocument.e();
                if (tipoDocu == null) {
                    throw new IllegalArgumentException(DocRepostServlet$InfoServlet.i(""));
                }
                // The int from dispatch45 selects which fixed-string check applies: 255 or less
                // uses dispatch46, anything greater uses dispatch50. The boundary value 255 falls
                // on the first side.
                if (dispatch45(tipoDocu) <= 255) {
                    if (!dispatch46(DocRepostServlet$InfoServlet.i(""), tipoDocu)) {
                        throw new IllegalArgumentException(dispatch47(dispatch48(dispatch49(
                                new StringBuilder(DocRepostServlet$InfoServlet.i("")), tipoDocu),
                                DocRepostServlet$InfoServlet.i(""))));
                    }
                } else if (!dispatch50(DocRepostServlet$InfoServlet.i(""), tipoDocu)) {
                    throw new IllegalArgumentException(dispatch51(dispatch52(dispatch53(
                            new StringBuilder(DocRepostServlet$InfoServlet.i("")), tipoDocu),
                            DocRepostServlet$InfoServlet.i(""))));
                }
                // These four values are checked in a fixed order, and the first null one decides
                // which message the exception carries. None of them is passed on before all checks
                // have run.
                final String guaraInstitu = afirmaDocument.f();
                if (guaraInstitu == null) {
                    throw new IllegalArgumentException(DocRepostServlet$InfoServlet.i(""));
                }
                final String guarainfo = afirmaDocument.g();
                if (guarainfo == null) {
                    throw new IllegalArgumentException(DocRepostServlet$InfoServlet.i(""));
                }
                final String estadoCon = afirmaDocument.h();
                if (estadoCon == null) {
                    throw new IllegalArgumentException(DocRepostServlet$InfoServlet.i(""));
                }
                final String documId = afirmaDocument.a();
                if (documId == null) {
                    throw new IllegalArgumentException(DocRepostServlet$InfoServlet.i(""));
                }
                // documId is the only one of the last four values that also gets a content check,
                // not just a null check.
                if (!dispatch54(DocRepostServlet$InfoServlet.i(""), documId)) {
                    throw new IllegalArgumentException(dispatch55(dispatch56(dispatch57(
                            new StringBuilder(DocRepostServlet$InfoServlet.i("")), documId),
                            DocRepostServlet$InfoServlet.i(""))));
                }
                // Reached only after every check above has passed. The handler consumes the n
                // first, and afirmaDocument.b() runs afterwards.
                signedDoc.a(afirmaDocument);
                afirmaDocument.b();
            }
            catch (XPathException | IllegalArgumentException e2) {
                LOG.error(DocRepostServlet$InfoServlet.i(""), e2);
                // Recovery needs a parsed document, a non-null dispatch58(e2), a true result from
                // dispatch59 on dispatch60(e2) and a fixed string, and a configuration flag read
                // with true as its second argument. Here the flag's second argument is true, while
                // at 103 it is false.
                if (document != null && dispatch58(e2) != null
                        && dispatch59(dispatch60(e2), DocRepostServlet$InfoServlet.i(""))
                        && es.zensavia.transport.b.a.b().a(DocRepostServlet$InfoServlet.i(""), true)) {
                    LOG.info(DocRepostServlet$InfoServlet.i(""));
                    // Stores e2 on the request under a fixed name, so the failure stays visible to
                    // code that handles this request later even though bytes are returned.
                    req.setAttribute(DocRepostServlet$InfoServlet.i(""), e2);
                    try {
                        // The document is re-serialized by n.b and written over the stored file in
                        // UTF-8 (append is false). The same string's bytes are returned from
                        // dispatch61, so the file and the response match.
                        final String clearXml = n.b(document);
                        FileUtils.writeStringToFile(file, clearXml, StandardCharsets.UTF_8, false);
                        return (byte[]) dispatch61(clearXml, StandardCharsets.UTF_8);
                    }
                    catch (Exception e3) {
                        LOG.error(DocRepostServlet$InfoServlet.i(""), e3);
                    }
                }
                // e2 is wrapped even when it is already an IllegalArgumentException, so callers
                // find the real cause in getCause().
                throw new IllegalArgumentException(e2);
            }
            catch (ParserConfigurationException | SAXException e4) {
                LOG.error(dispatch62(dispatch63(dispatch64(new StringBuilder(DocRepostServlet$InfoServlet.i("")),
                        fileName), DocRepostServlet$InfoServlet.i(""))), e4);
                throw new IllegalArgumentException(e4);
            }
            // Normal result: the stored file is read back through the URI that dispatch65 produces
            // for it, so the bytes are whatever the upload wrote.
            return IOUtils.toByteArray(dispatch65(file));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

	/**
	 * Bootstrap for the call sites below: decodes the target class, member name and
	 * descriptor from the encoded specification with the given key and binds the handle.
	 */
	private static Object bootstrap(Object lookup, Object key, Object type, Object spec) {
		// Starts at 0 and is set to 2 at the top of the try. Any exception therefore continues
		// into a loop test that fails, so bootstrap makes exactly one attempt and otherwise ends
		// in the BootstrapMethodError at 318.
		int attempt = 0;
		while (attempt == 0) {
			MethodHandle handle;
			try {
				attempt = 2;
				int h0 = 0;
				int h1 = 0;
				int h2 = 0;
				int h3 = 0;
				// Key material: the first eight characters of key packed into four ints. A key
				// shorter than eight characters raises an index exception that ends in
				// BootstrapMethodError.
				int[] keyWords = new int[4];
				char[] keyChars;
				// key may arrive as a char[] or as a String. A failed cast to char[] throws
				// ClassCastException, which sends it to the String conversion.
				try {
					keyChars = (char[]) key;
				}
				catch (Exception notChars) {
					keyChars = ((String) key).toCharArray();
				}
				// Each int takes the odd-indexed character in its high 16 bits and the
				// even-indexed one in its low 16 bits. For example, characters 0x41 and 0x42 at
				// positions 0 and 1 give keyWords[0] = 0x00420041.
				keyWords[0] = keyChars[1] << 16 | keyChars[0];
				keyWords[1] = keyChars[3] << 16 | keyChars[2];
				keyWords[2] = keyChars[5] << 16 | keyChars[4];
				keyWords[3] = keyChars[7] << 16 | keyChars[6];
				char[] specChars;
				try {
					// A char[] spec is transformed in place, while a String is first converted by
					// toCharArray, which returns a new array, so the caller's String is left
					// unchanged.
					specChars = (char[]) spec;
				}
				catch (Exception notChars) {
					specChars = ((String) spec).toCharArray();
				}
				int length = specChars.length;
				// The four counters start at zero and carry over between blocks: at the start of
				// every eight-character block they receive 48 more mixing rounds, cycling through
				// keyWords by round % 4. Each block therefore uses a different mix, derived from
				// all earlier rounds and the key.
				for (int i = 0; i < length; i++) {
					if (i % 8 == 0) {
						for (int round = 0; round <= 47; round++) {
							h1 += h0 + (h0 << 6 ^ h0 >> 8) + (keyWords[round % 4] + round);
							h0 += h1 + (h1 << 6 ^ h1 >> 8) + (keyWords[round % 4] + round);
							h3 += h2 + (h2 << 6 ^ h2 >> 8) + (keyWords[round % 4] + round);
							h2 += h3 + (h3 << 6 ^ h3 >> 8) + (keyWords[round % 4] + round);
						}
					}
					// Positions 0 and 4 of a block use bits 16 to 31 of h0, positions 2 and 6 use
					// bits 16 to 31 of h2, and positions 1, 3, 5 and 7 use the low 16 bits of h1
					// or h3. The char cast keeps only the low 16 bits of each XOR. For example,
					// index 9 gives 9 % 8 = 1 and so uses h1.
					switch (i % 8) {
						case 0:
							specChars[i] = (char) (h0 >> 16 ^ specChars[i]);
							break;
						case 1:
							specChars[i] = (char) (h1 ^ specChars[i]);
							break;
						case 2:
							specChars[i] = (char) (h2 >> 16 ^ specChars[i]);
							break;
						case 3:
							specChars[i] = (char) (h3 ^ specChars[i]);
							break;
						case 4:
							specChars[i] = (char) (h0 >> 16 ^ specChars[i]);
							break;
						case 5:
							specChars[i] = (char) (h1 ^ specChars[i]);
							break;
						case 6:
							specChars[i] = (char) (h2 >> 16 ^ specChars[i]);
							break;
						case 7:
							specChars[i] = (char) (h3 ^ specChars[i]);
							break;
						default:
							break;
					}
				}
				// Layout of the transformed characters: char 0 is the kind and char 1 the owner
				// name length n, with the name at 2 to n+1. Char n+2 holds the member name length
				// m, with the name starting at n+3, and the descriptor fills the rest. For
				// example, n = 5 and m = 3 put the owner at 2 to 6, the name length at 7, the name
				// at 8 to 10, and the descriptor from 11.
				Class owner = Class.forName(new String(specChars, 2, specChars[1]));
				MethodHandle target;
				switch (specChars[0]) {
					// 0xB8 is the invokestatic opcode
					case '\u00b8':
						target = ((MethodHandles.Lookup) lookup)
								.findStatic(owner, new String(specChars, specChars[1] + 3, specChars[specChars[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(specChars, specChars[1] + specChars[specChars[1] + 2] + 3,
								specChars.length - (specChars[1] + specChars[specChars[1] + 2] + 3)), XmlServlet.class.getClassLoader()));
						break;
					default:
						target = ((MethodHandles.Lookup) lookup)
								.findVirtual(owner, new String(specChars, specChars[1] + 3, specChars[specChars[1] + 2]),
								MethodType.fromMethodDescriptorString(new String(specChars, specChars[1] + specChars[specChars[1] + 2] + 3,
								specChars.length - (specChars[1] + specChars[specChars[1] + 2] + 3)), XmlServlet.class.getClassLoader()));
						break;
				}
				// asType adapts the found handle to the exact type the call site requested, for
				// example a virtual target whose receiver must be accepted as Object. An
				// incompatible type throws, and that exception is caught at 313.
				handle = target.asType((MethodType) type);
			}
			catch (Exception failure) {
				continue;
			}
			// The call site is constant, so its target stays fixed once linked, and each dispatch
			// slot keeps this one object.
			return new ConstantCallSite(handle);
		}
		throw new BootstrapMethodError();
	}

	/**
	 * The cast to T is unchecked and erased, so t is thrown as is, checked or not. Declaring a
	 * RuntimeException return lets the caller write throw rethrow(...) so the compiler sees the
	 * branch end.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T) t;
	}

	// Each dispatch method links its call site once through the bootstrap and invokes its target.
	private static Object dispatch0(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null)
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType1(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		try {
			return ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 1 caches the handle for bootstrap itself, shared by every dispatch method. A
	 * ReflectiveOperationException from the lookup is first converted by failure, so the slot only
	 * ever holds a LinkageError.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null)
			try {
				linked = Linkage.keep(1, MethodHandles.lookup()
						.findStatic(XmlServlet.class, "bootstrap", methodType0()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		return (MethodHandle) linked.get();
	}

	/**
	 * Four Object parameters returning Object, matching bootstrap's declaration exactly.
	 * findStatic needs this exact match, and any difference fails with a NoSuchMethodException
	 * that failure turns into a NoSuchMethodError.
	 */
	private static MethodType methodType0() {
		Class<?>[] parameters = {Object.class, Object.class,
				Object.class, Object.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Shared by dispatch0 and dispatch61, which still link separately because they use different
	 * slots.
	 */
	private static MethodType methodType1() {
		Class<?>[] parameters = { Object.class, Object.class };
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * invokeExact needs the call's static type to match the site's type exactly. That is why the
	 * result is cast to boolean here, matching the Boolean.TYPE return of methodType2, which
	 * Linkage.site also verifies.
	 */
	private static boolean dispatch1(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null)
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType methodType2() {
		Class<?>[] parameters = {Object.class,
				Object.class};
		return MethodType.methodType(Boolean.TYPE, parameters);
	}

	/**
	 * One Object argument and a String result (methodType3), the same type used by dispatch6, 16,
	 * 18, 20 and the other single-argument string sites. Each still has its own slot and target.
	 */
	private static String dispatch2(Object p0) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null)
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType3(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType methodType3() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Shares methodType4 (Object, int) to String with dispatch4, 7 and 29, but holds slot 4.
	 * Linking one of these sites does not link the others.
	 */
	private static String dispatch3(Object p0, int p1) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null)
			try {
				linked = Linkage.keep(4,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType4(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType methodType4() {
		Class<?>[] parameters = { Object.class, Integer.TYPE };
		return MethodType.methodType(String.class, parameters);
	}

	private static String dispatch4(Object p0, int p1) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null)
			try {
				linked = Linkage.keep(5,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType4(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String dispatch5(Object p0, Object p1, Object p2) {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null)
			try {
				linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType methodType5() {
		Class<?>[] parameters = { Object.class, Object.class,
				Object.class };
		return MethodType.methodType(String.class, parameters);
	}

	private static String dispatch6(Object p0) {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null)
			try {
				linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType3(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String dispatch7(Object p0, int p1) {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null)
			try {
				linked = Linkage.keep(8,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType4(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(8, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Int-returning site in slot 9, used with a char argument that widens to int to match the
	 * Integer.TYPE parameter of methodType6.
	 */
	private static int dispatch8(Object p0, int p1) {
		Linkage linked = Linkage.cells.get(9);
		if (linked == null)
			try {
				linked = Linkage.keep(9,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType6(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(9, null, error);
			}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType methodType6() {
		Class<?>[] parameters = { Object.class, Integer.TYPE };
		return MethodType.methodType(Integer.TYPE, parameters);
	}

	private static int dispatch9(Object p0, int p1) {
		Linkage linked = Linkage.cells.get(10);
		if (linked == null)
			try {
				linked = Linkage.keep(10,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType6(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(10, null, error);
			}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static int dispatch10(Object p0, int p1) {
		Linkage linked = Linkage.cells.get(11);
		if (linked == null)
			try {
				linked = Linkage.keep(11,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType6(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(11, null, error);
			}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * A void site: invokeExact is used as a statement, which matches methodType7's Void.TYPE
	 * return. Assigning or casting its result would change the call's type and fail the exact
	 * match.
	 */
	private static void dispatch11(Object p0) {
		Linkage linked = Linkage.cells.get(12);
		if (linked == null)
			try {
				linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType7(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(12, null, error);
			}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType methodType7() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(Void.TYPE, parameters);
	}

	/**
	 * Two-argument void site in slot 13, called only while closing the stream after storing has
	 * already failed.
	 */
	private static void dispatch12(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(13);
		if (linked == null)
			try {
				linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType8(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(13, null, error);
			}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType methodType8() {
		Class<?>[] parameters = { Object.class, Object.class };
		return MethodType.methodType(Void.TYPE, parameters);
	}

	private static void dispatch13(Object p0) {
		Linkage linked = Linkage.cells.get(14);
		if (linked == null)
			try {
				linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType7(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(14, null, error);
			}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static void dispatch14(Object p0) {
		Linkage linked = Linkage.cells.get(15);
		if (linked == null)
			try {
				linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType7(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(15, null, error);
			}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Declares SAXException so the catch at 211 compiles. Linkage.pass rethrows whatever the
	 * target throws, unchanged, so the SAXException the target raises is the one that catch
	 * receives.
	 */
	private static Document dispatch15(Object p0, Object p1) throws SAXException {
		Linkage linked = Linkage.cells.get(16);
		if (linked == null)
			try {
				linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType9(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(16, null, error);
			}
		try {
			return (Document) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType methodType9() {
		Class<?>[] parameters = { Object.class, Object.class };
		return MethodType.methodType(Document.class, parameters);
	}

	private static String dispatch16(Object p0) {
		Linkage linked = Linkage.cells.get(17);
		if (linked == null)
			try {
				linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType3(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(17, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static boolean dispatch17(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(18);
		if (linked == null)
			try {
				linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(18, null, error);
			}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String dispatch18(Object p0) {
		Linkage linked = Linkage.cells.get(19);
		if (linked == null)
			try {
				linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType3(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(19, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static boolean dispatch19(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(20);
		if (linked == null)
			try {
				linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(20, null, error);
			}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String dispatch20(Object p0) {
		Linkage linked = Linkage.cells.get(21);
		if (linked == null)
			try {
				linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType3(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(21, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * StringBuilder-returning two-argument site (methodType10). Every message-building chain in
	 * the request method uses sites of this type, each with its own slot.
	 */
	private static StringBuilder dispatch21(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(22);
		if (linked == null)
			try {
				linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(22, null, error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType methodType10() {
		Class<?>[] parameters = { Object.class, Object.class };
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	private static StringBuilder dispatch22(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(23);
		if (linked == null)
			try {
				linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(23, null, error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 24, (Object) to int via methodType11. Its result decides the branch at 129.
	 */
	private static int dispatch23(Object p0) {
		Linkage linked = Linkage.cells.get(24);
		if (linked == null)
			try {
				linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType11(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(24, null, error);
			}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType methodType11() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(Integer.TYPE, parameters);
	}

	private static boolean dispatch24(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(25);
		if (linked == null)
			try {
				linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(25, null, error);
			}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String dispatch25(Object p0) {
		Linkage linked = Linkage.cells.get(26);
		if (linked == null)
			try {
				linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType3(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(26, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static StringBuilder dispatch26(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(27);
		if (linked == null)
			try {
				linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(27, null, error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static StringBuilder dispatch27(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(28);
		if (linked == null)
			try {
				linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(28, null, error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static boolean dispatch28(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(29);
		if (linked == null)
			try {
				linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(29, null, error);
			}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Called at 135 with the constant 2 to derive the reduced mask, which is compared only in the
	 * branch where dispatch23 gave 10.
	 */
	private static String dispatch29(Object p0, int p1) {
		Linkage linked = Linkage.cells.get(30);
		if (linked == null)
			try {
				linked = Linkage.keep(30,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType4(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(30, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String dispatch30(Object p0) {
		Linkage linked = Linkage.cells.get(31);
		if (linked == null)
			try {
				linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType3(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(31, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static StringBuilder dispatch31(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(32);
		if (linked == null)
			try {
				linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(32, null, error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static StringBuilder dispatch32(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(33);
		if (linked == null)
			try {
				linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(33, null, error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static StringBuilder dispatch33(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(34);
		if (linked == null)
			try {
				linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(34, null, error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static StringBuilder dispatch34(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(35);
		if (linked == null)
			try {
				linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(35, null, error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static boolean dispatch35(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(36);
		if (linked == null)
			try {
				linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(36, null, error);
			}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String dispatch36(Object p0) {
		Linkage linked = Linkage.cells.get(37);
		if (linked == null)
			try {
				linked = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType3(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(37, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static StringBuilder dispatch37(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(38);
		if (linked == null)
			try {
				linked = Linkage.keep(38, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(38, null, error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static StringBuilder dispatch38(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(39);
		if (linked == null)
			try {
				linked = Linkage.keep(39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(39, null, error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static boolean dispatch39(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(40);
		if (linked == null)
			try {
				linked = Linkage.keep(40, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(40, null, error);
			}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String dispatch40(Object p0) {
		Linkage linked = Linkage.cells.get(41);
		if (linked == null)
			try {
				linked = Linkage.keep(41, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType3(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(41, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static StringBuilder dispatch41(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(42);
		if (linked == null)
			try {
				linked = Linkage.keep(42, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(42, null, error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static StringBuilder dispatch42(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(43);
		if (linked == null)
			try {
				linked = Linkage.keep(43, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(43, null, error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static StringBuilder dispatch43(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(44);
		if (linked == null)
			try {
				linked = Linkage.keep(44, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(44, null, error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static StringBuilder dispatch44(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(45);
		if (linked == null)
			try {
				linked = Linkage.keep(45, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(45, null, error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static int dispatch45(Object p0) {
		Linkage linked = Linkage.cells.get(46);
		if (linked == null)
			try {
				linked = Linkage.keep(46, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType11(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(46, null, error);
			}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static boolean dispatch46(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(47);
		if (linked == null)
			try {
				linked = Linkage.keep(47, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(47, null, error);
			}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String dispatch47(Object p0) {
		Linkage linked = Linkage.cells.get(48);
		if (linked == null)
			try {
				linked = Linkage.keep(48, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType3(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(48, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static StringBuilder dispatch48(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(49);
		if (linked == null)
			try {
				linked = Linkage.keep(49, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(49, null, error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static StringBuilder dispatch49(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(50);
		if (linked == null)
			try {
				linked = Linkage.keep(50, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(50, null, error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static boolean dispatch50(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(51);
		if (linked == null)
			try {
				linked = Linkage.keep(51, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(51, null, error);
			}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String dispatch51(Object p0) {
		Linkage linked = Linkage.cells.get(52);
		if (linked == null)
			try {
				linked = Linkage.keep(52, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType3(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(52, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static StringBuilder dispatch52(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(53);
		if (linked == null)
			try {
				linked = Linkage.keep(53, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(53, null, error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static StringBuilder dispatch53(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(54);
		if (linked == null)
			try {
				linked = Linkage.keep(54, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(54, null, error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static boolean dispatch54(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(55);
		if (linked == null)
			try {
				linked = Linkage.keep(55, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(55, null, error);
			}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String dispatch55(Object p0) {
		Linkage linked = Linkage.cells.get(56);
		if (linked == null)
			try {
				linked = Linkage.keep(56, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType3(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(56, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static StringBuilder dispatch56(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(57);
		if (linked == null)
			try {
				linked = Linkage.keep(57, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(57, null, error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static StringBuilder dispatch57(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(58);
		if (linked == null)
			try {
				linked = Linkage.keep(58, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(58, null, error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String dispatch58(Object p0) {
		Linkage linked = Linkage.cells.get(59);
		if (linked == null)
			try {
				linked = Linkage.keep(59, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType3(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(59, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static boolean dispatch59(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(60);
		if (linked == null)
			try {
				linked = Linkage.keep(60, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(60, null, error);
			}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String dispatch60(Object p0) {
		Linkage linked = Linkage.cells.get(61);
		if (linked == null)
			try {
				linked = Linkage.keep(61, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType3(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(61, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Returns Object, which the caller casts to byte[]. The site type is the generic methodType1,
	 * so only that cast checks the actual result.
	 */
	private static Object dispatch61(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(62);
		if (linked == null)
			try {
				linked = Linkage.keep(62, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType1(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(62, null, error);
			}
		try {
			return ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String dispatch62(Object p0) {
		Linkage linked = Linkage.cells.get(63);
		if (linked == null)
			try {
				linked = Linkage.keep(63, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType3(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(63, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static StringBuilder dispatch63(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(64);
		if (linked == null)
			try {
				linked = Linkage.keep(64, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(64, null, error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static StringBuilder dispatch64(Object p0, Object p1) {
		Linkage linked = Linkage.cells.get(65);
		if (linked == null)
			try {
				linked = Linkage.keep(65, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(65, null, error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Highest slot, 66. The cells array is sized 67, so slots 0 to 66 cover every dispatch method
	 * plus slot 1 for the bootstrap handle.
	 */
	private static URI dispatch65(Object p0) {
		Linkage linked = Linkage.cells.get(66);
		if (linked == null)
			try {
				linked = Linkage.keep(66, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType12(), ""),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(66, null, error);
			}
		try {
			return (URI) ((CallSite) linked.get()).getTarget().invokeExact(p0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType methodType12() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(URI.class, parameters);
	}

	/**
	 * One cached linking result per slot. It holds either the linked value or the LinkageError
	 * that linking raised; keep is always called with one of the two null.
	 */
	private static final class Linkage {
		/**
		 * Slots are filled once and never cleared. After that first write, each call site runs
		 * without relinking, and a failed slot keeps failing.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(
				67);

		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet only installs an entry into an empty slot, and the method then returns
		 * whatever the slot holds. A thread that loses the race therefore uses the winner's entry,
		 * whether that entry is a call site or an error.
		 */
		static Linkage keep(int slot, Object value, LinkageError error) {
			cells.compareAndSet(slot, null, new Linkage(value, error));
			return cells.get(slot);
		}

		/**
		 * Throws the stored error rather than returning null, so callers never cast or invoke a
		 * missing call site.
		 */
		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * args is passed as lookup, name, type and spec, so args[2] is the requested MethodType.
		 * Errors from bootstrap pass through unchanged, and any other throwable becomes a
		 * BootstrapMethodError, which is a LinkageError and is therefore cached by the dispatch
		 * methods.
		 */
		static Object site(MethodHandle boot, Object... args) {
			try {
				Object result = boot.invokeWithArguments(args);
				// Guards against a bootstrap that returns something other than a call site. The
				// type check after it ensures the invokeExact in the caller matches the site's
				// target exactly.
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle boot, Object... args) {
			try {
				if (boot.type().parameterCount() < 2
						|| boot.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Turns a reflective lookup failure into a LinkageError suited to caching. If the
		 * exception's cause is already a LinkageError, that cause is returned directly.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();

			// Default for any other reflective failure, replaced below by the more specific error
			// for access, missing method or missing field failures. The checks are independent,
			// and the last matching one wins.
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

			// The cause is the original exception's own cause when it has one, otherwise the
			// reflective exception itself, so the underlying failure stays reachable.
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		/**
		 * Same unchecked-throw method as rethrow: the erased cast lets a dispatch method pass on
		 * any throwable from its target, checked or not, without declaring it.
		 */
		static <X extends Throwable> RuntimeException pass(Throwable x) throws X {
			throw (X) x;
		}
	}
}
