/*
 * Builds a diagnostic XML report of the service. It records the configured bd.url, then uses the
 * store's shared connection to report its validity, product name and version. When detail is asked
 * for, it also counts the documento rows for each estado. Database and runtime failures are caught
 * and written into the report as an error element, so the caller gets a report even when the store
 * cannot be reached. The hijo helper creates and appends every element.
 */
package es.zensavia.transport.e;

import es.zensavia.transport.h.n;
import es.zensavia.transport.j_2;
import es.zensavia.transport.util.k;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Diagnostico del servicio: la conexion al almacen y, con detalle, los documentos por estado.
 */
public class b {

    private static final b INSTANCIA = new b();

    private b() {
    }

    public static b a() {
        return INSTANCIA;
    }

    /**
     * El diagnostico como texto XML &lt;diagnostico&gt;.
     */
    public String a(boolean detalle) throws ParserConfigurationException, TransformerException {
        Document documento = k.a().newDocument();
        Element diagnostico = documento.createElement("diagnostico");
        documento.appendChild(diagnostico);
        // The url is added before the try so it appears even when opening the store fails.
        Element conexion = hijo(diagnostico, "conexion", null);
        hijo(conexion, "url", es.zensavia.transport.b.a.b().getString("bd.url"));
        try {
            Connection bd = j_2.a().b();
            // isValid waits at most 5 seconds for the database to answer.
            hijo(conexion, "valida", String.valueOf(bd.isValid(5)));
            DatabaseMetaData datos = bd.getMetaData();
            hijo(conexion, "producto", datos.getDatabaseProductName());
            hijo(conexion, "version", datos.getDatabaseProductVersion());
            if (detalle) {
                Element documentos = hijo(diagnostico, "documentos", null);
                try (Statement st = bd.createStatement();
                        ResultSet rs = st.executeQuery(
                                "SELECT estado, COUNT(*) FROM documento GROUP BY estado ORDER BY estado")) {
                    while (rs.next()) {
                        // Each row becomes one element, for example estado 0 with 3 documents
                        // gives <estado valor="0">3</estado>.
                        hijo(documentos, "estado", rs.getString(2)).setAttribute("valor", rs.getString(1));
                    }
                }
            }
        } catch (SQLException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null". Elements already added
            // before the failure stay in the report.
            hijo(conexion, "error", String.valueOf(e.getMessage()));
        }
        return n.b(documento);
    }

    /**
     * Creates the element in the parent's own document. A null text leaves it empty, and the child
     * is returned so callers can nest elements under it or set attributes.
     */
    private static Element hijo(Element padre, String nombre, String texto) {
        Element hijo = padre.getOwnerDocument().createElement(nombre);
        if (texto != null) {
            hijo.setTextContent(texto);
        }
        padre.appendChild(hijo);
        return hijo;
    }
}
