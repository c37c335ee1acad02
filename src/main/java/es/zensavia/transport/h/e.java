/*
 * Immutable row of the file listing that g.a builds from the columns id, nombre, estado,
 * tipo_fichero and fecha. The single-letter accessors map as b id, e nombre, c estado, a
 * tipo_fichero, d fecha.
 */
package es.zensavia.transport.h;

/**
 * Fila de la tabla de ficheros.
 */
public class e {

    private final long id;
    private final String nombre;
    private final int estado;
    private final String tipoFichero;
    private final String fecha;

    public e(long id, String nombre, int estado, String tipoFichero, String fecha) {
        this.id = id;
        this.nombre = nombre;
        this.estado = estado;
        this.tipoFichero = tipoFichero;
        this.fecha = fecha;
    }

    public long b() {
        return id;
    }

    public String e() {
        return nombre;
    }

    public int c() {
        return estado;
    }

    public String a() {
        return tipoFichero;
    }

    public String d() {
        return fecha;
    }
}
