package com.evvebex.www;

/** 资源 ID 常量。 */
public final class R {
    private R() {
    }

    public static final class color {
        public static int bg = 0x7F050021;
        public static int brand = 0x7F050022;
        public static int brand_dark = 0x7F050023;
        public static int line = 0x7F050038;
        public static int ok = 0x7F050047;
        public static int text = 0x7F05005C;
        public static int text_2 = 0x7F05005D;
        public static int text_3 = 0x7F05005E;
        public static int warn = 0x7F050061;
        public static int white = 0x7F050062;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_btn_primary = 0x7F07004F;
        public static int bg_input = 0x7F070050;
        public static int bg_logo_mark = 0x7F070051;
        public static int bg_notice = 0x7F070052;
        public static int ic_notify = 0x7F070061;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_retry = 0x7F080041;
        public static int error_box = 0x7F080053;
        public static int error_text = 0x7F080054;
        public static int lg_btn = 0x7F080063;
        public static int lg_err = 0x7F080064;
        public static int lg_guest = 0x7F080065;
        public static int lg_pwd = 0x7F080066;
        public static int lg_sub = 0x7F080067;
        public static int lg_tab_login = 0x7F080068;
        public static int lg_tab_reg = 0x7F080069;
        public static int lg_title = 0x7F08006A;
        public static int lg_user = 0x7F08006B;
        public static int loading = 0x7F080070;
        public static int loading_text = 0x7F080071;
        public static int set_check_update = 0x7F080093;
        public static int set_version = 0x7F080094;
        public static int web = 0x7F0800C2;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_login = 0x7F0B001C;
        public static int activity_main = 0x7F0B001D;
        public static int dialog_settings = 0x7F0B001F;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 0x7F0D001C;
        public static int cancel = 0x7F0D0024;
        public static int change_server = 0x7F0D0025;
        public static int check_update = 0x7F0D0026;
        public static int close = 0x7F0D0027;
        public static int conn_fail_title = 0x7F0D0028;
        public static int loading = 0x7F0D0029;
        public static int loc_fail = 0x7F0D002A;
        public static int loc_need_open = 0x7F0D002B;
        public static int loc_ok = 0x7F0D002C;
        public static int login_btn = 0x7F0D002D;
        public static int login_guest = 0x7F0D002E;
        public static int login_ok = 0x7F0D002F;
        public static int login_pwd = 0x7F0D0030;
        public static int login_pwd_hint = 0x7F0D0031;
        public static int login_register = 0x7F0D0032;
        public static int login_sub = 0x7F0D0033;
        public static int login_title = 0x7F0D0034;
        public static int login_user = 0x7F0D0035;
        public static int login_user_hint = 0x7F0D0036;
        public static int no_camera = 0x7F0D0037;
        public static int perm_camera = 0x7F0D0038;
        public static int perm_location = 0x7F0D0039;
        public static int photo_fail = 0x7F0D003A;
        public static int pick_photo = 0x7F0D003B;
        public static int retry = 0x7F0D003C;
        public static int save = 0x7F0D003D;
        public static int server_desc = 0x7F0D003F;
        public static int server_hint = 0x7F0D0040;
        public static int server_invalid = 0x7F0D0041;
        public static int server_saved = 0x7F0D0042;
        public static int server_title = 0x7F0D0043;
        public static int settings = 0x7F0D0044;
        public static int settings_server = 0x7F0D0045;
        public static int settings_version = 0x7F0D0046;
        public static int take_photo = 0x7F0D0048;

        private string() {
        }
    }

    public static final class style {
        public static int QiaoButton = 0x7F0E00AB;
        public static int QiaoInput = 0x7F0E00AC;
        public static int QiaoLabel = 0x7F0E00AD;
        public static int Theme_Qiao = 0x7F0E0111;
        public static int Theme_Qiao_Dialog = 0x7F0E0112;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F0C0000;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7F100000;
        public static int network_security_config = 0x7F100001;

        private xml() {
        }
    }
}
