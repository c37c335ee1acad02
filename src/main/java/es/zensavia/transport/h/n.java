/*
 * Holds an uploaded XML document together with the fields that p.a reads from it. Static helpers
 * read the root version attribute and turn any DOM into text. s.a(n) calls i() to store the XML,
 * so i() needs the DOM and must run before b() releases it.
 */
package es.zensavia.transport.h;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Documento XML subido, con sus campos.
 */
public class n {

    /**
     * Not final, because b() clears it.
     */
    private Document documento;
    private final String id;
    private final String tipoFichero;
    private final String nombre;
    private final String tipoDocumento;
    private final String institucion;
    private final String info;
    private final String estado;

    n(Document documento, String id, String tipoFichero, String nombre, String tipoDocumento, String institucion,
            String info, String estado) {
        this.documento = documento;
        this.id = id;
        this.tipoFichero = tipoFichero;
        this.nombre = nombre;
        this.tipoDocumento = tipoDocumento;
        this.institucion = institucion;
        this.info = info;
        this.estado = estado;
    }

    /**
     * La version del documento, del atributo version de su raiz.
     */
    public static int a(Document documento) {
        // A missing or non-numeric attribute ends in the IllegalArgumentException below. For
        // example, version=" 1 " gives 1 after the trim.
        String version = documento.getDocumentElement().getAttribute("version");
        try {
            return Integer.parseInt(version.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Version de documento no valida: " + version, e);
        }
    }

    /**
     * El documento como texto.
     */
    public static String b(Document documento) throws TransformerException {
        StringWriter texto = new StringWriter();
        // An identity transformer copies the DOM into the writer. A new factory and transformer
        // are created on every call.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(documento), new StreamResult(texto));
        return texto.toString();
    }

    /**
     * Este documento como texto, para guardarlo.
     */
    public String i() throws TransformerException {
        return b(documento);
    }

    public String a() {
        return id;
    }

    public String c() {
        return tipoFichero;
    }

    public String d() {
        return nombre;
    }

    public String e() {
        return tipoDocumento;
    }

    public String f() {
        return institucion;
    }

    public String g() {
        return info;
    }

    public String h() {
        return estado;
    }

    /**
     * Suelta el DOM del documento.
     */
    public void b() {
        // After this, i() has no DOM to write, while the field getters still work.
        documento = null;
    }
}
