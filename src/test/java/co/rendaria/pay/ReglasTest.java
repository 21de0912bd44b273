/*
 * Covers the pure helpers with plain JUnit and no Robolectric runner: number words, notice
 * parsing, income detection, the push and phone pairing in UnaVoz, the activation and version
 * texts in Protocolo, time and delay formatting, log trimming, the voice schedule and the spoken
 * sentences. Most inputs are fixed values, including a fixed clock, so the results do not depend
 * on the current time.
 */
package co.rendaria.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;

/** The pure rules that the jobs rest on. */
public class ReglasTest {

    /**
     * The bank package the parser and the income check accept; another package gives null or
     * false.
     */
    private static final String NEQUI = "com.nequi.MobileApp";

    @Test
    public void numerosEnPalabrasConSusApocopes() {
        // The cases pin the apocopes: uno becomes un or veintiún before mil or millón, and ciento
        // becomes cien when it stands alone.
        assertEquals("uno", Numeros.enPalabras(1));
        assertEquals("veintidós", Numeros.enPalabras(22));
        assertEquals("cien", Numeros.enPalabras(100));
        assertEquals("ciento siete", Numeros.enPalabras(107));
        assertEquals("mil veintiuno", Numeros.enPalabras(1021));
        assertEquals("veintiún mil", Numeros.enPalabras(21000));
        assertEquals("cien mil", Numeros.enPalabras(100000));
        assertEquals("ciento un mil treinta y uno", Numeros.enPalabras(101031));
        assertEquals("un millón uno", Numeros.enPalabras(1000001));
        assertEquals("veintiún millones quinientos mil", Numeros.enPalabras(21500000));
        // At one thousand million the digits come back unchanged instead of words.
        assertEquals("1000000000", Numeros.enPalabras(1000000000));
        assertEquals("1.234.567", Numeros.conPuntos(1234567));
        assertEquals("35.000", Numeros.conPuntos(35000));
    }

    @Test
    public void interpreteLeeCadaPlantillaYNuncaAdivina() {
        // The upper-case payer is title-cased and the cents after the comma are dropped, leaving
        // 1250000.
        Interprete.Pago qr = Interprete.interpretar(NEQUI, "Nequi", "JUAN PEREZ te envió $1.250.000,50 por código QR");
        assertEquals(Arrays.asList("qr", "Juan Perez", 1250000L), Arrays.asList(qr.canal, qr.pagador, qr.monto));
        // The verb matches without its accent, and hyphenated and apostrophe names keep each part
        // capitalized.
        Interprete.Pago nequi = Interprete.interpretar(NEQUI, "Nequi", "maría-josé o'neil te envio 12.500");
        assertEquals(Arrays.asList("nequi", "María-José O'Neil", 12500L),
                Arrays.asList(nequi.canal, nequi.pagador, nequi.monto));
        // The breb template carries no payer, so pagador is null.
        Interprete.Pago breb = Interprete.interpretar(NEQUI, "Nequi", "Te enviaron $35.000 por Bre-B");
        assertEquals(Arrays.asList("breb", null, 35000L), Arrays.asList(breb.canal, breb.pagador, breb.monto));

        // A known template with no amount is AMBIGUO with monto -1 rather than a guessed value.
        Interprete.Pago sinMonto = Interprete.interpretar(NEQUI, "Nequi", "Te enviaron plata por Bre-B");
        assertEquals(Interprete.Estado.AMBIGUO, sinMonto.estado);
        assertEquals(-1, sinMonto.monto);
        // The title's payer comes first when both title and text name one.
        assertEquals("Ana Gomez", Interprete.interpretar(NEQUI, "Ana Gomez te envió plata",
                "Ana Maria Gomez te envió $20.000 por QR").pagador);
        // A name with digits is refused as payer, while the payment itself is still parsed.
        assertNull(Interprete.interpretar(NEQUI, "Nequi", "Pedro 12345 te envió $5.000").pagador);
        // An outgoing payment and an unknown package both give null.
        assertNull(Interprete.interpretar(NEQUI, "Nequi", "Pagaste $5.000 en la tienda"));
        assertNull(Interprete.interpretar("com.otra.app", "Otra", "Juan te envió $5.000"));
    }

