package es.zensavia.transport;

/**
 * El validador de cada version de documento.
 */
public final class t {

    private t() {
    }

    public static s a(int version) {
        if (version != 1) {
            throw new IllegalArgumentException("Version de documento no soportada: " + version);
        }
        return new s();
    }
}
