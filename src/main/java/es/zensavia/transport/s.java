/*
 * Handles version 1 signed documents. The static a(Document, boolean) checks the enveloped XML
 * signature with the key carried in its own KeyInfo. The static a(Document) removes signatures, b
 * checks the file type against the settings, and a(n) inserts the document with estado 0. t.a(1)
 * is the way to get an instance.
 */
package es.zensavia.transport;

import es.zensavia.transport.h.n;

import java.security.Key;
import java.security.KeyException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Validacion y guardado de los documentos firmados de la version 1.
 */
public class s {

    s() {
    }

    /**
     * Valida la firma XML envuelta del documento con la clave de su KeyInfo; con soloFirma se comprueba solo
     * el valor de la firma, no las referencias.
     *
     * @throws IllegalArgumentException si no hay firma o no es valida
     */
    public static void a(Document documento, boolean soloFirma) {
        // Searches the whole tree in the XML Signature namespace, and only the first match is
        // validated.
        NodeList firmas = documento.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (firmas.getLength() == 0) {
            throw new IllegalArgumentException("El documento no esta firmado");
        }
        // Ties the key selector to the signature element. The key is taken from the signature
        // itself, not from configuration.
        DOMValidateContext contexto = new DOMValidateContext(new ClaveDeKeyInfo(), firmas.item(0));
        try {
            XMLSignature firma = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto);
            // With soloFirma, only the SignatureValue over SignedInfo is checked and reference
            // digests are not recomputed. The full validate also checks each reference.
            boolean valida = soloFirma ? firma.getSignatureValue().validate(contexto) : firma.validate(contexto);
            if (!valida) {
                throw new IllegalArgumentException("La firma del documento no es valida");
            }
        } catch (MarshalException | XMLSignatureException e) {
            // Parse and signature errors become IllegalArgumentException, the same type as the
            // missing or invalid cases, so callers handle one exception type.
            throw new IllegalArgumentException("La firma del documento no es valida: " + e.getMessage(), e);
        }
    }

    /**
     * Quita la firma del documento.
     */
    public static void a(Document documento) {
        NodeList firmas = documento.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        // getElementsByTagNameNS returns a live NodeList, so each removal shrinks it and item(0)
        // is always the next signature left.
        while (firmas.getLength() > 0) {
            Node firma = firmas.item(0);
            firma.getParentNode().removeChild(firma);
        }
    }

    /**
     * Si el tipo de fichero esta en xml.tiposFichero.
     */
    public boolean b(String tipoFichero) {
        // The list is read from the settings on every call, and the match is exact and
        // case-sensitive.
        return Arrays.asList(es.zensavia.transport.b.a.b().getStringArray("xml.tiposFichero")).contains(tipoFichero);
    }

    /**
     * Guarda el documento como pendiente.
     */
    public void a(n documento) throws SQLException, TransformerException {
        // estado is fixed at 0 in the SQL. The eight placeholders follow the column list: a()
        // documento_id, d() nombre, c() tipo_fichero, e() tipo_documento, f() institucion, g()
        // info, h() estado_documento, i() xml.
        try (PreparedStatement ps = j_2.a().b().prepareStatement("INSERT INTO documento (documento_id, nombre, "
                + "tipo_fichero, tipo_documento, institucion, info, estado_documento, xml, estado) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0)")) {
            ps.setString(1, documento.a());
            ps.setString(2, documento.d());
            ps.setString(3, documento.c());
            ps.setString(4, documento.e());
            ps.setString(5, documento.f());
            ps.setString(6, documento.g());
            ps.setString(7, documento.h());
            // i() serialises the DOM, so b() must not have released the document before this
            // point.
            ps.setString(8, documento.i());
            ps.executeUpdate();
        }
    }

    /** Toma la clave publica del KeyValue de la firma. */
    private static final class ClaveDeKeyInfo extends KeySelector {

        /**
         * Walks the KeyInfo content in order and uses the public key of the first KeyValue it
         * finds.
         */
        @Override
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
                XMLCryptoContext context) throws KeySelectorException {
            if (keyInfo != null) {
                for (Object contenido : keyInfo.getContent()) {
                    if (contenido instanceof KeyValue) {
                        try {
                            final Key clave = ((KeyValue) contenido).getPublicKey();
                            // KeySelectorResult has the single method getKey, so a lambda
                            // returning the captured key serves as the result.
                            return () -> clave;
                        } catch (KeyException e) {
                            throw new KeySelectorException(e);
                        }
                    }
                }
            }
            // Reached when KeyInfo is absent or holds no KeyValue. Validation then fails with an
            // exception that a(Document, boolean) turns into IllegalArgumentException.
            throw new KeySelectorException("La firma no trae clave en su KeyInfo");
        }
    }
}
