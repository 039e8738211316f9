package vn.dalnoro.mobile;

public final class R {
    private R() {
    }

    public static final class color {
        public static int badge_gray_bg = 2131034145;
        public static int badge_gray_text = 2131034146;
        public static int badge_green_bg = 2131034147;
        public static int badge_green_text = 2131034148;
        public static int bg = 2131034149;
        public static int brand = 2131034150;
        public static int brand_dark = 2131034151;
        public static int button = 2131034158;
        public static int button_disabled = 2131034159;
        public static int card = 2131034164;
        public static int chip_selected_bg = 2131034165;
        public static int danger = 2131034166;
        public static int field = 2131034173;
        public static int line = 2131034178;
        public static int login_glow = 2131034179;
        public static int step_done = 2131034208;
        public static int step_running = 2131034209;
        public static int text = 2131034216;
        public static int text_muted = 2131034217;
        public static int text_secondary = 2131034218;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_badge_gray = 2131165263;
        public static int bg_badge_green = 2131165264;
        public static int bg_bottom_bar = 2131165265;
        public static int bg_button_outline = 2131165266;
        public static int bg_button_primary = 2131165267;
        public static int bg_card = 2131165268;
        public static int bg_card_inner = 2131165269;
        public static int bg_chip = 2131165270;
        public static int bg_chip_selected = 2131165271;
        public static int bg_circle_done = 2131165272;
        public static int bg_circle_failed = 2131165273;
        public static int bg_circle_gray = 2131165274;
        public static int bg_circle_running = 2131165275;
        public static int bg_fab = 2131165276;
        public static int bg_input = 2131165277;
        public static int bg_input_gray = 2131165278;
        public static int bg_login_glow = 2131165279;
        public static int bg_pill = 2131165280;
        public static int bg_pill_gray = 2131165281;
        public static int bg_step_row = 2131165282;
        public static int ic_add = 2131165291;
        public static int ic_arrow_right = 2131165292;
        public static int ic_check = 2131165299;
        public static int ic_chevron_right = 2131165300;
        public static int ic_close = 2131165301;
        public static int ic_eye_off = 2131165302;
        public static int ic_filter = 2131165303;
        public static int ic_home = 2131165304;
        public static int ic_nav_chart = 2131165305;
        public static int ic_nav_device = 2131165306;
        public static int ic_nav_list = 2131165307;
        public static int ic_nav_settings = 2131165308;
        public static int ic_nav_user = 2131165309;
        public static int ic_refresh = 2131165310;
        public static int ic_search = 2131165311;
        public static int ic_sort = 2131165312;
        public static int img_phone_thumb = 2131165313;
        public static int img_phone_usb = 2131165314;
        public static int logo_icon = 2131165315;
        public static int logo_wordmark = 2131165316;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int dialog_connect_code = 2131427358;
        public static int item_device = 2131427361;
        public static int screen_devices = 2131427368;
        public static int screen_login = 2131427369;
        public static int screen_register = 2131427370;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static int activation_note = 2131558427;
        public static int app_name = 2131558429;

        private string() {
        }
    }

    public static final class style {
        public static int ButtonOutline = 2131624097;
        public static int ButtonPrimary = 2131624098;
        public static int Card = 2131624099;
        public static int FieldInput = 2131624100;
        public static int LinkText = 2131624101;
        public static int Theme_DalnoroConnect = 2131624207;

        private style() {
        }
    }

    public static final class id {
        public static int bottomBar = 2131230786;
        public static int bottomNav = 2131230787;
        public static int breadcrumb = 2131230788;
        public static int codeAdd = 2131230794;
        public static int codeClose = 2131230795;
        public static int codeError = 2131230796;
        public static int codeInput = 2131230797;
        public static int codeIntro = 2131230798;
        public static int codeSave = 2131230799;
        public static int codeTenant = 2131230800;
        public static int codeVersion = 2131230801;
        public static int deviceBadge = 2131230809;
        public static int deviceCheck = 2131230810;
        public static int deviceDate = 2131230811;
        public static int deviceEmpty = 2131230812;
        public static int deviceEmptyHint = 2131230813;
        public static int deviceEmptyTitle = 2131230814;
        public static int deviceInfo = 2131230815;
        public static int deviceMeta = 2131230816;
        public static int deviceModel = 2131230817;
        public static int deviceReboot = 2131230818;
        public static int deviceSerial = 2131230819;
        public static int deviceStatus = 2131230820;
        public static int devicesAdd = 2131230821;
        public static int devicesChips = 2131230822;
        public static int devicesFilter = 2131230823;
        public static int devicesList = 2131230824;
        public static int devicesMessage = 2131230825;
        public static int devicesQuery = 2131230826;
        public static int devicesSearch = 2131230827;
        public static int devicesSort = 2131230828;
        public static int guideLink = 2131230841;
        public static int guideNote = 2131230842;
        public static int guideSteps = 2131230843;
        public static int guideSubtitle = 2131230844;
        public static int guideTitle = 2131230845;
        public static int logText = 2131230862;
        public static int logToggle = 2131230863;
        public static int loginButton = 2131230864;
        public static int loginCode = 2131230865;
        public static int loginHelp = 2131230866;
        public static int loginRemember = 2131230867;
        public static int loginRemove = 2131230868;
        public static int loginStatus = 2131230869;
        public static int loginVersion = 2131230870;
        public static int pageGuide = 2131230883;
        public static int pageMenu = 2131230884;
        public static int primaryButton = 2131230887;
        public static int registerClose = 2131230891;
        public static int registerDone = 2131230892;
        public static int registerScroll = 2131230893;
        public static int screens = 2131230900;
        public static int wordmark = 2131230962;

        private id() {
        }
    }

    public static final class xml {
        public static int apple_usb_filter = 2131755008;
        public static int update_paths = 2131755009;

        private xml() {
        }
    }
}
