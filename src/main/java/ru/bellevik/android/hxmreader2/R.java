package ru.bellevik.android.hxmreader2;

public final class R {
    public static final class array {
        public static final int bt_mode=0x7f060002;
        public static final int bt_mode_values=0x7f060003;
        public static final int sound_hb_mode=0x7f060000;
        public static final int sound_hb_mode_values=0x7f060001;
        public static final int xtest=0x7f060004;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int expand=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int left_arrow=0x7f020002;
        public static final int notebook=0x7f020003;
        public static final int right_arrow=0x7f020004;
        public static final int zoom_in=0x7f020005;
        public static final int zoom_out=0x7f020006;
    }
    public static final class id {
        public static final int btMarkList=0x7f080003;
        public static final int btNextMark=0x7f080005;
        public static final int btPrevMark=0x7f080004;
        public static final int btZoomFit=0x7f080008;
        public static final int btZoomIn=0x7f080006;
        public static final int btZoomOut=0x7f080007;
        public static final int bt_devices=0x7f08000a;
        public static final int button1=0x7f08000d;
        public static final int button2=0x7f08000e;
        public static final int button3=0x7f08000f;
        public static final int button4=0x7f080010;
        public static final int button5=0x7f080011;
        public static final int button6=0x7f080012;
        public static final int buttonOk=0x7f080018;
        public static final int button_scan=0x7f08000b;
        public static final int data_list_item_text=0x7f080000;
        public static final int data_view_file_name=0x7f080001;
        public static final int data_view_simplexyplot=0x7f080009;
        public static final int device_mac=0x7f080015;
        public static final int device_name=0x7f080014;
        public static final int file_name=0x7f080002;
        public static final int mysimplexyplot=0x7f080013;
        public static final int status_list=0x7f08000c;
        public static final int textView1=0x7f080016;
        public static final int user_name=0x7f080017;
        public static final int x_test_button_next=0x7f08001a;
        public static final int x_test_view=0x7f080019;
    }
    public static final class layout {
        public static final int data_list=0x7f030000;
        public static final int data_view=0x7f030001;
        public static final int device_list=0x7f030002;
        public static final int device_name=0x7f030003;
        public static final int main=0x7f030004;
        public static final int user_info=0x7f030005;
        public static final int xtest=0x7f030006;
    }
    public static final class raw {
        public static final int asystole=0x7f050000;
        public static final int low_norm=0x7f050001;
        public static final int low_simp=0x7f050002;
        public static final int low_vago=0x7f050003;
        public static final int nor_norm=0x7f050004;
        public static final int nor_simp=0x7f050005;
        public static final int nor_vago=0x7f050006;
        public static final int pulse=0x7f050007;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int button_next=0x7f070004;
        public static final int button_scan=0x7f070003;
        public static final int scanning=0x7f070001;
        public static final int select_device=0x7f070002;
    }
    public static final class xml {
        public static final int options=0x7f040000;
    }
}
