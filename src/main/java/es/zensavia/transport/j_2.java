package es.zensavia.transport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * El almacen: una conexion JDBC a bd.url, con el esquema de zensavia.sql, y sus partes.
 */
public final class j_2 {

    private static j_2 instancia;

    private final Connection conexion;
    private final r documentos;
    private final g ficheros;
    private final p promociones;
    private final i sincronizacion;
    private final h_2 sesion = new h_2();

    private j_2() throws SQLException, IOException {
        conexion = DriverManager.getConnection(es.zensavia.transport.b.a.b().getString("bd.url"));
        try (InputStream in = j_2.class.getClassLoader().getResourceAsStream("zensavia.sql");
                Statement st = conexion.createStatement()) {
            for (String sentencia : IOUtils.toString(in, StandardCharsets.UTF_8).split(";")) {
                if (StringUtils.isNotBlank(sentencia)) {
                    st.execute(sentencia);
                }
            }
        }
        documentos = new r(conexion);
        ficheros = new g(conexion);
        promociones = new p(conexion);
        sincronizacion = new i(conexion);
    }

    /**
     * La instancia del almacen; la primera llamada abre la conexion y crea las tablas.
     */
    public static synchronized j_2 a() {
        if (instancia == null) {
            try {
                instancia = new j_2();
            } catch (SQLException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instancia;
    }

    /**
     * La conexion, para las partes del nucleo en otros paquetes.
     */
    public Connection b() {
        return conexion;
    }

    public r c() {
        return documentos;
    }

    public g d() {
        return ficheros;
    }

    public p e() {
        return promociones;
    }

    public i f() {
        return sincronizacion;
    }

    public h_2 i() {
        return sesion;
    }

    /** Lee una fila de la consulta. */
    interface Fila<T> {
        T leer(ResultSet rs) throws SQLException;
    }

    /** Las marcas "?, ?, ..." de una lista de n valores. */
    static String marcas(int n) {
        return StringUtils.repeat("?", ", ", n);
    }

    /**
     * Una pagina de documentos cuyo estado esta en la lista, por id: salta inicio filas y toma avanzar
     * (en blanco: desde la primera / todas).
     */
    static <T> List<T> pagina(Connection conexion, String columnas, Fila<T> fila, String inicio, String avanzar,
            Integer... estados) throws SQLException {
        int salto = StringUtils.isBlank(inicio) ? 0 : Integer.parseInt(inicio.trim());
        Integer filas = StringUtils.isBlank(avanzar) ? null : Integer.valueOf(avanzar.trim());
        String sql = "SELECT " + columnas + " FROM documento WHERE estado IN (" + marcas(estados.length)
                + ") ORDER BY id OFFSET ? ROWS" + (filas == null ? "" : " FETCH FIRST ? ROWS ONLY");
        try (PreparedStatement ps = conexion.prepareStatement(sql)) {
            int n = parametros(ps, 1, estados);
            ps.setInt(n++, salto);
            if (filas != null) {
                ps.setInt(n, filas);
            }
            List<T> lista = new ArrayList<T>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    lista.add(fila.leer(rs));
                }
            }
            return lista;
        }
    }

    /**
     * Cuantos documentos tienen su estado en la lista.
     */
    static int cuenta(Connection conexion, Integer... estados) throws SQLException {
        try (PreparedStatement ps = conexion.prepareStatement(
                "SELECT COUNT(*) FROM documento WHERE estado IN (" + marcas(estados.length) + ")")) {
            parametros(ps, 1, estados);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /** Pone los valores desde la posicion dada y devuelve la siguiente. */
    static int parametros(PreparedStatement ps, int desde, Integer... valores) throws SQLException {
        for (Integer valor : valores) {
            ps.setObject(desde++, valor);
        }
        return desde;
    }
}
