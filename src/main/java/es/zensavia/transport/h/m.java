/*
 * Immutable row of the document listing that transport.p.a builds from the columns id, nombre,
 * estado, tipo_documento, institucion and fecha. The accessor letters do not follow column order:
 * c id, f nombre, d estado, a tipo_documento, e institucion, b fecha.
 */
package es.zensavia.transport.h;

/**
 * Fila de la tabla de documentos por tipo e institucion.
 */
public class m {

    private final long id;
    private final String nombre;
    private final int estado;
    private final String tipoDocumento;
    private final String institucion;
    private final String fecha;

    public m(long id, String nombre, int estado, String tipoDocumento, String institucion, String fecha) {
        this.id = id;
        this.nombre = nombre;
        this.estado = estado;
        this.tipoDocumento = tipoDocumento;
        this.institucion = institucion;
        this.fecha = fecha;
    }

    public long c() {
        return id;
    }

    public String f() {
        return nombre;
    }

    public int d() {
        return estado;
    }

    public String a() {
        return tipoDocumento;
    }

    public String e() {
        return institucion;
    }

    public String b() {
        return fecha;
    }
}
