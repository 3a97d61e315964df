package com.evlavex.pos;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int alternar_avanzado = 2131230791;
        public static int avanzado = 2131230802;
        public static int barra = 2131230803;
        public static int base = 2131230805;
        public static int base_manual = 2131230806;
        public static int boton_cerrar_escaner = 2131230811;
        public static int boton_linterna = 2131230812;
        public static int campo_base = 2131230816;
        public static int campo_clave = 2131230817;
        public static int campo_servidor = 2131230818;
        public static int campo_usuario = 2131230819;
        public static int capa_carga = 2131230821;
        public static int carga_barra = 2131230822;
        public static int carga_cuenta = 2131230823;
        public static int carga_detalle = 2131230824;
        public static int carga_reintentar = 2131230825;
        public static int carga_titulo = 2131230826;
        public static int certificado_propio = 2131230832;
        public static int chip_volver = 2131230837;
        public static int clave = 2131230840;
        public static int columna = 2131230846;
        public static int conectar = 2131230848;
        public static int contenedor_web = 2131230851;
        public static int estado = 2131230898;
        public static int estado_escaner = 2131230899;
        public static int franja_red = 2131230918;
        public static int mensaje = 2131230981;
        public static int panel_escaner = 2131231035;
        public static int progreso = 2131231050;
        public static int raiz = 2131231054;
        public static int servidor = 2131231101;
        public static int texto = 2131231164;
        public static int usuario = 2131231186;
        public static int vista_escaner = 2131231194;
    }

    public static final class layout {
        private layout() {}
        public static int activity_pos = 2131427356;
        public static int activity_setup = 2131427357;
        public static int dialogo_progreso = 2131427374;
    }

    public static final class string {
        private string() {}
        public static int app_full_name = 2131755036;
        public static int app_name = 2131755037;
        public static int channel_desc = 2131755046;
        public static int channel_name = 2131755047;
        public static int settings_title = 2131755178;
    }

    public static final class color {
        private color() {}
        public static int accent = 2131034137;
        public static int background = 2131034142;
        public static int border = 2131034147;
        public static int error = 2131034202;
        public static int ink = 2131034209;
        public static int ink_muted = 2131034210;
        public static int offline_bg = 2131034836;
        public static int offline_ink = 2131034837;
        public static int primary = 2131034838;
        public static int primary_dark = 2131034839;
        public static int scanner_bg = 2131034850;
        public static int scanner_chip = 2131034851;
        public static int success = 2131034856;
        public static int surface = 2131034857;
        public static int warning = 2131034866;
    }

    public static final class drawable {
        private drawable() {}
        public static int fondo_boton_escaner = 2131165318;
        public static int fondo_chip_escaner = 2131165319;
        public static int fondo_chip_volver = 2131165320;
        public static int fondo_mensaje = 2131165321;
        public static int fondo_tarjeta = 2131165322;
        public static int ic_cerrar = 2131165324;
        public static int ic_linterna = 2131165328;
        public static int ic_stat_caja = 2131165337;
        public static int ic_volver = 2131165338;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
    }

    public static final class style {
        private style() {}
        public static int EvlavexBoton = 2131820938;
        public static int EvlavexBotonDialogo = 2131820939;
        public static int EvlavexBotonSecundario = 2131820940;
        public static int EvlavexCampo = 2131820941;
        public static int EvlavexDialogo = 2131820942;
        public static int Theme_EvlavexPos = 2131821165;
        public static int Theme_EvlavexPos_Caja = 2131821166;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131951616;
    }
}
