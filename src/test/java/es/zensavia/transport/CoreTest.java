/*
 * Exercises the data layer, which is reached through the j_2 singleton and backed by an in-memory
 * H2 database. Each test starts from an empty documento table, adds rows with the documento
 * helper, and checks one of the following: a diagnostic XML report, a state-moving update, paged
 * listings and counts, a user role read from the session, or a stored sync value. The tests share
 * one database that lives as long as the JVM, so the cleanup in vaciar has to run before each
 * test.
 */
package es.zensavia.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.zensavia.transport.h.e;
import es.zensavia.transport.h.m;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class CoreTest {

    @Before
    public void vaciar() throws SQLException {
        try (Statement st = j_2.a().b().createStatement()) {
            st.execute("DELETE FROM documento");
        }
    }

    private static void documento(String nombre, int estado) throws SQLException {
        try (PreparedStatement ps = j_2.a().b().prepareStatement(
                "INSERT INTO documento (nombre, tipo_documento, estado) VALUES (?, ?, ?)")) {
            ps.setString(1, nombre);
            // The document type is built from the state, so state 0 gives T0, which the paging
            // test later reads back through e().a.
            ps.setString(2, "T" + estado);
            ps.setInt(3, estado);
            ps.executeUpdate();
        }
    }

    @Test
    public void diagnosisNamesValidConnectionAndCountsStatesOnlyWithDetail() throws Exception {
        documento("a", 0);
        documento("b", 0);
        documento("c", 12);

        // With false, the report names the connection URL, its validity and the product, but has
        // no per-state counts. With true, it adds one estado element per state, here state 0 with
        // 2 rows and state 12 with 1.
        String breve = es.zensavia.transport.e.b.a().a(false);
        assertTrue(breve, breve.contains("<url>jdbc:h2:mem:zensavia;DB_CLOSE_DELAY=-1</url><valida>true</valida>"
                + "<producto>H2</producto>"));
        assertFalse(breve, breve.contains("<estado"));

        String detalle = es.zensavia.transport.e.b.a().a(true);
        assertTrue(detalle, detalle.contains("<estado valor=\"0\">2</estado><estado valor=\"12\">1</estado>"));
    }

    @Test
    public void repostMovesOnlyListedStatesAndSaysHowMany() throws Exception {
        documento("error1", 12);
        documento("error2", 12);
        documento("otro", 8);

        // Moving from state 12 to state 0 returns the number of rows changed, which is 2. The row
        // in state 8 is left alone, so the counts afterwards are 2, 1 and 0.
        assertEquals(2, j_2.a().c().a(0, 12));

        assertEquals(2, j_2.a().d().g(0));
        assertEquals(1, j_2.a().d().g(8));
        assertEquals(0, j_2.a().d().g(12));
    }

    @Test
    public void pagesHonourStartAndStepAndCountMatchesFilter() throws Exception {
        for (int n = 1; n <= 5; n++) {
            // Row d3 gets state 99, so a filter on state 0 keeps the four rows d1, d2, d4 and d5.
            documento("d" + n, n == 3 ? 99 : 0);
        }
        g ficheros = j_2.a().d();

        // Start 1 with step 2 skips the first match and returns the next two, d2 and d4. An empty
        // start with a null step returns all four matches.
        assertEquals(Arrays.asList("d2", "d4"), nombres(ficheros.a("1", "2", 0, 8)));
        assertEquals(Arrays.asList("d1", "d2", "d4", "d5"), nombres(ficheros.a("", null, 0, 8)));
        assertEquals(4, ficheros.g(0, 8));

        // Offset 3 among the four state-0 rows leaves only d5, whose type T0 comes from the insert
        // helper.
        List<m> filas = j_2.a().e().a("3", " ", 0);
        assertEquals(1, filas.size());
        assertEquals("d5", filas.get(0).f());
        assertEquals("T0", filas.get(0).a());
        assertEquals(4, j_2.a().e().d(0, 2));

        // A start that is not a number must raise NumberFormatException instead of falling back to
        // some default.
        try {
            ficheros.a("x", "2", 0);
            throw new AssertionError("a non-number start must fail");
        } catch (NumberFormatException expected) {
            // inicio no es un numero
        }
    }

    private static List<String> nombres(List<e> filas) {
        List<String> nombres = new ArrayList<String>();
        for (e fila : filas) {
            nombres.add(fila.e());
        }
        return nombres;
    }

    @Test
    public void userIsAdministratorOnlyForThatRoleAndRereadsTheSession() {
        h_2 sesion = j_2.a().i();
        sesion.a("rol", "administrador");
        es.zensavia.transport.a.b usuario = es.zensavia.transport.a.b.a();
        // The role is read from the session only when c() is called, so c() must run again after
        // each change to rol before f() shows the new role.
        usuario.c();
        assertEquals(es.zensavia.transport.a.e.d, usuario.f());

        sesion.a("rol", "consulta");
        usuario.c();
        assertEquals(es.zensavia.transport.a.e.a, usuario.f());
    }

    @Test
    public void syncValueIsZeroUntilStored() throws Exception {
        i sincronizacion = j_2.a().f();
        assertEquals(0L, sincronizacion.a("sin.valor"));
        // A second store under the same key replaces the first value, so the read gives 7 and not
        // 42, while a key never stored reads as 0.
        sincronizacion.a(42L, "ultima");
        sincronizacion.a(7L, "ultima");
        assertEquals(7L, sincronizacion.a("ultima"));
    }
}
