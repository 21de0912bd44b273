/*
 * Handles each notification posted on the phone: it keeps only those from bank apps, drops reposts
 * by a composite id and parses the payment. Text it cannot parse is logged as unrecognized only
 * when it looks like income. For a parsed payment, Anuncios decides whether this phone should
 * speak, a measurement row is logged, the voice speaks if the settings allow, and the payment is
 * logged. Only VERIFICADO payments are queued, sent through Enlace and shown as a silent notice.
 * Any exception is logged under "escucha" and not rethrown from the callback.
 */
package co.rendaria.pay;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Oye los avisos de la app del banco: dice el pago, lo anota, lo muestra y lo
 * encola para el servidor.
 */
public class Escucha extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            String paquete = sbn.getPackageName();
            if (!Bancos.esAppDeBanco(paquete)) return;
            // Taken once so the measurement and the voice call use the same instant.
            long ahora = System.currentTimeMillis();
            // The post time is the payment's time for the announcement check, the queue and the
            // silent notice.
            long hora = sbn.getPostTime();
            Notification n = sbn.getNotification();
            Bundle extras = n.extras;
            String titulo = texto(extras, Notification.EXTRA_TITLE);
            String texto = texto(extras, Notification.EXTRA_TEXT);

            // El mismo aviso publicado otra vez trae la misma llave, hora y texto.
            String idAviso = sbn.getKey() + "|" + n.when + "|" + titulo + "|" + texto;
            // Checked before parsing, so a notification posted twice is spoken, logged and queued
            // once.
            if (Registro.esDuplicado(idAviso)) return;

            Interprete.Pago p = Interprete.interpretar(paquete, titulo, texto);
            if (p == null) {
                if (Bancos.pareceIngreso(paquete, titulo, texto)) {
                    Registro.anotarNoReconocido(this, paquete, titulo, texto, idAviso);
                }
                return;
            }

            // false: su push ya lo nombró; queda ligado y sin voz.
            boolean anunciar = Anuncios.llegoCelular(this, p.canal, p.monto, hora);
            // Logged before the branch, so a measurement is kept whether or not this phone speaks.
            Registro.anotarMedicion(this, "local", idAviso, -1,
                    Protocolo.desdePagoMs(hora, ahora), !Voz.listo(), anunciar);
            if (!anunciar) {
                Registro.anotarLigado(this, p, idAviso);
                return;
            }

            // Short-circuits: when speaking is not allowed now, Voz.anunciar is never called and
            // the payment is logged as not spoken.
            boolean hablo = Ajustes.puedeHablarAhora(this)
                    && Voz.anunciar(this, Frases.paraPago(p), idAviso, ahora);
            Registro.anotarPago(this, p, idAviso, hablo);
            // An ambiguous payment is spoken and logged but never queued or shown.
            if (p.estado == Interprete.Estado.VERIFICADO) {
                Cola.agregar(this, p, idAviso, hora);
                Enlace.despertar(this);
                AvisoPago.mostrar(this, p.monto, p.canal, hora);
            }
        } catch (Exception e) {
            Registro.anotarFalla(this, "escucha", e);
        }
    }

    /**
     * Returns null when extras or the key are missing; interpretar receives that null as is.
     */
    private static String texto(Bundle extras, String clave) {
        CharSequence t = extras == null ? null : extras.getCharSequence(clave);
        return t == null ? null : t.toString();
    }
}
