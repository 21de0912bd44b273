package co.rendaria.pay;

/** Los códigos de idioma del español. */
public final class Idioma {

    private Idioma() {}

    /** "es", o "spa" de los motores que informan ISO 639-2. */
    public static boolean esEspanol(String language) {
        return "es".equalsIgnoreCase(language) || "spa".equalsIgnoreCase(language);
    }
}
