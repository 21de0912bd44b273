/*
 * Feeds Escucha notifications built by Prueba.aviso and checks what was spoken, logged, queued and
 * shown. The cases are: three payments plus one repost; an unrecognized income, a notice from
 * another app and a payment before activation; an unreadable amount; and a phone with no speech
 * engine, simulated by a shadow. Each test starts from a fresh install with a new service
 * instance.
 */
package co.rendaria.pay;

import static co.rendaria.pay.Prueba.app;
import static co.rendaria.pay.Prueba.aviso;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EscuchaTest {

    private static final String NEQUI = "com.nequi.MobileApp";
    private Escucha escucha;

    @Before
    public void preparar() {
        Prueba.instalacionNueva();
        // Creates the service through Robolectric's service lifecycle, so it has a working
        // Context.
        escucha = Robolectric.setupService(Escucha.class);
    }

    @Test
    public void pagosDeNequiSeDicenAnotanYMuestran() throws Exception {
        Prueba.activado();
        // A ready voice whose spoken phrases Prueba.dicho returns.
        TextToSpeech tts = Prueba.vozLista(true);

        escucha.onNotificationPosted(aviso(NEQUI, 1, "Nequi", "Juan Perez te envió $20.000 por código QR"));
        escucha.onNotificationPosted(aviso(NEQUI, 2, "Nequi", "MARIA LOPEZ te envió $12.500"));
        StatusBarNotification breb = aviso(NEQUI, 3, "Nequi", "Te enviaron $35.000 por Bre-B");
        escucha.onNotificationPosted(breb);
        // The same notification object posted twice yields one phrase, one record and one queue
        // entry.
        escucha.onNotificationPosted(breb);

        // The second text names no channel yet is spoken "por Nequi", and the upper-case name
        // comes out as "Maria Lopez".
        assertEquals(Arrays.asList(
                "Recibiste veinte mil pesos de Juan Perez por código QR.",
                "Recibiste doce mil quinientos pesos de Maria Lopez por Nequi.",
                "Recibiste treinta y cinco mil pesos por Bre-B."), Prueba.dicho(tts));
        List<JSONObject> pagos = Registro.ultimos(app(), 30);
        assertEquals(3, pagos.size());
        assertTrue(pagos.get(2).getBoolean("hablado"));
        assertEquals(3, Cola.cantidad(app()));
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // The latest silent notice carries the last payment's amount and channel as its title.
        assertEquals("$35.000 por Bre-B", shadowOf(nm).getAllNotifications().get(0)
                .extras.getString("android.title"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View raiz = main.getWindow().getDecorView();
        List<String> textos = Prueba.textos(raiz);
        assertTrue(textos.contains("Hoy · 3 pagos registrados"));
        // The day's total is 20000 + 12500 + 35000 = 67500.
        assertTrue(textos.contains("$ 67.500"));
        assertTrue(textos.containsAll(Arrays.asList("$35.000", "Sin nombre", "BRE-B",
                "$12.500", "Maria Lopez", "NEQUI", "$20.000", "Juan Perez", "QR")));
    }

    @Test
    public void ingresoNoReconocidoYOtraAppYSinActivar() throws Exception {
        TextToSpeech tts = Prueba.vozLista(true);
        // Without activation this text is not parsed as a payment but looks like income, so it is
        // logged as no_reconocido.
        escucha.onNotificationPosted(aviso(NEQUI, 1, "Nequi", "Recibiste $50.000 en tu cuenta"));
        // A notice from a package that is not a bank app is ignored entirely.
        escucha.onNotificationPosted(aviso("com.otra.app", 2, "Otra", "Juan te envió $20.000"));
        // Parsed as verified but not activated, so it is logged with hablado false and nothing is
        // spoken.
        escucha.onNotificationPosted(aviso(NEQUI, 3, "Nequi", "MARIA LOPEZ te envió $12.500"));

        List<String> lineas = Registro.leer(app());
        assertEquals("no_reconocido", new JSONObject(lineas.get(0)).getString("estado"));
        JSONObject pago = Registro.ultimos(app(), 1).get(0);
        assertEquals("verificado", pago.getString("estado"));
        assertEquals(false, pago.getBoolean("hablado"));
        assertEquals(3, lineas.size()); // no_reconocido, medición y pago: nada de la otra app
        assertTrue(Prueba.dicho(tts).isEmpty());
    }

    @Test
    public void montoIlegibleSeDiceSinMontoYNoSeEncola() throws Exception {
        Prueba.activado();
        TextToSpeech tts = Prueba.vozLista(true);
        // No readable amount gives an AMBIGUO payment, spoken with the phrase that names no
        // amount.
        escucha.onNotificationPosted(aviso(NEQUI, 1, "Nequi", "Te enviaron plata por Bre-B"));

        assertEquals(Arrays.asList("Llegó un pago por Bre-B. Revisa el monto en Nequi."), Prueba.dicho(tts));
        assertEquals("ambiguo", Registro.ultimos(app(), 1).get(0).getString("estado"));
        // Ambiguous payments are not queued, yet the next line shows they still count in today's
        // summary.
        assertEquals(0, Cola.cantidad(app()));
        assertEquals(1, Registro.resumenDeHoy(app())[0]);
    }

    /** The host's part on a phone with no usable speech engine: the constructor reports it. */
    @Implements(TextToSpeech.class)
    public static class SinMotor extends ShadowTextToSpeech {
        /**
         * The TextToSpeech under construction, needed to call its private init callback.
         */
        @RealObject private TextToSpeech real;

        /**
         * Reports the init failure to the listener via dispatchOnInit and returns ERROR, as a
         * phone without a usable engine would.
         */
        @Implementation
        protected int initTts() {
            ReflectionHelpers.callInstanceMethod(real, "dispatchOnInit",
                    ReflectionHelpers.ClassParameter.from(int.class, TextToSpeech.ERROR));
            return TextToSpeech.ERROR;
        }
    }

    /**
     * With no engine the payment is still logged, marked as not spoken.
     */
    @Test
    @Config(shadows = SinMotor.class)
    public void sinMotorDeVozElPagoQuedaComoNoDicho() throws Exception {
        Prueba.activado();
        escucha.onNotificationPosted(aviso(NEQUI, 1, "Nequi", "Te enviaron $35.000 por Bre-B"));
        assertFalse(Registro.ultimos(app(), 1).get(0).getBoolean("hablado"));
    }
}
