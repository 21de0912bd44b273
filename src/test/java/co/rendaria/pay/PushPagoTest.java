/*
 * Feeds push messages to the push service and checks what is spoken, logged, measured and shown as
 * a notification. It covers a repeated event id, a payment already heard from the phone, and the
 * cases before activation or when blocked. Each test resets static state and builds a fresh
 * service in preparar; mensaje builds the data payload the service reads. Token handling is
 * checked from the service callback and from the sentinel service, which must also run in the
 * foreground and schedule one alarm.
 */
package co.rendaria.pay;

import static co.rendaria.pay.Prueba.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushPagoTest {

    /**
     * Recreated before each test by Robolectric.setupService, which runs onCreate.
     */
    private PushPago push;

    @Before
    public void preparar() {
        Prueba.instalacionNueva();
        push = Robolectric.setupService(PushPago.class);
    }

    private static RemoteMessage mensaje(String eventoId, String pagador) {
        // Push data values are strings; monto 35000 is what the spoken sentence and the
        // notification title read back.
        Bundle b = new Bundle();
        b.putString("origen", "correo");
        b.putString("monto", "35000");
        b.putString("evento_id", eventoId);
        b.putString("hora", Protocolo.horaIso(System.currentTimeMillis(),
                java.util.TimeZone.getTimeZone("UTC")));
        // Epoch milliseconds 1200 ms before now, so the server delay measured from it is small and
        // positive.
        b.putString("enviado", String.valueOf(System.currentTimeMillis() - 1200));
        b.putString("canal", "breb");
        b.putString("pagador", pagador);
        return new RemoteMessage(b);
    }

    @Test
    public void pushSeDiceUnaVezSeAnotaYAvisa() throws Exception {
        // Activation comes first; without it the service ignores the message, as
        // nadaSinActivarNiBloqueado shows.
        Prueba.activado();
        TextToSpeech tts = Prueba.vozLista(true);

        // The same evento_id twice: one sentence is spoken and one payment logged, yet both
        // arrivals are measured, the first listed measurement being marked as already said.
        push.onMessageReceived(mensaje("e1", "JUAN PEREZ"));
        push.onMessageReceived(mensaje("e1", "JUAN PEREZ"));

        // The upper-case payer is spoken and stored in title case, and 35000 is spoken in words.
        assertEquals(Arrays.asList("Recibiste treinta y cinco mil pesos de Juan Perez por Bre-B."),
                Prueba.dicho(tts));
        List<JSONObject> pagos = Registro.ultimos(app(), 30);
        assertEquals(1, pagos.size());
        assertEquals("Juan Perez", pagos.get(0).getString("pagador"));
        assertEquals(2, Registro.ultimasMediciones(app(), 6).size());
        assertTrue(Registro.ultimasMediciones(app(), 6).get(0).endsWith("(ya dicho antes)"));
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // The notification title uses the dotted amount and the channel label.
        assertEquals("$35.000 por Bre-B", shadowOf(nm).getAllNotifications().get(0)
                .extras.getString("android.title"));
    }

    @Test
    public void pushDeUnPagoYaDichoPorElCelularSoloCompletaElNombre() throws Exception {
        Prueba.activado();
        TextToSpeech tts = Prueba.vozLista(true);
        // A phone notice of the same amount and channel arrives first and is spoken; the later
        // push is not spoken again and only fills the payer name on the existing entry.
        Robolectric.setupService(Escucha.class).onNotificationPosted(
                Prueba.aviso("com.nequi.MobileApp", 1, "Nequi", "Te enviaron $35.000 por Bre-B"));

        push.onMessageReceived(mensaje("e2", "JUAN PEREZ"));

        assertEquals(1, Prueba.dicho(tts).size());
        List<JSONObject> pagos = Registro.ultimos(app(), 30);
        assertEquals(1, pagos.size());
        assertEquals("Juan Perez", pagos.get(0).getString("pagador"));
    }

    @Test
    public void nadaSinActivarNiBloqueado() {
        // The first message arrives before activation, the second after activation but with state
        // bloqueado; neither leaves a log line.
        push.onMessageReceived(mensaje("e3", "JUAN PEREZ"));
        Prueba.activado();
        Ajustes.guardarEstado(app(), "bloqueado", 0);
        push.onMessageReceived(mensaje("e4", "JUAN PEREZ"));
        assertTrue(Registro.leer(app()).isEmpty());
    }

    @Test
    public void tokenNuevoSeGuarda() {
        push.onNewToken("tok-1");
        assertEquals("tok-1", Ajustes.tokenFcm(app()));
    }

    @Test
    public void centinelaPideElTokenYProgramaLaAlarma() {
        // Starting the sentinel requests a token, goes to the foreground and schedules one alarm;
        // idling the looper lets work posted to the main thread finish before the token is read.
        Centinela c = Robolectric.setupService(Centinela.class);
        ShadowLooper.idleMainLooper();
        String token = Ajustes.tokenFcm(app());
        assertFalse(token.isEmpty());
        assertNotNull(shadowOf(c).getLastForegroundNotification());
        AlarmManager am = app().getSystemService(AlarmManager.class);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());

        // The same install keeps its token.
        PushPago.pedirToken(app());
        ShadowLooper.idleMainLooper();
        assertEquals(token, Ajustes.tokenFcm(app()));
    }
}
