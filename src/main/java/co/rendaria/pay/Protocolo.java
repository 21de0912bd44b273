package co.rendaria.pay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Reglas puras de la app, sin android.*: textos, estados, versiones y
 *  mediciones. */
public final class Protocolo {
    private Protocolo() {}

    /** Marca de tiempo ISO-8601 (con offset) de un instante en la zona dada. */
    public static String horaIso(long instanteMs, TimeZone zona) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
        // XXX pattern writes the offset as "-05:00", or "Z" for UTC, and Locale.US keeps the
        // digits ASCII.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        f.setTimeZone(zona);
        return f.format(new Date(instanteMs));
    }

    /** Convierte el "vigente_hasta" ISO a instante en UTC. */
    public static long vigenteHasta(String iso) {
        return instanteUtc(iso);
    }

    /** Instante de los 19 primeros caracteres de un ISO, leídos como UTC.
     *  Nulo, corto o ilegible → 0. */
    public static long instanteUtc(String iso) {
        if (iso == null || iso.length() < 19) return 0L;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            // Only the first 19 characters are parsed, so a trailing offset never shifts the
            // result. "10:00:00-05:00" gives the same instant as "10:00:00Z".
            f.setTimeZone(TimeZone.getTimeZone("UTC")); // instante puro: ignora el offset del string
            return f.parse(iso.substring(0, 19)).getTime();
        } catch (Exception e) { return 0L; }
    }

    /** ¿Por qué la voz de los pagos está apagada? null = funciona. */
    public static String motivoSinVoz(boolean activado, String estado, long verificadoA, long ahora) {
        return motivoSinVoz(activado, estado, verificadoA, ahora, false);
    }

    /** Igual que la anterior; actualizarLocal pide "actualizar" cuando no hay
     *  otro motivo. */
    public static String motivoSinVoz(boolean activado, String estado, long verificadoA, long ahora, boolean actualizarLocal) {
        // Order matters: not being activated comes first, then server states, then expiry, then
        // the local update flag. Only the first matching reason is reported.
        if (!activado) return "sin_activar";
        if ("no_autorizado".equals(estado)) return "no_autorizado";
        if ("bloqueado".equals(estado)) return "bloqueado";
        if ("suspendido".equals(estado)) return "suspendido";
        if ("cupo_lleno".equals(estado)) return "cupo_lleno";
        if ("dispositivo_apagado".equals(estado)) return "dispositivo_apagado";
        // A verificadoA of 0 or less means there is no deadline, so it never produces "vencido".
        if (verificadoA > 0 && ahora > verificadoA) return "vencido";
        if (actualizarLocal) return "actualizar";
        return null;
    }

    /** Explicación en español simple por código; código desconocido → "". */
    public static String explicar(String estado) {
        if ("sin_activar".equals(estado)) return
                "Falta activar la app: escribe el código que te dio Tiendalink en Ajustes (el engranaje de arriba).";
        if ("no_autorizado".equals(estado)) return
                "Este celular ya no está autorizado. Pídele un código nuevo a Tiendalink y actívalo en Ajustes (el engranaje de arriba).";
        if ("suspendido".equals(estado)) return
                "Servicio suspendido por pago pendiente. Los pagos se siguen guardando.";
        if ("bloqueado".equals(estado)) return
                "Servicio cortado. Comunícate con Tiendalink.";
        if ("cupo_lleno".equals(estado)) return
                "Este negocio ya usa todos los celulares de su plan. Pídele a Tiendalink ampliar el cupo.";
        if ("dispositivo_apagado".equals(estado)) return
                "Este celular fue desactivado por Tiendalink. Si es un error, comunícate con Tiendalink.";
        if ("vencido".equals(estado)) return
                "Hace días no se puede verificar el servicio: revisa el internet del celular.";
        if ("actualizar".equals(estado)) return
                "Esta versión de la app ya no anuncia pagos. Toca el aviso de abajo para descargar la nueva.";
        if ("sin_voz_espanol".equals(estado)) return
                "El celular no tiene voz en español. Entra a Ajustes (el engranaje) y toca «Abrir» para instalar una.";
        return "";
    }

    /** Traduce una respuesta de activación a un mensaje para el usuario.
     *  "estado" solo importa con 200; http=0 = no se pudo conectar. */
    public static String textoActivacion(int http, String estado) {
        // A status of 0 is how the caller signals that no connection was made.
        if (http == 0) return "No hay internet. Revisa la conexión del celular e inténtalo de nuevo.";
        if (http == 400) return "Escribe el código de activación completo.";
        if (http == 401) return "Ese código no sirve: ya se usó, venció o está mal escrito. Pídele uno nuevo a Tiendalink.";
        if (http == 200) {
            if ("activo".equals(estado)) return "✔ Celular activado.";
            if ("suspendido".equals(estado)) return "Celular activado, pero el servicio está suspendido por pago pendiente.";
            if ("cupo_lleno".equals(estado)) return explicar("cupo_lleno");
            if ("bloqueado".equals(estado)) return explicar("bloqueado");
            if ("demasiados_intentos".equals(estado)) return "Demasiados códigos equivocados. Espera 15 minutos y vuelve a intentarlo con el código que te dio Tiendalink.";
        }
        return "No se pudo activar. Inténtalo de nuevo en un momento.";
    }

    /** ¿El estado devuelto por la activación deja el celular activado?
     *  "activo" o "suspendido"; el resto no activa. */
    public static boolean activacionExitosa(String estado) {
        // "suspendido" counts as activated. Payments keep being stored even though voice stays
        // off.
        return "activo".equals(estado) || "suspendido".equals(estado);
    }

    /** Estados del servidor que esta app conoce. */
    public static boolean estadoValido(String estado) {
        return "activo".equals(estado) || "suspendido".equals(estado)
            || "bloqueado".equals(estado) || "cupo_lleno".equals(estado)
            || "dispositivo_apagado".equals(estado);
    }

    // ---- Medición de entregas ----

    /** Milisegundos entre el envío (texto con ms) y ahora. -1 si falta, no
     *  es positivo o la diferencia pasa de 1 h. */
    public static long demoraMs(String createUnix, long ahoraParaCelular) {
        if (createUnix == null) return -1;
        try {
            // trim() tolerates surrounding spaces. Text that is not a number, or that overflows a
            // long, returns -1.
            long s = Long.parseLong(createUnix.trim());
            if (s <= 0) return -1;
            long d = ahoraParaCelular - s;
            // The window applies in both directions. A send time up to 1 h ahead of the phone
            // clock gives a negative delay, and that value is returned instead of -1.
            return Math.abs(d) <= 3_600_000L ? d : -1L;
        } catch (Exception e) { return -1; }
    }

    /** Formato de medición: segundos con una décima, p. ej. "1,2 s". */
    public static String segundos(long ms) {
        if (ms < 0) ms = 0;
        // Truncates rather than rounds, with a decimal comma: 1299 ms gives "1,2 s" and 59 ms
        // gives "0,0 s".
        return (ms / 1000) + "," + ((ms % 1000) / 100) + " s";
    }

    /** Datos de una entrega anotada en el Registro. */
    public static final class Medida {
        public String hora = "";           // instante ISO del evento
        public String origen = "";
        public long demoraServidor = -1;   // envío → llegada
        public long desdePago = -1;        // pago → llegada
        public long voz = -1;              // llegada → voz
        public boolean motorFrio = false;  // la voz no estaba lista
        public boolean hablara = true;     // false = ya anunciado antes
    }

    /** Milisegundos entre el pago y este instante; -1 si no hay dato o la
     *  diferencia pasa de 1 h. */
    public static long desdePagoMs(long createUnixMs, long ahoraParaCelular) {
        if (createUnixMs <= 0) return -1;
        long d = ahoraParaCelular - createUnixMs;
        return Math.abs(d) <= 3_600_000L ? d : -1L;
    }

    /**
     * Builds one log line: time, source, server delay, time since payment, then the voice result.
     * Each -1 field becomes a "no data" phrase or is left out.
     */
    public static String textoMedicion(Medida m) {
        // Characters 11 to 19 of the ISO text are HH:mm:ss.
        String hora = (m.hora != null && m.hora.length() >= 19) ? m.hora.substring(11, 19) : "--:--:--";
        String cita = "correo".equals(m.origen) ? "Bre-B" : "local".equals(m.origen) ? "Nequi en este celular" : "Nequi/QR";
        StringBuilder sb = new StringBuilder(hora).append(" · ").append(cita);
        // Lo leído en este mismo celular no tiene entrega de servidor que medir.
        if (!"local".equals(m.origen)) {
            sb.append(m.demoraServidor == -1 ? " · sin dato de tiempo"
                : " · llegó en " + segundos(m.demoraServidor));
        }
        if (m.desdePago != -1) sb.append(" (").append(segundos(m.desdePago)).append(" desde el pago)");
        // A payment that was already announced stops here, so the voice fields are never shown for
        // it.
        if (!m.hablara) return sb.append(" (ya dicho antes)").toString();
        if (m.voz == -1) sb.append(" · la voz no sonó");
        else sb.append(" · habló a los ").append(segundos(m.voz));
        if (m.motorFrio) sb.append(" (voz dormida)");
        return sb.toString();
    }

    /** ¿Se puede completar el nombre del pagador en el aviso de este pago?
     *  Solo pagos verificados por canal Bre-B, sin pagador, cuyo monto
     *  coincide con el del anuncio y que UnaVoz da por el mismo pago. */
    public static boolean puedeCompletarNombre(String estado, String canal,
            String pagador, long monto, long montoAnuncio, long horaGuardada, long horaAnuncio) {
        if (!"verificado".equals(estado)) return false;
        if (!"breb".equals(canal)) return false;
        if (pagador != null && !pagador.trim().isEmpty()) return false;
        // The amount must match the announced one exactly. Zero or negative amounts never match.
        if (!(monto > 0 && monto == montoAnuncio)) return false;
        return UnaVoz.encaja(horaAnuncio, horaGuardada);
    }

    /** "principal" | "receptor". */
    public static String rol(boolean receptor) {
        return receptor ? "receptor" : "principal";
    }

    /** Compara versiones "x.y.z" numéricamente (1.10 > 1.9). -1/0/1 estilo
     *  compareTo. Componente no numérico cuenta 0. */
    public static int compararVersiones(String a, String b) {
        // A null version has no components, so it compares equal to "0". "1.2" and "1.2.0" also
        // compare equal, since missing parts count as 0.
        String[] pa = a == null ? new String[0] : a.trim().split("\\.");
        String[] pb = b == null ? new String[0] : b.trim().split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            int x = i < pa.length ? num(pa[i]) : 0;
            int y = i < pb.length ? num(pb[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private static int num(String s) {
        // Non-digits are removed before parsing, so "2-beta" reads as 2 and "1a0" as 10. An empty
        // result, or one too large for an int, reads as 0.
        try { return Integer.parseInt(s.replaceAll("[^0-9]", "")); }
        catch (Exception e) { return 0; }
    }

    // ---- Versiones ----

    /** ¿Esta versión quedó bajo la mínima y ya pasó la fecha de corte? */
    public static boolean versionCortada(String actual, String minima, long corteMs, long ahora) {
        if (minima == null || minima.trim().isEmpty()) return false;
        // A cut-off only applies strictly after corteMs. At exactly corteMs the version still
        // works.
        if (corteMs <= 0 || ahora <= corteMs) return false;           // sin corte o todavía no llega
        return compararVersiones(actual, minima) < 0;                 // esta versión quedó bajo la mínima
    }

    /** ¿Hay una versión nueva publicada por encima de la que corre la app? */
    public static boolean hayVersionNueva(String actual, String disponible) {
        if (disponible == null || disponible.trim().isEmpty()) return false;
        return compararVersiones(actual, disponible) < 0;
    }

    /** Texto del aviso de versión. null = no mostrar nada.
     *  Versión cortada → ya no anuncia pagos; versión nueva → aviso, con la
     *  fecha de corte si la actual está bajo la mínima; al día → null.
     *  fechaCorte llega ya formateada. */
    public static String avisoVersion(String actual, String disponible, String minima, long corteMs, long ahora, String fechaCorte, boolean puedeActualizar) {
        if (versionCortada(actual, minima, corteMs, ahora)) {
            return "Esta versión de la app ya no anuncia pagos. "
                    + (puedeActualizar ? "Toca aquí para descargar la nueva" : "Pídele a Tiendalink la versión nueva")
                    + (hayVersionNueva(actual, disponible) ? " (" + disponible.trim() + ")." : ".");
        }
        if (!hayVersionNueva(actual, disponible)) return null;                 // al día
        String suf = puedeActualizar ? "Toca aquí para descargarla." : "Tiendalink te la enviará.";
        String base = "Hay una versión nueva de la app (" + disponible.trim() + "). " + suf;
        // The deadline is only added when the version is below the minimum, a cut-off exists and
        // fechaCorte has text. The cut-off itself has not passed yet, because that case returned
        // above.
        return (minima != null && !minima.trim().isEmpty() && compararVersiones(actual, minima) < 0
                && corteMs > 0 && fechaCorte != null && !fechaCorte.isEmpty())
                ? base + " Actualiza antes del " + fechaCorte + ": después esta versión deja de anunciar pagos."
                : base;
    }

    /** ¿Es un enlace https aceptable? Exige "https://", más de 12 caracteres
     *  y ningún espacio. */
    public static boolean enlaceSeguro(String u) {
        if (u == null) return false;
        String s = u.trim();
        return s.toLowerCase(Locale.US).startsWith("https://") && s.length() > 12 && !s.contains(" ");
    }

    // ---- Poda del Registro ----

    /** Primera línea a conservar del Registro (la poda descarta todo lo
     *  anterior). Junta dos filos: el CUPO (las líneas más recientes cuyo
     *  largo, con su salto de línea, quepa en maxBytes, sin partir una línea)
     *  y el FILO de horaCorte (la primera línea cuya hora es igual o posterior).
     *  Se queda con el mayor de los dos. */
    public static int inicioAConservar(List<String> lineas, String horaCorte, long maxBytes) {
        int n = lineas.size();
        int porCupo = n;
        long usado = 0;
        for (int i = n - 1; i >= 0; i--) {
            // Size is measured with String.length(), one unit per char.
            usado += lineas.get(i).length() + 1; // +1 por el salto de línea
            // Stops at the first line that does not fit. Older lines are never kept, even if they
            // are short.
            if (usado > maxBytes) break;
            // If even the newest line is over maxBytes, porCupo stays n and the quota keeps
            // nothing.
            porCupo = i;
        }
        int porFilo = n;
        for (int i = 0; i < n; i++) {
            String hora = horaDeLinea(lineas.get(i));
            // ISO-8601: comparar por texto ordena bien.
            if (hora != null && hora.compareTo(horaCorte) >= 0) { porFilo = i; break; }
        }
        // The later start of the two wins, so both the size limit and the date limit are met.
        return Math.max(porCupo, porFilo);
    }

    /** Los 10 primeros caracteres (la fecha) del campo "hora" de una línea
     *  del JSONL, o null si no lo tiene. */
    private static String horaDeLinea(String linea) {
        final String clave = "\"hora\":\"";
        int p = linea.indexOf(clave);
        if (p < 0) return null;
        p += clave.length();
        // The key must be followed by at least 10 characters, otherwise the line counts as having
        // no date.
        if (linea.length() < p + 10) return null;
        return linea.substring(p, p + 10);
    }

    /** ¿Pasaron más de TARDE_MS entre los dos instantes? */
    static final long TARDE_MS = 120_000L; // 2 min

    public static boolean llegoTarde(long desdeMs, long hastaMs) {
        // The test is strictly greater: exactly 120000 ms is not late, and a negative difference
        // is never late.
        return hastaMs - desdeMs > TARDE_MS;
    }
}
