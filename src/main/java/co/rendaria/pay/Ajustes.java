package co.rendaria.pay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Calendar;
import java.util.UUID;

/**
 * Preferencias de la app: negocio, voz, llave, estado del servicio, versión,
 * token y los permisos que necesita la escucha.
 */
public final class Ajustes {

    /**
     * Every value lives in one private preferences file. Renaming PREFS or any key below would
     * strand the values already stored on installed phones.
     */
    private static final String PREFS = "rendaria_pay";

    private static final String K_NEGOCIO = "negocio";
    private static final String K_VOZ = "voz_encendida";
    private static final String K_DESDE = "voz_desde";
    private static final String K_HASTA = "voz_hasta";
    /** Código de sesión VIEJO (texto plano) — se borra al activar. */
    private static final String K_CODIGO_VIEJO = "codigo";
    /** Llave de activación. */
    private static final String K_CLAVE = "clave";
    private static final String K_ID_APP = "id_app";
    private static final String K_ESTADO = "estado";
    private static final String K_VIGENTE = "vigente_hasta";
    private static final String K_CONSULTA = "ultima_consulta";
    private static final String K_V_RECIENTE = "version_reciente";
    private static final String K_V_MINIMA = "version_minima";
    private static final String K_V_LIMITE = "version_fecha_limite";
    private static final String K_V_URL = "version_url";
    private static final String K_TOKEN = "token_fcm";
    private static final String K_BOCINA = "solo_bocina";
    private static final String K_VOZ_NOMBRE = "voz_nombre";

    private Ajustes() {}

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Nombre del negocio. */
    public static String negocio(Context c) {
        return p(c).getString(K_NEGOCIO, "");
    }

    public static void negocio(Context c, String negocio) {
        p(c).edit().putString(K_NEGOCIO, negocio == null ? "" : negocio.trim()).apply();
    }

    public static boolean vozEncendida(Context c) {
        // The voice is on until the user turns it off.
        return p(c).getBoolean(K_VOZ, true);
    }

    public static void vozEncendida(Context c, boolean encendida) {
        p(c).edit().putBoolean(K_VOZ, encendida).apply();
    }

    /**
     * The schedule is in minutes of the day. For example, 08:30 is 8*60+30 = 510.
     */
    public static int vozDesde(Context c) {
        return p(c).getInt(K_DESDE, 0);
    }

    public static int vozHasta(Context c) {
        // By default the schedule runs from 0 to 1440 minutes, which covers the whole day.
        return p(c).getInt(K_HASTA, Horario.DIA);
    }

    public static void horario(Context c, int desde, int hasta) {
        // Both bounds go in one edit, so no reader sees one bound changed without the other.
        p(c).edit().putInt(K_DESDE, desde).putInt(K_HASTA, hasta).apply();
    }

    /** La llave de activación, o "" si aún no se activa. */
    public static String clave(Context c) {
        return p(c).getString(K_CLAVE, "");
    }

    /**
     * Guarda la llave entregada al activar y descarta el código de sesión viejo.
     *
     * El nombre sugerido del negocio SOLO se usa si no hay uno guardado.
     */
    public static void activar(Context c, String clave, String estado,
                               long vigenteEpochS, String negocioSugerido) {
        SharedPreferences.Editor e = p(c).edit()
                .putString(K_CLAVE, clave == null ? "" : clave)
                .remove(K_CODIGO_VIEJO);
        // negocio(c) reads the stored name before e.apply(), so a name the user already saved is
        // never replaced by the suggestion.
        if (negocio(c).isEmpty()
                && negocioSugerido != null && !negocioSugerido.trim().isEmpty()) {
            e.putString(K_NEGOCIO, negocioSugerido.trim());
        }
        e.apply();
        // This runs as a second, separate edit, and it also stamps the time of the last query.
        guardarEstado(c, estado, vigenteEpochS);
    }

    public static boolean activado(Context c) {
        // Activation depends only on a non-empty key. Calling activar with a null or empty key
        // leaves the app inactive.
        return !clave(c).isEmpty();
    }

    /** Identificador aleatorio GENERADO ACÁ — no es el ANDROID_ID. */
    public static synchronized String idApp(Context c) {
        SharedPreferences sp = p(c);
        String id = sp.getString(K_ID_APP, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(K_ID_APP, id).apply();
        }
        return id;
    }

    /** Último estado conocido; por defecto "activo". */
    public static String estadoServicio(Context c) {
        // Until a status is saved, the service counts as active rather than blocked.
        return p(c).getString(K_ESTADO, "activo");
    }

    /** Hasta cuándo vale la verificación guardada. 0 = nunca. */
    public static long vigenteHasta(Context c) {
        return p(c).getLong(K_VIGENTE, 0);
    }

    /** Cuándo se guardó el estado por última vez (epoch ms). 0 = nunca. */
    public static long ultimaConsulta(Context c) {
        return p(c).getLong(K_CONSULTA, 0);
    }

    /** Guarda el estado del servicio y la hora en que se guardó. */
    public static void guardarEstado(Context c, String estado, long vigenteEpochS) {
        // Both the valid-until time and the query time are epoch milliseconds.
        p(c).edit()
                .putString(K_ESTADO, estado)
                .putLong(K_VIGENTE, vigenteEpochS)
                .putLong(K_CONSULTA, System.currentTimeMillis())
                .apply();
    }

