/*
 * Checks the receipt registry j against the recibo table. A row inserted with SQL is loaded by key
 * into a k, and repeated lookups return the same object. Once the receipt has been saved and
 * dropped, its key is no longer found. The test also checks the JSON reply built by util.c.
 */
package es.zensavia.transport.h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import es.zensavia.transport.j_2;
import es.zensavia.transport.util.c;

import java.sql.PreparedStatement;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class ReceiptRegistryTest {

    @Test
    public void pendingReceiptIsFoundKeptAndEndedOnceSavedAndDropped() throws Exception {
        try (PreparedStatement ps = j_2.a().b().prepareStatement("INSERT INTO recibo (clave, nombre, concepto, "
                + "importe, modo, fecha, codigo) VALUES ('R1', 'Ana', 'tasa', '12.50', 'entrega', '2026-12-19', '777')")) {
            ps.executeUpdate();
        }
        k recibo = j.a().a("R1");
        assertEquals("Ana", recibo.g());
        assertEquals("tasa", recibo.b());
        assertEquals("12.50", recibo.c());
        assertEquals("entrega", recibo.i());
        assertEquals("2026-12-19", recibo.d());
        assertEquals("777", recibo.h());
        // A second lookup returns the same instance, so changes made to it are seen by later
        // callers of the registry.
        assertSame(recibo, j.a().a("R1"));

        // The receipt's g value is cleared and the receipt is saved through c().b, then removed
        // from the registry with c. After that the key looks up as null, exactly like a key that
        // was never inserted.
        recibo.g("");
        j_2.a().c().b(recibo);
        j.a().c("R1");
        assertNull(j.a().a("R1"));
        assertNull(j.a().a("desconocido"));
    }

    @Test
    public void receiptReplyHoldsTheFiveValues() {
        JSONObject recibo = (JSONObject) JSONValue.parse(c.a("R1", "tasa", "12.50", "entrega", "2026-12-19"));
        assertEquals("R1", recibo.get("clave"));
        assertEquals("tasa", recibo.get("concepto"));
        assertEquals("12.50", recibo.get("importe"));
        assertEquals("entrega", recibo.get("modo"));
        assertEquals("2026-12-19", recibo.get("fecha"));
        // Exactly five keys are present, so the reply carries nothing beyond the five values
        // passed in.
        assertEquals(5, recibo.size());
    }
}
