package es.zensavia.transport.h;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Lee los campos de un documento de la version 1.
 */
public class p {

    p() {
    }

    public n a(Document documento) throws XPathException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        return new n(documento, campo(xpath, documento, "id"), campo(xpath, documento, "tipoFichero"),
                campo(xpath, documento, "nombre"), campo(xpath, documento, "tipoDocumento"),
                campo(xpath, documento, "institucion"), campo(xpath, documento, "info"),
                campo(xpath, documento, "estado"));
    }

    /** El texto del hijo de la raiz con ese nombre, o null si no esta. */
    private static String campo(XPath xpath, Document documento, String nombre) throws XPathException {
        Node nodo = (Node) xpath.evaluate("/*/*[local-name()='" + nombre + "']", documento, XPathConstants.NODE);
        return nodo == null ? null : nodo.getTextContent().trim();
    }
}
