/*
 * The core's tables, in one place: Android and JVM names, public web facts, and for Threads' own
 * internal classes, members, strings and resource names the names of the stand-in app
 * (stubs/threads-app). A null entry is one the core does not serve; CONST_STRING and
 * FEATURE_STRING answer ST_NOT_FOUND for it, as for an index past a table's end.
 */
package my.github.MrxSiN.threadshideads.bridge;

/** Data the core's ops answer from. */
final class CoreTables {

    private CoreTables() {}

    /** MT_THREADS_PACKAGE: the one package the module handles. */
    static final String THREADS_PACKAGE = "com.instagram.barcelona";

    /** TABLE_FEED_OWNERS (0): classes that own feed lists. */
    static final String[] FEED_OWNERS = {
            "com.instagram.barcelona.feed.FeedCacheHandler",
            "com.instagram.barcelona.feed.FeedCache",
    };

    /** TABLE_DEX_MARKERS (1): the broad markers, at most 13. */
    static final String[] DEX_MARKERS = {
            "ad_pool_merge",
            "ad_insertion_enabled",
    };

    /** TABLE_NAMES (2), indexed by Policy's NAME_ constants. */
    static final String[] NAMES = {
            "barcelona_feed_page",                  // 0 NAME_PRIMARY_MARKER
            "com.instagram.barcelona.pando.FeedTimelineResponse", // 1 NAME_PANDO_TREE
            "android.app.Application",              // 2 NAME_APPLICATION
            "attach",                               // 3 NAME_ATTACH
            "dexkit",                               // 4 NAME_DEXKIT_LIBRARY
            "com.instagram.barcelona.collect.FrozenList.copyOf", // 5 NAME_COPY_FACTORY
            "com.instagram.barcelona.feed.SpoolHandler", // 6 NAME_SPOOL_HANDLER
            "com.instagram.barcelona.permalink.PermalinkAdsLoader", // 7 NAME_PERMALINK_ADS
            "com.instagram.barcelona.feed.FeedCacheHandler", // 8 NAME_FEED_CACHE_HANDLER
            "com.instagram.barcelona.feed.FeedCache", // 9 NAME_FEED_CACHE
            "com.instagram.barcelona.feed.Media",   // 10 NAME_MEDIA
            "injected_ad_story",                    // 11 NAME_INJECTED_KEY
    };

    /** FEATURE_STRING, indexed by BfAbi's FS_ constants. */
    static final String[] FEATURE_STRINGS = new String[57];

