package es.zensavia.transport.a;

import es.zensavia.transport.j_2;

/**
 * El usuario conectado, con su rol tomado de la sesion (rol "administrador" es e.d).
 */
public class b {

    private static b instancia;

    private e rol;

    private b() {
        c();
    }

    public static synchronized b a() {
        if (instancia == null) {
            instancia = new b();
        }
        return instancia;
    }

    /**
     * Si la sincronizacion esta permitida a cualquier usuario (sincronizacion.libre).
     */
    public static boolean a(boolean porDefecto) {
        return es.zensavia.transport.b.a.b().a("sincronizacion.libre", porDefecto);
    }

    /**
     * Vuelve a leer el usuario de la sesion.
     */
    public void c() {
        rol = "administrador".equals(j_2.a().i().a("rol")) ? e.d : e.a;
    }

    public e f() {
        return rol;
    }
}
