package co.rendaria.pay;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lo que dice cada app de banco para un PAGO RECIBIDO, reducido a patrones.
 */
public final class Bancos {

    /**
     * This must match exactly the package name reported by the notification.
     */
    private static final String NEQUI = "com.nequi.MobileApp";

    /** Un patrón que captura UN tipo de pago recibido. */
    public static final class Plantilla {
        /** Nombre legible del banco. */
        public final String banco;
        /** Tipo de pago recibido ("breb", "qr", "nequi"). */
        public final String canal;
        /** ¿Se confía en esta plantilla? */
        public final boolean confiable;

        final Pattern esPago;  // ¿ES un pago de ESTE canal?
        final Pattern monto;   // grupo(1) = el monto
        final Pattern pagador; // grupo(1) = el remitente

        Plantilla(String banco, String canal, boolean confiable,
                  String esPago, String monto, String pagador) {
            this.banco = banco;
            this.canal = canal;
            this.confiable = confiable;
            this.esPago = Pattern.compile(esPago, Pattern.CASE_INSENSITIVE);
            this.monto = monto == null ? null
                    : Pattern.compile(monto, Pattern.CASE_INSENSITIVE);
            this.pagador = pagador == null ? null
                    : Pattern.compile(pagador, Pattern.CASE_INSENSITIVE);
        }
    }

    /** Todas las plantillas, agrupadas por el paquete que las emite. */
    private static final List<PorPaquete> CATALOGO = new ArrayList<>();

    static {
        // ---- Nequi ----
        PorPaquete nequi = new PorPaquete(NEQUI);
        // reconocer returns the first template that matches, so order matters. The qr pattern also
        // needs "qr" or "código" and must stay before the general "te envió" pattern, which would
        // otherwise catch it.
        nequi.plantillas.add(new Plantilla("Nequi", "breb", true,
                "te enviaron",
                "\\$?\\s*([0-9][0-9.,\\s]*)",
                null)); // sin patrón de pagador
        nequi.plantillas.add(new Plantilla("Nequi", "qr", true,
                "te envi(?:ó|o).*(?:qr|código)",
                "\\$?\\s*([0-9][0-9.,\\s]*)",
                "^\\s*(.+?)\\s+te envi"));
        nequi.plantillas.add(new Plantilla("Nequi", "nequi", true,
                "te envi(?:ó|o)",
                "te envi(?:ó|o)\\s*\\$?\\s*([0-9][0-9.,\\s]*)",
                "^\\s*(.+?)\\s+te envi"));
        CATALOGO.add(nequi);
    }

    /** ¿Es el paquete de una app de banco vigilada? */
    public static boolean esAppDeBanco(String paquete) {
        for (PorPaquete p : CATALOGO) {
            if (p.paquete.equals(paquete)) return true;
        }
        return false;
    }

    /** Las plantillas de un paquete vigilado. */
    private static final class PorPaquete {
        final String paquete;
        final List<Plantilla> plantillas = new ArrayList<>();
        PorPaquete(String paquete) {
            this.paquete = paquete;
        }
    }

    private Bancos() {}

    /**
     * Devuelve la plantilla que confirma que este aviso ES un pago recibido, o null
     * si no es de un banco conocido o no es un pago recibido. Primera que calce.
     */
    public static Plantilla reconocer(String paquete, String titulo, String texto) {
        // Title and text are joined, so a pattern can match across both.
        String completo = (titulo == null ? "" : titulo) + " · "
                + (texto == null ? "" : texto);
        for (PorPaquete p : CATALOGO) {
            if (!p.paquete.equals(paquete)) continue;
            for (Plantilla plantilla : p.plantillas) {
                if (plantilla.esPago.matcher(completo).find()) return plantilla;
            }
        }
        return null;
    }

    /**
     * ¿Este aviso PARECE un ingreso de un banco vigilado, aunque NINGUNA plantilla lo
     * reconozca?
     *
     * Exige una palabra de INGRESO ("recibiste", "te enviaron", "consignación"…)
     * Y un monto que parezca plata.
     */
    public static boolean pareceIngreso(String paquete, String titulo, String texto) {
        if (!esAppDeBanco(paquete)) return false;
        String completo = (titulo == null ? "" : titulo) + " · "
                + (texto == null ? "" : texto);
        // An income word alone, or an amount alone, is not enough.
        return INGRESO.matcher(completo).find()
                && CON_MONTO.matcher(completo).find();
    }

    /** Palabras de ingreso: "recibiste", "te enviaron", "consignación", … */
    private static final Pattern INGRESO = Pattern.compile(
            "recibiste"
            + "|te (?:enviaron|envi(?:ó|o)|consignaron|abonaron|depositaron)"
            + "|consignaci(?:ó|o)n|abono|dep(?:ó|o)sito"
            + "|te lleg(?:ó|o)",
            Pattern.CASE_INSENSITIVE);

    /** Un monto de verdad: con $ o con millares FORMATEADOS. Un "3" suelto
     *  ("tienes 3 notificaciones nuevas") no es plata. */
    private static final Pattern CON_MONTO =
            Pattern.compile("\\$\\s*[0-9]|[0-9]{1,3}(?:[.,][0-9]{3})+");

    /** Saca el monto (cadena de dígitos tal como aparece), o null. */
    static String sacarMonto(Plantilla pl, String texto) {
        if (pl.monto == null) return null;
        Matcher m = pl.monto.matcher(texto);
        return m.find() ? m.group(1) : null;
    }

    /** Saca el remitente: prefiere el título si el patrón calza ahí, si no el texto. */
    static String sacarPagador(Plantilla pl, String texto, String titulo) {
        if (pl.pagador == null) return null;
        // The title is used only if the pattern matches it. Otherwise the text is used, and if
        // nothing matches there the result is null.
        String donde = titulo != null && pl.pagador.matcher(titulo).find()
                ? titulo : texto;
        if (donde == null) return null;
        Matcher m = pl.pagador.matcher(donde);
        return m.find() ? m.group(1).trim() : null;
    }
}
