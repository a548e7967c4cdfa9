package app.solsaria.agenda;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int fondo                  = 0x7f02000f;
        public static int icono_fondo            = 0x7f020010;
        public static int widget_acento          = 0x7f020013;
        public static int widget_fondo           = 0x7f020014;
        public static int widget_suave           = 0x7f020015;
        public static int widget_texto           = 0x7f020016;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f04001b;
        public static int ic_notif               = 0x7f04001c;
        public static int widget_check           = 0x7f04002a;
        public static int widget_fondo           = 0x7f04002b;
        public static int widget_seg_off         = 0x7f04002c;
        public static int widget_seg_on          = 0x7f04002d;
    }
    public static final class id {
        private id() {}
        public static int ant                    = 0x7f050029;
        public static int check                  = 0x7f050031;
        public static int detalle                = 0x7f050036;
        public static int enc_inf                = 0x7f050039;
        public static int enc_sup                = 0x7f05003a;
        public static int fila                   = 0x7f05003c;
        public static int girar                  = 0x7f050041;
        public static int imagen                 = 0x7f050046;
        public static int lista                  = 0x7f05004d;
        public static int mes                    = 0x7f05004e;
        public static int pag                    = 0x7f050054;
        public static int paginas                = 0x7f050055;
        public static int sem                    = 0x7f050059;
        public static int sig                    = 0x7f05005a;
        public static int texto                  = 0x7f05006c;
        public static int tira                   = 0x7f05006e;
        public static int titulo                 = 0x7f050070;
        public static int vacio                  = 0x7f050072;
    }
    public static final class layout {
        private layout() {}
        public static int widget_cal_grafico     = 0x7f070009;
        public static int widget_cal_tira        = 0x7f07000a;
        public static int widget_fila            = 0x7f07000b;
        public static int widget_fila_dia        = 0x7f07000c;
        public static int widget_fila_tarea      = 0x7f07000d;
        public static int widget_lista           = 0x7f07000e;
        public static int widget_previa_calendario = 0x7f07000f;
        public static int widget_previa_tareas   = 0x7f070010;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher            = 0x7f080000;
    }
    public static final class string {
        private string() {}
        public static int app_name               = 0x7f090001;
        public static int widget_calendario_desc = 0x7f09001c;
        public static int widget_calendario_nombre = 0x7f09001d;
        public static int widget_tareas_desc     = 0x7f09001e;
        public static int widget_tareas_nombre   = 0x7f09001f;
    }
    public static final class style {
        private style() {}
        public static int Tema                   = 0x7f0a0000;
    }
    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0c0000;
        public static int rutas_archivos         = 0x7f0c0001;
        public static int widget_calendario      = 0x7f0c0002;
        public static int widget_tareas          = 0x7f0c0003;
    }
}
