/*
 * Stores long values under string keys in the sincronizacion table over the shared connection. A
 * missing key reads as 0, so callers cannot tell it apart from a stored 0. Writing uses MERGE
 * keyed on clave, so it inserts a new row or replaces the existing one.
 */
package es.zensavia.transport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Valores de la sincronizacion, en la tabla sincronizacion.
 */
public class i {

    private final Connection conexion;

    i(Connection conexion) {
        this.conexion = conexion;
    }

    /**
     * El valor guardado con la clave, o 0 si no hay ninguno.
     */
    public long a(String clave) throws SQLException {
        try (PreparedStatement ps = conexion.prepareStatement("SELECT valor FROM sincronizacion WHERE clave = ?")) {
            ps.setString(1, clave);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        }
    }

    /**
     * The argument order is value then key, the reverse of the placeholders.
     */
    public void a(long valor, String clave) throws SQLException {
        try (PreparedStatement ps = conexion.prepareStatement(
                "MERGE INTO sincronizacion (clave, valor) KEY (clave) VALUES (?, ?)")) {
            ps.setString(1, clave);
            ps.setLong(2, valor);
            ps.executeUpdate();
        }
    }
}
