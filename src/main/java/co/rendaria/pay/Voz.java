package co.rendaria.pay;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Locuta la notificación. */
public final class Voz {

    private static Context app;
    private static final List<Turno> PENDIENTES = new ArrayList<>();
    private static final HashMap<String, Turno> SONANDO = new HashMap<>();
    private static long contador = 0;

    private static final Despierto DESPIERTO = new Despierto("voz", 60000L);

    // Silencio que se reproduce delante de cada frase.
    private static final long SILENCIO_PREVIO_MS = 350L;

    private static final UtteranceProgressListener OYENTE =
            new UtteranceProgressListener() {
        public void onStart(String idTurno) {
            Turno t;
            synchronized (Voz.class) { t = SONANDO.get(idTurno); }
            if (t != null && app != null) {
                // Tiempo desde que llegó el aviso hasta que la frase EMPEZÓ a
                // sonar (no hasta que terminó).
                long ms = System.currentTimeMillis() - t.llegadaMs;
                Registro.anotarVoz(app, t.idAviso, ms);
            }
        }
        public void onDone(String id)  { termino(id); }
        public void onError(String id) { termino(id); }
        public void onError(String id, int codigo) { termino(id); }
        // Stopped utterances, for example those dropped by the QUEUE_FLUSH in probar, must also
        // leave SONANDO. Otherwise the lock and focus are never released.
        public void onStop(String id, boolean interrupted)  { termino(id); }
    };

    private static final class Turno {
        final String frase;
        final String idAviso;
        final long llegadaMs;
        Turno(String frase, String idAviso, long llegadaMs) {
            this.frase = frase; this.idAviso = idAviso; this.llegadaMs = llegadaMs;
        }
    }

    private static synchronized void termino(String idTurno) {
        if (idTurno != null) SONANDO.remove(idTurno);
        soltarSiLibre();
    }

    /**
     * Callers hold the Voz.class lock. Release happens only when nothing is sounding and nothing
     * is waiting for init.
     */
    private static void soltarSiLibre() {
        if (SONANDO.isEmpty() && PENDIENTES.isEmpty()) {
            DESPIERTO.soltar();
            soltarFoco();
        }
    }

    // Foco de audio transitorio con ducking mientras se habla; se suelta
    // cuando no queda nada sonando ni en cola.
    private static android.media.AudioFocusRequest FOCO;

    private static void pedirFoco() {
        try {
            // A non-null FOCO means focus is already held. One request covers consecutive phrases.
            if (app == null || FOCO != null) return;
            android.media.AudioManager am =
                    (android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            FOCO = new android.media.AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .build();
            am.requestAudioFocus(FOCO);
        } catch (Exception ignorada) { FOCO = null; }
    }

    private static void soltarFoco() {
        try {
            if (app == null || FOCO == null) return;
            android.media.AudioManager am =
                    (android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) am.abandonAudioFocusRequest(FOCO);
        } catch (Exception ignorada) { }
        // Cleared even if abandoning fails, so the next phrase requests focus again.
        FOCO = null;
    }

    public static synchronized void iniciar(Context ctx) {
        // No-op while an engine exists, even one still starting.
        if (tts != null) return;
        app = ctx.getApplicationContext();
        fallo = false;
        tts = new TextToSpeech(app, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // onInit can arrive on another thread. It takes the same lock as decir and hablar,
                // so no turn is queued while the queue is being drained.
                synchronized (Voz.class) {
                    if (status != TextToSpeech.SUCCESS) {
                        // tts is left null so the next decir tries to build the engine again.
                        try { tts.shutdown(); } catch (Exception ignorada) { }
                        tts = null; listo = false; fallo = true;
                        // Descartar lo encolado para poder soltar el despierto.
                        PENDIENTES.clear();
                        soltarSiLibre();
                        return;
                    }
                    tts.setSpeechRate(0.92f); tts.setPitch(1.0f);
                    tts.setAudioAttributes(new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
                    tts.setOnUtteranceProgressListener(OYENTE);
                    listo = true;
                    aplicarElegida();
                    // Copy and clear before speaking, so any turn that hablar puts back stays
                    // queued for the next init.
                    List<Turno> p = new ArrayList<>(PENDIENTES);
                    PENDIENTES.clear();
                    // hablar can land in recuperarMotor, which adds to PENDIENTES and starts a new
                    // engine. Iterating a copy lets a turn be re-queued without breaking this loop,
                    // and decir queues the turns after it until the new engine is ready.
                    for (Turno t : p) decir(t);
                    soltarSiLibre();
                }
            }
        });
        // With no usable engine, onInit reports the failure inside the constructor, before tts is
        // assigned: the dead engine is shut down here and tts stays null.
        if (fallo) { try { tts.shutdown(); } catch (Exception ignorada) { } tts = null; }
    }

