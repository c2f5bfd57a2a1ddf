package com.bridevia.forestlocation;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int gray = 2131034207;
        public static int mainblue = 2131034545;
        public static int maindarkblue = 2131034546;
        public static int maindeepblue = 2131034547;
        public static int mtransparent = 2131034678;
        public static int pay = 2131034736;
        public static int red = 2131034745;
        public static int transparent = 2131034760;
        public static int warn = 2131034761;
        public static int white = 2131034762;

        private color() {}
    }

    public static final class drawable {
        public static int btn1_bg = 2131165305;
        public static int btn2_bg = 2131165306;
        public static int btn3_bg = 2131165307;
        public static int btn_pay_bg = 2131165312;
        public static int menu_bg = 2131165355;

        private drawable() {}
    }

    public static final class id {
        public static int btn_agree = 2131230808;
        public static int btn_copy = 2131230809;
        public static int btn_disagree = 2131230810;
        public static int btn_finelocation = 2131230811;
        public static int btn_home = 2131230812;
        public static int btn_login = 2131230813;
        public static int btn_pay = 2131230814;
        public static int btn_person = 2131230815;
        public static int btn_start = 2131230816;
        public static int btn_tracklocation = 2131230817;
        public static int cb_policy = 2131230820;
        public static int edt_link = 2131230879;
        public static int edt_password = 2131230880;
        public static int edt_username = 2131230881;
        public static int img_ad = 2131230926;
        public static int img_head = 2131230927;
        public static int img_logo = 2131230928;
        public static int layout_ad = 2131230939;
        public static int layout_destory = 2131230940;
        public static int layout_logout = 2131230941;
        public static int layout_map = 2131230942;
        public static int layout_menu = 2131230943;
        public static int layout_policy = 2131230944;
        public static int layout_privacy = 2131230945;
        public static int layout_sync = 2131230946;
        public static int layout_update = 2131230947;
        public static int layout_user = 2131230948;
        public static int layout_userinfo = 2131230949;
        public static int layout_vip1 = 2131230950;
        public static int layout_vip2 = 2131230951;
        public static int layout_wechat = 2131230952;
        public static int txt_ad = 2131231179;
        public static int txt_android_verson = 2131231180;
        public static int txt_close = 2131231181;
        public static int txt_data = 2131231182;
        public static int txt_flag = 2131231183;
        public static int txt_gps = 2131231184;
        public static int txt_info = 2131231185;
        public static int txt_name = 2131231186;
        public static int txt_network = 2131231187;
        public static int txt_phone_model = 2131231188;
        public static int txt_policy = 2131231189;
        public static int txt_present = 2131231190;
        public static int txt_privacy = 2131231191;
        public static int txt_sensor = 2131231192;
        public static int txt_title = 2131231193;
        public static int txt_vip = 2131231194;
        public static int txt_wechat = 2131231195;
        public static int view_statusbar = 2131231202;
        public static int web_view = 2131231209;

        private id() {}
    }

    public static final class layout {
        public static int activity_first = 2131427356;
        public static int activity_location = 2131427357;
        public static int activity_login = 2131427358;
        public static int activity_main = 2131427359;
        public static int activity_navcorrect = 2131427360;
        public static int activity_person = 2131427361;
        public static int activity_vip = 2131427362;
        public static int activity_web = 2131427363;
        public static int view_loading = 2131427441;

        private layout() {}
    }

    public static final class mipmap {
        public static int arrow = 2131558400;
        public static int headimg = 2131558401;
        public static int ic_launcher = 2131558402;
        public static int ic_launcher_round = 2131558403;
        public static int nav_correct = 2131558404;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int Theme_ForestLocation = 2131755546;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {}
    }
}
