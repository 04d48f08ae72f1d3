package com.dalrovan.kss;

public final class R {
    public static final class attr {
    }
    public static final class string {
        public static final int action_settings = 0x7f080000;
        public static final int app_name = 0x7f080001;
        public static final int auto_focus = 0x7f080002;
        public static final int com_crashlytics_android_build_id = 0x7f080003;
        public static final int ffc = 0x7f080004;
        public static final int hello_world = 0x7f080005;
        public static final int launch_camera_app = 0x7f080006;
        public static final int lock_to_landscape = 0x7f080007;
        public static final int no_image = 0x7f080008;
        public static final int record = 0x7f080009;
        public static final int single_shot_mode = 0x7f08000a;
        public static final int standard = 0x7f08000b;
        public static final int stop = 0x7f08000c;
        public static final int switch_camera = 0x7f08000d;
        public static final int take_picture = 0x7f08000e;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f060000;
        public static final int activity_vertical_margin = 0x7f060001;
    }
    public static final class drawable {
        public static final int ae_eagle = 0x7f020000;
        public static final int ic_launcher = 0x7f020001;
        public static final int ic_menu_av_stop = 0x7f020002;
        public static final int ic_menu_device_access_video = 0x7f020003;
        public static final int ic_menu_switch_camera = 0x7f020004;
    }
    public static final class color {
        public static final int viewfinder_border = 0x7f050000;
        public static final int viewfinder_laser = 0x7f050001;
        public static final int viewfinder_mask = 0x7f050002;
    }
    public static final class array {
        public static final int fb_permissions_no_stream = 0x7f040000;
        public static final int nav = 0x7f040001;
    }
    public static final class id {
        public static final int bottomButtons = 0x7f0a0005;
        public static final int camera = 0x7f0a0000;
        public static final int cameraPreview = 0x7f0a000d;
        public static final int camera_preview = 0x7f0a000b;
        public static final int container = 0x7f0a0003;
        public static final int imageView = 0x7f0a0004;
        public static final int bradeTraSDKWebView = 0x7f0a0009;
        public static final int record = 0x7f0a000f;
        public static final int stop = 0x7f0a0010;
        public static final int switchCam = 0x7f0a000e;
        public static final int timingText = 0x7f0a0002;
        public static final int view_finder_view = 0x7f0a000c;
        public static final int rerecordButton = 0x7f0a0007;
        public static final int saveButton = 0x7f0a0008;
        public static final int videoView = 0x7f0a0006;
        public static final int webView = 0x7f0a000a;
        public static final int zoom = 0x7f0a0001;
    }
    public static final class integer {
        public static final int viewfinder_border_length = 0x7f070000;
        public static final int viewfinder_border_width = 0x7f070001;
    }
    public static final class layout {
        public static final int camera_fragment = 0x7f030000;
        public static final int cwac_recorder_activity_layout = 0x7f030001;
        public static final int display_fragment = 0x7f030002;
        public static final int egiftersdk_webview_layout = 0x7f030003;
        public static final int main = 0x7f030004;
        public static final int merge_camera_preview_view_finder = 0x7f030005;
        public static final int scanner_preview = 0x7f030006;
    }
    public static final class menu {
        public static final int camera = 0x7f090000;
    }
}
