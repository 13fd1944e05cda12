package cn.welvavio.subscription;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int action_copy = 0x7f07004f;
        public static int action_document = 0x7f070050;
        public static int action_globe = 0x7f070051;
        public static int action_publish = 0x7f070052;
        public static int action_save = 0x7f070053;
        public static int action_share = 0x7f070054;
        public static int app_icon = 0x7f070055;
        public static int avatar_bell = 0x7f070062;
        public static int avatar_group = 0x7f070063;
        public static int avatar_person = 0x7f070064;
        public static int avatar_photo = 0x7f070065;
        public static int complaint_fraud = 0x7f07006e;
        public static int complaint_harassment = 0x7f07006f;
        public static int complaint_illegal = 0x7f070070;
        public static int complaint_infringement = 0x7f070071;
        public static int complaint_minors = 0x7f070072;
        public static int complaint_other = 0x7f070073;
        public static int complaint_privacy = 0x7f070074;
        public static int complaint_sexual = 0x7f070075;
        public static int complaint_spam = 0x7f070076;
        public static int complaint_violence = 0x7f070077;
        public static int consent_checked = 0x7f070078;
        public static int consent_selector = 0x7f070079;
        public static int consent_unchecked = 0x7f07007a;
        public static int empty_messages = 0x7f07007b;
        public static int empty_system_message = 0x7f07007c;
        public static int hidden_messages = 0x7f07007d;
        public static int launcher_icon = 0x7f070084;
        public static int login_flame = 0x7f070085;
        public static int login_message = 0x7f070086;
        public static int login_phone = 0x7f070087;
        public static int menu_clear = 0x7f070088;
        public static int menu_folder = 0x7f070089;
        public static int menu_hide = 0x7f07008a;
        public static int menu_home = 0x7f07008b;
        public static int menu_pin = 0x7f07008c;
        public static int nav_api = 0x7f07008d;
        public static int nav_back = 0x7f07008e;
        public static int nav_manage = 0x7f07008f;
        public static int nav_qr = 0x7f070090;
        public static int profile_avatar_name = 0x7f07009e;
        public static int share_douyin = 0x7f07009f;
        public static int share_moments = 0x7f0700a0;
        public static int share_qq = 0x7f0700a1;
        public static int share_qzone = 0x7f0700a2;
        public static int share_redbook = 0x7f0700a3;
        public static int share_wechat = 0x7f0700a4;
        public static int share_weibo = 0x7f0700a5;
        public static int success_check = 0x7f0700a6;
    }
    public static final class anim {
        private anim() {}
        public static int login_sheet_enter = 0x7f01001a;
        public static int login_sheet_exit = 0x7f01001b;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0d0005;
        public static int LoginSheetAnimation = 0x7f0d00a2;
    }
}
