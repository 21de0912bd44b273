package co.rendaria.pay;

/**
 * Numeros.java - numero a palabras en espanol colombiano.
 * Ejemplo: 12500 -> "doce mil quinientos"
 *
 * Reglas sobre "uno": cuando el grupo termina justo en uno se APOCOPA.
 *   1     -> "uno"                 (un peso)
 *   21    -> "veintiuno"           (palabra unica)
 *   1.021 -> "mil veintiuno"       (no "un mil")
 *   21.000 -> "veintiún mil"       (el grupo de miles es 21)
 *   1.000.001 -> "un millón uno"   (el grupo de millones es 1)
 *   100   -> "cien", pero 107 -> "ciento siete"
 *
 * Alcance: de mil millones en adelante se devuelven en digitos.
 */
public final class Numeros {

    private static final String[] UNIDADES = {
        "cero","uno","dos","tres","cuatro","cinco","seis","siete","ocho","nueve",
        "diez","once","doce","trece","catorce","quince","dieciséis","diecisiete",
        "dieciocho","diecinueve","veinte"
    };
    private static final String[] DECENAS = {
        "","","veinti","treinta","cuarenta","cincuenta","sesenta","setenta","ochenta","noventa"
    };
    private static final String[] CENTENAS = {
        "","ciento","doscientos","trescientos","cuatrocientos","quinientos",
        "seiscientos","setecientos","ochocientos","novecientos"
    };

    private Numeros() {}

    /** 35000 -> "35.000". */
    public static String conPuntos(long n) {
        // A dot goes before each digit that has a multiple of 3 digits after it, so 1234567 gives
        // "1.234.567".
        String s = Long.toString(Math.abs(n));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && (s.length() - i) % 3 == 0) out.append('.');
            out.append(s.charAt(i));
        }
        return (n < 0 ? "-" : "") + out;
    }

    /** 12500 -> "doce mil quinientos". Ver la tabla de apocopes en el encabezado. */
    public static String enPalabras(long n) {
        // Zero and negatives read "cero"; a billion or more stays in digits.
        if (n <= 0) return "cero";
        if (n >= 1_000_000_000L) return String.valueOf(n); // fuera de alcance -> digitos

        StringBuilder out = new StringBuilder();
        long millones = n / 1_000_000;
        long resto = n % 1_000_000;
        if (millones > 0) {
            // A million group of 1 gives "un millón". Other groups are apocopated, so 21 gives
            // "veintiún millones".
            out.append(millones == 1 ? "un millón" : apocope(grupo(millones)) + " millones");
            if (resto > 0) out.append(" ");
        }
        long miles = resto / 1000;
        resto %= 1000;
        if (miles > 0) {
            // A thousands group of 1 gives "mil", never "un mil"; 21 gives "veintiún mil" and 101
            // gives "ciento un mil".
            out.append(miles == 1 ? "mil" : apocope(grupo(miles)) + " mil");
            if (resto > 0) out.append(" ");
        }
        // The last group keeps its full form, so 1021 gives "mil veintiuno".
        if (resto > 0) out.append(grupo(resto));
        return out.toString().trim();
    }

    /**
     * Apocope: la decena que termina en uno pierde la -o delante de un sustantivo.
     */
    private static String apocope(String texto) {
        // This is checked before the plain "uno" rule, which would give "veintiun" without the
        // accent.
        if (texto.endsWith("veintiuno")) return texto.substring(0, texto.length() - 9) + "veintiún";
        if (texto.endsWith("uno")) return texto.substring(0, texto.length() - 3) + "un";
        return texto;
    }

    private static String grupo(long n) { // 1..999, sin apocopar
        // Only exactly 100 is "cien"; 107 gives "ciento siete". As a thousands group, 100 yields
        // "cien mil".
        if (n == 100) return "cien";
        StringBuilder out = new StringBuilder();
        long c = n / 100;
        long r = n % 100;
        if (c > 0) {
            out.append(CENTENAS[(int) c]);
            out.append(r > 0 ? " " : "");
        }
        if (r > 0) out.append(decena(r));
        return out.toString().trim();
    }

    private static String decena(long n) { // 1..99
        // Numbers 1 to 20 come straight from the table. Tens from 31 up join with " y ", as in
        // "treinta y uno".
        if (n <= 20) return UNIDADES[(int) n];
        long d = n / 10;
        long u = n % 10;
        if (d == 2) {
            return u == 0 ? "veinte" : "veinti" + unidadConAcento(u);
        }
        String base = DECENAS[(int) d];
        return u != 0 ? base + " y " + UNIDADES[(int) u] : base;
    }

    /**
     * The veinti- compounds carry an accent: 22 gives "veintidós", 23 "veintitrés" and 26
     * "veintiséis".
     */
    private static String unidadConAcento(long u) {
        switch ((int) u) {
            case 3: return "trés";
            case 6: return "séis";
            case 2: return "dós";
            default: return UNIDADES[(int) u];
        }
    }
}
