/*
 * A servlet that answers GET and POST the same way. It sets a content type and a 200 status, then
 * passes the response writer and a status object's result to printDiagnosis. It then closes or
 * finishes the writer along a path chosen by whether printing threw. Each writer step is bound on
 * first use through the shared bootstrap method, and the result is cached in its own slot of
 * Linkage.cells, so a failed binding is rethrown on every later call without binding again. Any
 * checked exception leaves writeDiagnosis unwrapped through rethrowUnchecked.
 */
package es.zensavia.http;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagnosisServlet extends HttpServlet {

    /**
     * Used only for the two XML failure cases in writeDiagnosis, each logged just before it is
     * wrapped in a ServletException.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DiagnosisServlet.class);

    /**
     * Sets the header and status before touching the writer, because a status set after the body
     * is committed would be ignored.
     */
    private static void writeDiagnosis(HttpServletResponse response) throws ServletException, IOException {
        try {
            response.setContentType(DocRepostServlet$InfoServlet.i(""));
            response.setStatus(HttpServletResponse.SC_OK);

            es.zensavia.transport.e.b connStatus = es.zensavia.transport.e.b.a();
            try {
                PrintWriter pw = response.getWriter();
                // Holds the throwable raised while printing, so the close path can tell a failed
                // body from one that ended normally.
                Throwable primary = null;
                try {
                    try {
                        printDiagnosis(pw, connStatus.a(true));
                    } catch (Throwable t) {
                        primary = t;
                        throw t;
                    }
                } catch (Throwable t) {
                    // Cierra el escritor; un error al cerrar se anade como suprimido
                    if (pw != null) {
                        if (primary != null) {
                            try {
                                // Runs on the failure path. If this step throws as well, its error
                                // is attached to the printing failure instead of replacing it.
                                closeAfterFailure(pw);
                            } catch (Throwable closeError) {
                                suppress(primary, closeError);
                            }
                        } else {
                            closeWriter(pw);
                        }
                    }
                    // Rethrows the printing failure after cleanup, so the caller sees the first
                    // error and not one raised while closing.
                    throw t;
                }
                if (pw != null) {
                    // Reached only when printing returned normally; it runs the finishing step on
                    // the writer once.
                    finishWriter(pw);
                }
            } catch (ParserConfigurationException ex) {
                LOGGER.error(DocRepostServlet$InfoServlet.i(""), ex);
                throw new ServletException(DocRepostServlet$InfoServlet.i(""), ex);
            } catch (TransformerException ex) {
                LOGGER.error(DocRepostServlet$InfoServlet.i(""), ex);
                throw new ServletException(DocRepostServlet$InfoServlet.i(""), ex);
            }
        } catch (Throwable t) {
            // Every throwable, including the ServletExceptions built above, leaves unchanged;
            // rethrowUnchecked only lets the compiler accept a checked one here.
            throw rethrowUnchecked(t);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        writeDiagnosis(response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        writeDiagnosis(response);
    }

    @Override
    public String getServletInfo() {
        return CheckBarcodeResult$AbstractServlet.f("");
    }

    /**
     * Resolves one call target. The arguments are a Lookup, a key, the expected MethodType and an
     * encoded reference; key and data may each be a char[] or a String.
     */
    private static Object bootstrap(Object lookup,Object key, Object type,Object data) {
        MethodHandle found;
        MethodHandle target;
        try {
            char[] keyChars;
            try {
                keyChars = ( char []) key;
            } catch (Exception notCharArray) {
                keyChars = ((String) key).toCharArray();
            }
            
            
            // Packs the first eight key chars into four ints, with the odd-index char in the high
            // half. For example, chars 0x0041 and 0x0042 give keyWords[0] = 0x00420041.
            int[] keyWords = new int[4]; 
            keyWords[0]=(keyChars[1]<<16|keyChars[0]); 
            keyWords[1]=(keyChars[3]<<16|keyChars[2]); 
            keyWords[2]=(keyChars[5]<<16|keyChars[4]); 
            keyWords[3]=(keyChars[7]<<16|keyChars[6]);
            
            char[] buffer;
            try {
                buffer = ( char []) data;
            } catch (Exception notCharArray) {
                buffer = ((String) data).toCharArray();
            }
            
            
            // Descifra clase, nombre y descriptor del metodo destino
            int a=0,b=0,c=0,d=0;
            
            // At the start of each block of eight chars, 48 mixing rounds advance a, b, c and d.
            // Each char is then XORed with a, c, or the high halves of b or d, chosen by its
            // position mod 8, and the char cast keeps the low 16 bits.
            for (int i = 0; i < buffer.length; i++) {
               if(i%8 == 0){
                  
                  for (int ii = 0;ii <=47; ii++ ) {
                    a+=b+(b<<6^b>>8)+(keyWords[ii%4]+ii);
                    b+=a+(a<<6^a>>8)+(keyWords[ii%4]+ii);
                    
                    c+=d+(d<<6^d>>8)+(keyWords[ii%4]+ii);
                    d+=c+(c<<6^c>>8)+(keyWords[ii%4]+ii);
                  
                  }

               }
               switch((i%8)){
                  case 0:buffer[i] = (char)((b>>16)^buffer[i]);break;
                  case 1:buffer[i] = (char)((a)^buffer[i]);break;  
                  case 2:buffer[i] = (char)((d>>16)^buffer[i]);break;
                  case 3:buffer[i] = (char)((c)^buffer[i]);break;
                  case 4:buffer[i] = (char)((b>>16)^buffer[i]);break;
                  case 5:buffer[i] = (char)((a)^buffer[i]);break;  
                  case 6:buffer[i] = (char)((d>>16)^buffer[i]);break;
                  case 7:buffer[i] = (char)((c)^buffer[i]);break;
               }
            }
            
              // Decoded layout: buffer[1] is the owner name length n, and the name starts at 2.
              // buffer[n+2] is the method name length m, and that name starts at n+3; the rest is
              // the descriptor. With n=5 and m=3, the owner is chars 2–6, the name is chars 8–10
              // and the descriptor starts at 11.
              Class<?> owner = Class.forName(new String(buffer, 2, buffer[1]));
               String name = new String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]);
               String descriptor = new String(buffer, (buffer[1] + buffer[buffer[1] + 2] + 3), buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3));
             // A kind char of 184 selects a static lookup, and any other value selects a virtual
             // lookup.
             switch (buffer[0]) { 
                 case 184: {
                     found = ((MethodHandles.Lookup) lookup).findStatic(owner, name, MethodType.fromMethodDescriptorString(descriptor, DiagnosisServlet.class.getClassLoader()));
                     break;
                 }
                 default: {
                     found = ((MethodHandles.Lookup) lookup).findVirtual(owner, name, MethodType.fromMethodDescriptorString(descriptor, DiagnosisServlet.class.getClassLoader()));
                     break;
                 }
             }
             // Adapts the handle to the exact requested type, so the later invokeExact with Object
             // arguments matches and Linkage.link's type check passes.
             target = found.asType((MethodType) type);
        } catch (Exception e) {
            // Any failure, such as a bad cast, an index out of range or an unknown class or
            // method, becomes a BootstrapMethodError with no cause.
            throw new BootstrapMethodError();
        }
        // A constant call site, so the target bound here never changes for the life of the slot.
        return new ConstantCallSite(target);
    }

    /**
     * Generic erasure turns the cast into a no-op, so the original throwable is thrown as is and
     * the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Uses slot 0 and needs a (Object,Object)void target. If two threads link at once, keep stores
     * only the first result and both use it.
     */
    private static void printDiagnosis(Object captured0,Object captured1) {
       Linkage binding = Linkage.cells.get(0);
       if(binding == null){
          try {
             binding = Linkage.keep(0, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoArgType(), ""), null);
          }catch (LinkageError linkageError){
             binding = Linkage.keep(0, null, linkageError);
          }
       }

       try {
          ((CallSite) binding.get()).getTarget().invokeExact(captured0, captured1);
       }catch(Throwable throwable){
          // Exceptions from the target pass through unchanged, including checked ones.
          throw Linkage.pass(throwable);
       }
    }

   /**
    * Slot 1 caches the handle to bootstrap that every other slot uses to link. A reflective
    * failure is stored as the matching LinkageError.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage binding = Linkage.cells.get(1);
      if (binding == null) {
         try {
            binding = Linkage.keep(1, MethodHandles.lookup().findStatic(DiagnosisServlet.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException reflectiveOperationException) {
            binding = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
         } catch (LinkageError linkageError) {
            binding = Linkage.keep(1, null, linkageError);
         }
      }

      return (MethodHandle)binding.get();
   }

    /**
     * Must match bootstrap's declared signature exactly, or findStatic fails.
     */
    private static MethodType bootstrapType(){
       Class<?>[] parameters = new Class<?>[]{Object.class, Object.class, Object.class, Object.class};
       return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Shared by the two-argument slots 0 and 3.
     */
    private static MethodType voidTwoArgType(){
              Class<?>[] parameters = new Class<?>[]{Object.class, Object.class};
              return MethodType.methodType(Void.TYPE, parameters);
           }


    /**
     * Slot 2, one-argument void target; runs only after printing has failed.
     */
    private static void closeAfterFailure(Object captured0) {
       Linkage binding = Linkage.cells.get(2);
       if(binding == null){
          try {
             binding = Linkage.keep(2, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", voidOneArgType(), ""), null);
          }catch (LinkageError linkageError){
             binding = Linkage.keep(2, null, linkageError);
          }
       }

       try {
          ((CallSite) binding.get()).getTarget().invokeExact(captured0);
       }catch(Throwable throwable){
          throw Linkage.pass(throwable);
       }
    }

    /**
     * Shared by the one-argument slots 2, 4 and 5.
     */
    private static MethodType voidOneArgType(){
              Class<?>[] parameters = new Class<?>[]{Object.class};
              return MethodType.methodType(Void.TYPE, parameters);
           }

    /**
     * Slot 3; receives the printing failure and the later close error.
     */
    private static void suppress(Object captured0, Object captured1) {
       Linkage binding = Linkage.cells.get(3);
       if(binding == null){
          try {
             binding = Linkage.keep(3, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoArgType(), ""), null);
          }catch (LinkageError linkageError){
             binding = Linkage.keep(3, null, linkageError);
          }
       }

       try {
          ((CallSite) binding.get()).getTarget().invokeExact(captured0, captured1);
       }catch(Throwable throwable){
          throw Linkage.pass(throwable);
       }
    }

    /**
     * Slot 4, one-argument void target, in the cleanup branch taken when no printing failure was
     * recorded.
     */
    private static void closeWriter(Object captured0) {
       Linkage binding = Linkage.cells.get(4);
       if(binding == null){
          try {
             binding = Linkage.keep(4, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", voidOneArgType(), ""), null);
          }catch (LinkageError linkageError){
             binding = Linkage.keep(4, null, linkageError);
          }
       }

       try {
          ((CallSite) binding.get()).getTarget().invokeExact(captured0);
       }catch(Throwable throwable){
          throw Linkage.pass(throwable);
       }
    }

    /**
     * Slot 5, one-argument void target; runs after a normal print.
     */
    private static void finishWriter(Object captured0) {
       Linkage binding = Linkage.cells.get(5);
       if(binding == null){
          try {
             binding = Linkage.keep(5, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", voidOneArgType(), ""), null);
          }catch (LinkageError linkageError){
             binding = Linkage.keep(5, null, linkageError);
          }
       }

       try {
          ((CallSite) binding.get()).getTarget().invokeExact(captured0);
       }catch(Throwable throwable){
          throw Linkage.pass(throwable);
       }
    }


    /**
     * A cached binding result that holds either a value or the LinkageError that linking raised,
     * never both as set by the callers here.
     */
    private final static class Linkage {
       /**
        * Slots 0 and 2 to 5 hold call sites, and slot 1 holds the bootstrap handle.
        */
       static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
       final Object value;
       final LinkageError error;

       Linkage(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
       }

       /**
        * The first stored result wins, and a racing thread's result is dropped in favour of the
        * one already stored.
        */
       static Linkage keep(int cell, Object value, LinkageError error) {
          cells.compareAndSet(cell, null, new Linkage(value, error));
          return cells.get(cell);
       }

       Object get() {
          if (this.error != null) {
             throw this.error;
          } else {
             return this.value;
          }
       }

       /**
        * The arguments are (lookup, name, type, data), so arguments[2] is the expected MethodType.
        * Errors pass through, and any other throwable is wrapped in a BootstrapMethodError.
        */
       static Object link(MethodHandle bootstrap, Object... arguments) {
          try {
             Object made = bootstrap.invokeWithArguments(arguments);
             if (!(made instanceof CallSite)) {
                throw new ClassCastException();
             } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                throw new WrongMethodTypeException();
             } else {
                return made;
             }
          } catch (Error error) {
             throw error;
          } catch (Throwable thrown) {
             throw new BootstrapMethodError(thrown);
          }
       }

       static Object constant(MethodHandle bootstrap, Object... arguments) {
          try {
             // Requires a bootstrap handle with at least two parameters whose first is a Lookup.
             if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
             } else {
                // The identity handle for the class in arguments[2] makes the bootstrap result fit
                // that type, and a mismatch ends as a wrapped ClassCastException.
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
             }
          } catch (Error error) {
             throw error;
          } catch (Throwable thrown) {
             throw new BootstrapMethodError(thrown);
          }
       }

       /**
        * A cause that is already a LinkageError is returned as is. Otherwise the exception type
        * picks IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and
        * IncompatibleClassChangeError for anything else.
        */
       static LinkageError failure(ReflectiveOperationException thrown) {
          if (thrown.getCause() instanceof LinkageError) {
             return (LinkageError) thrown.getCause();
          }
          LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
          if (thrown instanceof IllegalAccessException) {
             error = new IllegalAccessError(thrown.getMessage());
          } else if (thrown instanceof NoSuchMethodException) {
             error = new NoSuchMethodError(thrown.getMessage());
          } else if (thrown instanceof NoSuchFieldException) {
             error = new NoSuchFieldError(thrown.getMessage());
          }

          // The cause is the underlying cause if there is one, otherwise the reflective exception
          // itself.
          error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
          return error;
       }

       /**
        * Works like rethrowUnchecked and lets the linked-call helpers throw checked exceptions
        * without declaring them.
        */
       @SuppressWarnings("unchecked")
       static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
          throw (T) thrown;
       }
    }
}