    // Las voces en español del motor, sin las marcadas "notInstalled",
    // ordenadas por puntos() de mayor a menor y luego por nombre.
    public static synchronized List<android.speech.tts.Voice> vocesEnEspanol() {
        List<android.speech.tts.Voice> lista = new ArrayList<>();
        if (!listo) return lista;
        try {
            java.util.Set<android.speech.tts.Voice> todas = tts.getVoices();
            if (todas != null) {
                for (android.speech.tts.Voice v : todas) {
                    java.util.Locale loc = v.getLocale();
                    if (loc == null || !Idioma.esEspanol(loc.getLanguage())) continue;
                    java.util.Set<String> feats = v.getFeatures();
                    if (feats != null && feats.contains("notInstalled")) continue;
                    lista.add(v);
                }
            }
        } catch (Exception ignorada) { }
        Collections.sort(lista, new java.util.Comparator<android.speech.tts.Voice>() {
            public int compare(android.speech.tts.Voice a, android.speech.tts.Voice b) {
                int pa = puntos(a), pb = puntos(b);
                // Higher score first. The scores are small, so the subtraction cannot overflow.
                if (pa != pb) return pb - pa;
                return a.getName().compareTo(b.getName());
            }
        });
        return lista;
    }

    /**
     * Local voices always rank above network ones. Example: quality 400, local, CO gives 460;
     * quality 400, network, US gives -560. The locale is non-null because vocesEnEspanol skips
     * voices without one.
     */
    private static int puntos(android.speech.tts.Voice v) {
        int p = v.getQuality();
        if (v.isNetworkConnectionRequired()) p -= 1000;
        // Bonificación por país: Colombia primero, luego US/MX/419, luego el resto.
        String pais = v.getLocale().getCountry();
        if ("CO".equals(pais)) p += 60;
        else if ("US".equals(pais) || "MX".equals(pais) || "419".equals(pais)) p += 40;
        else p += 20;
        return p;
    }

    private static android.speech.tts.Voice elegida;

    private static void aplicarElegida() {
        List<android.speech.tts.Voice> voces = vocesEnEspanol();
        String n = Ajustes.vozNombre(app);
        elegida = null;
        // There is no break, so if names repeat the last match wins. An unknown or missing saved
        // name falls back to the top-ranked voice.
        for (android.speech.tts.Voice v : voces) if (v.getName().equals(n)) elegida = v;
        if (elegida == null && !voces.isEmpty()) elegida = voces.get(0);
        if (elegida != null) {
            tts.setVoice(elegida);
            return;
        }
        // Sin ninguna voz en español, al menos fijar un idioma español.
        java.util.Locale[] preferencia = new java.util.Locale[] {
                new java.util.Locale("es", "CO"), new java.util.Locale("es", "US"),
                new java.util.Locale("es", "MX"), new java.util.Locale("es", "ES"),
                new java.util.Locale("es")
        };
        for (java.util.Locale loc : preferencia) {
            // Negative results mean the language is missing or unsupported.
            if (tts.isLanguageAvailable(loc) >= TextToSpeech.LANG_AVAILABLE) { tts.setLanguage(loc); return; }
        }
        try {
            java.util.Set<java.util.Locale> todos = tts.getAvailableLanguages();
            if (todos != null) {
                for (java.util.Locale loc : todos) {
                    if (Idioma.esEspanol(loc.getLanguage())) {
                        if (tts.isLanguageAvailable(loc) >= TextToSpeech.LANG_AVAILABLE) { tts.setLanguage(loc); return; }
                    }
                }
            }
        } catch (Exception ignorada) { }
    }

