package es.zensavia.transport;

import es.zensavia.transport.h.e;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Tabla paginada de ficheros.
 */
public class g {

    private final Connection conexion;

    g(Connection conexion) {
        this.conexion = conexion;
    }

    /**
     * Los ficheros cuyo estado esta en la lista, desde inicio, avanzar filas.
     */
    public List<e> a(String inicio, String avanzar, Integer... estados) throws SQLException {
        return j_2.pagina(conexion, "id, nombre, estado, tipo_fichero, fecha",
                rs -> new e(rs.getLong(1), rs.getString(2), rs.getInt(3), rs.getString(4), rs.getString(5)),
                inicio, avanzar, estados);
    }

    /**
     * Cuantos ficheros tienen su estado en la lista.
     */
    public int g(Integer... estados) throws SQLException {
        return j_2.cuenta(conexion, estados);
    }
}
