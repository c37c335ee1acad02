/*
 * Serves AJAX requests for GET and POST alike, choosing an action from the request path info: two
 * paged listings serialized as JSON with a total count, and a guarded action that checks the
 * session and the user's role before calling into the object returned by j_2.a().f(). Every path
 * test, boxing, number formatting and write to the response goes through private static helpers
 * that each link one call site on first use through the bootstrap method. Those helpers cache the
 * call site, or the LinkageError from failing to build it, in one slot each of the shared
 * Linkage.cells array, so linking happens at most once per slot and the outcome is fixed from then
 * on.
 */
package es.zensavia.http;

import es.zensavia.transport.g;
import es.zensavia.transport.h.e;
import es.zensavia.transport.h.m;
import es.zensavia.transport.h_2;
import es.zensavia.transport.i;
import es.zensavia.transport.j_2;
import es.zensavia.transport.p;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

// EVENTOS AJAX
public class TableXHRHandlerServlet extends HttpServlet {

   /**
    * Maneja la peticion
    */
   private void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

      // Response metadata is set before anything is written, since headers added after the writer
      // has flushed output would be ignored; the date header is given 0 milliseconds, and all
      // names and values come from CheckBarcodeResult$AbstractServlet.f.
      response.setContentType(CheckBarcodeResult$AbstractServlet.f(""));
      response.setCharacterEncoding(CheckBarcodeResult$AbstractServlet.f(""));
      response.setHeader(CheckBarcodeResult$AbstractServlet.f(""), CheckBarcodeResult$AbstractServlet.f(""));
      response.setHeader(CheckBarcodeResult$AbstractServlet.f(""), CheckBarcodeResult$AbstractServlet.f(""));
      response.setDateHeader(CheckBarcodeResult$AbstractServlet.f(""), 0L);

      // inicio and avanzar are passed unchanged to both listing calls; getParameter yields null
      // for an absent parameter, so those calls receive null in that case.
      String pathInfo = request.getPathInfo();
      String inicio = request.getParameter(CheckBarcodeResult$AbstractServlet.f(""));
      String avanzar = request.getParameter(CheckBarcodeResult$AbstractServlet.f(""));

      // A null path info means no extra path followed the servlet mapping; the request is
      // redirected and the method returns before the writer is opened, so no body is produced.
      if (pathInfo == null) {
         response.sendRedirect(CheckBarcodeResult$AbstractServlet.f(""));
         return;
      }

