/*
 * Stand-in for the Rendaria server, written for this project (see README): it answers the calls
 * that Enlace makes and no others. Activation and the service state are a licence, so it always
 * refuses them (401). Payment reports are checked, kept once by their key and printed.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ServidorRendaria {

    private final HttpServer http;
    private final Map<String, JSONObject> pagos = new LinkedHashMap<>();

    private ServidorRendaria(int puerto) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        http.createContext("/", this::atender);
        http.start();
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public static ServidorRendaria iniciar(int puerto) throws Exception {
        return new ServidorRendaria(puerto);
    }

    public int puerto() {
        return http.getAddress().getPort();
    }

    /** The accepted payments, by key. */
    public synchronized Map<String, JSONObject> pagos() {
        return new LinkedHashMap<>(pagos);
    }

    public void detener() {
        http.stop(0);
    }

    private void atender(HttpExchange x) throws java.io.IOException {
        String ruta = x.getRequestURI().getPath();
        int codigo;
        String cuerpo;
        if (!"POST".equals(x.getRequestMethod())) {
            codigo = 405;
            cuerpo = "{\"error\":\"metodo\"}";
        } else if ("/activar".equals(ruta) || "/estado".equals(ruta)) {
            codigo = 401;
            cuerpo = "{\"error\":\"no_autorizado\"}";
        } else if ("/pagos".equals(ruta)) {
            codigo = recibirPago(leer(x.getRequestBody())) ? 200 : 400;
            cuerpo = codigo == 200 ? "{\"ok\":true}" : "{\"error\":\"pago_mal_formado\"}";
        } else {
            codigo = 404;
            cuerpo = "{\"error\":\"ruta\"}";
        }
        byte[] b = cuerpo.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(codigo, b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }

    /** A report needs its key, a positive amount, a channel and an ISO time. */
    private synchronized boolean recibirPago(String texto) {
        JSONObject p;
        try { p = new JSONObject(texto); } catch (Exception e) { return false; }
        String llave = p.optString("llave");
        if (llave.isEmpty() || p.optLong("monto", 0) <= 0 || p.optString("canal").isEmpty()
                || !p.optString("hora").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d.*")) {
            return false;
        }
        if (!pagos.containsKey(llave)) {
            pagos.put(llave, p);
            System.out.println("pago recibido: " + p);
        }
        return true;
    }

    private static String leer(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toString("UTF-8");
    }

    /** On its own: java ... servidor.ServidorRendaria [port], on 127.0.0.1 (8080 by default). */
    public static void main(String[] args) throws Exception {
        ServidorRendaria s = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Servidor de prueba en http://127.0.0.1:" + s.puerto()
                + " (Enlace: -Drendaria.servidor=http://127.0.0.1:" + s.puerto() + ")");
    }
}
