package es.zensavia.transport;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * La sesion de la aplicacion, en memoria.
 */
public class h_2 {

    private final Map<String, String> valores = Collections.synchronizedMap(new HashMap<String, String>());

    h_2() {
    }

    /**
     * El valor de la clave, o null si no se ha puesto.
     */
    public String a(String clave) {
        return valores.get(clave);
    }

    public void a(String clave, String valor) {
        valores.put(clave, valor);
    }
}
