/*
 * Pending receipt that j.a loads from the recibo table. Every field is fixed except estado, which
 * starts null, is set with g(String) and is saved by r.b using a() as the key. g() with no
 * argument returns nombre instead.
 */
package es.zensavia.transport.h;

/**
 * Recibo pendiente, fila de la tabla recibo.
 */
public class k {

    private final String clave;
    private final String nombre;
    private final String concepto;
    private final String importe;
    private final String modo;
    private final String fecha;
    private final String codigo;
    /**
     * Null at construction, matching the "estado IS NULL" filter that j.a loads with. It stays
     * null until g(String) is called.
     */
    private String estado;

    k(String clave, String nombre, String concepto, String importe, String modo, String fecha, String codigo) {
        this.clave = clave;
        this.nombre = nombre;
        this.concepto = concepto;
        this.importe = importe;
        this.modo = modo;
        this.fecha = fecha;
        this.codigo = codigo;
    }

    /** La clave, para guardar el recibo. */
    public String a() {
        return clave;
    }

    /** El estado, para guardar el recibo. */
    public String e() {
        return estado;
    }

    public String g() {
        return nombre;
    }

    public String b() {
        return concepto;
    }

    public String c() {
        return importe;
    }

    public String i() {
        return modo;
    }

    public String d() {
        return fecha;
    }

    public String h() {
        return codigo;
    }

    public void g(String estado) {
        this.estado = estado;
    }
}