    /** Resumen de lo que informa el motor: voces, cuántas en español e idiomas
     *  que empiezan por «s». Un aviso si todavía no está listo. */
    public static synchronized String diagnostico() {
        if (!listo || tts == null) return "El motor de voz todavía no está listo.";
        int total = 0, enEspanol = 0;
        java.util.Set<String> conS = new java.util.TreeSet<>();
        try {
            java.util.Set<android.speech.tts.Voice> todas = tts.getVoices();
            if (todas != null) {
                for (android.speech.tts.Voice v : todas) {
                    total++;
                    java.util.Locale loc = v.getLocale();
                    if (loc != null && Idioma.esEspanol(loc.getLanguage())) enEspanol++;
                    // Keeps at most 12 distinct locales. TreeSet prints them sorted.
                    if (loc != null && conS.size() < 12
                            && loc.getLanguage().length() > 0
                            && loc.getLanguage().charAt(0) == 's') {
                        conS.add(loc.toString());
                    }
                }
            }
        } catch (Exception e) {
            return "El motor de voz no deja leer sus voces (" + e.getClass().getSimpleName() + ").";
        }
        String motor = "";
        try { motor = tts.getDefaultEngine(); } catch (Exception ignorada) { }
        return "Motor: " + motor + " · " + total + " voces, " + enEspanol
                + " en español. Idiomas con «s»: " + conS;
    }

    /** Nombre de la voz elegida. Vacío si no hay ninguna. */
    public static synchronized String nombreElegida() {
        return elegida == null ? "" : elegida.getName();
    }

    /** Guarda la voz escogida y la aplica si el motor está listo. */
    public static synchronized void usar(Context ctx, android.speech.tts.Voice v) {
        Ajustes.vozNombre(ctx, v.getName());
        elegida = v;
        // If the engine is not ready, aplicarElegida reads the saved name on init.
        if (listo) tts.setVoice(v);
    }

    /** Dice una frase de ejemplo con la voz dada. */
    public static synchronized void probar(Context ctx, android.speech.tts.Voice v) {
        if (!listo) return;
        subirVolumenMedios(ctx);
        tts.setVoice(v);
        // QUEUE_FLUSH drops announcements still queued. Its id is not in SONANDO, so it does not
        // hold the wake lock or focus.
        tts.speak(Frases.ejemplo(), TextToSpeech.QUEUE_FLUSH, null, "rendaria_prueba");
    }

    /** "Voz 1 · Colombia", "Voz 2 · Colombia": un nombre legible en vez del
     *  nombre interno del motor. */
    public static String nombreAmigable(android.speech.tts.Voice v, int indice) {
        String pais = v.getLocale().getCountry();
        String descripcionPais = "CO".equals(pais) ? "Colombia"
                : "MX".equals(pais) ? "México"
                : "US".equals(pais) ? "EE. UU. (español)"
                : "ES".equals(pais) ? "España"
                : "419".equals(pais) ? "Latinoamérica"
                : pais.isEmpty() ? "Español" : pais;
        return "Voz " + indice + " · " + descripcionPais;
    }

    /** Si la voz necesita internet para funcionar. */
    public static String detalle(android.speech.tts.Voice v) {
        if (v.isNetworkConnectionRequired()) return "usa internet";
        return "funciona sin internet";
    }

    private static TextToSpeech tts;
    private static boolean listo;
    // Set by a failed onInit; iniciar reads it after the constructor returns.
    private static boolean fallo;

    // Cuándo se intentó rearmar el motor por última vez.
    private static long ultimaRecuperacion = 0;

    /** Si el motor de voz ya arrancó bien. */
    public static synchronized boolean listo() { return listo; }

    /** Pone el volumen de MEDIOS (STREAM_MUSIC, donde habla el motor) al 90 %
     *  de su máximo. */
    public static void subirVolumenMedios(Context ctx) {
        try {
            android.media.AudioManager am =
                    (android.media.AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            int max = am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
            // The volume is truncated to an integer. Example: max 15 gives 13. Flag 0 means no
            // volume UI.
            am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, (int) (max * 0.9), 0);
        } catch (Exception ignorada) { }
    }

    /** Si el motor tiene voz o idioma en español. */
    public static boolean hayEspanol() {
        synchronized (Voz.class) {
            // An engine that is not ready counts as having Spanish, so no warning is shown.
            if (!listo || tts == null) return true;   // todavía no se sabe: no alarmar
            if (!vocesEnEspanol().isEmpty()) return true;
            // Un idioma español disponible también sirve, aunque no haya
            // voces con nombre para elegir.
            try {
                java.util.Set<java.util.Locale> todos = tts.getAvailableLanguages();
                if (todos != null) for (java.util.Locale loc : todos) {
                    if (Idioma.esEspanol(loc.getLanguage())
                            && tts.isLanguageAvailable(loc) >= TextToSpeech.LANG_AVAILABLE) return true;
                }
            } catch (Exception ignorada) { }
            return false;
        }
    }

