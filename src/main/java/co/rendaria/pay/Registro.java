package co.rendaria.pay;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Libro local de pagos, una línea JSON por registro. Guarda 90 días y, si el archivo
 * pasa de 3 MB, se recorta quitando primero lo viejo.
 */
public final class Registro {

    private Registro() {}

    private static final String ARCHIVO = "pagos.jsonl";
    private static final int DIAS_A_GUARDAR = 90;
    /** Tamaño a partir del cual se recorta el archivo. */
    private static final long TOPE_BYTES = 3L * 1024 * 1024;
    /** Hasta dónde se recorta al pasarse el tope. */
    private static final long QUEDA_BYTES = 1536L * 1024;

    // ---------- Dedupe by arrival ----------
    private static final int MAX_RECIENTES = 200;
    /**
     * In-memory only, oldest first, capped at MAX_RECIENTES. It is guarded by the class lock that
     * the synchronized static methods take, and it starts empty whenever the process restarts.
     */
    private static final Deque<String> RECIENTES = new ArrayDeque<>();

    /**
     * Returns true only if the id is among the last 200 ids recorded here; a first sighting
     * records it. A null id never counts as a duplicate and is not stored.
     */
    public static synchronized boolean esDuplicado(String idAviso) {
        if (idAviso == null) return false;
        if (RECIENTES.contains(idAviso)) return true;
        RECIENTES.addLast(idAviso);
        if (RECIENTES.size() > MAX_RECIENTES) RECIENTES.removeFirst();
        return false;
    }

