package es.zensavia.http.receipt;

/**
 * Paso de los textos de la fuente: devuelve el texto tal como llega, sin descifrar nada.
 */
public final class mg {

    private mg() {
    }

    public static String e(String texto) {
        return texto;
    }
}
