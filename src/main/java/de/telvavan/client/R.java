package de.telvavan.client;

public final class R {
    private R() { }

    public static final class string {
        public static int app_name = 2130771968;
        public static int m2_patch_url = 2130771996;
        public static int dl_start = 2130771991;
        public static int dl_continue = 2130771973;
        public static int dl_play_anyway = 2130771981;
        public static int dl_retry = 2130771988;
        public static int dl_resuming = 2130771987;
        public static int dl_storage_missing = 2130771993;
        public static int dl_verify = 2130771995;
        public static int dl_extras = 2130771975;
        public static int dl_retrying = 2130771989;
        public static int dl_starting = 2130771992;
        public static int dl_connecting = 2130771972;
        public static int dl_downloading = 2130771974;
        public static int dl_progress = 2130771982;
        public static int dl_progress_simple = 2130771983;
        public static int dl_texture_set = 2130771994;
        public static int dl_no_data = 2130771978;
        public static int dl_metered = 2130771977;
        public static int dl_failed = 2130771976;
        public static int dl_app_old = 2130771969;
        public static int dl_size = 2130771990;
        public static int dl_no_space = 2130771979;
        public static int dl_offline = 2130771980;
        public static int dl_ready_update = 2130771986;
        public static int dl_ready_resume = 2130771985;
        public static int dl_ready_first = 2130771984;
        public static int dl_cancel = 2130771970;
        public static int dl_close = 2130771971;

        private string() { }
    }

    public static final class xml {
        public static int network_security_config = 2130903040;

        private xml() { }
    }

    public static final class style {
        public static int AppTheme = 2130837504;

        private style() { }
    }
}
