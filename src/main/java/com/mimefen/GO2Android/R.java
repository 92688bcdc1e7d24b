package com.mimefen.GO2Android;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int icon_console=0x7f020001;
        public static final int icon_signoff=0x7f020002;
        public static final int iconreload=0x7f020003;
        public static final int notify=0x7f020004;
    }
    public static final class id {
        public static final int btnCancel=0x7f07000c;
        public static final int btnOffload=0x7f07000d;
        public static final int consigneeContainer=0x7f070009;
        public static final int lblConsignee=0x7f07000a;
        public static final int loConsole=0x7f070011;
        public static final int loRoot=0x7f070006;
        public static final int loWebView=0x7f07000e;
        public static final int lowerContainer=0x7f070008;
        public static final int menuOptions_Console=0x7f070015;
        public static final int menuOptions_Refresh=0x7f070014;
        public static final int menuOptions_Settings=0x7f070016;
        public static final int menuOptions_Signoff=0x7f070013;
        public static final int message=0x7f070000;
        public static final int message_bottom=0x7f070004;
        public static final int ok_button=0x7f070005;
        public static final int password_edit=0x7f070003;
        public static final int rlSigCap=0x7f070010;
        public static final int rlSigControl=0x7f070007;
        public static final int tvConsole=0x7f070012;
        public static final int txtConsignee=0x7f07000b;
        public static final int username_edit=0x7f070001;
        public static final int username_fixed=0x7f070002;
        public static final int webView=0x7f07000f;
    }
    public static final class layout {
        public static final int account_login_activity=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class menu {
        public static final int menu_options=0x7f060000;
    }
    public static final class string {
        public static final int accountLoginActivity_action_authenticate=0x7f05000a;
        public static final int accountLoginActivity_feedback_authenticating=0x7f05000c;
        public static final int accountLoginActivity_feedback_loginfail=0x7f05000d;
        public static final int accountLoginActivity_label_needpassword=0x7f05000f;
        public static final int accountLoginActivity_label_password=0x7f050009;
        public static final int accountLoginActivity_label_signin=0x7f05000e;
        public static final int accountLoginActivity_label_username=0x7f050008;
        public static final int accountLoginActivity_title=0x7f05000b;
        public static final int actionConsole=0x7f050004;
        public static final int actionRefresh=0x7f050002;
        public static final int actionReload=0x7f050003;
        public static final int actionSettings=0x7f050005;
        public static final int actionSignout=0x7f050006;
        public static final int app_description=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int feedbackBrowserLoading=0x7f050007;
        public static final int prefMobileDataKick_summary=0x7f050011;
        public static final int prefMobileDataKick_title=0x7f050010;
        public static final int prefNagNotifications_summary=0x7f050017;
        public static final int prefNagNotifications_title=0x7f050016;
        public static final int prefTrackPosition_summary=0x7f050013;
        public static final int prefTrackPosition_title=0x7f050012;
        public static final int prefUseNMEADate_summary=0x7f050015;
        public static final int prefUseNMEADate_title=0x7f050014;
    }
    public static final class xml {
        public static final int account_authenticator=0x7f040000;
        public static final int preferences=0x7f040001;
    }
}
