package es.zensavia.transport.h;

import es.zensavia.transport.j_2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registro de los recibos pendientes: los guarda una vez leidos de la tabla recibo.
 */
public class j {

    private static final j INSTANCIA = new j();

    private final Map<String, k> recibos = new ConcurrentHashMap<String, k>();

    private j() {
    }

    public static j a() {
        return INSTANCIA;
    }

    /**
     * El recibo pendiente de la clave, o null si no hay ninguno o ya tiene estado.
     */
    public k a(String clave) throws SQLException {
        k recibo = recibos.get(clave);
        if (recibo == null) {
            try (PreparedStatement ps = j_2.a().b().prepareStatement("SELECT nombre, concepto, importe, modo, fecha, "
                    + "codigo FROM recibo WHERE clave = ? AND estado IS NULL")) {
                ps.setString(1, clave);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        recibo = new k(clave, rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                                rs.getString(5), rs.getString(6));
                        recibos.put(clave, recibo);
                    }
                }
            }
        }
        return recibo;
    }

    /**
     * Quita el recibo de los guardados.
     */
    public void c(String clave) {
        recibos.remove(clave);
    }
}
