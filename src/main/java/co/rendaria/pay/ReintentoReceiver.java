package co.rendaria.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Recibe la alarma de {@link Reintento}: vuelve a programarla, calienta la voz y
 * despierta el enlace.
 */
public class ReintentoReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Primero se programa la siguiente alarma.
        Reintento.programar(context);
        // Rescheduling first keeps the alarm chain alive even if a later step throws.
        Voz.calentar(context);
        // The broadcast stays open until this PendingResult is finished.
        Enlace.despertar(context, goAsync());
    }
}
