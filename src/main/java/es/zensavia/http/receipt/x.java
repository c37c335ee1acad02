package es.zensavia.http.receipt;

/**
 * Paso de los textos de la fuente: devuelve el texto tal como llega, sin descifrar nada.
 */
public final class x {

    private x() {
    }

    public static String u(String texto) {
        return texto;
    }
}