    @Test
    public void pareceIngresoPideUnaPalabraDeIngresoYUnMonto() {
        assertTrue(Bancos.pareceIngreso(NEQUI, "Nequi", "Recibiste $50.000 en tu cuenta"));
        assertTrue(Bancos.pareceIngreso(NEQUI, "Consignación", "Te llegaron 50.000 pesos"));
        // A count of notifications is not an amount, and a payment made is not income.
        assertFalse(Bancos.pareceIngreso(NEQUI, "Nequi", "Recibiste 3 notificaciones nuevas"));
        assertFalse(Bancos.pareceIngreso(NEQUI, "Nequi", "Pagaste $50.000"));
        assertFalse(Bancos.pareceIngreso("com.otra.app", "Otra", "Recibiste $50.000"));
    }

    @Test
    public void unaVozEmparejaPushYCelularEnCualquierOrden() {
        // A fixed epoch in milliseconds; the offsets below are measured from it.
        long t = 1_700_000_000_000L;
        UnaVoz v = new UnaVoz();
        // A new push is spoken; the same event id again is not.
        assertTrue(v.llegoPush("e1", 35000, t, t));
        assertFalse(v.llegoPush("e1", 35000, t, t + 5));
        // A phone notice 30 s after the push pairs with it and stays silent; the next one at 40 s
        // finds no unpaired push and is spoken.
        assertFalse(v.llegoCelular("breb", 35000, t + 30_000, t + 30_000));
        assertTrue(v.llegoCelular("breb", 35000, t + 40_000, t + 40_000)); // its push is taken

        // The pairing state survives a round trip through aTexto and deTexto.
        UnaVoz w = UnaVoz.deTexto(v.aTexto());
        assertFalse(w.llegoPush("e2", 35000, t + 50_000, t + 50_000)); // pairs the stored SMS
        assertTrue(w.llegoPush("e3", 35000, t + 60_000, t + 60_000));
        assertTrue(w.llegoCelular("qr", 35000, t + 61_000, t + 61_000)); // only Bre-B pairs
        // The notice's own time is 130 s before the still unpaired e3 push, so it does not pair
        // and is spoken.
        assertTrue(w.llegoCelular("breb", 35000, t - 70_000, t + 62_000)); // before the window
        assertTrue(w.llegoPush("e4", 9000, t + 3 * 3_600_000L, t + 3 * 3_600_000L));
        // Three hours on, e1 is spoken again, so remembered ids expire within three hours.
        assertTrue(w.llegoPush("e1", 35000, t + 3 * 3_600_000L, t + 3 * 3_600_000L)); // forgotten
    }

    @Test
    public void motivoSinVozEnSuOrden() {
        long ahora = 1_000_000;
        // Not activated wins over any state; then the state is checked; a zero expiry gives
        // actualizar rather than vencido, so it is tested before the date.
        assertEquals("sin_activar", Protocolo.motivoSinVoz(false, "bloqueado", 1, ahora, true));
        assertEquals("no_autorizado", Protocolo.motivoSinVoz(true, "no_autorizado", 1, ahora, true));
        assertEquals("suspendido", Protocolo.motivoSinVoz(true, "suspendido", 1, ahora, true));
        assertEquals("vencido", Protocolo.motivoSinVoz(true, "activo", ahora - 1, ahora, true));
        assertEquals("actualizar", Protocolo.motivoSinVoz(true, "activo", 0, ahora, true));
        // The four-argument overload with expiry equal to now gives no reason, so the expiry
        // instant itself still counts as valid.
        assertNull(Protocolo.motivoSinVoz(true, "activo", ahora, ahora));
        // An unknown reason explains to an empty string.
        assertEquals("", Protocolo.explicar("otro"));
    }

