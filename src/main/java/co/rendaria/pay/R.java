package co.rendaria.pay;

/** Identificadores de recursos. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_centinela = 0x7f040016;
        public static int ic_fondo = 0x7f040017;
        public static int ic_simbolo = 0x7f040018;
        public static int ic_voz_apagada = 0x7f040019;
        public static int ic_ajustes = 0x7f040015;

        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }
    public static final class color {
        public static int marca = 0x7f02000b;
        public static int moneda = 0x7f02000c;

        private color() {}
    }
    public static final class string {
        public static int app_name = 0x7f0a0000;
        public static int gcm_defaultSenderId = 0x7f0a0014;
        public static int google_api_key = 0x7f0a0015;
        public static int google_app_id = 0x7f0a0016;
        public static int google_crash_reporting_api_key = 0x7f0a0017;
        public static int google_storage_bucket = 0x7f0a0018;
        public static int project_id = 0x7f0a0019;

        private string() {}
    }
    public static final class xml {
        public static int extraccion = 0x7f0d0000;
        public static int respaldo_viejo = 0x7f0d0001;

        private xml() {}
    }
}
