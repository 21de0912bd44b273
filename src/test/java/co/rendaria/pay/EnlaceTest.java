/*
 * Runs Enlace against a local test server, with the server property pointed at it during each test
 * and restored afterward. One test drives activation from the settings screen: an empty code, a
 * code the server rejects, and a stopped server. The other test fills the queue, fires the retry
 * receiver with a pending result and blocks until Enlace finishes it. It then checks what the
 * server received, the queue, the stored state and the main screen.
 */
package co.rendaria.pay;

import static co.rendaria.pay.Prueba.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import servidor.ServidorRendaria;

@RunWith(RobolectricTestRunner.class)
public class EnlaceTest {

    private ServidorRendaria servidor;
    private String antes;

    @Before
    public void preparar() throws Exception {
        Prueba.instalacionNueva();
        // Port 0 lets the server take any free port; puerto() reports the one it got.
        servidor = ServidorRendaria.iniciar(0);
        // The previous value is kept so cerrar can put it back and later tests see the original
        // address.
        antes = System.getProperty("rendaria.servidor");
        System.setProperty("rendaria.servidor", "http://127.0.0.1:" + servidor.puerto());
    }

    @After
    public void cerrar() {
        servidor.detener();
        System.setProperty("rendaria.servidor", antes);
    }

    @Test
    public void activarDiceVacioRechazadoYSinInternet() throws Exception {
        PantallaAjustes p = Robolectric.buildActivity(PantallaAjustes.class).setup().get();
        android.view.View raiz = p.getWindow().getDecorView();
        final TextView estado = Prueba.buscar(raiz, "Sin activar");
        // The code field is the second EditText on the screen.
        EditText codigo = Prueba.todas(raiz, EditText.class).get(1);
        TextView activar = Prueba.buscar(raiz, "Activar");

        // An empty code is answered on the spot, without a request, so no wait is needed before
        // the check.
        activar.performClick();
        assertEquals("Escribe el código de activación completo.", estado.getText().toString());

        codigo.setText("K7M2-9QXB");
        activar.performClick();
        // Activation answers later on the main looper, so the test waits until the label stops
        // showing "Activando".
        Prueba.esperar(() -> !estado.getText().toString().startsWith("Activando"));
        assertTrue(estado.getText().toString().startsWith("Ese código no sirve"));
        // A rejected code must leave the phone unactivated.
        assertFalse(Ajustes.activado(app()));

        // With the server stopped the connection fails, post throws and the status stays 0, which
        // gives the no-internet text.
        servidor.detener();
        codigo.setText("K7M2-9QXB");
        activar.performClick();
        Prueba.esperar(() -> !estado.getText().toString().startsWith("Activando"));
        assertTrue(estado.getText().toString().startsWith("No hay internet"));
    }

    @Test
    public void alarmaMandaLaColaYLlaveRechazadaQuedaNoAutorizado() throws Exception {
        Prueba.activado();
        Ajustes.tokenFcm(app(), "tok-1"); // a new token asks the server for the state again
        Interprete.Pago p = Interprete.interpretar("com.nequi.MobileApp", "Nequi",
                "Juan Perez te envió $20.000 por código QR");
        // Two entries for the same payment with different ids a1 and a2, so both must reach the
        // server.
        Cola.agregar(app(), p, "a1", System.currentTimeMillis());
        Cola.agregar(app(), p, "a2", System.currentTimeMillis());

        // Returns only after Enlace has finished the pending result, so everything below sees the
        // work done.
        alarma();
        assertEquals(2, servidor.pagos().size());
        assertEquals(20000, servidor.pagos().get("a1").getLong("monto"));
        // Both posts returned 200, so both entries were removed from the queue.
        assertEquals(0, Cola.cantidad(app()));
        // The status query was rejected, so consultar stored no_autorizado; the queue had already
        // been sent before that.
        assertEquals("no_autorizado", Ajustes.estadoServicio(app()));
        AlarmManager am = app().getSystemService(AlarmManager.class);
        // Expects exactly one alarm scheduled once the receiver has run.
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Prueba.textos(main.getWindow().getDecorView())
                .contains(Protocolo.explicar("no_autorizado")));

        // Out of the service, what the phone hears waits in the queue.
        Cola.agregar(app(), p, "a3", System.currentTimeMillis());
        alarma();
        // The count is 1: only a3 remains, since a1 and a2 were removed by the first wake.
        assertEquals(1, Cola.cantidad(app()));
    }

    /** The alarm goes off; its broadcast stays open until Enlace finishes. */
    private static void alarma() throws Exception {
        // Builds a PendingResult through Robolectric's factory using reflection, with result code
        // 0, null data and null extras.
        BroadcastReceiver.PendingResult pendiente = ReflectionHelpers.callStaticMethod(
                ShadowBroadcastPendingResult.class, "create",
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null),
                ClassParameter.from(Bundle.class, null), ClassParameter.from(boolean.class, false));
        ReintentoReceiver receptor = new ReintentoReceiver();
        receptor.setPendingResult(pendiente);
        receptor.onReceive(app(), new Intent(app(), ReintentoReceiver.class));
        // The future completes when finish() is called; after 10 seconds the test fails instead of
        // hanging.
        shadowOf(pendiente).getFuture().get(10, TimeUnit.SECONDS);
    }
}
