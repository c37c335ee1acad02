/*
 * Tests two helpers through an XmlServlet instance. The first is the barcode check c, which must
 * report neither an error nor a success for a blank code, and must report a success when the code
 * appears in the XML text. The second is the upload method a, which must copy a stream byte for
 * byte into a file in the system temporary directory.
 */
package es.zensavia.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AbstractServletTest {

    private final AbstractServlet servlet = new XmlServlet();

    @Test
    public void barcodeCheck() {
        CheckBarcodeResult sinCodigo = servlet.c("<documento/>", es.zensavia.transport.b.a.b(), " ");
        assertFalse(sinCodigo.hasError());
        assertFalse(sinCodigo.isSuccess());

        CheckBarcodeResult encontrado = servlet.c("<codigo>12345</codigo>", es.zensavia.transport.b.a.b(), "12345");
        assertFalse(encontrado.hasError());
        assertTrue(encontrado.isSuccess());
    }

    @Test
    public void uploadIsSavedWithExactBytes() throws Exception {
        // The bytes include a zero byte and two bytes above 0x7F, so any conversion through
        // characters during the upload would change the saved file.
        byte[] bytes = {'<', 'x', '/', '>', 0, (byte) 0xC3, (byte) 0xB1};
        File file = servlet.a("prueba-subida.xml", new ByteArrayInputStream(bytes));
        try {
            assertEquals(new File(System.getProperty("java.io.tmpdir")), file.getParentFile());
            assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        } finally {
            // Deleting inside finally removes the temporary file even when an assertion fails.
            file.delete();
        }
    }
}