    /** Por qué NO hay que anunciar (o {@code null} si todo sigue en orden). */
    public static String motivoSinVoz(Context c) {
        // Both checks receive the same instant, so they judge the same moment.
        long ahora = System.currentTimeMillis();
        return Protocolo.motivoSinVoz(activado(c), estadoServicio(c),
                vigenteHasta(c), ahora,
                Protocolo.versionCortada(versionInstalada(c),
                        versionMinima(c), versionFechaLimite(c), ahora));
    }

    /** Versión del APK que está corriendo, o "?" si no se puede leer. */
    public static String versionInstalada(Context c) {
        try {
            return c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    public static String versionReciente(Context c) {
        return p(c).getString(K_V_RECIENTE, "");
    }

    public static String versionMinima(Context c) {
        return p(c).getString(K_V_MINIMA, "");
    }

    public static long versionFechaLimite(Context c) {
        return p(c).getLong(K_V_LIMITE, 0);
    }

    public static String versionUrl(Context c) {
        return p(c).getString(K_V_URL, "");
    }

    /** La URL sólo se guarda si Protocolo.enlaceSeguro la acepta. */
    public static void guardarVersion(Context c, String reciente, String minima,
                                      long fechaLimiteEpochS, String url) {
        // Null values are stored as "". A negative deadline is stored as 0, the same as "never
        // set".
        p(c).edit()
                .putString(K_V_RECIENTE, reciente == null ? "" : reciente.trim())
                .putString(K_V_MINIMA, minima == null ? "" : minima.trim())
                .putLong(K_V_LIMITE, Math.max(0L, fechaLimiteEpochS))
                .putString(K_V_URL, Protocolo.enlaceSeguro(url) ? url.trim() : "")
                .apply();
    }

    /** El último token FCM guardado. */
    public static String tokenFcm(Context c) {
        return p(c).getString(K_TOKEN, "");
    }

    /**
     * Recuerda el token. Si cambió, borra la hora de la última consulta.
     *
     * @return true si cambió de verdad.
     */
    public static boolean tokenFcm(Context c, String token) {
        // A null, empty or unchanged token returns false and writes nothing.
        if (token == null || token.isEmpty() || token.equals(tokenFcm(c))) return false;
        // Removing the query time makes ultimaConsulta return 0, as if the status had never been
        // queried.
        p(c).edit().putString(K_TOKEN, token).remove(K_CONSULTA).apply();
        return true;
    }

    public static boolean soloBocina(Context c) {
        return p(c).getBoolean(K_BOCINA, false);
    }

    /** Modo sólo bocina; cambiarlo borra la hora de la última consulta. */
    public static void soloBocina(Context c, boolean soloBocina) {
        p(c).edit().putBoolean(K_BOCINA, soloBocina).remove(K_CONSULTA).apply();
    }

    /** Rol del teléfono según el modo sólo bocina. */
    public static String rol(Context c) {
        return Protocolo.rol(soloBocina(c));
    }

    /** Nombre de la voz elegida; vacío si no hay. */
    public static String vozNombre(Context c) {
        return p(c).getString(K_VOZ_NOMBRE, "");
    }

    public static void vozNombre(Context c, String nombre) {
        p(c).edit().putString(K_VOZ_NOMBRE, nombre).apply();
    }

    /** ¿El estado dice que este dispositivo quedó fuera del servicio? */
    public static boolean fueraDelServicio(Context c) {
        String estado = estadoServicio(c);
        // Any other status, including an unknown one, does not count as out of service.
        return "dispositivo_apagado".equals(estado)
                || "no_autorizado".equals(estado);
    }

    /** ¿El servicio está bloqueado? */
    public static boolean bloqueado(Context c) {
        return "bloqueado".equals(estadoServicio(c));
    }

    /** ¿El usuario dio a Escucha el permiso de Acceso a Notificaciones? */
    public static boolean tienePermisoDeAvisos(Context c) {
        String activos = Settings.Secure.getString(
                c.getContentResolver(), "enabled_notification_listeners");
        String yo = new ComponentName(c, Escucha.class).flattenToString();
        // The setting holds a colon-separated list of component names. A plain substring search is
        // used to find this one.
        return activos != null && activos.contains(yo);
    }

    /** ¿Quitó la optimización de batería? */
    public static boolean sinAhorroDeBateria(Context c) {
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            // If PowerManager is missing or throws, the app counts as already exempt, so it will
            // not keep asking.
            if (pm == null) return true;
            return pm.isIgnoringBatteryOptimizations(c.getPackageName());
        } catch (Exception e) {
            return true;
        }
    }

    /** Intent para pedir que la app quede fuera de la optimización de batería. */
    public static Intent pedirSinAhorroDeBateria(Context c) {
        return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + c.getPackageName()));
    }

    /** ¿Debe sonar la voz EN ESTE momento? (interruptor, motivo y horario) */
    public static boolean puedeHablarAhora(Context c) {
        // The switch is checked first. When it is off, the status and schedule are never read.
        return vozEncendida(c) && motivoSinVoz(c) == null && dentroDeHorario(c);
    }

    /** ¿La hora actual del teléfono cae dentro del horario de la voz? */
    public static boolean dentroDeHorario(Context c) {
        Calendar ahora = Calendar.getInstance();
        // This uses the phone's local time. For example, 14:05 gives 845.
        int minutos = ahora.get(Calendar.HOUR_OF_DAY) * 60
                + ahora.get(Calendar.MINUTE);
        return Horario.dentro(minutos, vozDesde(c), vozHasta(c));
    }
}
