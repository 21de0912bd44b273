package co.rendaria.pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: a clean start, the activated state, the host's part. */
final class Prueba {

    private Prueba() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's classes keep static state across tests in one sandbox: a new install. */
    static void instalacionNueva() {
        for (String campo : new String[]{"tts", "app", "elegida", "FOCO"}) {
            ReflectionHelpers.setStaticField(Voz.class, campo, null);
        }
        ReflectionHelpers.setStaticField(Voz.class, "listo", false);
        ReflectionHelpers.setStaticField(Voz.class, "ultimaRecuperacion", 0L);
        ((List<?>) ReflectionHelpers.getStaticField(Voz.class, "PENDIENTES")).clear();
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(Voz.class, "SONANDO")).clear();
        ReflectionHelpers.setStaticField(Centinela.class, "vivo", false);
        Registro.borrar(app());
    }

    /** The licence check, passed by the test's own call. */
    static void activado() {
        Ajustes.activar(app(), "llave-de-prueba", "activo",
                System.currentTimeMillis() + 30L * 86_400_000L, "");
    }

    /** The host reports the TTS engine ready, with a Colombian Spanish voice when asked. */
    static TextToSpeech vozLista(boolean conVozEspanol) {
        if (conVozEspanol) {
            ShadowTextToSpeech.addVoice(new Voice("es-co-x-local", new Locale("es", "CO"),
                    Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.<String>emptySet()));
        }
        Voz.iniciar(app());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    static List<String> dicho(TextToSpeech tts) {
        return shadowOf(tts).getSpokenTextList();
    }

    /** A bank notice as the system hands it to the listener. */
    static StatusBarNotification aviso(String paquete, int id, String titulo, String texto) {
        Notification n = new Notification.Builder(app(), "x")
                .setSmallIcon(R.drawable.ic_centinela)
                .setContentTitle(titulo).setContentText(texto).build();
        return new StatusBarNotification(paquete, paquete, id, null, Process.myUid(), 0, n,
                UserHandle.getUserHandleForUid(Process.myUid()), null, System.currentTimeMillis());
    }

    /** Runs the main thread until the condition holds (work off the main thread, 10 s at most). */
    static void esperar(java.util.function.BooleanSupplier hecho) throws InterruptedException {
        for (int i = 0; i < 200 && !hecho.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The visible texts of a screen, in order. */
    static List<String> textos(View v) {
        List<String> out = new ArrayList<>();
        juntar(v, out);
        return out;
    }

    private static void juntar(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) juntar(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Every view of a type, in screen order. */
    static <T extends View> List<T> todas(View v, Class<T> tipo) {
        List<T> out = new ArrayList<>();
        if (tipo.isInstance(v)) out.add(tipo.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(todas(((ViewGroup) v).getChildAt(i), tipo));
        }
        return out;
    }

    /** The first visible view with this text, else the first whose text starts with it. */
    static TextView buscar(View v, String texto) {
        TextView t = buscar(v, texto, true);
        return t != null ? t : buscar(v, texto, false);
    }

    private static TextView buscar(View v, String texto, boolean exacto) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            String s = ((TextView) v).getText().toString();
            if (exacto ? s.equals(texto) : s.startsWith(texto)) return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = buscar(((ViewGroup) v).getChildAt(i), texto, exacto);
                if (t != null) return t;
            }
        }
        return null;
    }
}
