package co.rendaria.pay;

/** Lo que dice la voz y el título del aviso silencioso. */
public final class Frases {

    private Frases() {}

    /** La frase de un pago, en pesos enteros; un pago AMBIGUO (monto -1) no dice
     *  monto. */
    public static String paraPago(Interprete.Pago p) {
        String canal = canal(p.canal);
        if (p.estado != Interprete.Estado.VERIFICADO) {
            return "Llegó un pago" + (canal.isEmpty() ? "" : " " + canal)
                    + ". Revisa el monto en Nequi.";
        }
        StringBuilder s = new StringBuilder("Recibiste ")
                .append(Numeros.enPalabras(p.monto)).append(" pesos");
        // Interprete.limpiarPagador gives null or a trimmed, non-empty name.
        if (p.pagador != null) s.append(" de ").append(p.pagador);
        if (!canal.isEmpty()) s.append(" ").append(canal);
        return s.append(".").toString();
    }

    /** Título del aviso silencioso: "$35.000 por Bre-B". Quien llama pasa el canal. */
    public static String paraAviso(long monto, String canal) {
        String por = canal(canal);
        return "$" + Numeros.conPuntos(monto) + (por.isEmpty() ? "" : " " + por);
    }

    /** La frase que suena con ▶ en la lista de voces. */
    public static String ejemplo() {
        return "Recibiste doce mil quinientos pesos de Juan Pérez por código QR.";
    }

    private static String canal(String canal) {
        if ("breb".equals(canal)) return "por Bre-B";
        if ("qr".equals(canal)) return "por código QR";
        if ("nequi".equals(canal)) return "por Nequi";
        return "";
    }
}