    static {
        // Privacy and links.
        FEATURE_STRINGS[BfAbi.FS_AD_ID_RESULT_CLASS] = "com.instagram.barcelona.privacy.AdvertisingIdResult";
        FEATURE_STRINGS[BfAbi.FS_ZERO_AD_ID] = "00000000-0000-0000-0000-000000000000";
        FEATURE_STRINGS[BfAbi.FS_PIGEON_BATCH_MARKER] = "/logging/batch";
        FEATURE_STRINGS[BfAbi.FS_PIGEON_EVENTS_MARKER] = "/logging/events";
        FEATURE_STRINGS[BfAbi.FS_DEFAULT_ANALYTICS_ADDRESS] = "https://graph.analytics.example";
        FEATURE_STRINGS[BfAbi.FS_CLOSED_ADDRESS] = "https://analytics.invalid";
        // Space-separated lists, matched whole (hosts lower-case, keys after URL decoding), except
        // the Meta tracking keys, which are prefixes.
        FEATURE_STRINGS[BfAbi.FS_LINK_REDIRECT_HOSTS] =
                "l.facebook.com lm.facebook.com l.instagram.com l.threads.net l.threads.com";
        FEATURE_STRINGS[BfAbi.FS_LINK_REDIRECT_PARAM] = "u";
        FEATURE_STRINGS[BfAbi.FS_TRACKING_ALWAYS] = "fbclid gclid dclid msclkid mc_eid utm_source"
                + " utm_medium utm_campaign utm_term utm_content utm_id";
        FEATURE_STRINGS[BfAbi.FS_TRACKING_META] = "igshid igsh mibextid xmt slof ref __tn__";
        FEATURE_STRINGS[BfAbi.FS_META_HOSTS] =
                "threads.net threads.com instagram.com facebook.com fb.com fb.me";
        FEATURE_STRINGS[BfAbi.FS_BROWSER_LAUNCHER_LOG] = "BrowserLauncher: opening %s";
        // Also the name of the schema parsers that SchemaTypes searches.
        FEATURE_STRINGS[BfAbi.FS_POST_LINK_PARSER] = "parseFromJson";
        FEATURE_STRINGS[BfAbi.FS_POST_LINK_TYPE] = "SharedPostLink";
        FEATURE_STRINGS[BfAbi.FS_POST_LINK_FIELD] = "link_url";

        // Controls.
        FEATURE_STRINGS[BfAbi.FS_SCREENSHOT_QUERY] = "screenshot_media_query";
        FEATURE_STRINGS[BfAbi.FS_SCREENSHOT_REPORT] = "screenshot_taken";
        FEATURE_STRINGS[BfAbi.FS_SCREENSHOT_PARSE_FAIL] = "screenshot_row_parse_failed";
        FEATURE_STRINGS[BfAbi.FS_PAGE_FEED] = "feed_page";
        FEATURE_STRINGS[BfAbi.FS_PAGE_SEARCH] = "search_page";

        // Look.
        FEATURE_STRINGS[BfAbi.FS_DATE_FROM_MILLIS] = "Ljava/util/Date;-><init>(J)V";
        FEATURE_STRINGS[BfAbi.FS_IMAGE_URL] = "com.instagram.barcelona.media.ImageUrl";
        FEATURE_STRINGS[BfAbi.FS_IMAGE_TARGET_WIDTH] = "1440";
        FEATURE_STRINGS[BfAbi.FS_DARK_BACKGROUND] = "FF121212";
        FEATURE_STRINGS[BfAbi.FS_PURE_BLACK] = "FF000000";
        FEATURE_STRINGS[BfAbi.FS_GHOST_TRAY_KEY] = "ghost_posts_tray";
        FEATURE_STRINGS[BfAbi.FS_PLAYER_SOURCE] = "prepareSource";
        FEATURE_STRINGS[BfAbi.FS_MEDIA_VIEWER] = "media_viewer";

        // Suggestions and replies.
        FEATURE_STRINGS[BfAbi.FS_SUGGESTED_USERS_MODEL] = "suggested_users";
        FEATURE_STRINGS[BfAbi.FS_REPLIES_RESPONSE] = "com.instagram.barcelona.replies.RepliesResponse";
        FEATURE_STRINGS[BfAbi.FS_RELATED_THREAD] = "com.instagram.barcelona.replies.RelatedThread";
        FEATURE_STRINGS[BfAbi.FS_REPLY_TYPE] = "com.instagram.barcelona.replies.Reply";
        FEATURE_STRINGS[BfAbi.FS_CAPTION] = "caption";
        FEATURE_STRINGS[BfAbi.FS_CAPTION_TEXT] = "text";
        FEATURE_STRINGS[BfAbi.FS_POST_INFO] = "post_info";
        FEATURE_STRINGS[BfAbi.FS_LINK_PREVIEW] = "link_preview";
        FEATURE_STRINGS[BfAbi.FS_LINK_SCHEME] = "http";
        FEATURE_STRINGS[BfAbi.FS_LINK_WWW] = "www.";
        FEATURE_STRINGS[BfAbi.FS_REPLIES_KEYS] = "replies related_threads";
        FEATURE_STRINGS[BfAbi.FS_REPLY_KEYS] = "reply_id";
        FEATURE_STRINGS[BfAbi.FS_RELATED_KEYS] = "thread_id";

        // Saving media.
        FEATURE_STRINGS[BfAbi.FS_POST_MENU] = "post_overflow_menu";
        FEATURE_STRINGS[BfAbi.FS_COPY_LINK_ICON] = "menu_copy_link";
        FEATURE_STRINGS[BfAbi.FS_SAVE_ICON] = "menu_download";
        FEATURE_STRINGS[BfAbi.FS_COPY_LINK_CLICK] = "post_menu_copy_link";
        FEATURE_STRINGS[BfAbi.FS_CAROUSEL_MEDIA] = "carousel_media";
        FEATURE_STRINGS[BfAbi.FS_VIDEO_VERSIONS] = "video_versions";
        FEATURE_STRINGS[BfAbi.FS_IMAGE_VERSIONS] = "image_versions";
        FEATURE_STRINGS[BfAbi.FS_CANDIDATES] = "candidates";
        FEATURE_STRINGS[BfAbi.FS_URL] = "url";

        // Settings.
        FEATURE_STRINGS[BfAbi.FS_SETTINGS_ICONS] = "settings_shield,settings_lock";
        FEATURE_STRINGS[BfAbi.FS_BACK_ICONS] = "nav_back";
    }

