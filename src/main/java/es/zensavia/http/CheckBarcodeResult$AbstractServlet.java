package es.zensavia.http;

/**
 * Paso de los textos de la fuente: devuelve el texto tal como llega, sin descifrar nada.
 */
public final class CheckBarcodeResult$AbstractServlet {

    private CheckBarcodeResult$AbstractServlet() {
    }

    public static String f(String texto) {
        return texto;
    }
}