    /**
     * Returns true when the phrase was spoken or queued for later. The wake lock is taken first,
     * and every path that queues nothing releases it.
     */
    public static boolean anunciar(Context ctx, String frase, String idAviso, long llegadaMs) {
        try {
            // Mantener el teléfono despierto mientras se dice el aviso.
            DESPIERTO.tomar(ctx);
            iniciar(ctx);
            subirVolumenMedios(ctx);
            boolean dicho = decir(new Turno(frase, idAviso, llegadaMs));
            if (!dicho) {
                // No sonó nada: soltar aquí para no dejar el despierto tomado.
                synchronized (Voz.class) { soltarSiLibre(); }
            }
            return dicho;
        } catch (Throwable t) {
            Registro.anotarFalla(ctx, "voz", t);
            synchronized (Voz.class) { soltarSiLibre(); }
            return false;
        }
    }

    private static boolean decir(Turno t) {
        synchronized (Voz.class) {
            if (tts == null) {
                // El motor pudo haberse caído: rearmarlo aquí mismo.
                if (app == null) return false;
                // iniciar only creates the engine. onInit comes later, so listo is still false and
                // the turn is queued.
                iniciar(app);
                if (tts == null) return false;
            }
            if (!listo) {
                // El motor todavía arranca: encolar, hasta 5 turnos.
                if (PENDIENTES.size() < 5) { PENDIENTES.add(t); return true; }
                return false;
            }
            return hablar(t);
        }
    }

    private static boolean hablar(Turno t) {
        // Only this id goes into SONANDO. The "sil|" silence has its own id, so onStart ignores it
        // and its termino only rechecks whether to release.
        String idTurno = "pago|" + (++contador);
        try {
            // Volver a aplicar la voz elegida antes de cada frase.
            if (elegida != null) tts.setVoice(elegida);
            // Registered before speak so onStart and termino can find it. If speak fails, the
            // entry is removed below so it cannot keep the wake lock and audio focus held.
            SONANDO.put(idTurno, t);
            pedirFoco();
            // Silencio al frente para que el motor no se coma la primera sílaba.
            tts.playSilentUtterance(SILENCIO_PREVIO_MS, TextToSpeech.QUEUE_ADD, "sil|" + idTurno);
            int n = tts.speak(t.frase, TextToSpeech.QUEUE_ADD, null, idTurno);
            if (n == TextToSpeech.SUCCESS) return true;
        } catch (Exception ignorada) { }
        SONANDO.remove(idTurno);
        return recuperarMotor(t);
    }

    // Como mucho un rearme del motor cada 30 segundos.
    private static final long ENFRIAMIENTO_MS = 30000;

    /**
     * El motor de voz falló: apagarlo y volver a crearlo. El turno, si cabe,
     * queda en la cola y se dice cuando el motor vuelva a estar listo.
     */
    private static boolean recuperarMotor(Turno t) {
        long ahora = System.currentTimeMillis();
        // The first failure always passes because ultimaRecuperacion starts at 0. Inside the 30 s
        // window the turn is dropped and false is returned.
        if (ahora - ultimaRecuperacion < ENFRIAMIENTO_MS) {
            return false;          // todavía muy reciente
        }
        ultimaRecuperacion = ahora;
        // True only if the turn was queued, so the caller reports it as pending. With t null, as
        // from calentar, nothing is queued.
        boolean nuevo = (t != null && PENDIENTES.size() < 5);
        if (nuevo) PENDIENTES.add(t);
        try { tts.shutdown(); } catch (Exception ignorada) { }
        // tts must be null for iniciar to build a new engine. elegida is recomputed by
        // aplicarElegida when the new engine is ready.
        tts = null; listo = false; elegida = null;
        if (app != null) iniciar(app);
        return nuevo;
    }

    /**
     * Dejar el motor prendido y listo antes de que llegue un aviso.
     */
    public static synchronized void calentar(Context ctx) {
        try {
            if (app == null) app = ctx.getApplicationContext();
            if (tts == null) { iniciar(app); return; }
            if (!listo) return;
            // Un utterance silencioso corto: si falla, se rearma el motor ahora.
            int r = tts.playSilentUtterance(10, TextToSpeech.QUEUE_ADD, "rendaria_calentar");
            // A failed probe rebuilds the engine now, not when a notice arrives. It is still
            // subject to the 30 s cooldown.
            if (r != TextToSpeech.SUCCESS) recuperarMotor(null);
        } catch (Exception e) {
            recuperarMotor(null);
        }
    }
}
