package co.rendaria.pay;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Programa una alarma cada {@link #CADA_MS} que despierta a {@link ReintentoReceiver}.
 */
public final class Reintento {

    private Reintento() {}

    /** Intervalo entre intentos, contado con el reloj desde el arranque del celular. */
    static final long CADA_MS = 5 * 60 * 1000L;

    public static void programar(Context ctx) {
        try {
            Context app = ctx.getApplicationContext();
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent it = new Intent(app, ReintentoReceiver.class);
            // Same request code and intent each time, so this replaces any pending alarm and only
            // one is ever scheduled.
            PendingIntent pi = PendingIntent.getBroadcast(app, 0, it,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Elapsed realtime keeps counting in deep sleep and ignores wall-clock changes.
            long proxima = SystemClock.elapsedRealtime() + CADA_MS;
            // One-shot and allowed in Doze (possibly late); the receiver reschedules it.
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, proxima, pi);
        } catch (Exception ignore) {}
    }
}
