package es.zensavia.transport;

import es.zensavia.transport.h.m;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Tabla paginada de documentos por tipo e institucion.
 */
public class p {

    private final Connection conexion;

    p(Connection conexion) {
        this.conexion = conexion;
    }

    /**
     * Los documentos cuyo estado esta en la lista, desde inicio, avanzar filas.
     */
    public List<m> a(String inicio, String avanzar, Integer... estados) throws SQLException {
        return j_2.pagina(conexion, "id, nombre, estado, tipo_documento, institucion, fecha",
                rs -> new m(rs.getLong(1), rs.getString(2), rs.getInt(3), rs.getString(4), rs.getString(5),
                        rs.getString(6)),
                inicio, avanzar, estados);
    }

    /**
     * Cuantos documentos tienen su estado en la lista.
     */
    public int d(Integer... estados) throws SQLException {
        return j_2.cuenta(conexion, estados);
    }
}