    @Test
    public void textosDeActivacion() {
        // Status 0 means no connection; 400, 401 and 500 each have their own text, and 200 depends
        // on the returned state.
        assertTrue(Protocolo.textoActivacion(0, "").startsWith("No hay internet"));
        assertEquals("Escribe el código de activación completo.", Protocolo.textoActivacion(400, ""));
        assertTrue(Protocolo.textoActivacion(401, "").startsWith("Ese código no sirve"));
        assertEquals("✔ Celular activado.", Protocolo.textoActivacion(200, "activo"));
        assertTrue(Protocolo.textoActivacion(200, "demasiados_intentos").startsWith("Demasiados"));
        assertTrue(Protocolo.textoActivacion(500, "activo").startsWith("No se pudo activar"));
        // suspendido still counts as a successful activation, while cupo_lleno does not.
        assertTrue(Protocolo.activacionExitosa("suspendido"));
        assertFalse(Protocolo.activacionExitosa("cupo_lleno"));
        assertFalse(Protocolo.estadoValido("no_autorizado"));
    }

    @Test
    public void versionesYSuAviso() {
        // Parts compare as numbers, so 1.10 is above 1.9; a missing part equals zero, and 1.2-beta
        // still sorts below 1.3.
        assertEquals(1, Protocolo.compararVersiones("1.10", "1.9"));
        assertEquals(0, Protocolo.compararVersiones("1.2", "1.2.0"));
        assertEquals(-1, Protocolo.compararVersiones("1.2-beta", "1.3"));
        // Below the minimum, 100 and 100 give false and 100 and 101 true; a version equal to the
        // minimum is not cut.
        assertFalse(Protocolo.versionCortada("1.0", "2.0", 100, 100));
        assertTrue(Protocolo.versionCortada("1.0", "2.0", 100, 101));
        assertFalse(Protocolo.versionCortada("2.0", "2.0", 100, 101));
        assertNull(Protocolo.avisoVersion("2.0", "2.0", "", 0, 0, "", true));
        // With 100 and 101 the notice says this version stopped announcing; with 100 and 99 it
        // warns of the given date instead.
        assertEquals("Esta versión de la app ya no anuncia pagos. Toca aquí para descargar la nueva (2.1).",
                Protocolo.avisoVersion("1.0", "2.1", "2.0", 100, 101, "1 de ene", true));
        assertEquals("Hay una versión nueva de la app (2.1). Tiendalink te la enviará. Actualiza antes del "
                        + "1 de ene: después esta versión deja de anunciar pagos.",
                Protocolo.avisoVersion("1.0", "2.1", "2.0", 100, 99, "1 de ene", false));
        // Links are trimmed, must use https and may not contain spaces.
        assertTrue(Protocolo.enlaceSeguro(" https://rendaria.co/a.apk "));
        assertFalse(Protocolo.enlaceSeguro("https://a b.co/x.apk"));
        assertFalse(Protocolo.enlaceSeguro("http://rendaria.co/a.apk"));
    }

    @Test
    public void horasYMediciones() {
        assertEquals(Protocolo.instanteUtc("2026-01-02T10:00:00Z"), Protocolo.instanteUtc("2026-01-02T10:00:00-05:00"));
        // A date without a time parses to 0.
        assertEquals(0, Protocolo.instanteUtc("2026-01-02"));
        long t = Protocolo.instanteUtc("2026-01-02T15:00:00Z");
        // 15:00 UTC renders in Bogota as 10:00 with its -05:00 offset.
        assertEquals("2026-01-02T10:00:00-05:00", Protocolo.horaIso(t, TimeZone.getTimeZone("America/Bogota")));
        // The sent time may carry spaces, so 2200 - 1000 gives 1200; a gap over one hour or a
        // non-number gives -1.
        assertEquals(1200, Protocolo.demoraMs(" 1000 ", 2200));
        assertEquals(-1, Protocolo.demoraMs("1000", 1000 + 3_600_001L));
        assertEquals(-1, Protocolo.demoraMs("x", 2200));
        // 1299 ms shows as 1,2 s, so tenths are cut, not rounded.
        assertEquals("1,2 s", Protocolo.segundos(1299));
        // More than 120000 ms counts as late; exactly 120000 does not.
        assertFalse(Protocolo.llegoTarde(0, 120_000));
        assertTrue(Protocolo.llegoTarde(0, 120_001));

        // A push measurement shows the channel label, both delays in seconds and a cold-engine
        // note; a local one that did not speak says it was already said.
        Protocolo.Medida m = new Protocolo.Medida();
        m.hora = "2026-01-02 10:11:12";
        m.origen = "correo";
        m.demoraServidor = 1500;
        m.voz = 800;
        m.motorFrio = true;
        assertEquals("10:11:12 · Bre-B · llegó en 1,5 s · habló a los 0,8 s (voz dormida)", Protocolo.textoMedicion(m));
        m.origen = "local";
        m.hablara = false;
        assertEquals("10:11:12 · Nequi en este celular (ya dicho antes)", Protocolo.textoMedicion(m));
    }

