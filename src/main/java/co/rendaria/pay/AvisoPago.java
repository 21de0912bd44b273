package co.rendaria.pay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Un aviso SILENCIOSO con el último pago recibido. Reemplaza la notificación
 * anterior: no se acumulan pagos.
 */
public final class AvisoPago {

    /**
     * crearCanal never modifies an existing channel. Changing these settings on phones that
     * already have it needs a new channel id.
     */
    private static final String CANAL = "pagos";
    /** Un id fijo: cada pago reemplaza al anterior en vez de amontonarse. */
    private static final int ID = 2;

    /** Se borra sola a la hora. */
    private static final long SE_BORRA_EN_MS = 3_600_000L;

    private AvisoPago() {}

    public static void mostrar(Context c, long monto, String canal, long ahoraMs) {
        try {
            NotificationManager nm = (NotificationManager)
                    c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // The channel must exist before notify. From Android 8 on, a notification posted to a
            // missing channel is not shown.
            crearCanal(nm);

            // The request code and intent are always the same, so every notification reuses one
            // PendingIntent. Android 12 and later require a mutability flag.
            PendingIntent abrir = PendingIntent.getActivity(c, 0,
                    new Intent(c, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_IMMUTABLE);

            // El monto vive en la notificación PRIVADA; la pública, la de la
            // pantalla de bloqueo, no lo muestra.
            Notification publica = nuevoBuilder(c)
                    .setSmallIcon(R.drawable.ic_centinela)
                    .setContentTitle("Pago recibido")
                    .setContentText("Desbloquea para ver el monto")
                    .build();

            Notification.Builder b = nuevoBuilder(c)
                    .setSmallIcon(R.drawable.ic_centinela)
                    .setContentTitle(Frases.paraAviso(monto, canal))
                    .setContentText("Rendaria Pay · toca para ver los pagos de hoy")
                    .setWhen(ahoraMs > 0 ? ahoraMs : System.currentTimeMillis())
                    .setShowWhen(true)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true) // que no vuelva a alertar si se actualiza
                    .setContentIntent(abrir)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setPublicVersion(publica);
            // The countdown starts when the notice is posted, so each new payment restarts the
            // hour.
            b.setTimeoutAfter(SE_BORRA_EN_MS);

            // Reemplaza: sólo queda el último pago.
            nm.notify(ID, b.build());
        } catch (Exception e) {
            // un fallo del aviso se ignora
        }
    }

    private static Notification.Builder nuevoBuilder(Context c) {
        return new Notification.Builder(c, CANAL);
    }

    /** Visible pero sin sonido ni vibración: LOW es mudo y entra a la bandeja. */
    private static void crearCanal(NotificationManager nm) {
        if (nm.getNotificationChannel(CANAL) != null) return; // si ya existe, se respeta
        NotificationChannel ch = new NotificationChannel(CANAL,
                "Pagos recibidos", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("El último pago anunciado (sin sonido: la voz ya lo dice)");
        ch.setShowBadge(false);
        ch.enableVibration(false);
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);
    }
}
