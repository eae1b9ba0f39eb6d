package com.torleno.druginteractionsnative.customer;

public final class R {
    /* no instances */ private R() {}
    
	public static final class drawable {
        /* no instances */ private drawable() {}
        
        public static int icon = 2131165283;
    }

	public static final class id {
        /* no instances */ private id() {}
        
		public static int btn_continue = 2131296322;
		public static int footer_layout = 2131296350;
		public static int footertext = 2131296351;
		public static int txt_copyright = 2131296439;
		public static int txt_privacy_policy = 2131296442;
		public static int txt_product_name = 2131296443;
		public static int txt_version = 2131296446;
    }

	public static final class layout {
        /* no instances */ private layout() {}
        
        public static int activity_drug_int_landing = 2131492892;
        public static int main = 2131492900;
        public static int otherlayout = 2131492907;
        public static int splash_screen = 2131492911;
    }

	public static final class string {
        /* no instances */ private string() {}
        
        public static int app_long_name = 2131558427;
        public static int app_name = 2131558428;
        public static int build_version = 2131558429;
        public static int content_download_message = 2131558430;
        public static int other = 2131558442;
        public static int update_after_content_has_expared_message = 2131558449;
    }

	public static final class style {
        /* no instances */ private style() {}
        
        public static int AppBaseTheme = 2131623941;
        public static int DrugInteractionsActionBar = 2131624098;
        public static int DrugInteractionsActionBarTitleText = 2131624099;
        public static int DrugInteractionsAppTheme = 2131624100;
        public static int DrugInteractionsThemeNoTitlebar = 2131624101;
    }
}