    /** Current log timestamp. */
    public static String ahora() {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe and this
        // method is not synchronized. The "yyyy-MM-dd" prefix of this string is what resumenDeHoy
        // matches against "today".
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** Records a payment as "verificado" or "ambiguo" depending on its state. */
    public static synchronized void anotarPago(Context ctx, Interprete.Pago p, String idAviso, boolean hablado) {
        // Any state other than VERIFICADO is recorded as "ambiguo".
        String estado = p.estado == Interprete.Estado.VERIFICADO ? "verificado" : "ambiguo";
        anotar(ctx, p, idAviso, hablado, estado);
    }

    /** Records a payment as "ligado" (not spoken). */
    public static synchronized void anotarLigado(Context ctx, Interprete.Pago p, String idAviso) {
        anotar(ctx, p, idAviso, /*hablado*/ false, "ligado");
    }

    /**
     * Both callers hold the class lock. Any exception drops the line silently, so logging never
     * interrupts the payment flow.
     */
    private static void anotar(Context ctx, Interprete.Pago p, String idAviso, boolean hablado, String estado) {
        try {
            JSONObject o = new JSONObject();
            o.put("hora", ahora());
            o.put("negocio", Ajustes.negocio(ctx));
            o.put("banco", p.banco);
            o.put("fuente", p.canal);
            o.put("monto", p.monto);
            // A null payer is stored as "" so readers always get a string.
            o.put("pagador", p.pagador == null ? "" : p.pagador);
            o.put("estado", estado);
            o.put("confiable", p.confiable);
            o.put("hablado", hablado);
            o.put("idAviso", idAviso);
            escribir(ctx, o);
        } catch (Exception ignore) {}
    }

    /**
     * Línea de diagnóstico con las demoras de un aviso: {@code demoraServidor},
     * {@code desdePago}, si el motor de voz estaba frío ({@code motorFrio}) y si el
     * teléfono iba a hablar ({@code hablara}).
     */
    public static synchronized void anotarMedicion(Context ctx, String origen,
            String idAviso, long demoraServidor, long desdePago, boolean motorFrio, boolean hablara) {
        try {
            JSONObject o = new JSONObject();
            o.put("hora", ahora());
            o.put("estado", "medicion");
            o.put("origen", origen);
            o.put("idAviso", idAviso);
            o.put("demora_ms", demoraServidor);
            o.put("desde_pago_ms", desdePago);
            o.put("motor_frio", motorFrio);
            o.put("hablara", hablara);
            escribir(ctx, o);
        } catch (Exception ignore) {}
    }

    /** Línea con lo que tardó la voz para un aviso; se junta con su medición por {@code idAviso}. */
    public static synchronized void anotarVoz(Context ctx, String idAviso, long voz) {
        try {
            JSONObject o = new JSONObject();
            o.put("hora", ahora());
            o.put("estado", "voz");
            o.put("idAviso", idAviso);
            o.put("voz_ms", voz);
            escribir(ctx, o);
        } catch (Exception ignore) {}
    }

    /**
     * Las últimas mediciones ya puestas en texto, más nuevas primero, cada una con la
     * duración de voz anotada por {@link #anotarVoz} para el mismo aviso (o -1).
     */
    public static synchronized List<String> ultimasMediciones(Context ctx, int maximo) {
        List<String> lineas = leer(ctx);
        Map<String, Long> voces = new HashMap<>();    // idAviso → voz_ms
        List<JSONObject> mediciones = new ArrayList<>();
        // Scans from newest to oldest and stops as soon as maximo measurements are collected. A
        // voz line older than the last measurement kept is never read.
        for (int i = lineas.size() - 1; i >= 0 && mediciones.size() < maximo; i--) {
            try {
                JSONObject o = new JSONObject(lineas.get(i));
                String estado = o.optString("estado");
                if ("voz".equals(estado)) {
                    // The newest voz line for an id wins.
                    if (!voces.containsKey(o.optString("idAviso")))
                        voces.put(o.optString("idAviso"), o.optLong("voz_ms", -1));
                } else if ("medicion".equals(estado)) {
                    mediciones.add(o);
                }
            } catch (Exception ignore) {}
        }
        List<String> render = new ArrayList<>();
        for (JSONObject o : mediciones) {
            Protocolo.Medida m = new Protocolo.Medida();
            m.hora = o.optString("hora");
            m.origen = o.optString("origen");
            m.demoraServidor = o.optLong("demora_ms", -1);
            m.desdePago = o.optLong("desde_pago_ms", -1);
            m.motorFrio = o.optBoolean("motor_frio", false);
            // Missing fields default to -1 for delays, false for a cold engine and true for
            // hablara.
            m.hablara = o.optBoolean("hablara", true);
            m.voz = voces.containsKey(o.optString("idAviso"))
                    ? voces.get(o.optString("idAviso")) : -1;
            render.add(Protocolo.textoMedicion(m));
        }
        return render;
    }

    /** Aviso recibido que no se supo leer; no entra a la cuenta del día. */
    public static synchronized void anotarNoReconocido(Context ctx,
            String banco, String titulo, String texto, String idAviso) {
        try {
            JSONObject o = new JSONObject();
            o.put("hora", ahora());
            o.put("negocio", Ajustes.negocio(ctx));
            o.put("banco", banco);
            o.put("estado", "no_reconocido");
            o.put("hablado", false);
            o.put("titulo", titulo == null ? "" : titulo);
            o.put("texto", texto == null ? "" : texto);
            o.put("idAviso", idAviso);
            escribir(ctx, o);
        } catch (Exception ignore) {}
    }

    /** Línea con el error de algún paso, para verlo luego al exportar. */
    public static synchronized void anotarFalla(Context ctx, String donde, Throwable e) {
        try {
            JSONObject o = new JSONObject();
            o.put("hora", ahora());
            o.put("estado", "falla");
            o.put("donde", donde);
            o.put("error", String.valueOf(e));
            o.put("hablado", false);
            escribir(ctx, o);
        } catch (Exception ignore) {}
    }

    private static void escribir(Context ctx, JSONObject o) throws Exception {
        File archivo = new File(ctx.getFilesDir(), ARCHIVO);
        try (FileOutputStream fos = new FileOutputStream(archivo, true)) {
            fos.write((o.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Trimming happens only past TOPE_BYTES and cuts down to about QUEDA_BYTES. The next trim
        // is then roughly 1.5 MB of appends away, not one line.
        if (archivo.length() > TOPE_BYTES) recortar(ctx, archivo);
    }

    /** Quita lo viejo hasta volver a dejarlo cerca de {@link #QUEDA_BYTES}. */
    private static void recortar(Context ctx, File archivo) {
        try {
            List<String> lineas = leer(ctx);
            // The long constant keeps the multiplication in long: 90 × 86,400,000 = 7,776,000,000,
            // which is above the int maximum of 2,147,483,647. The cutoff is a local-time date only.
            String corte = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(new Date(System.currentTimeMillis() - DIAS_A_GUARDAR * 86400000L));
            // Lines from this index onward are kept.
            int desde = Protocolo.inicioAConservar(lineas, corte, QUEDA_BYTES);
            // Writing to a temporary file and renaming it leaves the old file whole if the write
            // fails.
            File tmp = new File(ctx.getFilesDir(), ARCHIVO + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                for (int i = desde; i < lineas.size(); i++)
                    fos.write((lineas.get(i) + "\n").getBytes(StandardCharsets.UTF_8));
            }
            // In the fallback, the file is absent between the delete and the rename.
            if (!tmp.renameTo(archivo)) {                  // si no se pudo renombrar encima, se borra y se reintenta
                archivo.delete();
                tmp.renameTo(archivo);
            }
        } catch (Exception ignore) {}
    }

    /** Todas las líneas guardadas, la más vieja primero. */
    public static synchronized List<String> leer(Context ctx) {
        List<String> lineas = new ArrayList<>();
        File f = new File(ctx.getFilesDir(), ARCHIVO);
        // A missing file gives an empty list. A read error returns the lines read up to that
        // point.
        if (!f.exists()) return lineas;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String s;
            while ((s = br.readLine()) != null) lineas.add(s);
        } catch (Exception ignore) {}
        return lineas;
    }

    /**
     * Le pone el nombre del pagador a un pago ya guardado. Revisa las últimas 40 líneas,
     * de la más nueva a la más vieja, y reescribe la primera que
     * {@link Protocolo#puedeCompletarNombre} acepta.
     */
    public static synchronized void completarNombre(Context ctx, long monto, String nombre, long horaPago) {
        if (nombre == null || nombre.trim().isEmpty()) return;
        try {
            List<String> lineas = leer(ctx);
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // Only the newest 40 lines of any kind are searched, and at most one line is changed.
            for (int i = lineas.size() - 1; i >= 0 && i >= lineas.size() - 40; i--) {
                JSONObject o;
                // A line cut short or not valid JSON is skipped, as the other readers do.
                try { o = new JSONObject(lineas.get(i)); }
                catch (Exception malaLinea) { continue; }
                long hora;
                // Parsed in device local time, the same format ahora writes.
                try { hora = fmt.parse(o.optString("hora")).getTime(); }
                catch (Exception nohora) { continue; }         // línea sin hora válida
                if (!Protocolo.puedeCompletarNombre(o.optString("estado"), o.optString("fuente"),
                        o.optString("pagador"), o.optLong("monto", -1), monto, hora, horaPago)) continue;
                o.put("pagador", nombre);
                lineas.set(i, o.toString());
                // The whole file is rewritten through the temporary file, as in recortar.
                File archivo = new File(ctx.getFilesDir(), ARCHIVO);
                File tmp = new File(ctx.getFilesDir(), ARCHIVO + ".tmp");
                try (FileOutputStream fos = new FileOutputStream(tmp)) {
                    for (String l : lineas) fos.write((l + "\n").getBytes(StandardCharsets.UTF_8));
                }
                if (!tmp.renameTo(archivo)) { archivo.delete(); tmp.renameTo(archivo); }
                return;
            }
        } catch (Exception ignore) {}
    }

    /** Valor que cambia cuando cambia el registro (tamaño y fecha de modificación). */
    public static synchronized long version(Context ctx) {
        File f = new File(ctx.getFilesDir(), ARCHIVO);
        // Only for detecting change, not for ordering. For example, 1000 bytes gives 31000 plus
        // the modification time. A missing file gives 0.
        return f.exists() ? (f.length() * 31L + f.lastModified()) : 0L;
    }

    /** Los últimos {@code max} registros (más recientes primero), saltando las líneas internas. */
    public static synchronized List<JSONObject> ultimos(Context ctx, int max) {
        List<String> lineas = leer(ctx);
        List<JSONObject> out = new ArrayList<>();
        for (int i = lineas.size() - 1; i >= 0 && out.size() < max; i--) {
            try {
                JSONObject o = new JSONObject(lineas.get(i));
                String estado = o.optString("estado");
                // Internal lines are skipped, so a linked second notice does not show twice. Lines
                // in the "no_reconocido" state are still listed.
                if ("ligado".equals(estado) || "falla".equals(estado)
                        || "medicion".equals(estado) || "voz".equals(estado)) continue;
                out.add(o);
            } catch (Exception ignore) {}
        }
        return out;
    }

    /** {emitidas, suma} de hoy, contando verificados y ambiguos; la suma solo incluye los verificados. */
    public static synchronized long[] resumenDeHoy(Context ctx) {
        // "Today" is the local date, matched as a prefix of hora.
        String hoy = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        long emitidas = 0, suma = 0;
        for (String linea : leer(ctx)) {
            try {
                JSONObject o = new JSONObject(linea);
                if (!o.optString("hora").startsWith(hoy)) continue;
                String estado = o.optString("estado");
                if ("verificado".equals(estado)) {
                    // A missing or non-positive amount still counts as issued but adds nothing to
                    // the sum.
                    emitidas++; long m = o.optLong("monto", -1); if (m > 0) suma += m;
                } else if ("ambiguo".equals(estado)) {
                    emitidas++;                                    // cuenta como recibido, sin sumar monto
                }
            } catch (Exception ignore) {}
        }
        return new long[]{emitidas, suma};
    }

    public static synchronized void borrar(Context ctx) {
        new File(ctx.getFilesDir(), ARCHIVO).delete();
        // The dedupe memory is cleared too, so ids seen before the delete are treated as new.
        RECIENTES.clear();
    }

    /** Copia el registro a la carpeta Descargas como archivo de texto. */
    public static synchronized Uri exportar(Context ctx) throws Exception {
        // MediaStore.Downloads exists only from API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            throw new Exception("Se necesita Android 10 o más");
        String nombre = "rendaria_pay_"
                + new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(new Date()) + ".txt";
        ContentValues vals = new ContentValues();
        vals.put(MediaStore.MediaColumns.DISPLAY_NAME, nombre);
        vals.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
        Uri uri = ctx.getContentResolver().insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, vals);
        if (uri == null) throw new Exception("No se pudo crear el archivo");
        try (OutputStream os = ctx.getContentResolver().openOutputStream(uri)) {
            for (String linea : leer(ctx)) os.write((linea + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // A failed write leaves no partial file in Downloads.
            ctx.getContentResolver().delete(uri, null, null);
            throw e;
        }
        return uri;
    }
}
