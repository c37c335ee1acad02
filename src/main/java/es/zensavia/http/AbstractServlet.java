package es.zensavia.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base de los servlets que reciben un XML: guarda la subida, la valida y comprueba el codigo de barras.
 */
public abstract class AbstractServlet extends HttpServlet {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractServlet.class);

    /**
     * Valida el fichero subido y devuelve el XML que se contesta.
     */
    protected abstract byte[] a(String xmlFile, HttpServletRequest req) throws ServletException, IOException;

    /**
     * Guarda la subida en la carpeta temporal.
     */
    protected File a(String xmlFile, InputStream in) throws IOException {
        File file = new File(System.getProperty("java.io.tmpdir"), xmlFile);
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            new ServletCall(this, req, resp).call();
        } catch (ServletException | IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /**
     * Destino de ServletCall: valida la subida, comprueba el codigo y contesta el XML, o 400 con el mensaje.
     */
    void b(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String xmlFile = UUID.randomUUID() + ".xml";
        try {
            byte[] bytes = a(xmlFile, req);
            CheckBarcodeResult result = new BarcodeCheckCall(this, bytes, es.zensavia.transport.b.a.b(),
                    req.getParameter("codigo")).call();
            if (result.hasError()) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, result.getMessage());
                return;
            }
            resp.setContentType("text/xml");
            resp.setCharacterEncoding("UTF-8");
            resp.getOutputStream().write(bytes);
        } catch (IllegalArgumentException e) {
            LOG.error("XML no valido: " + xmlFile, e);
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    /**
     * Destino de BarcodeCheckCall: sin codigo, 1 si es obligatorio y 0 si no; el codigo en el contenido, exito;
     * si no, 2.
     */
    CheckBarcodeResult c(String contenido, es.zensavia.transport.b.a ajustes, String codigo) {
        if (StringUtils.isBlank(codigo)) {
            return ajustes.a("codigo.barras.obligatorio", false)
                    ? new CheckBarcodeResult(1, "Falta el codigo de barras")
                    : new CheckBarcodeResult(0, "Sin codigo de barras");
        }
        if (contenido.contains(codigo)) {
            return new CheckBarcodeResult(CheckBarcodeResult.successCode, "Codigo de barras correcto");
        }
        return new CheckBarcodeResult(2, "El codigo de barras no esta en el documento");
    }
}
