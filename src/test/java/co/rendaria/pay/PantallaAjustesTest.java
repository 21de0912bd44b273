/*
 * Drives the settings activity under Robolectric and checks that each control writes straight
 * through to Ajustes or Registro and redraws its own text. Each test starts from a fresh install
 * in preparar, then calls abrir, which must run before raiz is used because it sets both pantalla
 * and raiz. Views are found by their visible text through Prueba.buscar, which skips hidden views,
 * so a hidden warning or section counts as absent. Dialogs are reached through
 * ShadowDialog.getLatestDialog, so each click that opens one must come right before that lookup.
 */
package co.rendaria.pay;

import static co.rendaria.pay.Prueba.app;
import static co.rendaria.pay.Prueba.buscar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PantallaAjustesTest {

    /**
     * Set by abrir; null until a test calls it.
     */
    private PantallaAjustes pantalla;
    /**
     * The window's decor view, the root from which every view search in these tests starts.
     */
    private View raiz;

    @Before
    public void preparar() {
        // Robolectric keeps static fields across tests in one sandbox, so the voice and sentinel
        // statics and the stored log are reset here.
        Prueba.instalacionNueva();
    }

    private void abrir() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // any lookup.
        pantalla = Robolectric.buildActivity(PantallaAjustes.class).setup().get();
        raiz = pantalla.getWindow().getDecorView();
    }

    @Test
    public void negocioSeGuardaAlEscribirYFlechaCierra() {
        abrir();
        // The first EditText on screen is the business name field; the next assertion shows the
        // value is saved as the text changes, with no save step.
        Prueba.todas(raiz, EditText.class).get(0).setText("Comidas La Esquina");
        assertEquals("Comidas La Esquina", Ajustes.negocio(app()));
        buscar(raiz, "←").performClick();
        assertTrue(pantalla.isFinishing());
    }

    @Test
    public void soloBocinaGuardaArrancaElCentinelaYOcultaElPermiso() {
        abrir();
        // On a fresh install the missing-permission warning is visible; after the switch it must
        // be hidden, which buscar reports as null.
        assertNotNull(buscar(raiz, "Falta el permiso de avisos"));
        Prueba.todas(raiz, Switch.class).get(0).performClick();
        assertTrue(Ajustes.soloBocina(app()));
        // The switch must start the sentinel service, read back from the shadow's record of
        // started services.
        assertEquals(Centinela.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertNull(buscar(raiz, "Falta el permiso de avisos"));
    }

    @Test
    public void horarioConRelojYVeinticuatroHoras() {
        abrir();
        // With no hours saved, the summary reads as all day and the two time buttons show 00:00
        // and 24:00.
        assertEquals("La voz habla todo el día.", buscar(raiz, "La voz habla").getText().toString());
        buscar(raiz, "00:00").performClick();
        TimePickerDialog reloj = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the clock before the positive button confirms it, so the start becomes
        // 22 * 60 = 1320 minutes.
        reloj.updateTime(22, 0);
        reloj.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        buscar(raiz, "24:00").performClick();
        reloj = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The end becomes 6 * 60 + 30 = 390, earlier than the start, so the window wraps past
        // midnight and the summary shows 22:00 to 06:30.
        reloj.updateTime(6, 30);
        reloj.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(22 * 60, Ajustes.vozDesde(app()));
        assertEquals(6 * 60 + 30, Ajustes.vozHasta(app()));
        assertEquals("La voz habla de 22:00 a 06:30.", buscar(raiz, "La voz habla").getText().toString());

        // The all-day button sets both bounds to 0, which the summary reads the same as the
        // default.
        buscar(raiz, "24 horas").performClick();
        assertEquals(0, Ajustes.vozDesde(app()));
        assertEquals(0, Ajustes.vozHasta(app()));
        assertEquals("La voz habla todo el día.", buscar(raiz, "La voz habla").getText().toString());
    }

    @Test
    public void vocesEnEspanolSeEligenYSeOyen() {
        // The engine must be ready before the screen opens, so the list is built from the one
        // Colombian Spanish voice that vozLista adds.
        TextToSpeech tts = Prueba.vozLista(true);
        abrir();
        RadioButton voz = Prueba.todas(raiz, RadioButton.class).get(0);
        // The label numbers the voice, names its country and, on a second line, says it works
        // without internet; the voice was added with no network requirement.
        assertEquals("Voz 1 · Colombia\nfunciona sin internet", voz.getText().toString());
        voz.performClick();
        assertEquals("es-co-x-local", Ajustes.vozNombre(app()));
        assertTrue(voz.isChecked());
        // The play button speaks the sample phrases in order and nothing else.
        buscar(raiz, "▶").performClick();
        assertEquals(Arrays.asList(Frases.ejemplo()), Prueba.dicho(tts));

        // Abrir must open the system TTS settings action.
        buscar(raiz, "Abrir").performClick();
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(pantalla).getNextStartedActivity().getAction());
    }

    @Test
    public void sinVozEnEspanolLoDiceConDiagnostico() {
        // The engine is ready but has no Spanish voice, so the screen shows the notice and an
        // engine line that buscar matches by its prefix.
        Prueba.vozLista(false);
        abrir();
        assertNotNull(buscar(raiz, "El celular no tiene voces en español."));
        assertNotNull(buscar(raiz, "Motor: "));
    }

    @Test
    public void exportarEscribeEnDescargasYComparte() throws Exception {
        // One failure entry gives the log exactly one line to export.
        Registro.anotarFalla(app(), "prueba", new Exception("x"));
        abrir();
        // The first row that the Downloads provider inserts.
        Uri uri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream archivo = new ByteArrayOutputStream();
        // Writes to that uri land in archivo, so the exported bytes can be read back after the
        // click.
        shadowOf(pantalla.getContentResolver()).registerOutputStream(uri, archivo);
        buscar(raiz, "Exportar").performClick();
        // Each exported log line ends with a newline; with one entry that is the line plus one
        // newline.
        assertEquals(Registro.leer(app()).get(0) + "\n", archivo.toString(StandardCharsets.UTF_8.name()));
        Intent elegir = shadowOf(pantalla).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
        // The chooser wraps the send intent, whose stream is the same uri that was written.
        Intent enviar = elegir.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(uri, enviar.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void borrarPideConfirmacion() {
        Registro.anotarFalla(app(), "prueba", new Exception("x"));
        abrir();
        // The count line is matched by prefix; one stored failure reads as 1.
        assertNotNull(buscar(raiz, "1 registros guardados"));
        buscar(raiz, "Borrar").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted to the main thread by the confirm button run before the log and the
        // count are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(Registro.leer(app()).isEmpty());
        assertNotNull(buscar(raiz, "0 registros guardados"));
    }

    @Test
    public void cincoToquesEnElTituloMuestranElDiagnostico() {
        abrir();
        // Four taps leave the diagnostic hidden and the fifth shows it, so the threshold is
        // exactly five.
        for (int i = 0; i < 4; i++) buscar(raiz, "Ajustes").performClick();
        assertNull(buscar(raiz, "Diagnóstico"));
        buscar(raiz, "Ajustes").performClick();
        assertNotNull(buscar(raiz, "Diagnóstico"));
        // On a fresh install the diagnostic shows its empty-state line.
        assertNotNull(buscar(raiz, "Todavía no ha llegado ninguno."));
    }
}
