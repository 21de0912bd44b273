/*
 * Talks to the server with HTTP POST requests that carry JSON bodies, for three jobs: activating
 * the phone, sending the queued payments and querying service state and app version. Every job
 * runs on one shared single-thread executor, so activations and wakes run one after another in the
 * order they were submitted and never overlap. Activation hands its outcome back on the main
 * looper. A wake sends the queue first, unless the service is out, and then refreshes state when
 * no query has been made yet or the last one is older than Reintento.CADA_MS. Network errors are
 * swallowed and left for the next wake. post reads the base address from a system property on each
 * call, so tests can point it at a local server.
 */
package co.rendaria.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * El enlace con el servidor de Rendaria (HTTP con JSON): activa el celular, trae el
 * estado del servicio y la versión, le entrega el token y le manda los pagos de la Cola.
 * Corre fuera del hilo principal, una tarea a la vez.
 */
public final class Enlace {

    /** La dirección del servidor; la propiedad "rendaria.servidor" la cambia (pruebas: 127.0.0.1). */
    static final String PRODUCCION = "https://pay.rendaria.co";

    /**
     * Used only to turn each queued payment's millisecond time into the ISO hour sent to the
     * server.
     */
    private static final TimeZone COLOMBIA = TimeZone.getTimeZone("America/Bogota");
    /**
     * Static, so every activation and wake in the process shares this one worker thread and waits
     * behind earlier tasks.
     */
    private static final ExecutorService HILO = Executors.newSingleThreadExecutor();

    private Enlace() {}

    /** La respuesta de la activación, en el hilo principal. */
    public interface AlTerminar {
        void listo(boolean ok, String msg);
    }

