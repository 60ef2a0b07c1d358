package kr.branedor.camera;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_recording = 2131099669;
        public static int launcher_foreground = 2131099670;
        public static int widget_background = 2131099683;
        public static int widget_button = 2131099684;
        public static int widget_photo = 2131099685;
        public static int widget_stop = 2131099686;
        public static int widget_video = 2131099687;
        public static int widget_video_active = 2131099688;
    }

    public static final class id {
        private id() {}
        public static int widget_photo = 2131165272;
        public static int widget_video = 2131165273;
    }

    public static final class layout {
        private layout() {}
        public static int camera_widget = 2131296256;
        public static int camera_widget_photo = 2131296257;
        public static int camera_widget_video = 2131296258;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
    }

    public static final class string {
        private string() {}
        public static int camera_widget_description = 2131427328;
        public static int widget_photo_action = 2131427357;
        public static int widget_photo_description = 2131427358;
        public static int widget_video_action = 2131427359;
        public static int widget_video_description = 2131427360;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131492864;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131623936;
        public static int camera_widget_info = 2131623937;
        public static int camera_widget_photo_info = 2131623938;
        public static int camera_widget_video_info = 2131623939;
        public static int data_extraction_rules = 2131623940;
    }
}
