package co.rendaria.pay;

import android.content.Context;
import android.os.PowerManager;

/**
 * Un wake lock parcial con tope: cada vez que se toma vence a los topeMs.
 */
public final class Despierto {

    private final String nombre;
    private final long topeMs;
    /**
     * The lock is created lazily, once per instance.
     */
    private PowerManager.WakeLock candado;

    public Despierto(String nombre, long topeMs) {
        this.nombre = nombre;
        this.topeMs = topeMs;
    }

    /** Estira el candado por hasta el tope; se crea si no estaba. */
    public synchronized void tomar(Context c) {
        try {
            if (candado == null) {
                PowerManager pm = (PowerManager) c.getApplicationContext()
                        .getSystemService(Context.POWER_SERVICE);
                if (pm == null) return;
                // The "rendaria:" prefix identifies this lock in the system's wake lock lists.
                candado = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "rendaria:" + nombre);
                // Without reference counting, a single soltar releases any number of tomar calls.
                candado.setReferenceCounted(false);
            }
            // Sin conteo de referencias: volver a tomarlo reinicia el tope.
            candado.acquire(topeMs);
        } catch (Exception ignorado) {
        }
    }

    public synchronized void soltar() {
        try {
            // After its timeout the lock is no longer held, and nothing is released.
            if (candado != null && candado.isHeld()) candado.release();
        } catch (Exception ignorado) {}
    }
}