    @Test
    public void podaGuardaElCupoYLaFecha() {
        java.util.List<String> l = Arrays.asList(
                "{\"hora\":\"2026-01-01 10:00:00\",\"x\":1}",
                "{\"hora\":\"2026-03-01 10:00:00\",\"x\":2}",
                "{\"hora\":\"2026-03-02 10:00:00\",\"x\":3}");
        // Gives the index of the first line to keep: lines before the cutoff date go first, then
        // the oldest until the rest fit the byte budget, so a budget of one line's length plus one
        // keeps only the last line, and a later cutoff keeps none.
        assertEquals(1, Protocolo.inicioAConservar(l, "2026-02-01", 1000));
        assertEquals(2, Protocolo.inicioAConservar(l, "2026-02-01", l.get(2).length() + 1));
        assertEquals(3, Protocolo.inicioAConservar(l, "2027-01-01", 1000));
    }

    @Test
    public void horarioDeLaVoz() {
        // Minutes since midnight; 0 to 1440 and 0 to 0 both mean all day, the start is included
        // and the end excluded, and a start after the end wraps past midnight, so 23:00 and 05:00
        // fall in 22:00 to 06:00 but 06:00 and 12:00 do not.
        assertTrue(Horario.dentro(700, 0, 1440));
        assertTrue(Horario.dentro(700, 0, 0));
        assertTrue(Horario.dentro(480, 480, 1200));
        assertFalse(Horario.dentro(1200, 480, 1200));
        assertTrue(Horario.dentro(23 * 60, 22 * 60, 6 * 60));
        assertTrue(Horario.dentro(5 * 60, 22 * 60, 6 * 60));
        assertFalse(Horario.dentro(6 * 60, 22 * 60, 6 * 60));
        assertFalse(Horario.dentro(12 * 60, 22 * 60, 6 * 60));
        // 510 minutes is 08:30.
        assertEquals("08:30", Horario.hhmm(510));
        assertEquals("La voz habla todo el día.", Horario.resumen(0, 1440));
        // Outside the hours the notice names the start time and says payments are still saved.
        assertEquals("La voz vuelve a hablar a las 22:00. Los pagos se siguen guardando.",
                Horario.avisoFuera(22 * 60, 6 * 60));
    }

    @Test
    public void frasesEIdioma() {
        Interprete.Pago p = new Interprete.Pago();
        p.estado = Interprete.Estado.VERIFICADO;
        p.monto = 12500;
        p.pagador = "Juan Perez";
        p.canal = "qr";
        // 12500 is spoken in words with the payer and the channel name.
        assertEquals("Recibiste doce mil quinientos pesos de Juan Perez por código QR.", Frases.paraPago(p));
        p.estado = Interprete.Estado.AMBIGUO;
        p.monto = -1;
        p.canal = "nequi";
        // An ambiguous payment names only the channel and asks to check the amount there.
        assertEquals("Llegó un pago por Nequi. Revisa el monto en Nequi.", Frases.paraPago(p));
        assertEquals("$35.000 por Bre-B", Frases.paraAviso(35000, "breb"));
        // Two- and three-letter Spanish codes match; other languages and null do not.
        assertTrue(Idioma.esEspanol("es") && Idioma.esEspanol("spa"));
        assertFalse(Idioma.esEspanol("en") || Idioma.esEspanol(null));
    }
}
