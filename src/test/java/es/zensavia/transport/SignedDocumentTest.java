/*
 * Tests signature checking, version parsing, and the reading and storing of documents, all built
 * from one XML template. firmado signs the parsed template with a new RSA key, using an enveloped
 * signature inside the root element. s.a then checks the signature: per these tests, true checks
 * only the signature value, while false also checks the signed content. The one-argument s.a
 * strips the signature. q.a(version) gives a reader that turns the document into an n, and
 * t.a(version) gives a store that saves that n as a pending document.
 */
package es.zensavia.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.zensavia.transport.h.e;
import es.zensavia.transport.h.n;
import es.zensavia.transport.h.q;
import es.zensavia.transport.util.k;

import java.io.StringReader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class SignedDocumentTest {

    /**
     * The %s receives the version attribute, so the same body can be tried with valid and invalid
     * versions.
     */
    private static final String XML = "<documento version=\"%s\"><id>D-1</id><nombre>informe</nombre>"
            + "<tipoFichero>1</tipoFichero><tipoDocumento>7</tipoDocumento><institucion>Zensavia</institucion>"
            + "<info>anual</info><estado>nuevo</estado></documento>";

    private static Document documento(String version) throws Exception {
        // The builder from k is namespace-aware, which XML Signature processing over DOM needs in
        // order to find the Signature element.
        return k.a().parse(new InputSource(new StringReader(String.format(XML, version))));
    }

    private static Document firmado() throws Exception {
        Document documento = documento("1");
        // A fresh 2048-bit key pair is made on every call, and its public key is embedded as a
        // KeyValue so the signature can be checked without outside key material.
        KeyPairGenerator generador = KeyPairGenerator.getInstance("RSA");
        generador.initialize(2048);
        KeyPair claves = generador.generateKeyPair();
        XMLSignatureFactory fabrica = XMLSignatureFactory.getInstance("DOM");
        // The empty URI points at the whole document, and the enveloped transform leaves the
        // Signature element out of the digest, so inserting the signature does not break its own
        // reference.
        Reference referencia = fabrica.newReference("", fabrica.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(fabrica.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
                null, null);
        SignedInfo info = fabrica.newSignedInfo(
                fabrica.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                fabrica.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(referencia));
        KeyInfoFactory claveInfo = fabrica.getKeyInfoFactory();
        fabrica.newXMLSignature(info, claveInfo.newKeyInfo(
                Collections.singletonList(claveInfo.newKeyValue(claves.getPublic()))))
                .sign(new DOMSignContext(claves.getPrivate(), documento.getDocumentElement()));
        return documento;
    }

    /**
     * The test passes only when s.a throws IllegalArgumentException; any other exception
     * propagates and fails the test.
     */
    private static void invalido(Document documento, boolean soloFirma) {
        try {
            s.a(documento, soloFirma);
            fail("the signature must not validate");
        } catch (IllegalArgumentException expected) {
            // firma ausente o no valida
        }
    }

    @Test
    public void signedDocumentValidatesAndChangedFieldFailsOnlyStrictly() throws Exception {
        Document documento = firmado();
        s.a(documento, false);

        // Editing a signed field changes the reference digest, so the full check fails. The
        // signature-only check still accepts the document because SignedInfo and its signature
        // value are untouched.
        documento.getElementsByTagName("nombre").item(0).setTextContent("otro");
        invalido(documento, false);
        s.a(documento, true);
    }

    @Test
    public void unsignedOrRemovedSignatureFails() throws Exception {
        invalido(documento("1"), false);

        Document documento = firmado();
        // After the signature is removed, the serialised text from n.b holds no Signature, and
        // even the signature-only check rejects the document.
        s.a(documento);
        assertFalse(n.b(documento).contains("Signature"));
        invalido(documento, true);
    }

    @Test
    public void versionMustBeNumberAndOne() throws Exception {
        assertEquals(1, n.a(documento("1")));
        // A version attribute that is empty or not a number must throw IllegalArgumentException,
        // while "1" parses to 1.
        for (String version : new String[] {"", "uno"}) {
            try {
                n.a(documento(version));
                fail("version '" + version + "' must be refused");
            } catch (IllegalArgumentException expected) {
                // sin numero en version
            }
        }
        try {
            // Both the reader from q.a and the store from t.a accept only version 1.
            q.a(2);
            fail("h.q must refuse version 2");
        } catch (IllegalArgumentException expected) {
            // version no soportada
        }
        try {
            t.a(2);
            fail("t must refuse version 2");
        } catch (IllegalArgumentException expected) {
            // version no soportada
        }
    }

    @Test
    public void fieldsAreReadAndStoredDocumentIsListedAsPending() throws Exception {
        // The signed document is read field by field: c() returns tipoFichero as 1 and e() returns
        // tipoDocumento as 7.
        n leido = q.a(1).a(firmado());
        assertEquals("D-1", leido.a());
        assertEquals("1", leido.c());
        assertEquals("informe", leido.d());
        assertEquals("7", leido.e());
        assertEquals("Zensavia", leido.f());
        assertEquals("anual", leido.g());
        assertEquals("nuevo", leido.h());
        // b accepts the file type "1" and rejects "9".
        assertTrue(t.a(1).b("1"));
        assertFalse(t.a(1).b("9"));

        // Counting the existing state-0 rows first lets the listing start past them, so only the
        // newly stored row comes back, whatever rows earlier tests left behind.
        int antes = j_2.a().d().g(0);
        t.a(1).a(leido);
        List<e> pendientes = j_2.a().d().a(String.valueOf(antes), "", 0);
        assertEquals(1, pendientes.size());
        assertEquals("informe", pendientes.get(0).e());
        // The stored document is listed under its name, in state 0.
        assertEquals(0, pendientes.get(0).c());
        assertEquals("1", pendientes.get(0).a());
    }
}
