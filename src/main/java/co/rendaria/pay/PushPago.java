package co.rendaria.pay;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** El push FCM por evento de pago (solo orígenes 'correo' y 'celular'). */
public class PushPago extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        try {
            long ahora = System.currentTimeMillis();
            Map<String, String> d = msg.getData();
            String origen = d.get("origen");

            // Any other source, including a missing one, is ignored with nothing logged.
            if (!"correo".equals(origen) && !"celular".equals(origen)) return;
            // Nothing is parsed or logged while the device is blocked or not yet activated.
            if (Ajustes.bloqueado(this) || !Ajustes.activado(this)) return;

            // A missing or non-numeric amount becomes 0 and is rejected by the range check below.
            long monto = aLargo(d.get("monto"));
            if (monto <= 0 || monto > MONTO_MAXIMO) return;

            String eventoId = (d.get("evento_id") == null) ? "" : d.get("evento_id");
            // Instante del evento; sin él, se usa el de ahora.
            long hora = Protocolo.instanteUtc(d.get("hora"));
            if (hora <= 0) hora = System.currentTimeMillis();

            Centinela.iniciarSiCorresponde(this);
            // Pushes without evento_id all share the key "push|".
            String clavePago = "push|" + eventoId;

            // true = primera llegada de este pago; false = ya se había recibido.
            boolean esNuevo = Anuncios.llegoPush(this, eventoId, monto, hora);
            long desdePago = "celular".equals(origen)
                    ? Protocolo.desdePagoMs(hora, ahora) : -1;
            Registro.anotarMedicion(this, origen, clavePago,
                    Protocolo.demoraMs(d.get("enviado"), ahora), desdePago, !Voz.listo(), esNuevo);

            if (!esNuevo) {
                // Ya anunciado por otra vía: solo se completa el nombre y se muestra el aviso.
                if ("correo".equals(origen)) {
                    Registro.completarNombre(this, monto,
                            Interprete.limpiarPagador(d.get("pagador")), hora);
                }
                AvisoPago.mostrar(this, monto, vacioANulo(d.get("canal")) == null ? "breb" : d.get("canal"), hora);
                return;
            }
            Interprete.Pago p = new Interprete.Pago();
            String b = d.get("banco");
            p.banco = (b == null || b.trim().isEmpty()) ? "Nequi" : b;
            String cp = d.get("canal");
            p.canal = (cp == null || cp.trim().isEmpty()) ? "breb" : cp;
            p.confiable = true;
            p.monto = monto;
            p.pagador = Interprete.limpiarPagador(d.get("pagador"));
            p.estado = Interprete.Estado.VERIFICADO;
            // Short-circuits: voice is not attempted when speaking is not allowed right now. The
            // payment is still logged, with hablo false.
            boolean hablo = Ajustes.puedeHablarAhora(this)
                    && Voz.anunciar(this, Frases.paraPago(p), clavePago, ahora);
            Registro.anotarPago(this, p, clavePago, hablo);
            AvisoPago.mostrar(this, p.monto, p.canal, hora);
        } catch (Exception e) {
            Registro.anotarFalla(this, "push", e);
        }
    }

    @Override
    public void onNewToken(String token) {
        Ajustes.tokenFcm(this, token);
        // Here Enlace is woken whatever tokenFcm returns. pedirToken wakes it only when tokenFcm
        // accepts the token.
        Enlace.despertar(this);
    }

    /** Pide el token actual y, si llega y Ajustes lo acepta, despierta el
     *  Enlace. */
    public static void pedirToken(final Context ctx) {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override public void onComplete(Task<String> t) {
                            if (t.isSuccessful() && t.getResult() != null
                                    && Ajustes.tokenFcm(ctx, t.getResult())) {
                                Enlace.despertar(ctx);
                            }
                        }
                    });
        } catch (Exception e) { /* sin Firebase: se sigue sin token */ }
    }

    /** Tope del campo monto: por encima el push se ignora. */
    static final long MONTO_MAXIMO = 1_000_000_000L;
    /**
     * A null input throws inside the try and yields 0.
     */
    private static long aLargo(String s) { try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; } }
    /** null, vacío o solo espacios → null. */
    private static String vacioANulo(String s) {
        return (s == null || s.trim().isEmpty()) ? null : s;
    }
}