      // Try-with-resources closes the writer after every branch, including the error branch below,
      // so nothing can write to it after process returns.
      try (PrintWriter out = response.getWriter()) {
         // Only Exception is caught here; an Error, such as a cached LinkageError rethrown by a
         // helper, propagates out of process after the writer is closed.
         try {

            // The first branch runs when the bootstrapped (Object, Object) to boolean test returns
            // true for the path info and the text from f; branches are tried in order, so the
            // first true test wins.
            if (matches0(pathInfo, CheckBarcodeResult$AbstractServlet.f(""))) {

               // obtenemos los registros y el total
               g files = j_2.a().d();
               // The same seven Integer values are passed to the listing call and, at the next
               // statement, to the count call, so both receive identical criteria; each value is
               // boxed through its own bootstrapped helper rather than by autoboxing.
               List<e> list = files.a(inicio, avanzar, new Integer[] { boxInt1(0), boxInt2(18), boxInt3(14), boxInt4(8),
                     boxInt5(1), boxInt6(100), boxInt7(108) });
               // total is obtained by a separate call from the list, so it can exceed list.size()
               // when inicio and avanzar select only part of the records.
               int total = files.g(new Integer[] { boxInt8(0), boxInt9(18), boxInt10(14), boxInt11(8), boxInt12(1),
                     boxInt13(100), boxInt14(108) });

               // generamos un objeto JSON
               JSONObject result = new JSONObject();

               // agregamos el total
               result.put(CheckBarcodeResult$AbstractServlet.f(""), boxInt15(total));

               // agregamos los campos
               JSONArray tableArray = new JSONArray();
               // An empty list still yields a valid response with an empty array next to the
               // total.
               for (e file : list) {
                  // A LinkedHashMap keeps insertion order, so each serialized row lists its five
                  // keys in the order of the put calls below.
                  Map<String, Object> table = new LinkedHashMap<String, Object>();
                  // The long from b() and the int from c() are turned into strings by the
                  // bootstrapped formatters, so those two fields appear as JSON strings, while
                  // e(), a() and d() are stored as returned.
                  table.put(CheckBarcodeResult$AbstractServlet.f(""), formatLong16(file.b()));
                  table.put(CheckBarcodeResult$AbstractServlet.f(""), file.e());
                  table.put(CheckBarcodeResult$AbstractServlet.f(""), formatInt17(file.c()));
                  table.put(CheckBarcodeResult$AbstractServlet.f(""), file.a());
                  table.put(CheckBarcodeResult$AbstractServlet.f(""), file.d());
                  tableArray.add(table);
               }
               // The result object ends up with two entries, the boxed total and the row array,
               // and is written as a single JSON string by write18.
               result.put(CheckBarcodeResult$AbstractServlet.f(""), tableArray);

               // imprimimos la respuesta
               write18(out, result.toJSONString());
            }
            else if (matches19(pathInfo, CheckBarcodeResult$AbstractServlet.f(""))) {

               // obtenemos los registros y el total
               p documents = j_2.a().e();
               // Four criteria values are used here instead of seven; the same four go to the
               // count call so list and total receive identical criteria, and toJson builds the
               // JSON body.
               List<m> list = documents.a(inicio, avanzar,
                     new Integer[] { boxInt21(0), boxInt22(8), boxInt23(2), boxInt24(12) });
               int total = documents.d(new Integer[] { boxInt25(0), boxInt26(8), boxInt27(2), boxInt28(12) });

               // devolvemos resultados codificados en JSON
               write20(out, toJson(list, total));
            }
            else if (matches29(pathInfo, CheckBarcodeResult$AbstractServlet.f(""))) {

               // This branch replaces the content type set at the start, before any output is
               // written, so the new value takes effect.
               response.setContentType(CheckBarcodeResult$AbstractServlet.f(""));

               // user comes from a static accessor and session from the object returned by
               // j_2.a(); the checks below read both, and user.c() is called on two of the three
               // outcomes.
               es.zensavia.transport.a.b user = es.zensavia.transport.a.b.a();
               h_2 session = j_2.a().i();

               // verificamos usuario conectado
               if (!check30(session.a(CheckBarcodeResult$AbstractServlet.f("")))) {
                  session.a(CheckBarcodeResult$AbstractServlet.f(""), CheckBarcodeResult$AbstractServlet.f(""));
                  user.c();
                  emit31(out, CheckBarcodeResult$AbstractServlet.f(""));
               }
               else {
                  // allowed is computed once and, when true, overrides both the role check and the
                  // permission check below.
                  boolean allowed = es.zensavia.transport.a.b.a(true);
                  // verificamos usuario administrador
                  if (user.f() != es.zensavia.transport.a.e.d && !allowed) {
                     emit32(out, CheckBarcodeResult$AbstractServlet.f(""));
                  }
                  else {
                     // The object from j_2.a().f() is used twice: first to read a long for a key
                     // from f, then to carry out the action.
                     i sync = j_2.a().f();
                     // verificamos si tiene permiso
                     if (sync.a(CheckBarcodeResult$AbstractServlet.f("")) == 0L && !allowed) {
                        emit33(out, CheckBarcodeResult$AbstractServlet.f(""));
                     }
                     else {
                        // sincronizamos
                        sync.a(0L, CheckBarcodeResult$AbstractServlet.f(""));
                        // user.c() runs only after sync.a(0L, ...) returns normally; if that call
                        // throws, the catch below answers with status 500 and this step is
                        // skipped.
                        user.c();

                        // mensaje de confirmacion
                        emit34(out, CheckBarcodeResult$AbstractServlet.f(""));
                     }
                  }
               }
            }
            else {
               // Any path info not accepted by the three tests gets status 404 and a message from
               // emit35.
               response.setStatus(HttpServletResponse.SC_NOT_FOUND);
               emit35(out, CheckBarcodeResult$AbstractServlet.f(""));
            }

         } catch (Exception err) {
            // Status 500 is set and a message written for any Exception thrown inside the
            // branches, including one rethrown by a linked call site.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            emit36(out, CheckBarcodeResult$AbstractServlet.f(""));
         }
      }
   }

   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      // GET is handled exactly like POST, so both verbs reach the same three actions.
      process(request, response);
   }

   @Override
   protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      process(request, response);
   }

   @Override
   public String getServletInfo() {
      // The description text is produced by CheckBarcodeResult$AbstractServlet.f at each call.
      return CheckBarcodeResult$AbstractServlet.f("");
   }

   /**
    * Convierte la lista y el total a una cadena JSON
    */
   private static String toJson(List<m> list, int total) {
      // generamos un objeto JSON
      JSONObject result = new JSONObject();

      // agregamos el total
      result.put(CheckBarcodeResult$AbstractServlet.f(""), boxInt41(total));

      // agregamos los campos
      JSONArray tableArray = new JSONArray();
      // Each element becomes a six-entry ordered map; c() and d() are formatted as strings by the
      // bootstrapped formatters, and the other four values are stored as returned, so an empty
      // list gives an empty array next to the total.
      for (m promocion : list) {
         Map<String, Object> table = new LinkedHashMap<String, Object>();
         table.put(CheckBarcodeResult$AbstractServlet.f(""), formatLong42(promocion.c()));
         table.put(CheckBarcodeResult$AbstractServlet.f(""), promocion.f());
         table.put(CheckBarcodeResult$AbstractServlet.f(""), formatInt43(promocion.d()));
         table.put(CheckBarcodeResult$AbstractServlet.f(""), promocion.a());
         table.put(CheckBarcodeResult$AbstractServlet.f(""), promocion.e());
         table.put(CheckBarcodeResult$AbstractServlet.f(""), promocion.b());
         tableArray.add(table);
      }
      result.put(CheckBarcodeResult$AbstractServlet.f(""), tableArray);

      return result.toJSONString();
   }

   /**
    * Bootstrap de las llamadas dinamicas: descifra con la clave tomada del nombre
    * la clase, el nombre y el descriptor del metodo destino.
    */
   private static Object bootstrap(Object lookup, Object name, Object type, Object args) {
      // real ends up as a handle adapted to the call site's requested type and is wrapped in a
      // ConstantCallSite, whose target can never be changed afterwards.
      MethodHandle real;
      try {
         // The method name provides the key: it must be at least eight characters long, and each
         // key word packs two chars with the odd-indexed char in the high 16 bits, so chars x0 and
         // x1 give key[0] = x1 << 16 | x0.
         char[] keyChars = name instanceof char[] ? (char[]) name : ((String) name).toCharArray();
         int[] key = new int[4];
         key[0] = keyChars[1] << 16 | keyChars[0];
         key[1] = keyChars[3] << 16 | keyChars[2];
         key[2] = keyChars[5] << 16 | keyChars[4];
         key[3] = keyChars[7] << 16 | keyChars[6];
         // The extra argument is a char array or String whose chars are transformed in place by
         // the keystream below; when a String is passed, toCharArray gives a fresh array and the
         // String itself is left as it was.
         char[] op = args instanceof char[] ? (char[]) args : ((String) args).toCharArray();
         int a = 0, b = 0, c = 0, d = 0;
         // The four state words a, b, c and d start at zero and carry over from block to block, so
         // a char's value depends on its position and on every mixing round before it.
         for (int p = 0; p < op.length; p++) {
            if ((p % 8) == 0) {
               // Before each block of eight chars, 48 rounds mix the state, adding key[k % 4] + k
               // each round, so the block at positions 8 to 15 sees the state left by 96 rounds.
               for (int k = 0; k < 48; k++) {
                  int s = key[k % 4] + k;
                  b += a + ((a << 6) ^ (a >> 8)) + s;
                  a += b + ((b << 6) ^ (b >> 8)) + s;
                  d += c + ((c << 6) ^ (c >> 8)) + s;
                  c += d + ((d << 6) ^ (d >> 8)) + s;
               }
            }
            // Positions 0 and 4 of a block use the high 16 bits of a, positions 2 and 6 the high
            // 16 bits of c, and the odd positions the low 16 bits of b or d, because the cast to
            // char keeps only the low 16 bits of the result.
            switch (p % 8) {
            case 0:
               op[p] = (char) (op[p] ^ (a >> 16));
               break;
            case 1:
               op[p] = (char) (op[p] ^ b);
               break;
            case 2:
               op[p] = (char) (op[p] ^ (c >> 16));
               break;
            case 3:
               op[p] = (char) (op[p] ^ d);
               break;
            case 4:
               op[p] = (char) (op[p] ^ (a >> 16));
               break;
            case 5:
               op[p] = (char) (op[p] ^ b);
               break;
            case 6:
               op[p] = (char) (op[p] ^ (c >> 16));
               break;
            case 7:
               op[p] = (char) (op[p] ^ d);
               break;
            }
         }
         // The transformed chars are read as a layout: op[0] picks the lookup kind, op[1] is the
         // length of the class name that follows, then a length char and the method name, then the
         // descriptor up to the end; for example with op[1] = 3 the class name is op[2] to op[4]
         // and s becomes 5.
         int s = 1;
         Class<?> owner = Class.forName(new String(op, s + 1, op[s]));
         s += 1 + op[s];
         String mn = new String(op, s + 1, op[s]);
         s += 1 + op[s];
         // The descriptor is resolved with this class's loader, so every type it names must be
         // visible to that loader.
         MethodType mt = MethodType.fromMethodDescriptorString(new String(op, s, op.length - s),
               TableXHRHandlerServlet.class.getClassLoader());
         // Only the value 0xB8 selects findStatic; any other value in op[0] leads to findVirtual,
         // whose handle takes the receiver as its first parameter.
         switch (op[0]) {
         case (char) 0xB8:
            real = ((MethodHandles.Lookup) lookup).findStatic(owner, mn, mt);
            break;
         default:
            real = ((MethodHandles.Lookup) lookup).findVirtual(owner, mn, mt);
            break;
         }
         // asType adapts the found handle to the exact call site type, for example boxing or
         // casting between Object and the real parameter types, and throws if no such adaptation
         // exists.
         real = real.asType((MethodType) type);
      } catch (Exception e) {
         // Any failure during key reading, decoding, class loading, lookup or adaptation surfaces
         // as a BootstrapMethodError.
         throw new BootstrapMethodError();
      }
      return new ConstantCallSite(real);

   }
   /**
    * Every helper below follows this pattern: read its own slot, build the call site through
    * Linkage.site on first use, cache either the site or the LinkageError, then call the target
    * with invokeExact; the cast to boolean and the two Object parameters must match type1 exactly,
    * or invokeExact throws WrongMethodTypeException.
    */
   private static boolean matches0(Object a, Object b) { Linkage l = Linkage.cells.get(0); if (l == null) { try { l = Linkage.keep(0, Linkage.site(handle0(), MethodHandles.lookup(), "", type1(), ""), null); } catch (LinkageError e) { l = Linkage.keep(0, null, e); } } try { return (boolean) ((CallSite) l.get()).getTarget().invokeExact(a, b); } catch (Throwable t) { throw Linkage.pass(t); } }
   /**
    * The handle to bootstrap is cached in slot 1 and shared by every helper; a reflective failure
    * is converted into a LinkageError by Linkage.failure and cached, so each later call rethrows
    * it.
    */
   private static MethodHandle handle0() { Linkage l = Linkage.cells.get(1); if (l == null) { try { l = Linkage.keep(1, MethodHandles.lookup().findStatic(TableXHRHandlerServlet.class, "bootstrap", type0()), null); } catch (ReflectiveOperationException e) { l = Linkage.keep(1, null, Linkage.failure(e)); } catch (LinkageError e) { l = Linkage.keep(1, null, e); } } return (MethodHandle) l.get(); }
   /**
    * This type matches bootstrap's four Object parameters and Object result, as findStatic
    * requires.
    */
   private static MethodType type0() { Class<?>[] p = new Class<?>[] { Object.class, Object.class, Object.class, Object.class }; return MethodType.methodType(Object.class, p); }
   /**
    * This type is the call site type for the three path tests, two Object arguments to a primitive
    * boolean.
    */
   private static MethodType type1() { Class<?>[] p = new Class<?>[] { Object.class, Object.class }; return MethodType.methodType(boolean.class, p); }
   /**
    * A failure to link is stored in slot 2 so that every later call of this helper rethrows the
    * same LinkageError without linking again.
    */
   private static Integer boxInt1(int a) { Linkage l = Linkage.cells.get(2); if (l == null) { try { l = Linkage.keep(2, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(2, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   /**
    * int to Integer is the type shared by every boxInt helper, each of which still owns a separate
    * slot and call site.
    */
   private static MethodType type2() { Class<?>[] p = new Class<?>[] { int.class }; return MethodType.methodType(Integer.class, p); }
   private static Integer boxInt2(int a) { Linkage l = Linkage.cells.get(3); if (l == null) { try { l = Linkage.keep(3, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(3, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static Integer boxInt3(int a) { Linkage l = Linkage.cells.get(4); if (l == null) { try { l = Linkage.keep(4, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(4, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static Integer boxInt4(int a) { Linkage l = Linkage.cells.get(5); if (l == null) { try { l = Linkage.keep(5, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(5, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static Integer boxInt5(int a) { Linkage l = Linkage.cells.get(6); if (l == null) { try { l = Linkage.keep(6, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(6, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static Integer boxInt6(int a) { Linkage l = Linkage.cells.get(7); if (l == null) { try { l = Linkage.keep(7, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(7, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static Integer boxInt7(int a) { Linkage l = Linkage.cells.get(8); if (l == null) { try { l = Linkage.keep(8, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(8, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static Integer boxInt8(int a) { Linkage l = Linkage.cells.get(9); if (l == null) { try { l = Linkage.keep(9, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(9, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static Integer boxInt9(int a) { Linkage l = Linkage.cells.get(10); if (l == null) { try { l = Linkage.keep(10, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(10, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static Integer boxInt10(int a) { Linkage l = Linkage.cells.get(11); if (l == null) { try { l = Linkage.keep(11, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(11, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static Integer boxInt11(int a) { Linkage l = Linkage.cells.get(12); if (l == null) { try { l = Linkage.keep(12, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(12, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static Integer boxInt12(int a) { Linkage l = Linkage.cells.get(13); if (l == null) { try { l = Linkage.keep(13, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(13, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static Integer boxInt13(int a) { Linkage l = Linkage.cells.get(14); if (l == null) { try { l = Linkage.keep(14, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(14, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static Integer boxInt14(int a) { Linkage l = Linkage.cells.get(15); if (l == null) { try { l = Linkage.keep(15, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(15, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static Integer boxInt15(int a) { Linkage l = Linkage.cells.get(16); if (l == null) { try { l = Linkage.keep(16, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(16, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   /**
    * Slot 17 holds the long to String site used for the first field of every row in the first
    * listing.
    */
   private static String formatLong16(long a) { Linkage l = Linkage.cells.get(17); if (l == null) { try { l = Linkage.keep(17, Linkage.site(handle0(), MethodHandles.lookup(), "", type3(), ""), null); } catch (LinkageError e) { l = Linkage.keep(17, null, e); } } try { return (String) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static MethodType type3() { Class<?>[] p = new Class<?>[] { long.class }; return MethodType.methodType(String.class, p); }
   /**
    * This helper and formatInt43 share type4 but use separate slots, so each is linked once on its
    * own.
    */
   private static String formatInt17(int a) { Linkage l = Linkage.cells.get(18); if (l == null) { try { l = Linkage.keep(18, Linkage.site(handle0(), MethodHandles.lookup(), "", type4(), ""), null); } catch (LinkageError e) { l = Linkage.keep(18, null, e); } } try { return (String) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static MethodType type4() { Class<?>[] p = new Class<?>[] { int.class }; return MethodType.methodType(String.class, p); }
   /**
    * Void targets are invoked without a cast, so their symbolic return type is void, matching
    * type5.
    */
   private static void write18(Object a, Object b) { Linkage l = Linkage.cells.get(19); if (l == null) { try { l = Linkage.keep(19, Linkage.site(handle0(), MethodHandles.lookup(), "", type5(), ""), null); } catch (LinkageError e) { l = Linkage.keep(19, null, e); } } try { ((CallSite) l.get()).getTarget().invokeExact(a, b); } catch (Throwable t) { throw Linkage.pass(t); } }
   /**
    * type5 serves the two write helpers and all emit helpers, each of which takes the writer and a
    * text as plain Objects.
    */
   private static MethodType type5() { Class<?>[] p = new Class<?>[] { Object.class, Object.class }; return MethodType.methodType(void.class, p); }
   private static boolean matches19(Object a, Object b) { Linkage l = Linkage.cells.get(20); if (l == null) { try { l = Linkage.keep(20, Linkage.site(handle0(), MethodHandles.lookup(), "", type1(), ""), null); } catch (LinkageError e) { l = Linkage.keep(20, null, e); } } try { return (boolean) ((CallSite) l.get()).getTarget().invokeExact(a, b); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static void write20(Object a, Object b) { Linkage l = Linkage.cells.get(21); if (l == null) { try { l = Linkage.keep(21, Linkage.site(handle0(), MethodHandles.lookup(), "", type5(), ""), null); } catch (LinkageError e) { l = Linkage.keep(21, null, e); } } try { ((CallSite) l.get()).getTarget().invokeExact(a, b); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static Integer boxInt21(int a) { Linkage l = Linkage.cells.get(22); if (l == null) { try { l = Linkage.keep(22, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(22, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static Integer boxInt22(int a) { Linkage l = Linkage.cells.get(23); if (l == null) { try { l = Linkage.keep(23, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(23, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static Integer boxInt23(int a) { Linkage l = Linkage.cells.get(24); if (l == null) { try { l = Linkage.keep(24, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(24, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static Integer boxInt24(int a) { Linkage l = Linkage.cells.get(25); if (l == null) { try { l = Linkage.keep(25, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(25, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static Integer boxInt25(int a) { Linkage l = Linkage.cells.get(26); if (l == null) { try { l = Linkage.keep(26, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(26, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static Integer boxInt26(int a) { Linkage l = Linkage.cells.get(27); if (l == null) { try { l = Linkage.keep(27, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(27, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static Integer boxInt27(int a) { Linkage l = Linkage.cells.get(28); if (l == null) { try { l = Linkage.keep(28, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(28, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static Integer boxInt28(int a) { Linkage l = Linkage.cells.get(29); if (l == null) { try { l = Linkage.keep(29, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(29, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static boolean matches29(Object a, Object b) { Linkage l = Linkage.cells.get(30); if (l == null) { try { l = Linkage.keep(30, Linkage.site(handle0(), MethodHandles.lookup(), "", type1(), ""), null); } catch (LinkageError e) { l = Linkage.keep(30, null, e); } } try { return (boolean) ((CallSite) l.get()).getTarget().invokeExact(a, b); } catch (Throwable t) { throw Linkage.pass(t); } }
   /**
    * check30 uses type6, a single Object to boolean, and its result alone decides whether the
    * session branch at the top of the third action runs.
    */
   private static boolean check30(Object a) { Linkage l = Linkage.cells.get(31); if (l == null) { try { l = Linkage.keep(31, Linkage.site(handle0(), MethodHandles.lookup(), "", type6(), ""), null); } catch (LinkageError e) { l = Linkage.keep(31, null, e); } } try { return (boolean) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static MethodType type6() { Class<?>[] p = new Class<?>[] { Object.class }; return MethodType.methodType(boolean.class, p); }
   /**
    * The emit helpers differ only in their slot, 32 to 37, so each links its own call site
    * independently.
    */
   private static void emit31(Object a, Object b) { Linkage l = Linkage.cells.get(32); if (l == null) { try { l = Linkage.keep(32, Linkage.site(handle0(), MethodHandles.lookup(), "", type5(), ""), null); } catch (LinkageError e) { l = Linkage.keep(32, null, e); } } try { ((CallSite) l.get()).getTarget().invokeExact(a, b); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static void emit32(Object a, Object b) { Linkage l = Linkage.cells.get(33); if (l == null) { try { l = Linkage.keep(33, Linkage.site(handle0(), MethodHandles.lookup(), "", type5(), ""), null); } catch (LinkageError e) { l = Linkage.keep(33, null, e); } } try { ((CallSite) l.get()).getTarget().invokeExact(a, b); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static void emit33(Object a, Object b) { Linkage l = Linkage.cells.get(34); if (l == null) { try { l = Linkage.keep(34, Linkage.site(handle0(), MethodHandles.lookup(), "", type5(), ""), null); } catch (LinkageError e) { l = Linkage.keep(34, null, e); } } try { ((CallSite) l.get()).getTarget().invokeExact(a, b); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static void emit34(Object a, Object b) { Linkage l = Linkage.cells.get(35); if (l == null) { try { l = Linkage.keep(35, Linkage.site(handle0(), MethodHandles.lookup(), "", type5(), ""), null); } catch (LinkageError e) { l = Linkage.keep(35, null, e); } } try { ((CallSite) l.get()).getTarget().invokeExact(a, b); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static void emit35(Object a, Object b) { Linkage l = Linkage.cells.get(36); if (l == null) { try { l = Linkage.keep(36, Linkage.site(handle0(), MethodHandles.lookup(), "", type5(), ""), null); } catch (LinkageError e) { l = Linkage.keep(36, null, e); } } try { ((CallSite) l.get()).getTarget().invokeExact(a, b); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static void emit36(Object a, Object b) { Linkage l = Linkage.cells.get(37); if (l == null) { try { l = Linkage.keep(37, Linkage.site(handle0(), MethodHandles.lookup(), "", type5(), ""), null); } catch (LinkageError e) { l = Linkage.keep(37, null, e); } } try { ((CallSite) l.get()).getTarget().invokeExact(a, b); } catch (Throwable t) { throw Linkage.pass(t); } }
   /**
    * The toJson helpers use slots 42 to 44, so the array of 45 cells reaches slot 44 as its
    * highest index.
    */
   private static Integer boxInt41(int a) { Linkage l = Linkage.cells.get(42); if (l == null) { try { l = Linkage.keep(42, Linkage.site(handle0(), MethodHandles.lookup(), "", type2(), ""), null); } catch (LinkageError e) { l = Linkage.keep(42, null, e); } } try { return (Integer) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static String formatLong42(long a) { Linkage l = Linkage.cells.get(43); if (l == null) { try { l = Linkage.keep(43, Linkage.site(handle0(), MethodHandles.lookup(), "", type3(), ""), null); } catch (LinkageError e) { l = Linkage.keep(43, null, e); } } try { return (String) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }
   private static String formatInt43(int a) { Linkage l = Linkage.cells.get(44); if (l == null) { try { l = Linkage.keep(44, Linkage.site(handle0(), MethodHandles.lookup(), "", type4(), ""), null); } catch (LinkageError e) { l = Linkage.keep(44, null, e); } } try { return (String) ((CallSite) l.get()).getTarget().invokeExact(a); } catch (Throwable t) { throw Linkage.pass(t); } }

   private static final class Linkage {

         /**
          * One cell per linked call site or handle; an empty cell means not yet linked, and once
          * filled a cell never changes.
          */
         static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(45);

         /**
          * Exactly one of value and error is normally set; value holds a CallSite or MethodHandle
          * depending on the slot.
          */
         final Object value;
         final LinkageError error;

         Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
         }

         static Linkage keep(int i, Object value, LinkageError error) {
            // compareAndSet lets only the first result stored in a slot win when threads race, and
            // reading the cell back makes every racer use that stored result even when its own
            // attempt differed.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
         }

         Object get() {
            // A stored error is rethrown on every access, so a slot that failed to link keeps
            // failing for the life of the class.
            if (error != null) {
               throw error;
            }
            return value;
         }

         /*
          * Invokes the bootstrap method and checks that it returned a call site
          * whose target has the requested type.
          */
         static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
               // invokeWithArguments passes the lookup, name, type and extra argument to
               // bootstrap, which takes them as four Objects.
               Object site = bootstrap.invokeWithArguments(arguments);
               if (!(site instanceof CallSite)) {
                  throw new ClassCastException();
               }
               // arguments[2] is the requested MethodType; a site whose target type differs is
               // refused, so the invokeExact calls in the helpers always meet the exact type they
               // expect.
               if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               }
               return site;
            } catch (Error e) {
               throw e;
            } catch (Throwable t) {
               throw new BootstrapMethodError(t);
            }
         }

         /*
          * Invokes a bootstrap method that takes a lookup and converts its
          * result to the requested constant type.
          */
         static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
               // The bootstrap must take at least two parameters, the first being a Lookup,
               // otherwise it is refused before being invoked.
               if (bootstrap.type().parameterCount() < 2
                     || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                  throw new BootstrapMethodError();
               }
               // Passing the result through an identity handle for the class in arguments[2]
               // converts or checks it against that type, raising an error when the value does not
               // fit.
               return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
               throw e;
            } catch (Throwable t) {
               throw new BootstrapMethodError(t);
            }
         }

         static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError already present as the cause is returned as it is, and no new error
            // is created for it.
            if (e.getCause() instanceof LinkageError) {
               return (LinkageError) e.getCause();
            }
            // The LinkageError subtype follows the exception type: IllegalAccessError for access
            // failures, NoSuchMethodError or NoSuchFieldError for missing members, and
            // IncompatibleClassChangeError otherwise.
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
            // The cause is set to the original cause when one exists, otherwise to the exception
            // itself, so the full trace stays reachable.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
         }

         @SuppressWarnings("unchecked")
         static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The unchecked cast to the type parameter disappears after erasure, so any Throwable,
            // checked ones included, is rethrown unchanged; the method never returns, and its
            // RuntimeException return type only lets callers write throw pass(t).
            throw (T) t;
         }
   }

}
