package com.aldenor.orpheodroidmodel;

public final class R {

    public static final class color {

        public static final int ar_text_bg=0x7f0d0007;
        public static final int ar_validate_bg=0x7f0d0008;
        public static final int ar_validate_bg_pressed=0x7f0d0009;
        public static final int background_default=0x7f0d000a;
        public static final int background_default_pressed=0x7f0d000b;
        public static final int html_bg=0x7f0d0038;
        public static final int list_item_bg=0x7f0d003b;
        public static final int list_item_bg_pressed=0x7f0d003c;
        public static final int list_item_text=0x7f0d003d;
        public static final int map_poi_already_visited_bg=0x7f0d003e;
        public static final int map_poi_bg=0x7f0d003f;
        public static final int map_user_position_bg=0x7f0d0040;
        public static final int mediacontroller_bg=0x7f0d004e;
        public static final int mediacontroller_progress_left=0x7f0d004f;
        public static final int mediacontroller_progress_right=0x7f0d0050;
        public static final int mediacontroller_thumb=0x7f0d0051;
        public static final int mediacontroller_thumb_stroke=0x7f0d0052;
        public static final int quizz_image_selected=0x7f0d005e;
        public static final int quizz_right=0x7f0d005f;
        public static final int quizz_selected=0x7f0d0060;
        public static final int quizz_text_bg=0x7f0d0061;
        public static final int quizz_validate_bg=0x7f0d0062;
        public static final int quizz_validate_bg_pressed=0x7f0d0063;
        public static final int quizz_wrong=0x7f0d0064;
        public static final int tab_bg=0x7f0d006f;
        public static final int tab_selected_bg=0x7f0d0070;
        public static final int tab_text=0x7f0d0071;
        public static final int tab_text_selected=0x7f0d0072;
        public static final int title_bg=0x7f0d0074;
        public static final int title_text=0x7f0d0075;
        public static final int tour_bg=0x7f0d0076;
        public static final int tour_state_bg=0x7f0d0077;
        public static final int tour_state_bg_pressed=0x7f0d0078;
        public static final int tour_state_progress=0x7f0d0079;
        public static final int tours_bg=0x7f0d007a;
    }

    public static final class raw {

        public static final int tour=0x7f070003;
        public static final int tourset=0x7f070004;
    }

    public static final class mipmap {

        public static final int ic_launcher=0x7f030000;
    }
}
