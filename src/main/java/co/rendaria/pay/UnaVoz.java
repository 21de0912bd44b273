package co.rendaria.pay;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Decide si la notificación push y el aviso del celular (SMS) son una sola operación,
 * para nombrarla una sola vez. Los anuncios se acumulan y pueden llegar en cualquier orden.
 */
public final class UnaVoz {

    /** Ventana de emparejamiento: el SMS puede caer hasta {@link #ANTES_MS} antes o {@link #DESPUES_MS} después del push. */
    static final long ANTES_MS = 60_000;
    static final long DESPUES_MS = 3_600_000;
    /** Cuánto se conserva un anuncio, desde que se vio, para ligarlo con el otro canal. */
    static final long GUARDAR_MS = 2 * 3_600_000;

    /** Un aviso recibido por push o por SMS. */
    private static final class Anuncio {
        final boolean push;          // false = SMS
        final String evento;         // "" si SMS
        final long monto, horaMs, vistoMs;
        boolean ligado;              // ya se emparejó con su par

        Anuncio(boolean push, String evento, long monto, long horaMs, long vistoMs, boolean ligado) {
            this.push = push; this.evento = evento; this.monto = monto;
            this.horaMs = horaMs; this.vistoMs = vistoMs; this.ligado = ligado;
        }
    }

    /**
     * Guarded by this. It is persisted only through aTexto and deTexto.
     */
    private final List<Anuncio> lista = new ArrayList<>();

    /**
     * Llegó la notificación del pago. {@code true} = hay que nombrarlo.
     * {@code false} = es repetida o el SMS ya estaba y quedó ligado.
     */
    public synchronized boolean llegoPush(String evento, long monto, long horaMs, long vistoMs) {
        // vistoMs serves as "now"; entries seen more than GUARDAR_MS before it are dropped.
        olvidar(vistoMs);
        // Repeated events are caught even when already linked.
        for (Anuncio a : lista)                                   // el mismo aviso dos veces
            if (a.push && a.evento.equals(evento)) return false;
        Anuncio sms = null;
        for (Anuncio a : lista)
            if (!a.push && !a.ligado && a.monto == monto && encaja(horaMs, a.horaMs)
                    && (sms == null || a.horaMs < sms.horaMs)) sms = a;   // el más antiguo
        if (sms != null) {
            sms.ligado = true;
            // It is kept so a repeat of this event is still detected, and it is already linked so
            // no later SMS pairs with it.
            lista.add(new Anuncio(true, evento, monto, horaMs, vistoMs, true));   // nace ya ligado
            return false;
        }
        lista.add(new Anuncio(true, evento, monto, horaMs, vistoMs, false));
        return true;
    }

    /**
     * Llegó el aviso del celular. {@code false} = ya lo nombró su push; {@code true} en otro caso.
     * Solo se empareja para "breb" con monto positivo.
     */
    public synchronized boolean llegoCelular(String canal, long monto, long horaMs, long vistoMs) {
        // Other channels and non-positive amounts bypass matching, are never stored, and are always
        // spoken.
        if (!"breb".equals(canal) || monto <= 0) return true;    // esto es solo para BREB
        olvidar(vistoMs);
        Anuncio push = null;
        for (Anuncio a : lista)
            if (a.push && !a.ligado && a.monto == monto && encaja(a.horaMs, horaMs)
                    && (push == null || a.horaMs < push.horaMs)) push = a;
        if (push != null) {
            push.ligado = true;
            return false;                                        // ya lo nombró su notificación
        }
        // Stored so that a push arriving later can be silenced.
        lista.add(new Anuncio(false, "", monto, horaMs, vistoMs, false));
        return true;
    }

    private void olvidar(long ahoraMs) {
        Iterator<Anuncio> it = lista.iterator();
        while (it.hasNext()) if (ahoraMs - it.next().vistoMs > GUARDAR_MS) it.remove();
    }

    /** ¿La hora del SMS cae desde {@link #ANTES_MS} antes hasta {@link #DESPUES_MS} después del push? */
    static boolean encaja(long horaPush, long horaSms) {
        // Lower bound inclusive, upper exclusive. For a push at 10:00:00, an SMS from 09:59:00 up
        // to just before 11:00:00 matches.
        return horaSms >= horaPush - ANTES_MS && horaSms < horaPush + DESPUES_MS;
    }

    /**
     * Formato: {@code P|C;evento;monto;horaMs;vistoMs;ligado} por línea.
     */
    public synchronized String aTexto() {
        StringBuilder s = new StringBuilder();
        for (Anuncio a : lista)
            s.append(a.push ? "P" : "C").append(';').append(a.evento).append(';')
             .append(a.monto).append(';').append(a.horaMs).append(';')
             .append(a.vistoMs).append(';').append(a.ligado ? 1 : 0).append('\n');
        return s.toString();
    }

    /** Inverso de {@link #aTexto}. Una línea mala se salta y el resto vale. */
    public static UnaVoz deTexto(String guardado) {
        UnaVoz out = new UnaVoz();
        if (guardado == null) return out;
        for (String l : guardado.split("\n")) {
            // A limit of -1 keeps empty fields, so an SMS line with an empty event still splits
            // into 6 parts.
            String[] c = l.split(";", -1);
            if (c.length != 6) continue;
            try {
                // Anything but "P" reads as SMS, and anything but "1" as unlinked.
                out.lista.add(new Anuncio("P".equals(c[0]), c[1],
                        Long.parseLong(c[2]), Long.parseLong(c[3]),
                        Long.parseLong(c[4]), "1".equals(c[5])));
            } catch (NumberFormatException ignore) {}
        }
        return out;
    }
}
