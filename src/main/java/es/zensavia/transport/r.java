package es.zensavia.transport;

import es.zensavia.transport.h.k;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Almacen de documentos y recibos.
 */
public class r {

    private final Connection conexion;

    r(Connection conexion) {
        this.conexion = conexion;
    }

    /**
     * Pone el estado dado a cada documento cuyo estado esta en desde; devuelve cuantos ha cambiado.
     */
    public int a(Integer estado, Integer... desde) throws SQLException {
        try (PreparedStatement ps = conexion.prepareStatement(
                "UPDATE documento SET estado = ? WHERE estado IN (" + j_2.marcas(desde.length) + ")")) {
            ps.setObject(1, estado);
            j_2.parametros(ps, 2, desde);
            return ps.executeUpdate();
        }
    }

    /**
     * Guarda el estado del recibo.
     */
    public void b(k recibo) throws SQLException {
        try (PreparedStatement ps = conexion.prepareStatement("UPDATE recibo SET estado = ? WHERE clave = ?")) {
            ps.setString(1, recibo.e());
            ps.setString(2, recibo.a());
            ps.executeUpdate();
        }
    }
}