    /** Manda el código de activación; guarda la llave si el servidor lo acepta. */
    public static void activar(Context c, final String codigo, final AlTerminar fin) {
        // The application context is kept so the background task does not hold on to the Activity
        // that was passed in.
        final Context app = c.getApplicationContext();
        HILO.execute(new Runnable() { public void run() {
            // These defaults stand when post throws: http 0 and an empty state are what
            // textoActivacion receives for a failed connection.
            int http = 0;
            String estado = "";
            try {
                Respuesta r = post("/activar", new JSONObject()
                        .put("codigo", codigo)
                        .put("id_app", Ajustes.idApp(app))
                        .put("rol", Ajustes.rol(app))
                        .put("version", Ajustes.versionInstalada(app))
                        .put("token", Ajustes.tokenFcm(app)));
                http = r.http;
                estado = r.json.optString("estado");
                // The key is saved only when the status is 200 and the state means success; a 200
                // with any other state leaves the settings untouched.
                if (http == 200 && Protocolo.activacionExitosa(estado)) {
                    Ajustes.activar(app, r.json.optString("clave"), estado,
                            Protocolo.vigenteHasta(r.json.optString("vigente_hasta")),
                            r.json.optString("negocio"));
                }
            } catch (Exception sinInternet) {
                // http is reset even if it was already set, for example when saving the key throws
                // after a 200, so the outcome is reported as a failure.
                http = 0;
            }
            final boolean ok = http == 200 && Protocolo.activacionExitosa(estado);
            final String msg = Protocolo.textoActivacion(http, estado);
            // The callback runs on the main looper so the caller can update views directly.
            new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
                fin.listo(ok, msg);
            } });
        } });
    }

    /**
     * For callers outside a broadcast, such as the listener after it queues a payment; there is no
     * PendingResult to finish.
     */
    public static void despertar(Context c) {
        despertar(c, null);
    }

    /** Manda la Cola y refresca el estado si toca; al final cierra el PendingResult. */
    public static void despertar(Context c, final BroadcastReceiver.PendingResult pendiente) {
        final Context app = c.getApplicationContext();
        HILO.execute(new Runnable() { public void run() {
            try {
                // An early return still reaches the finally block, so the broadcast is closed even
                // when the phone is not activated.
                if (!Ajustes.activado(app)) return;
                // Out of service, payments stay in the queue and are sent on a later wake.
                if (!Ajustes.fueraDelServicio(app)) enviarCola(app);
                long ultima = Ajustes.ultimaConsulta(app);
                // A stored 0 means no query was ever made, so the first wake always queries.
                if (ultima == 0 || System.currentTimeMillis() - ultima > Reintento.CADA_MS) {
                    consultar(app);
                }
            } catch (Exception sinInternet) {
                // Se reintenta con la próxima alarma.
            } finally {
                // Finished in finally so the broadcast ends on success, early return or a network
                // error; the test's alarm helper blocks on this call.
                if (pendiente != null) pendiente.finish();
            }
        } });
    }

    /** Cada pago de la Cola sale una vez aceptado. */
    private static void enviarCola(Context app) throws Exception {
        // Each payment is its own request. A failed status keeps the payment for the next wake,
        // and an exception stops the loop with the rest still queued.
        for (JSONObject o : Cola.pendientes(app)) {
            String llave = o.optString("llave");
            Respuesta r = post("/pagos", new JSONObject()
                    .put("clave", Ajustes.clave(app))
                    .put("id_app", Ajustes.idApp(app))
                    .put("llave", llave)
                    .put("monto", o.optLong("monto"))
                    .put("pagador", o.optString("pagador"))
                    .put("banco", o.optString("banco"))
                    .put("canal", o.optString("canal"))
                    .put("hora", Protocolo.horaIso(o.optLong("hora_ms"), COLOMBIA)));
            if (r.http == 200) Cola.quitar(app, llave);
        }
    }

    /** Estado del servicio, vigencia y versión; una llave rechazada queda "no_autorizado". */
    private static void consultar(Context app) throws Exception {
        // The queue goes out before this query, so payments are still attempted in the same wake
        // that later turns out to be unauthorized.
        Respuesta r = post("/estado", new JSONObject()
                .put("clave", Ajustes.clave(app))
                .put("id_app", Ajustes.idApp(app))
                .put("rol", Ajustes.rol(app))
                .put("token", Ajustes.tokenFcm(app))
                .put("version", Ajustes.versionInstalada(app)));
        // A rejected key stores no_autorizado with a validity of 0 and skips the version update.
        if (r.http == 401) {
            Ajustes.guardarEstado(app, "no_autorizado", 0);
            return;
        }
        // Any other non-200 status changes nothing.
        if (r.http != 200) return;
        String estado = r.json.optString("estado");
        // An unknown state string is not stored, but the version fields below are still saved.
        if (Protocolo.estadoValido(estado)) {
            Ajustes.guardarEstado(app, estado,
                    Protocolo.vigenteHasta(r.json.optString("vigente_hasta")));
        }
        Ajustes.guardarVersion(app, r.json.optString("version_reciente"),
                r.json.optString("version_minima"),
                Protocolo.instanteUtc(r.json.optString("version_fecha_limite")),
                r.json.optString("version_url"));
    }

    /**
     * json is never null once post returns: a body that is not an object becomes an empty
     * JSONObject.
     */
    private static final class Respuesta {
        int http;
        JSONObject json;
    }

    private static Respuesta post(String ruta, JSONObject cuerpo) throws Exception {
        // The property is read on each request, so a value set by a test takes effect right away.
        URL url = new URL(System.getProperty("rendaria.servidor", PRODUCCION) + ruta);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            // A timeout throws, and the callers treat it like having no internet.
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = con.getOutputStream();
            os.write(cuerpo.toString().getBytes(StandardCharsets.UTF_8));
            os.close();
            Respuesta r = new Respuesta();
            r.http = con.getResponseCode();
            // At status 400 or above the body comes from the error stream, which may be null; a
            // null stream yields an empty body.
            InputStream in = r.http < 400 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream leido = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) leido.write(buf, 0, n);
            if (in != null) in.close();
            String texto = leido.toString("UTF-8");
            // Empty or non-object bodies become an empty object, so optString returns "". A body
            // that starts with "{" but is malformed throws JSONException to the caller.
            r.json = texto.trim().startsWith("{") ? new JSONObject(texto) : new JSONObject();
            return r;
        } finally {
            // Runs even when writing or reading throws.
            con.disconnect();
        }
    }
}
