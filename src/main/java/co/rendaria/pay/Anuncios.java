package co.rendaria.pay;

import android.content.Context;
import android.content.SharedPreferences;

/** La memoria de los anuncios recientes, compartida entre el aviso del celular
 *  y el push. */
public final class Anuncios {

    private static final String PREFS = "rendaria_pay_anuncios";
    private static final String LISTA = "lista";

    private Anuncios() {}

    private static SharedPreferences p(Context c) {
        return c.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Registra que el pago llegó por el aviso del celular; devuelve lo que
     *  decide UnaVoz. */
    public static synchronized boolean llegoCelular(Context c, String canal,
                                                    long monto, long horaMs) {
        // The read, decide and write steps happen under the class lock, so a phone notice and a
        // push arriving together don't overwrite each other's entry.
        UnaVoz voz = UnaVoz.deTexto(p(c).getString(LISTA, ""));
        // horaMs is when the payment was made. The current clock time is passed as the moment it
        // was seen.
        boolean anunciar = voz.llegoCelular(canal, monto, horaMs,
                System.currentTimeMillis());
        // commit() writes to disk before returning, so the memory survives if the process dies
        // right after.
        p(c).edit().putString(LISTA, voz.aTexto()).commit();
        return anunciar;
    }

    /** Registra que el pago llegó por push; devuelve lo que decide UnaVoz. */
    public static synchronized boolean llegoPush(Context c, String evento,
                                                 long monto, long horaMs) {
        UnaVoz voz = UnaVoz.deTexto(p(c).getString(LISTA, ""));
        boolean anunciar = voz.llegoPush(evento, monto, horaMs,
                System.currentTimeMillis());
        p(c).edit().putString(LISTA, voz.aTexto()).commit();
        return anunciar;
    }
}
