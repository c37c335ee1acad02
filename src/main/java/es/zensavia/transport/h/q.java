package es.zensavia.transport.h;

/**
 * El lector de campos de cada version de documento.
 */
public final class q {

    private q() {
    }

    public static p a(int version) {
        if (version != 1) {
            throw new IllegalArgumentException("Version de documento no soportada: " + version);
        }
        return new p();
    }
}
