package com.quaronia.driver;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        
        public static int ic_launcher_background = 0x7f04000f;
    }
    
    public static final class drawable {
        private drawable() {}
        
        public static int ic_launcher_foreground = 0x7f06001e;
        public static int rbt_logo = 0x7f06004f;
    }
    
    public static final class font {
        private font() {}
        
        public static int plusjakarta_bold = 0x7f070000;
        public static int plusjakarta_extrabold = 0x7f070001;
        public static int plusjakarta_medium = 0x7f070002;
        public static int plusjakarta_regular = 0x7f070003;
        public static int plusjakarta_semibold = 0x7f070004;
    }
    
    public static final class mipmap {
        private mipmap() {}
        
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
    }
    
    public static final class string {
        private string() {}
        
        public static int app_name = 0x7f0d0003;
        public static int gcm_defaultSenderId = 0x7f0d003f;
        public static int google_api_key = 0x7f0d0040;
        public static int google_app_id = 0x7f0d0041;
        public static int google_crash_reporting_api_key = 0x7f0d0042;
        public static int google_storage_bucket = 0x7f0d0043;
        public static int project_id = 0x7f0d0090;
    }
    
    public static final class style {
        private style() {}
        
        public static int Theme_RBTDriver = 0x7f0e000a;
    }
}
