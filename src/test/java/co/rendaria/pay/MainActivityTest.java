/*
 * Opens MainActivity through Robolectric from a fresh install and checks the texts it shows. The
 * tests cover the empty first screen, the activated screen with the listener permission granted
 * and its repaint after a new payment, the voice button in each state, and quiet hours that cross
 * midnight. They also check where the permission, battery, gear and version notices lead. abrir
 * builds a new activity each time, so texts reflect the settings at that moment.
 */
package co.rendaria.pay;

import static co.rendaria.pay.Prueba.app;
import static co.rendaria.pay.Prueba.buscar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void preparar() {
        // Every test starts from the same empty install state.
        Prueba.instalacionNueva();
    }

    private static MainActivity abrir() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static View raiz(MainActivity a) {
        return a.getWindow().getDecorView();
    }

    @Test
    public void instalacionNuevaMuestraSinVozYListaVacia() {
        List<String> t = Prueba.textos(raiz(abrir()));
        // The first visible text is the title bar, since the bar's left slot is an empty Space.
        assertTrue(t.get(0).equals("Rendaria Pay"));
        assertTrue(t.contains("SIN VOZ\ntoca para ver por qué"));
        assertTrue(t.contains(Protocolo.explicar("sin_activar")));
        assertTrue(t.contains("✖ No está escuchando: falta el permiso de avisos"));
        assertTrue(t.contains("Hoy · 0 pagos registrados"));
        assertTrue(t.contains("Aquí aparecerán los pagos que lleguen."));
    }

    @Test
    public void activadoConPermisoEscuchaYMuestraLaVigenciaYRepinta() {
        Prueba.activado();
        // Listing Escucha's component in this secure setting is what makes the screen treat the
        // listener permission as granted.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app(), Escucha.class).flattenToString());
        MainActivity a = abrir();
        List<String> t = Prueba.textos(raiz(a));
        assertTrue(t.contains("ENCENDIDO\ntoca para apagar la voz"));
        assertTrue(t.contains("✔ Escuchando pagos por Nequi, QR y Bre-B"));
        assertTrue(t.stream().anyMatch(s -> s.startsWith("Servicio al día · vigente hasta el ")));
        assertFalse(t.contains("Falta el permiso de avisos: sin él la app no oye los pagos. Toca aquí para darlo."));

        Interprete.Pago p = Interprete.interpretar("com.nequi.MobileApp", "Nequi", "MARIA LOPEZ te envió $12.500");
        Registro.anotarPago(app(), p, "x1", true);
        // Logging a payment leads to a repaint on the main looper; idling it for 3 seconds lets
        // any delayed refresh run before the check.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(Prueba.textos(raiz(a)).contains("Hoy · 1 pago registrado"));
    }

    @Test
    public void botonApagaYEnciendeLaVozYConMotivoMuestraElMotivo() {
        MainActivity a = abrir();
        buscar(raiz(a), "SIN VOZ").performClick();
        // Not activated, the button only shows the reason in a toast and the voice stays on.
        assertEquals(Protocolo.explicar("sin_activar"), ShadowToast.getTextOfLatestToast());
        assertTrue(Ajustes.vozEncendida(app()));

        Prueba.activado();
        a = abrir();
        // Activated, the same button turns the voice off, and the button labelled APAGADO turns it
        // back on.
        buscar(raiz(a), "ENCENDIDO").performClick();
        assertFalse(Ajustes.vozEncendida(app()));
        assertTrue(Prueba.textos(raiz(a)).contains("La voz está apagada. Los pagos se siguen guardando."));
        buscar(raiz(a), "APAGADO").performClick();
        assertTrue(Ajustes.vozEncendida(app()));
    }

    @Test
    public void fueraDelHorarioQueCruzaLaMedianocheQuedaEnSilencio() {
        Prueba.activado();
        Calendar c = Calendar.getInstance();
        // The current minute of the day, the unit Horario uses.
        int ahora = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // Both windows cross midnight (start after end): the first leaves now out, the second holds it.
        Ajustes.horario(app(), Math.min(ahora + 60, 1440), Math.max(ahora - 30, 0));
        assertTrue(Prueba.textos(raiz(abrir())).contains("EN SILENCIO\nfuera del horario de voz"));
        // At 600 this gives 570 and 285, and 600 >= 570, so now is inside. Below 60, say at 10,
        // the else gives 70 and 40, and 10 < 40, so now is inside.
        if (ahora >= 60) Ajustes.horario(app(), ahora - 30, (ahora - 30) / 2);
        else Ajustes.horario(app(), ahora + 60, ahora + 30);
        assertTrue(Prueba.textos(raiz(abrir())).contains("ENCENDIDO\ntoca para apagar la voz"));
    }

    @Test
    public void avisosAbrenLosAjustesDelSistemaYElEngranajeLaConfiguracion() {
        MainActivity a = abrir();
        // The missing-permission notice opens the system's notification listener settings.
        buscar(raiz(a), "Falta el permiso de avisos").performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(a).getNextStartedActivity().getAction());
        buscar(raiz(a), "El ahorro de batería").performClick();
        Intent bateria = shadowOf(a).getNextStartedActivity();
        // The battery notice asks to ignore battery optimizations for this app's own package.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, bateria.getAction());
        assertEquals("package:co.rendaria.pay", bateria.getDataString());
        java.util.ArrayList<View> engranaje = new java.util.ArrayList<>();
        // The gear is an image with no text, so it is found by its content description.
        raiz(a).findViewsWithText(engranaje, "Ajustes", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        engranaje.get(0).performClick();
        assertEquals(PantallaAjustes.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void avisoDeVersionAbreSoloEnlacesHttps() {
        // An https link with a newer version makes the notice open that link with ACTION_VIEW.
        Ajustes.guardarVersion(app(), "9.0.0", "", 0, "https://rendaria.co/pay.apk");
        MainActivity a = abrir();
        buscar(raiz(a), "Hay una versión nueva de la app (9.0.0). Toca aquí para descargarla.").performClick();
        Intent ver = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("https://rendaria.co/pay.apk", ver.getDataString());

        // Saved with http instead of https, the link must not be opened.
        Ajustes.guardarVersion(app(), "9.0.0", "", 0, "http://rendaria.co/pay.apk");
        a = abrir();
        // Drains every intent started while opening, so the null check below sees only what the
        // click starts.
        while (shadowOf(a).getNextStartedActivity() != null) { } // the permission request
        buscar(raiz(a), "Hay una versión nueva de la app (9.0.0). Tiendalink te la enviará.").performClick();
        // Nothing is started; the toast asks for the link instead.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Pídele a Rendaria el enlace de la versión nueva.", ShadowToast.getTextOfLatestToast());
    }
}