    /** FEATURE: the state of each FEATURE_ switch that was never set. */
    static final boolean[] SWITCH_DEFAULTS = {
            true,   // 0 FEATURE_AD_CACHE_HOOKS
            false,  // 1 FEATURE_NATIVE_AD_CHECK
            true,   // 2 FEATURE_HIDE_SUGGESTED_ACCOUNTS
            true,   // 3 FEATURE_HIDE_SUGGESTED_THREADS
            true,   // 4 FEATURE_REMOVE_LINK_TRACKING
            false,  // 5 FEATURE_OPEN_LINKS_EXTERNALLY
            true,   // 6 FEATURE_REMOVE_AD_ID
            true,   // 7 FEATURE_DISABLE_ANALYTICS
            false,  // 8 FEATURE_COMMENT_FILTER
            false,  // 9 FEATURE_BLOCK_FEED_REFRESH
            false,  // 10 FEATURE_DISABLE_AUTOPLAY
            false,  // 11 FEATURE_DISABLE_SWIPE_SEARCH
            false,  // 12 FEATURE_MAX_IMAGE_QUALITY
            false,  // 13 FEATURE_EXACT_TIMESTAMPS
            false,  // 14 FEATURE_SCREENSHOT_DETECTION
            false,  // 15 FEATURE_PURE_BLACK
            false,  // 16 FEATURE_FULL_PROFILE_PICTURE
            false,  // 17 FEATURE_HIDE_POST_BUTTONS
            false,  // 18 FEATURE_HIDE_GHOST_BUBBLES
            false,  // 19 FEATURE_HIDE_INSTAGRAM_BUTTON
            false,  // 20 FEATURE_SAVE_MEDIA
            false,  // 21 FEATURE_CUSTOM_FONT
    };

    /**
     * LIMITS: the reflector's field class depth (also the depth of the save row's held-post
     * search), the ancestor depth of a card search and the list-container walk.
     */
    static final int[] LIMITS = {6, 14, 9};

    /** Initialization: attempts before retries are exhausted, and the first retry's delay. */
    static final int INIT_ATTEMPTS = 4;
    static final int INIT_RETRY_DELAY_MS = 2000;

    /** TEXT_MATCH kind 15, after BfAbi's MT_ kinds: lower-case words that mark a spam reply. */
    static final int MT_SPAM_WORD = 15;
    static final String[] SPAM_WORDS = {
            "check my bio", "dm me", "free followers", "crypto giveaway", "whatsapp me",
    };

    /** The text table TEXT_MATCH looks in for a kind, or null when the core has none. */
    static String[] textTable(int kind) {
        return kind == MT_SPAM_WORD ? SPAM_WORDS : null;
    }

    /** MT_FIELD_NAME: ad-marker field names, lower case and without underscores. */
    static final String[] AD_FIELD_NAMES = {"isad", "issponsored", "adid", "admetadata", "adinfo"};

    /** MT_AD_LABEL: the label of a sponsored post. */
    static final String[] AD_LABELS = {"Sponsored"};

    /** MT_UNIT_TYPE: enum names of ad feed units. */
    static final String[] AD_UNIT_TYPES = {"AD", "ADS", "SPONSORED", "PROMOTED", "NATIVE_AD"};

    /**
     * MT_BOOLEAN_POSITIVE / MT_BOOLEAN_NEGATIVE: how the name of a predicate that lets ads in
     * starts, and words that turn its meaning around (a broad boolean candidate is answered false).
     */
    static final String[] BOOLEAN_POSITIVE = {"should", "can", "is", "has", "enable", "allow"};
    static final String[] BOOLEAN_NEGATIVE = {
            "hide", "skip", "block", "disable", "suppress", "free",
    };

    /** MT_NON_FEED_SIGNATURE: words in a list method's class or name that mark no feed list. */
    static final String[] NON_FEED_SIGNATURES = {"logger", "analytics", "debug"};

    /** Packages of JVM and Android classes, whose fields the object-graph walk does not read. */
    static final String[] PLATFORM_PACKAGES = {
            "java.", "javax.", "jdk.", "sun.", "android.", "androidx.", "kotlin.", "dalvik.",
            "com.android.",
    };

    /** PRIMARY_DECISION: more accepted primary boundaries than this are too broad to trust. */
    static final int PRIMARY_MAX = 4;

    /** MT_LIST_CONTAINER: list views whose direct children are feed cards. */
    static final String[] LIST_CONTAINERS = {
            "androidx.recyclerview.widget.RecyclerView",
            "android.widget.AbsListView",
            "com.instagram.barcelona.feed.FeedListView",
    };

    /** MT_DECOR_VIEW: a window's root view. */
    static final String[] DECOR_VIEWS = {"com.android.internal.policy.DecorView"};

    /** UI_HIDE: card searches retried before only the label is collapsed. */
    static final int CARD_RETRIES = 3;

    /** Settings rows: the label of the row the module's row follows, and the builders' arity. */
    static final String SETTINGS_ANCHOR = "Privacy";
    static final int SETTINGS_ROW_PARAMS = 9;
}
