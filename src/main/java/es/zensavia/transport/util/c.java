/*
 * Builds the JSON text that servlets send back, each one a flat object of strings serialised with
 * json-simple. The three overloads differ only in argument count: two strings give codigo and
 * mensaje, one gives error, and five give a receipt.
 */
package es.zensavia.transport.util;

import org.json.simple.JSONObject;

/**
 * Respuestas JSON de los servlets.
 */
public final class c {

    private c() {
    }

    /**
     * Una respuesta con su codigo y su mensaje.
     */
    @SuppressWarnings("unchecked")
    public static String a(String codigo, String mensaje) {
        // JSONObject is a HashMap, so the key order in the output is not fixed, and null values
        // are written as JSON null.
        JSONObject respuesta = new JSONObject();
        respuesta.put("codigo", codigo);
        respuesta.put("mensaje", mensaje);
        return respuesta.toJSONString();
    }

    /**
     * Una respuesta de error.
     */
    @SuppressWarnings("unchecked")
    public static String a(String mensaje) {
        JSONObject respuesta = new JSONObject();
        respuesta.put("error", mensaje);
        return respuesta.toJSONString();
    }

    /**
     * Un recibo.
     */
    @SuppressWarnings("unchecked")
    public static String a(String clave, String concepto, String importe, String modo, String fecha) {
        // Only the five given fields go out; nombre and codigo of the receipt are not part of this
        // object.
        JSONObject recibo = new JSONObject();
        recibo.put("clave", clave);
        recibo.put("concepto", concepto);
        recibo.put("importe", importe);
        recibo.put("modo", modo);
        recibo.put("fecha", fecha);
        return recibo.toJSONString();
    }
}
