package es.zensavia.http;

/**
 * Paso de los textos de la fuente: devuelve el texto tal como llega, sin descifrar nada.
 */
public final class DocRepostServlet$InfoServlet {

    private DocRepostServlet$InfoServlet() {
    }

    public static String i(String texto) {
        return texto;
    }
}
