package com.evbevex.aura.music;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int accent_teal = 0x7f05001b;

        public static int black = 0x7f050022;

        public static int purple_200 = 0x7f050309;

        public static int purple_500 = 0x7f05030a;

        public static int purple_700 = 0x7f05030b;

        public static int teal_200 = 0x7f050318;

        public static int teal_700 = 0x7f050319;

        public static int white = 0x7f05031c;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int aura_feature_graphic = 0x7f07007a;

        public static int aura_logo = 0x7f07007b;

        public static int aura_logo_512 = 0x7f07007c;

        public static int aura_main_icon = 0x7f07007d;

        public static int aura_store_icon = 0x7f07007e;

        public static int bg_aura_gradient = 0x7f070081;

        public static int bg_aura_gradient_original = 0x7f070082;

        public static int bg_circle_button = 0x7f070083;

        public static int bg_control_card = 0x7f070084;

        public static int bg_disc = 0x7f070085;

        public static int bg_disc_shine = 0x7f070086;

        public static int bg_drag_handle = 0x7f070087;

        public static int bg_foggy_glass = 0x7f070088;

        public static int bg_glass = 0x7f070089;

        public static int bg_glass_widget = 0x7f07008a;

        public static int bg_hands_free_control_glow = 0x7f07008b;

        public static int bg_hands_free_main = 0x7f07008c;

        public static int bg_icon_accent = 0x7f07008d;

        public static int bg_label_border = 0x7f07008e;

        public static int bg_lyrics_gradient = 0x7f07008f;

        public static int bg_mic_glow = 0x7f070090;

        public static int bg_say_bubble = 0x7f070091;

        public static int bg_search = 0x7f070092;

        public static int bg_theme_emerald_night = 0x7f070093;

        public static int bg_theme_graphite_gold = 0x7f070094;

        public static int bg_theme_indigo_night = 0x7f070095;

        public static int bg_theme_midnight_cyan = 0x7f070096;

        public static int bg_theme_ocean_blue = 0x7f070097;

        public static int bg_theme_rose_noir = 0x7f070098;

        public static int bg_theme_sunset_ember = 0x7f070099;

        public static int bg_theme_teal_glass = 0x7f07009a;

        public static int bg_voice_panel = 0x7f07009b;

        public static int ic_back = 0x7f0700bf;

        public static int ic_check_circle = 0x7f0700c6;

        public static int ic_check_circle_outline = 0x7f0700c7;

        public static int ic_close = 0x7f0700ca;

        public static int ic_delete = 0x7f0700cb;

        public static int ic_eq_futuristic = 0x7f0700cc;

        public static int ic_equalizer = 0x7f0700cd;

        public static int ic_forward_10 = 0x7f0700ce;

        public static int ic_hands_free = 0x7f0700cf;

        public static int ic_heart_filled = 0x7f0700d0;

        public static int ic_heart_outline = 0x7f0700d1;

        public static int ic_language = 0x7f0700d3;

        public static int ic_launcher_background = 0x7f0700d4;

        public static int ic_launcher_foreground_inset = 0x7f0700d5;

        public static int ic_lyrics = 0x7f0700d6;

        public static int ic_more_vert_white = 0x7f0700da;

        public static int ic_palette = 0x7f0700df;

        public static int ic_pause_circle = 0x7f0700e0;

        public static int ic_pause_white = 0x7f0700e1;

        public static int ic_play_circle = 0x7f0700e2;

        public static int ic_play_white = 0x7f0700e3;

        public static int ic_queue = 0x7f0700e4;

        public static int ic_repeat_one_white = 0x7f0700e5;

        public static int ic_repeat_white = 0x7f0700e6;

        public static int ic_replay_10 = 0x7f0700e7;

        public static int ic_reset = 0x7f0700e8;

        public static int ic_save = 0x7f0700e9;

        public static int ic_settings = 0x7f0700eb;

        public static int ic_shuffle_white = 0x7f0700ec;

        public static int ic_skip_next_white = 0x7f0700ed;

        public static int ic_skip_prev_white = 0x7f0700ee;

        public static int ic_sort = 0x7f0700ef;

        public static int ic_speed = 0x7f0700f0;

        public static int ic_timer = 0x7f0700f1;

        public static int ic_volume = 0x7f0700f2;
    }

    public static final class id {

        private id() {
        }

        public static int albumArtCard = 0x7f08004a;

        public static int alphabetIndex = 0x7f08004f;

        public static int bannerContainer = 0x7f08005c;

        public static int bannerContainerDrawer = 0x7f08005d;

        public static int bottomVisualizer = 0x7f080065;

        public static int btnAuraStatus = 0x7f08006f;

        public static int btnBack = 0x7f080070;

        public static int btnEqualizer = 0x7f080071;

        public static int btnFavorite = 0x7f080072;

        public static int btnGetPremiumAd = 0x7f080073;

        public static int btnHandsFree = 0x7f080074;

        public static int btnLyricsManualSync = 0x7f080075;

        public static int btnLyricsNext = 0x7f080076;

        public static int btnLyricsPlayPause = 0x7f080077;

        public static int btnLyricsPrevious = 0x7f080078;

        public static int btnLyricsPronunciation = 0x7f080079;

        public static int btnLyricsSaveSync = 0x7f08007a;

        public static int btnMore = 0x7f08007b;

        public static int btnNext = 0x7f08007c;

        public static int btnPlayAll = 0x7f08007d;

        public static int btnPlayPause = 0x7f08007e;

        public static int btnPlaybackMode = 0x7f08007f;

        public static int btnPresetSelector = 0x7f080080;

        public static int btnPrevious = 0x7f080081;

        public static int btnQueue = 0x7f080082;

        public static int btnRepeat = 0x7f080083;

        public static int btnReset = 0x7f080084;

        public static int btnSavePreset = 0x7f080085;

        public static int btnSelClear = 0x7f080086;

        public static int btnSelDelete = 0x7f080087;

        public static int btnSelFavorite = 0x7f080088;

        public static int btnSelPlay = 0x7f080089;

        public static int btnSelPlaylist = 0x7f08008a;

        public static int btnSettingsSide = 0x7f08008b;

        public static int btnShuffle = 0x7f08008c;

        public static int btnSideEq = 0x7f08008d;

        public static int btnSideFav = 0x7f08008e;

        public static int btnSideMusic = 0x7f08008f;

        public static int btnSideSettings = 0x7f080090;

        public static int btnSkipBack = 0x7f080091;

        public static int btnSkipForward = 0x7f080092;

        public static int btnSortSide = 0x7f080093;

        public static int btnSpeed = 0x7f080094;

        public static int btnTabAlbums = 0x7f080095;

        public static int btnTabAll = 0x7f080096;

        public static int btnTabArtists = 0x7f080097;

        public static int btnTabFavs = 0x7f080098;

        public static int btnTabFolders = 0x7f080099;

        public static int btnTabGenres = 0x7f08009a;

        public static int btnTabPlaylists = 0x7f08009b;

        public static int btnTabRecent = 0x7f08009c;

        public static int btnTimerSide = 0x7f08009d;

        public static int btnVisualizerToggleSide = 0x7f08009e;

        public static int btnVolume = 0x7f08009f;

        public static int cardGraph = 0x7f0800a5;

        public static int containerBands = 0x7f0800bd;

        public static int controlsRow = 0x7f0800c2;

        public static int discBack = 0x7f0800df;

        public static int discContainer = 0x7f0800e0;

        public static int discFront = 0x7f0800e1;

        public static int drawerLayout = 0x7f0800eb;

        public static int edtQueueSearch = 0x7f0800f4;

        public static int frequencyGraph = 0x7f08010f;

        public static int guidelineCenter = 0x7f08011b;

        public static int handsFreeSeekBar = 0x7f08011c;

        public static int imgAlbumArt = 0x7f08012b;

        public static int imgAlbumArtDisc = 0x7f08012c;

        public static int imgAlbumArtDiscBack = 0x7f08012d;

        public static int imgAuraLogo = 0x7f08012e;

        public static int imgCheck = 0x7f08012f;

        public static int imgLyricsBackdrop = 0x7f080130;

        public static int imgLyricsMiniArt = 0x7f080131;

        public static int imgVoiceIndicator = 0x7f080132;

        public static int layoutCheck = 0x7f080140;

        public static int layoutEffects = 0x7f080141;

        public static int layoutHeader = 0x7f080142;

        public static int layoutPlayHeader = 0x7f080143;

        public static int layoutPresets = 0x7f080144;

        public static int layoutSelection = 0x7f080145;

        public static int layoutTextInfo = 0x7f080146;

        public static int lblNextLabel = 0x7f080147;

        public static int lblUpNext = 0x7f080148;

        public static int lyricsContent = 0x7f080152;

        public static int lyricsCorrectnessDot = 0x7f080153;

        public static int lyricsMiniPlayer = 0x7f080154;

        public static int mainContent = 0x7f080156;

        public static int mainControls = 0x7f080157;

        public static int micContainer = 0x7f080174;

        public static int miniWave = 0x7f080177;

        public static int playerContainer = 0x7f0801cc;

        public static int progressLoading = 0x7f0801d1;

        public static int recyclerGrid = 0x7f0801d7;

        public static int recyclerLyrics = 0x7f0801d8;

        public static int recyclerSongs = 0x7f0801d9;

        public static int ring1 = 0x7f0801e0;

        public static int ring2 = 0x7f0801e1;

        public static int sayBox = 0x7f0801e7;

        public static int scrollSliders = 0x7f0801ed;

        public static int secondaryControls = 0x7f0801fa;

        public static int seekAmplifyGain = 0x7f0801fb;

        public static int seekBand = 0x7f0801fc;

        public static int seekBar = 0x7f0801fd;

        public static int seekBassBoost = 0x7f0801fe;

        public static int seekLoudness = 0x7f0801ff;

        public static int seekVirtualizer = 0x7f080200;

        public static int sideDrawer = 0x7f08020a;

        public static int sidebar = 0x7f08020b;

        public static int spacerRight = 0x7f080216;

        public static int switchAmplify = 0x7f08022e;

        public static int switchEq = 0x7f08022f;

        public static int switchPerSong = 0x7f080230;

        public static int tabsContainer = 0x7f080232;

        public static int tabsScroll = 0x7f080233;

        public static int trackInfoContainer = 0x7f080259;

        public static int txtAmplifyDesc = 0x7f080265;

        public static int txtAmplifyValue = 0x7f080266;

        public static int txtArtist = 0x7f080267;

        public static int txtBassValue = 0x7f080268;

        public static int txtBrowseTitle = 0x7f080269;

        public static int txtClock = 0x7f08026a;

        public static int txtCurrentTime = 0x7f08026b;

        public static int txtDuration = 0x7f08026c;

        public static int txtEmptyState = 0x7f08026d;

        public static int txtFreq = 0x7f08026e;

        public static int txtGain = 0x7f08026f;

        public static int txtHandsFreeAlbum = 0x7f080270;

        public static int txtHandsFreeArtist = 0x7f080271;

        public static int txtHandsFreeTrack = 0x7f080272;

        public static int txtLoudnessValue = 0x7f080273;

        public static int txtLyricsArtist = 0x7f080274;

        public static int txtLyricsStatus = 0x7f080275;

        public static int txtLyricsTitle = 0x7f080276;

        public static int txtMiniArtist = 0x7f080277;

        public static int txtMiniTitle = 0x7f080278;

        public static int txtModeHint = 0x7f080279;

        public static int txtName = 0x7f08027a;

        public static int txtNextSongMarquee = 0x7f08027b;

        public static int txtSelectionCount = 0x7f08027c;

        public static int txtSongArtist = 0x7f08027d;

        public static int txtSongLink = 0x7f08027e;

        public static int txtSongTitle = 0x7f08027f;

        public static int txtTitle = 0x7f080280;

        public static int txtTotalTime = 0x7f080281;

        public static int txtTrackInfo = 0x7f080282;

        public static int txtVirtualizerValue = 0x7f080283;

        public static int visualizerView = 0x7f080292;

        public static int voiceLabelRow = 0x7f080293;

        public static int voicePanel = 0x7f080294;

        public static int voiceWaveform = 0x7f080295;

        public static int widgetAlbumArt = 0x7f080298;

        public static int widgetArtist = 0x7f080299;

        public static int widgetBtnNext = 0x7f08029a;

        public static int widgetBtnPlayPause = 0x7f08029b;

        public static int widgetBtnPrev = 0x7f08029c;

        public static int widgetContainer = 0x7f08029d;

        public static int widgetTitle = 0x7f08029e;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_art_browser = 0x7f0b001c;

        public static int activity_equalizer = 0x7f0b001d;

        public static int activity_hands_free = 0x7f0b001e;

        public static int activity_lyrics = 0x7f0b001f;

        public static int activity_main = 0x7f0b0020;

        public static int item_album_tile = 0x7f0b0036;

        public static int item_eq_slider = 0x7f0b0037;

        public static int item_song = 0x7f0b0038;

        public static int widget_aura = 0x7f0b0089;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;

        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {

        private string() {
        }

        public static int accent_color = 0x7f0f001b;

        public static int add_to_favorites = 0x7f0f001c;

        public static int add_to_playlist = 0x7f0f001d;

        public static int added_to_playlist = 0x7f0f001e;

        public static int albums = 0x7f0f001f;

        public static int all_songs = 0x7f0f0020;

        public static int amoled_black = 0x7f0f0021;

        public static int amplify = 0x7f0f0022;

        public static int amplify_desc = 0x7f0f0023;

        public static int app_name = 0x7f0f0025;

        public static int artist = 0x7f0f0027;

        public static int artists = 0x7f0f0028;

        public static int auto_accent = 0x7f0f0029;

        public static int auto_apply_to_this_song = 0x7f0f002a;

        public static int backup_exported = 0x7f0f002b;

        public static int backup_failed = 0x7f0f002c;

        public static int backup_imported = 0x7f0f002d;

        public static int backup_invalid = 0x7f0f002e;

        public static int bass_boost = 0x7f0f002f;

        public static int cancel = 0x7f0f003d;

        public static int cancel_timer = 0x7f0f003e;

        public static int cannot_override_builtin = 0x7f0f003f;

        public static int cd_back = 0x7f0f0040;

        public static int cd_equalizer = 0x7f0f0041;

        public static int cd_favorite = 0x7f0f0042;

        public static int cd_more_options = 0x7f0f0043;

        public static int cd_next = 0x7f0f0044;

        public static int cd_play_pause = 0x7f0f0045;

        public static int cd_previous = 0x7f0f0046;

        public static int cd_queue = 0x7f0f0047;

        public static int cd_repeat = 0x7f0f0048;

        public static int cd_repeat_one = 0x7f0f0049;

        public static int cd_shuffle = 0x7f0f004a;

        public static int cd_skip_back = 0x7f0f004b;

        public static int cd_skip_forward = 0x7f0f004c;

        public static int cd_sleep_timer = 0x7f0f004d;

        public static int cd_volume = 0x7f0f004e;

        public static int create_playlist = 0x7f0f0066;

        public static int crossfade_seconds = 0x7f0f0067;

        public static int custom = 0x7f0f0068;

        public static int delete = 0x7f0f006a;

        public static int delete_custom = 0x7f0f006b;

        public static int delete_playlist = 0x7f0f006c;

        public static int delete_song = 0x7f0f006d;

        public static int delete_song_confirm = 0x7f0f006e;

        public static int delete_song_message = 0x7f0f006f;

        public static int delete_songs_message = 0x7f0f0070;

        public static int details = 0x7f0f0071;

        public static int done = 0x7f0f0072;

        public static int dynamic_color = 0x7f0f0073;

        public static int edit_metadata = 0x7f0f0074;

        public static int equalizer = 0x7f0f0075;

        public static int equalizer_enable = 0x7f0f0076;

        public static int export_backup = 0x7f0f0093;

        public static int failed_to_delete = 0x7f0f0097;

        public static int favorite = 0x7f0f009b;

        public static int favorites = 0x7f0f009c;

        public static int folders = 0x7f0f009d;

        public static int gapless_playback = 0x7f0f009e;

        public static int genres = 0x7f0f009f;

        public static int import_backup = 0x7f0f00a2;

        public static int loading_details = 0x7f0f00a5;

        public static int loading_music = 0x7f0f00a6;

        public static int loudness_enhancer = 0x7f0f00a7;

        public static int lyrics = 0x7f0f00a8;

        public static int lyrics_correctness_correct = 0x7f0f00a9;

        public static int lyrics_correctness_wrong = 0x7f0f00aa;

        public static int lyrics_loading = 0x7f0f00ab;

        public static int lyrics_manual_sync = 0x7f0f00ac;

        public static int lyrics_not_found = 0x7f0f00ad;

        public static int lyrics_paste_hint = 0x7f0f00ae;

        public static int lyrics_pronunciation = 0x7f0f00af;

        public static int lyrics_pronunciation_original = 0x7f0f00b0;

        public static int lyrics_pronunciation_saved = 0x7f0f00b1;

        public static int lyrics_pronunciation_title = 0x7f0f00b2;

        public static int lyrics_recording_line = 0x7f0f00b3;

        public static int lyrics_save_sync = 0x7f0f00b4;

        public static int lyrics_searching_sources = 0x7f0f00b5;

        public static int lyrics_sources_not_found = 0x7f0f00b6;

        public static int lyrics_sync_mode = 0x7f0f00b7;

        public static int lyrics_sync_saved = 0x7f0f00b8;

        public static int lyrics_tap_to_seek = 0x7f0f00b9;

        public static int metadata_save_failed = 0x7f0f00e6;

        public static int metadata_unavailable = 0x7f0f00e7;

        public static int move_down = 0x7f0f00e8;

        public static int move_up = 0x7f0f00e9;

        public static int new_playlist = 0x7f0f012b;

        public static int next_track = 0x7f0f012c;

        public static int no_custom_presets = 0x7f0f012d;

        public static int no_music_on_device = 0x7f0f012e;

        public static int no_playlists = 0x7f0f012f;

        public static int no_song_playing = 0x7f0f0130;

        public static int no_songs_found = 0x7f0f0131;

        public static int no_upcoming_track = 0x7f0f0132;

        public static int now_playing = 0x7f0f0136;

        public static int ok = 0x7f0f013f;

        public static int pause = 0x7f0f0145;

        public static int play = 0x7f0f0146;

        public static int play_all = 0x7f0f0147;

        public static int play_next = 0x7f0f0148;

        public static int play_selected = 0x7f0f0149;

        public static int playback_error = 0x7f0f014a;

        public static int playback_mode = 0x7f0f014b;

        public static int playback_speed = 0x7f0f014c;

        public static int playlist_deleted = 0x7f0f014d;

        public static int playlist_name = 0x7f0f014e;

        public static int playlists = 0x7f0f014f;

        public static int preset_deleted = 0x7f0f0150;

        public static int preset_name_hint = 0x7f0f0151;

        public static int preset_saved = 0x7f0f0152;

        public static int previous_track = 0x7f0f0153;

        public static int queue = 0x7f0f0154;

        public static int queue_button = 0x7f0f0155;

        public static int recently_played = 0x7f0f0156;

        public static int remove_from_favorites = 0x7f0f0157;

        public static int remove_from_playlist = 0x7f0f0158;

        public static int remove_from_queue = 0x7f0f0159;

        public static int rename_playlist = 0x7f0f015a;

        public static int replay_gain = 0x7f0f015b;

        public static int save = 0x7f0f0163;

        public static int save_custom_preset = 0x7f0f0164;

        public static int search_queue = 0x7f0f0166;

        public static int select_preset = 0x7f0f016a;

        public static int select_song_from_queue = 0x7f0f016b;

        public static int selected_count = 0x7f0f016c;

        public static int set_sleep_timer = 0x7f0f016d;

        public static int settings = 0x7f0f016e;

        public static int shake_detected = 0x7f0f016f;

        public static int share_song = 0x7f0f0170;

        public static int shuffle = 0x7f0f0171;

        public static int skip_backward_10 = 0x7f0f0174;

        public static int skip_forward_10 = 0x7f0f0175;

        public static int sleep_timer = 0x7f0f0176;

        public static int sleep_timer_finished = 0x7f0f0177;

        public static int song_deleted = 0x7f0f0178;

        public static int song_details = 0x7f0f0179;

        public static int sort_album = 0x7f0f017a;

        public static int sort_artist = 0x7f0f017b;

        public static int sort_by = 0x7f0f017c;

        public static int sort_date_added = 0x7f0f017d;

        public static int sort_duration = 0x7f0f017e;

        public static int sort_reverse = 0x7f0f017f;

        public static int sort_title = 0x7f0f0180;

        public static int speed_format = 0x7f0f0181;

        public static int stop_after_current_track = 0x7f0f0183;

        public static int stopping_after_track = 0x7f0f0184;

        public static int theme = 0x7f0f0185;

        public static int theme_dark = 0x7f0f0186;

        public static int theme_follow_system = 0x7f0f0187;

        public static int theme_light = 0x7f0f0188;

        public static int timer_custom_prompt = 0x7f0f0189;

        public static int timer_minutes_15 = 0x7f0f018a;

        public static int timer_minutes_30 = 0x7f0f018b;

        public static int timer_minutes_60 = 0x7f0f018c;

        public static int timer_minutes_custom = 0x7f0f018d;

        public static int timer_set = 0x7f0f018e;

        public static int title = 0x7f0f018f;

        public static int up_next_label = 0x7f0f0190;

        public static int virtualizer = 0x7f0f0191;

        public static int volume = 0x7f0f0192;

        public static int volume_control = 0x7f0f0193;

        public static int wave_detected = 0x7f0f0195;

        public static int widget_subtitle = 0x7f0f0196;

        public static int widget_time_default = 0x7f0f0197;

        public static int widget_title = 0x7f0f0198;
    }

    public static final class style {

        private style() {
        }

        public static int CircleImage = 0x7f100122;

        public static int ShapeAppearance_App_CardView = 0x7f100156;

        public static int Theme_MyApplication = 0x7f10027c;
    }

    public static final class xml {

        private xml() {
        }

        public static int aura_widget_info = 0x7f120000;

        public static int automotive_app_desc = 0x7f120001;

        public static int backup_rules = 0x7f120002;

        public static int data_extraction_rules = 0x7f120003;
    }
}
