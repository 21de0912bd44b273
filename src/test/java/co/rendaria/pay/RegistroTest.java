/*
 * Checks the payment log, the retry queue and the voice queue through their static helpers, each
 * test starting from an empty log. The log mixes payment entries with internal lines such as
 * measurements, voice timings and failures, and the tests pin which of them the list and today's
 * summary skip. They also pin how a later name fills an earlier unnamed entry and how an oversized
 * file is trimmed from the oldest end. The last two tests check that the queue dedupes by key and
 * that speech waits for the engine's init.
 */
package co.rendaria.pay;

import static co.rendaria.pay.Prueba.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class RegistroTest {

    @Before
    public void preparar() {
        Prueba.instalacionNueva();
    }

    /**
     * Uses the bank package the parser accepts, so every text here reaches a template.
     */
    private static Interprete.Pago pago(String texto) {
        return Interprete.interpretar("com.nequi.MobileApp", "Nequi", texto);
    }

    @Test
    public void listaYResumenDeHoySaltanLasLineasInternas() throws Exception {
        // Two payments, one linked entry and one unrecognized notice are logged; the measurement,
        // voice and failure lines between them are internal.
        Registro.anotarPago(app(), pago("Te enviaron $35.000 por Bre-B"), "a", true);
        Registro.anotarPago(app(), pago("Te enviaron plata por Bre-B"), "b", true);
        Registro.anotarLigado(app(), pago("Te enviaron $9.000 por Bre-B"), "c");
        Registro.anotarMedicion(app(), "local", "a", -1, -1, false, true);
        Registro.anotarVoz(app(), "a", 700);
        Registro.anotarFalla(app(), "x", new Exception("y"));
        Registro.anotarNoReconocido(app(), "com.nequi.MobileApp", "Nequi", "Recibiste $1.000", "d");

        List<JSONObject> lista = Registro.ultimos(app(), 30);
        // The first three listed are the unrecognized notice, the amount-less payment and the
        // verified one, so the newest comes first and the linked entry is not among them.
        assertEquals(Arrays.asList("no_reconocido", "ambiguo", "verificado"), Arrays.asList(
                lista.get(0).getString("estado"), lista.get(1).getString("estado"), lista.get(2).getString("estado")));
        // The summary counts both anotarPago entries but sums only known amounts: the ambiguous
        // one has -1 and the linked 9000 is left out, giving 2 and 35000.
        assertEquals(Arrays.asList(2L, 35000L), Arrays.asList(Registro.resumenDeHoy(app())[0], Registro.resumenDeHoy(app())[1]));
        // The 700 ms voice timing reads as 0,7 s with a decimal comma.
        assertTrue(Registro.ultimasMediciones(app(), 6).get(0).endsWith("habló a los 0,7 s"));
    }

    @Test
    public void completarNombreSoloEnUnBrebVerificadoSinNombreDelMismoMonto() throws Exception {
        long ahora = System.currentTimeMillis();
        // The first payment has no payer; the second already names one.
        Registro.anotarPago(app(), pago("Te enviaron $35.000 por Bre-B"), "a", true);
        Registro.anotarPago(app(), pago("Juan Perez te envió $35.000 por código QR"), "b", true);
        // A different amount, and the right amount two hours later, both leave the unnamed entry
        // blank, so a match needs the same amount within less than two hours.
        Registro.completarNombre(app(), 20000, "Otro", ahora);
        Registro.completarNombre(app(), 35000, "Ana Ruiz", ahora + 2 * 3_600_000L);
        assertEquals("", Registro.ultimos(app(), 2).get(1).getString("pagador"));

        // The same amount at the same time fills the unnamed entry; get(1) is the older one since
        // the list is newest first, and the entry that already had a payer keeps it.
        Registro.completarNombre(app(), 35000, "Ana Ruiz", ahora);
        List<JSONObject> lista = Registro.ultimos(app(), 2);
        assertEquals("Ana Ruiz", lista.get(1).getString("pagador"));
        assertEquals("Juan Perez", lista.get(0).getString("pagador"));
    }

    @Test
    public void registroGrandeSeRecortaQuitandoLoViejo() throws Exception {
        // The file is written directly: one line dated 2020, then about 3 MiB of lines dated 2099,
        // each padded with 200 characters.
        File f = new File(app().getFilesDir(), "pagos.jsonl");
        StringBuilder relleno = new StringBuilder();
        for (int i = 0; i < 200; i++) relleno.append('x');
        try (FileOutputStream os = new FileOutputStream(f)) {
            String viejo = "{\"hora\":\"2020-01-01 10:00:00\"}\n";
            os.write(viejo.getBytes());
            String linea = "{\"hora\":\"2099-01-01 10:00:00\",\"r\":\"" + relleno + "\"}\n";
            for (long n = 0; n < 3L * 1024 * 1024; n += linea.length()) os.write(linea.getBytes());
        }
        // Any append triggers the trim: the file must end at or under 1.5 MiB, lose the old dated
        // line and keep the new failure as its last line.
        Registro.anotarFalla(app(), "x", new Exception("y"));
        assertTrue(f.length() <= 1536L * 1024);
        List<String> quedan = Registro.leer(app());
        assertTrue(quedan.get(quedan.size() - 1).contains("\"falla\""));
        assertTrue(quedan.get(0).startsWith("{\"hora\":\"2099"));
    }

    @Test
    public void colaNoDuplicaYQuitaSoloSuLlave() {
        Interprete.Pago p = pago("Te enviaron $35.000 por Bre-B");
        // The same key twice keeps one item, so removing it leaves only b, whose amount came from
        // the payment.
        Cola.agregar(app(), p, "a", 1);
        Cola.agregar(app(), p, "a", 2);
        Cola.agregar(app(), p, "b", 3);
        Cola.quitar(app(), "a");
        assertEquals(1, Cola.cantidad(app()));
        assertEquals("b", Cola.pendientes(app()).get(0).optString("llave"));
        assertEquals(35000, Cola.pendientes(app()).get(0).optLong("monto"));
    }

    @Test
    public void vozEncolaHastaQueElMotorEsteListo() {
        // anunciar returns true before the engine is ready; the texts wait and are spoken in order
        // on a successful init.
        assertTrue(Voz.anunciar(app(), "uno", "a", 0));
        assertTrue(Voz.anunciar(app(), "dos", "b", 0));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertTrue(Prueba.dicho(tts).isEmpty());
        org.robolectric.Shadows.shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("uno", "dos"), Prueba.dicho(tts));
    }
}
