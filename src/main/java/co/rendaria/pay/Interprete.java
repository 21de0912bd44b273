package co.rendaria.pay;

import java.util.Locale;

/**
 * Interprete (cliente): saca el pago de un aviso de forma DETERMINISTA, con
 * plantillas, y nunca adivina el monto.
 *
 * Un monto verificado solo puede venir de un patron exacto. Si no se reconoce,
 * el pago queda como "ambiguo".
 */
public final class Interprete {

    public enum Estado { VERIFICADO, AMBIGUO }

    /** Una lectura del pago: tiene monto que se CREE, o no tiene monto. */
    public static final class Pago {
        public Estado estado;
        public String banco;
        public String canal;
        public boolean confiable;
        /** Monto leido. -1 si no se pudo leer (pago ambiguo). */
        public long monto;
        /** Nombre de quien envio. Puede ser null. */
        public String pagador;
    }

    private Interprete() {}

    /**
     * Interpreta una notificacion. Devuelve null si no viene de ningun banco
     * reconocido. Si viene, devuelve el pago, verificado o ambiguo.
     */
    public static Pago interpretar(String paquete, String titulo, String texto) {
        // Recognition runs on the raw arguments, before a null title or text is replaced by "". A
        // null result means the notice is not a payment.
        Bancos.Plantilla p = Bancos.reconocer(paquete, titulo, texto);
        if (p == null) return null; // no es un pago

        // The amount pattern sees title and text joined by " · ", so it can match in either part.
        String cuerpo = (titulo == null ? "" : titulo) + " · " + (texto == null ? "" : texto);
        String pagador = Bancos.sacarPagador(p, texto, titulo);

        Pago pago = new Pago();
        pago.banco = p.banco;
        pago.canal = p.canal;
        pago.confiable = p.confiable;
        pago.pagador = limpiarPagador(pagador);

        String crudo = Bancos.sacarMonto(p, cuerpo);
        long monto = aEntero(crudo);
        // Zero, an empty amount and an unreadable amount all end as AMBIGUO with monto -1. No
        // amount is ever estimated.
        if (monto > 0) {
            pago.estado = Estado.VERIFICADO;
            pago.monto = monto;
        } else {
            // No se pudo leer el monto con el patron. No lo adivinamos.
            pago.estado = Estado.AMBIGUO;
            pago.monto = -1;
        }
        return pago;
    }

    /** Convierte "35.000" en el numero entero 35000; lo que va tras la coma se descarta. */
    static long aEntero(String monto) {
        if (monto == null) return 0;
        String s = monto.trim();
        // Nos quedamos con la parte antes de la coma
        int coma = s.indexOf(',');
        if (coma >= 0) s = s.substring(0, coma);
        StringBuilder solo = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') solo.append(c);
        }
        if (solo.length() == 0) return 0;
        try {
            return Long.parseLong(solo.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Deja el nombre presentable: "JUAN PEREZ" -> "Juan Perez".
     * Si algo se ve mal (muy largo, tiene dos o mas digitos seguidos), se descarta.
     */
    static String limpiarPagador(String nombre) {
        if (nombre == null) return null;
        String n = nombre.trim();
        if (n.isEmpty() || n.length() > 40) return null;
        // Two or more digits in a row discard the name, so "Juan 12" gives null while "Juan 2" is
        // kept.
        if (n.matches(".*\\d{2,}.*")) return null;
        return capitalizar(n);
    }

    static String capitalizar(String texto) {
        StringBuilder out = new StringBuilder();
        boolean inicio = true;
        for (char c : texto.toLowerCase(new Locale("es", "CO")).toCharArray()) {
            if (Character.isLetter(c)) {
                out.append(inicio ? Character.toUpperCase(c) : c);
                inicio = false;
            } else {
                out.append(c);
                // Only a space, hyphen or apostrophe starts a new word: "MARIA-JOSE O'NEIL"
                // becomes "Maria-Jose O'Neil". After a digit or a dot the next letter stays
                // lowercase.
                if (c == ' ' || c == '-' || c == '\'') inicio = true;
                else inicio = false;
            }
        }
        // Runs of whitespace are collapsed only after capitalizing, and the ends are trimmed.
        return out.toString().replaceAll("\\s+", " ").trim();
    }
}
