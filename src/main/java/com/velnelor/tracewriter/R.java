package com.velnelor.tracewriter;

public final class R {
    private R() {}

    public static final class color {
        public static int accent=0x7f040019;
        public static int gold=0x7f040032;
        public static int gold_dark=0x7f040033;
        public static int gold_light=0x7f040034;
        public static int ic_launcher_background=0x7f040037;
        public static int lucky_button_text=0x7f040038;
        public static int text_primary=0x7f04005b;
        public static int text_secondary=0x7f04005c;

        private color() {}
    }

    public static final class dimen {
        public static int hero_tile_image_corner=0x7f050057;
        public static int hero_tile_size=0x7f050058;

        private dimen() {}
    }

    public static final class drawable {
        public static int bg_confirm_button=0x7f060056;
        public static int bg_confirm_button_disabled=0x7f060057;
        public static int bg_confirm_button_enabled=0x7f060058;
        public static int bg_flip_avatar_ring=0x7f060059;
        public static int bg_hero_check_badge=0x7f06005a;
        public static int bg_hero_selection=0x7f06005b;
        public static int bg_hero_tile_normal=0x7f06005c;
        public static int bg_hero_tile_selected=0x7f06005d;
        public static int bg_lucky_avatar=0x7f06005e;
        public static int bg_lucky_badge=0x7f06005f;
        public static int bg_lucky_button=0x7f060060;
        public static int bg_lucky_card=0x7f060061;
        public static int bg_lucky_subtitle=0x7f060062;
        public static int bg_shimmer=0x7f060063;
        public static int ic_bolt=0x7f06006c;
        public static int ic_check_circle=0x7f06006d;
        public static int ic_doc=0x7f06006e;

        private drawable() {}
    }

    public static final class id {
        public static int btn_action=0x7f070041;
        public static int btn_action_label=0x7f070042;
        public static int btn_add_case=0x7f070043;
        public static int btn_clear=0x7f070044;
        public static int btn_close=0x7f070045;
        public static int btn_confirm=0x7f070046;
        public static int btn_confirm_land=0x7f070047;
        public static int btn_prev=0x7f070048;
        public static int btn_prev_done=0x7f070049;
        public static int btn_rewrite=0x7f07004a;
        public static int btn_service_more=0x7f07004b;
        public static int btn_share=0x7f07004c;
        public static int btn_undo=0x7f07004d;
        public static int content_container=0x7f070056;
        public static int et_input=0x7f07005f;
        public static int hero_check=0x7f070064;
        public static int hero_content=0x7f070065;
        public static int hero_grid=0x7f070066;
        public static int hero_image=0x7f070067;
        public static int hero_root=0x7f070068;
        public static int iv_hero=0x7f070071;
        public static int iv_hero_avatar=0x7f070072;
        public static int layout_actions=0x7f070073;
        public static int layout_buttons_row1=0x7f070074;
        public static int layout_completion=0x7f070075;
        public static int layout_writing=0x7f070076;
        public static int list_cases=0x7f07007a;
        public static int lucky_avatar=0x7f07007c;
        public static int lucky_card=0x7f07007d;
        public static int lucky_card_wrapper=0x7f07007e;
        public static int lucky_root=0x7f07007f;
        public static int lucky_scrim=0x7f070080;
        public static int shimmer=0x7f0700a1;
        public static int stroke_view=0x7f0700ab;
        public static int sunburst=0x7f0700ae;
        public static int toolbar=0x7f0700c5;
        public static int tv_assignment=0x7f0700c8;
        public static int tv_done_stats=0x7f0700c9;
        public static int tv_done_summary=0x7f0700ca;
        public static int tv_empty=0x7f0700cb;
        public static int tv_fortune_title=0x7f0700cc;
        public static int tv_groups=0x7f0700cd;
        public static int tv_progress=0x7f0700ce;
        public static int tv_skip=0x7f0700cf;
        public static int tv_status=0x7f0700d0;
        public static int tv_subtitle=0x7f0700d1;
        public static int tv_target=0x7f0700d2;
        public static int tv_title=0x7f0700d3;
        public static int tv_writing_requirement=0x7f0700d4;

        private id() {}
    }

    public static final class layout {
        public static int activity_hero_selection=0x7f0a001c;
        public static int activity_trace_list=0x7f0a001d;
        public static int activity_trace_write=0x7f0a001e;
        public static int dialog_lucky_bag=0x7f0a0020;
        public static int dialog_new_trace_case=0x7f0a0021;
        public static int item_hero=0x7f0a0022;
        public static int item_trace_case=0x7f0a0023;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher=0x7f0b0000;
        public static int ic_launcher_foreground=0x7f0b0001;
        public static int ic_launcher_round=0x7f0b0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name=0x7f0c001b;
        public static int completion_message=0x7f0c001c;

        private string() {}
    }

    public static final class style {
        public static int AppTheme=0x7f0d0005;
        public static int AppTheme_NoActionBar=0x7f0d0006;
        public static int LuckyBagDialog=0x7f0d00a3;

        private style() {}
    }

    public static final class xml {
        public static int file_paths=0x7f0f0000;

        private xml() {}
    }
}
