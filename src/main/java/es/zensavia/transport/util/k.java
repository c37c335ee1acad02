/*
 * Hands out a new namespace-aware DOM parser on every call, and the private constructor leaves the
 * class as a holder of that one static method.
 */
package es.zensavia.transport.util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Constructor de documentos XML con espacios de nombres.
 */
public final class k {

    private k() {
    }

    public static DocumentBuilder a() throws ParserConfigurationException {
        DocumentBuilderFactory factoria = DocumentBuilderFactory.newInstance();
        // Without namespace awareness the DOM has no local names, so lookups by namespace URI,
        // such as those used for XML signatures, find nothing.
        factoria.setNamespaceAware(true);
        return factoria.newDocumentBuilder();
    }
}
