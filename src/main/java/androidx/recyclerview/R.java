package androidx.recyclerview;

public final class R {

    private R() {
    }

    public static final class attr {

        private attr() {
        }

        public static int fastScrollEnabled = 0x7f0301d9;

        public static int fastScrollHorizontalThumbDrawable = 0x7f0301da;

        public static int fastScrollHorizontalTrackDrawable = 0x7f0301db;

        public static int fastScrollVerticalThumbDrawable = 0x7f0301dc;

        public static int fastScrollVerticalTrackDrawable = 0x7f0301dd;

        public static int layoutManager = 0x7f030276;

        public static int recyclerViewStyle = 0x7f03039f;

        public static int reverseLayout = 0x7f0303a5;

        public static int spanCount = 0x7f0303df;

        public static int stackFromEnd = 0x7f0303ea;
    }

    public static final class dimen {

        private dimen() {
        }

        public static int fastscroll_default_thickness = 0x7f060092;

        public static int fastscroll_margin = 0x7f060093;

        public static int fastscroll_minimum_range = 0x7f060094;

        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f06009c;

        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f06009d;

        public static int item_touch_helper_swipe_escape_velocity = 0x7f06009e;
    }

    public static final class id {

        private id() {
        }

        public static int item_touch_helper_previous_elevation = 0x7f08013b;
    }

    public static final class styleable {

        private styleable() {
        }

        public static int[] RecyclerView = {0x010100c4, 0x010100eb, 0x010100f1, 0x7f0301d9, 0x7f0301da, 0x7f0301db,
                0x7f0301dc, 0x7f0301dd, 0x7f030276, 0x7f0303a5, 0x7f0303df, 0x7f0303ea};

        public static int RecyclerView_android_clipToPadding = 1;

        public static int RecyclerView_android_descendantFocusability = 2;

        public static int RecyclerView_android_orientation = 0;

        public static int RecyclerView_fastScrollEnabled = 3;

        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;

        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;

        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;

        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;

        public static int RecyclerView_layoutManager = 8;

        public static int RecyclerView_reverseLayout = 9;

        public static int RecyclerView_spanCount = 10;

        public static int RecyclerView_stackFromEnd = 11;
    }
}
