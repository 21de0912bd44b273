package co.rendaria.pay;

import java.util.Locale;

/** El horario de la voz, en minutos del día (08:30 = 510). */
public final class Horario {

    static final int DIA = 1440;

    private Horario() {}

    /** ¿El minuto cae en el horario? Límites iguales, o 0 a 1440, son todo el día;
     *  desde mayor que hasta cruza la medianoche (22:00 a 06:00). */
    public static boolean dentro(int minutos, int desde, int hasta) {
        if (todoElDia(desde, hasta)) return true;
        if (desde < hasta) return minutos >= desde && minutos < hasta;
        return minutos >= desde || minutos < hasta;
    }

    /** 510 → "08:30". */
    public static String hhmm(int minutos) {
        return String.format(Locale.US, "%02d:%02d", minutos / 60, minutos % 60);
    }

    /** La línea bajo los dos botones de hora. */
    public static String resumen(int desde, int hasta) {
        if (todoElDia(desde, hasta)) return "La voz habla todo el día.";
        return "La voz habla de " + hhmm(desde) + " a " + hhmm(hasta) + ".";
    }

    /** La línea bajo el botón grande cuando la voz está fuera de su horario. */
    public static String avisoFuera(int desde, int hasta) {
        return "La voz vuelve a hablar a las " + hhmm(desde) + ". Los pagos se siguen guardando.";
    }

    private static boolean todoElDia(int desde, int hasta) {
        return desde == hasta || (desde <= 0 && hasta >= DIA);
    }
}
