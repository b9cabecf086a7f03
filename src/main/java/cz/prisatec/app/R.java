package cz.prisatec.app;

public final class R {

    public static final class anim {
        public static int pulse = 2130903072;

        private anim() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int blue = 2131034146;
        public static int bottom_nav_color = 2131034147;
        public static int colorAccent = 2131034162;
        public static int orange = 2131034864;
        public static int purple_200 = 2131034873;
        public static int purple_500 = 2131034874;
        public static int purple_700 = 2131034875;
        public static int splash_background = 2131034882;
        public static int teal = 2131034889;
        public static int teal_200 = 2131034890;
        public static int teal_700 = 2131034891;
        public static int white = 2131034896;

        private color() {
        }
    }

    public static final class drawable {
        public static int custom_button_background = 2131165313;
        public static int dialog_background = 2131165319;
        public static int ic_account_white = 2131165320;
        public static int ic_bus = 2131165322;
        public static int ic_call = 2131165323;
        public static int ic_cart_white = 2131165330;
        public static int ic_contact_white = 2131165333;
        public static int ic_home_white = 2131165334;
        public static int ic_launcher_background = 2131165336;
        public static int ic_launcher_foreground = 2131165337;
        public static int ic_menu_about = 2131165341;
        public static int ic_menu_conditions = 2131165342;
        public static int ic_menu_downloads = 2131165343;
        public static int ic_menu_eshop = 2131165344;
        public static int ic_menu_gdpr = 2131165345;
        public static int ic_menu_news = 2131165346;
        public static int ic_menu_reviews = 2131165347;
        public static int ic_menu_sale = 2131165348;
        public static int ic_messenger = 2131165349;
        public static int ic_microphone = 2131165350;
        public static int ic_pricelist_white = 2131165355;
        public static int ic_whatsapp = 2131165357;
        public static int icon_info = 2131165358;
        public static int logo = 2131165359;
        public static int logo_new = 2131165360;
        public static int logo_prisatec = 2131165361;
        public static int splash_gradient = 2131165434;

        private drawable() {
        }
    }

    public static final class id {
        public static int assistantLayout = 2131230803;
        public static int bottom_navigation = 2131230816;
        public static int btnCloseNotification = 2131230821;
        public static int btnShowChanges = 2131230822;
        public static int btnSmazat = 2131230823;
        public static int btnZavrit = 2131230824;
        public static int containerZprav = 2131230854;
        public static int detailContainer = 2131230879;
        public static int dialogCancelButton = 2131230880;
        public static int dialogConfirmButton = 2131230881;
        public static int dialog_text1 = 2131230883;
        public static int dialog_text2 = 2131230884;
        public static int dialog_text3 = 2131230885;
        public static int dialog_text4 = 2131230886;
        public static int dialog_title = 2131230887;
        public static int downloadProgressBar = 2131230895;
        public static int downloadStatusText = 2131230896;
        public static int download_dialog_root = 2131230897;
        public static int download_progress_bar = 2131230898;
        public static int download_progress_text = 2131230899;
        public static int drawer_layout = 2131230908;
        public static int fabAssistant = 2131230926;
        public static int iconInfo = 2131230962;
        public static int lblDatum = 2131230982;
        public static int lblPopis = 2131230983;
        public static int lblPrecteno = 2131230984;
        public static int lblTitulek = 2131230985;
        public static int lblViceZde = 2131230986;
        public static int logoImage = 2131230995;
        public static int mainContentLayout = 2131230997;
        public static int menu_call = 2131231023;
        public static int menu_eshop = 2131231024;
        public static int menu_hodnoceni = 2131231025;
        public static int menu_messenger = 2131231026;
        public static int menu_novinky = 2131231027;
        public static int menu_o_firme = 2131231028;
        public static int menu_obchodni_podminky = 2131231029;
        public static int menu_osobni_udaje = 2131231030;
        public static int menu_vyprodej = 2131231031;
        public static int menu_whatsapp = 2131231032;
        public static int micIcon = 2131231034;
        public static int nav_asistent = 2131231068;
        public static int nav_cart = 2131231069;
        public static int nav_contact = 2131231070;
        public static int nav_downloads = 2131231071;
        public static int nav_eshop = 2131231072;
        public static int nav_header_title = 2131231073;
        public static int nav_hledat = 2131231074;
        public static int nav_hodnoceni = 2131231075;
        public static int nav_home = 2131231076;
        public static int nav_novinky = 2131231077;
        public static int nav_o_firme = 2131231078;
        public static int nav_podminky = 2131231079;
        public static int nav_pricelist = 2131231080;
        public static int nav_ucet = 2131231081;
        public static int nav_udaje = 2131231082;
        public static int nav_view = 2131231083;
        public static int nav_vyprodej = 2131231084;
        public static int negativeButton = 2131231092;
        public static int notificationMessage = 2131231101;
        public static int positiveButton = 2131231139;
        public static int resultText = 2131231148;
        public static int simple_dialog_message = 2131231185;
        public static int statusText = 2131231213;
        public static int toolbar = 2131231254;
        public static int topBarNotification = 2131231256;
        public static int webView = 2131231281;
        public static int webViewDetail = 2131231282;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_aktuality = 2131427356;
        public static int activity_assistant = 2131427357;
        public static int activity_detail_zmeny = 2131427358;
        public static int activity_download_install = 2131427359;
        public static int activity_main = 2131427360;
        public static int activity_splash = 2131427361;
        public static int assistant_intro = 2131427362;
        public static int dialog_assistant_intro = 2131427379;
        public static int dialog_download_progress = 2131427380;
        public static int dialog_simple_message = 2131427381;
        public static int dialog_utils_layout = 2131427382;
        public static int item_zprava = 2131427385;
        public static int nav_header = 2131427437;
        public static int top_bar_notification = 2131427448;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;
        public static int drawer_menu = 2131558401;
        public static int top_menu = 2131558402;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int info_icon = 2131755069;
        public static int kontrolni_datum = 2131755071;
        public static int navigation_drawer_close = 2131755229;
        public static int navigation_drawer_open = 2131755230;
        public static int novinky_url = 2131755233;
        public static int woo_feed_url = 2131755257;

        private string() {
        }
    }

    public static final class style {
        public static int BottomNavTextSmall = 2131820831;
        public static int CustomDialogStyle = 2131820835;
        public static int CustomToolbar = 2131820836;
        public static int DialogButtonStyle = 2131820837;
        public static int MenuIconStyle = 2131820863;
        public static int Theme_Vosekacapp = 2131821179;
        public static int Theme_Vosekacapp_Splash = 2131821180;
        public static int Toolbar_TitleText = 2131821295;
        public static int PrisatecDrawerStyle = 2131821296;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
        public static int network_security_config = 2131951619;

        private xml() {
        }
    }

    private R() {
    }
}
