package co.rendaria.pay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * El servicio en primer plano que mantiene viva la escucha de pagos.
 * START_STICKY: el sistema lo vuelve a crear si lo mata.
 */
public class Centinela extends Service {

    private static final String CANAL = "centinela";
    private static final int AVISO_ID = 1;

    /** Si el servicio corre en este proceso. */
    private static volatile boolean vivo;

    /** Arranca el centinela. Seguro de llamar siempre. */
    public static void iniciar(Context c) {
        try {
            c.startForegroundService(new Intent(c, Centinela.class));
        } catch (Exception ignorado) {
            // Android 12+ puede prohibir arrancar servicios de primer plano
            // desde segundo plano.
        }
    }

    /**
     * Arranca el centinela si no corre ya y hay permiso de avisos o está en
     * modo sólo bocina.
     */
    public static void iniciarSiCorresponde(Context c) {
        // vivo only describes this process. After the process dies it starts as false again.
        if (vivo) return;

        if (Ajustes.tienePermisoDeAvisos(c) || Ajustes.soloBocina(c)) iniciar(c);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        crearCanal();
        // After startForegroundService the system requires startForeground soon. That is why it
        // comes before the slower setup below.
        startForeground(AVISO_ID, aviso());
        // vivo is set only after foreground mode succeeded.
        vivo = true;
        Voz.calentar(this);
        PushPago.pedirToken(this);
        Enlace.despertar(this);
        Reintento.programar(this);
    }

    @Override
    public void onDestroy() {
        vivo = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // This runs on every iniciar and on each sticky restart. The intent may be null then,
            // but it is never read.
            startForeground(AVISO_ID, aviso()); // por si el SO reinicia el servicio
        } catch (Exception ignorado) {
            // Android 12+ puede prohibir refrescar el servicio desde segundo plano.
        }
        return START_STICKY;
    }

    private Notification aviso() {
        return new Notification.Builder(this, CANAL)
                .setContentTitle("Rendaria Pay activo")
                .setContentText("Escuchando los pagos de tu negocio")
                .setSmallIcon(R.drawable.ic_centinela)
                .setOngoing(true)
                .build();
    }

    private void crearCanal() {
        NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel with an existing id does not reset the user's settings for it, so
        // calling this on every onCreate is fine.
        NotificationChannel ch = new NotificationChannel(
                CANAL, "Rendaria Pay activo", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Aviso fijo para mantener el servicio despierto");
        nm.createNotificationChannel(ch);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
