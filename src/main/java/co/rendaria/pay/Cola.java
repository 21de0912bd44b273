/*
 * Keeps captured payments that are still pending in a file in the app's files directory, one JSON
 * object per line, each identified by its "llave". agregar appends a record after checking the
 * existing lines for the same key, quitar rewrites the file without one key, and cantidad counts
 * the lines that pendientes can parse. Every method is synchronized on the class, so within one
 * process a read never interleaves with a rewrite.
 */
package co.rendaria.pay;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Pagos capturados que siguen pendientes, un JSON por línea en un archivo.
 */
public final class Cola {

    private static final String ARCHIVO = "cola.jsonl";

    private Cola() {}

    /** Encola sin duplicar por llave.
     *
     * @param ms cuándo se vio el pago.
     */
    public static synchronized void agregar(Context c, Interprete.Pago pago,
                                            String llave, long ms) {
        // Any exception is swallowed, so a failed write, or a null llave, leaves the queue
        // unchanged without telling the caller.
        try {
            // The duplicate check re-reads the whole file; if the key is already there the method
            // returns without writing.
            for (JSONObject o : pendientes(c))
                if (llave.equals(o.optString("llave"))) return;
            JSONObject o = new JSONObject();
            o.put("llave", llave);
            // The amount is stored as whole pesos.
            o.put("monto", pago.monto);
            o.put("pagador", pago.pagador == null ? "" : pago.pagador);
            o.put("banco", pago.banco);
            o.put("canal", pago.canal);
            o.put("hora_ms", ms);
            // The file is opened in append mode so earlier records stay, and the trailing newline
            // keeps one record per line for readLine.
            try (FileOutputStream fos = new FileOutputStream(new File(c.getFilesDir(), ARCHIVO), true)) {
                fos.write((o.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignorado) {
        }
    }

    public static synchronized List<JSONObject> pendientes(Context c) {
        List<JSONObject> lista = new ArrayList<>();
        File f = new File(c.getFilesDir(), ARCHIVO);
        // A missing file means an empty queue, not an error.
        if (!f.exists()) return lista;
        try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String linea;
            while ((linea = br.readLine()) != null) {
                // A line that is not valid JSON is skipped, so one damaged line does not hide the
                // rest.
                try { lista.add(new JSONObject(linea)); } catch (Exception malaLinea) { }
            }
        } catch (Exception ignorado) { }
        return lista;
    }

    public static synchronized int cantidad(Context c) {
        return pendientes(c).size();
    }

    /** Reescribe sin la llave dada (lo demás queda encolado). */
    public static synchronized void quitar(Context c, String llave) {
        try {
            List<JSONObject> quedan = new ArrayList<>();
            for (JSONObject o : pendientes(c))
                if (!llave.equals(o.optString("llave"))) quedan.add(o);
            File f = new File(c.getFilesDir(), ARCHIVO);
            File tmp = new File(c.getFilesDir(), ARCHIVO + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                for (JSONObject o : quedan)
                    fos.write((o.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            }
            // If the rename over the old file fails, the old file is deleted and the rename is
            // tried once more.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
        } catch (Exception ignorado) { }
    }
}
