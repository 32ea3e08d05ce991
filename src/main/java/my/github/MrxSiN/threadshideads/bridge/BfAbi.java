/*
 * Holds only int constants and a private constructor, so it is never instantiated. Every field is
 * a static final compile-time constant, which Java copies into each class that reads it, so a
 * changed value takes effect only after those classes are recompiled. Constants are grouped by
 * prefix, and each value must stay unique within its group because values are compared as plain
 * ints. Several groups are declared out of numeric order, so check the whole group before choosing
 * a new value.
 */
package my.github.MrxSiN.threadshideads.bridge;

/** Constants shared with the Brainfuck core: opcodes, capabilities, statuses, programs, slots and indices. */
public final class BfAbi {
    /**
     * Version pair for the whole table. Renumbering an existing constant below changes what this
     * pair identifies, while filling a free value leaves existing values untouched.
     */
    public static final int ABI_MAJOR = 1;
    public static final int ABI_MINOR = 0;
    /**
     * Opcodes run from 0x01 to 0x39 with no value repeated. All of them are below 0x40, so none
     * collides with a CAP_ value, and below 0x80, so RESPONSE_BIT never overlaps them.
     */
    public static final int OP_LOAD_PACKAGE = 0x01;
    public static final int OP_ATTACH_GUARD_FAILED = 0x02;
    public static final int OP_INIT_REQUEST = 0x03;
    public static final int OP_INIT_FINISH = 0x04;
    public static final int OP_INSTALL_STEP = 0x05;
    public static final int OP_PRIMARY_CANDIDATE = 0x06;
    public static final int OP_PRIMARY_DECISION = 0x07;
    public static final int OP_BROAD_CANDIDATE = 0x08;
    public static final int OP_FEED_OWNER_METHOD = 0x09;
    public static final int OP_INJECTOR_METHOD = 0x0a;
    public static final int OP_INJECTOR_DECISION = 0x0b;
    public static final int OP_PANDO_ACCESSOR = 0x0c;
    public static final int OP_CONST_STRING = 0x0d;
    public static final int OP_LIMITS = 0x0e;
    public static final int OP_STATS = 0x0f;
    public static final int OP_UI_TEXT_EVENT = 0x10;
    public static final int OP_UI_MARKER = 0x11;
    public static final int OP_UI_CARD = 0x12;
    public static final int OP_UI_HIDE = 0x13;
    public static final int OP_UI_RESTORE = 0x14;
    public static final int OP_UI_SCAN = 0x15;
    public static final int OP_UI_VIEW_CLASS = 0x16;
    public static final int OP_UI_ADD_VIEW = 0x17;
    public static final int OP_PERMALINK_ADS_METHOD = 0x18;
    public static final int OP_PERMALINK_ADS_DECISION = 0x19;
    public static final int OP_ITEM_INSERT_METHOD = 0x1a;
    public static final int OP_ITEM_INSERT_DECISION = 0x1b;
    public static final int OP_ITEM_WRITE_METHOD = 0x1c;
    public static final int OP_MEDIA_GETTER_METHOD = 0x1d;
    public static final int OP_MEDIA_GETTER_DECISION = 0x1e;
    public static final int OP_NATIVE_AD_METHOD = 0x1f;
    public static final int OP_NATIVE_AD_DECISION = 0x20;
    public static final int OP_ITEM_ACTION = 0x21;
    public static final int OP_FEATURE = 0x22;
    public static final int OP_SETTINGS_TEXT_ROW = 0x23;
    public static final int OP_SETTINGS_TITLE_ROW = 0x24;
    public static final int OP_SETTINGS_ANCHOR = 0x25;
    public static final int OP_SETTINGS_DECISION = 0x26;
    public static final int OP_FEATURE_STRING = 0x27;
    public static final int OP_AD_ID_RESULT = 0x28;
    public static final int OP_ANALYTICS_BUILDER = 0x29;
    public static final int OP_ANALYTICS_DECISION = 0x2a;
    public static final int OP_ANALYTICS_DEFAULT = 0x2b;
    public static final int OP_FEATURE_RULE = 0x2c;
    /**
     * 0x2d is skipped between OP_FEATURE_RULE and OP_RESET, so it is the one unused opcode inside
     * the range.
     */
    public static final int OP_RESET = 0x2e;
    public static final int OP_VERSION = 0x2f;
    public static final int OP_BOUNDARY_BEFORE = 0x30;
    public static final int OP_BOUNDARY_AFTER = 0x31;
    public static final int OP_SANITIZE_LIST = 0x32;
    public static final int OP_NESTED_SANITIZE = 0x33;
    public static final int OP_NESTED_VISIT = 0x34;
    public static final int OP_PANDO_FILTER = 0x35;
    public static final int OP_PANDO_VERDICT = 0x36;
    /**
     * 0x39 is declared ahead of 0x37 and 0x38, so it is the highest opcode even though it is not
     * the group's last line.
     */
    public static final int OP_CLASS_FACTS = 0x39;
    public static final int OP_DETECT = 0x37;
    public static final int OP_TEXT_MATCH = 0x38;
    /**
     * A plain number with no check attached here, so every class that reads it must be built
     * against the same value, 8.
     */
    public static final int HEADER_SIZE = 8;
    /**
     * 0x80 is the top bit of a byte and lies above every OP_ and CAP_ value, so OR-ing it on keeps
     * the low seven bits intact. For example, 0x05 becomes 0x85, and masking with 0x7f gives back
     * 0x05.
     */
    public static final int RESPONSE_BIT = 0x80;
    /**
     * 0xff is the largest value an unsigned byte can hold.
     */
    public static final int RESULT_INDEX = 0xff;
    /**
     * The only negative constant in the class, so it cannot be mistaken for any other value here.
     */
    public static final int JSON_NULL = -1;
    /**
     * Four outcome codes from 0 to 3. PANDO_NONE is 0, which is also the default value of an int
     * field or array slot.
     */
    public static final int PANDO_NONE = 0;
    public static final int PANDO_REPLACED = 1;
    public static final int PANDO_BLOCKED = 2;
    public static final int PANDO_REPLACE_FAILED = 3;
    /**
     * Site codes start at 1, so the default int value 0 matches none of them.
     */
    public static final int SITE_ARG = 1;
    public static final int SITE_LATE_ARG = 2;
    public static final int SITE_RESULT = 3;
    public static final int SITE_NESTED = 4;
    public static final int SITE_REPLACEMENT_FAILURE = 5;
    /**
     * Slot indices run densely from 0 to 3.
     */
    public static final int SLOT_FACTS = 0;
    public static final int SLOT_PANDO_FLAGS = 1;
    public static final int SLOT_FIELD = 2;
    public static final int SLOT_VIEW = 3;
    /**
     * Status codes run from 0 to 7. ST_OK is 0, so any non-zero status is one of the seven named
     * failures.
     */
    public static final int ST_OK = 0;
    public static final int ST_BAD_VERSION = 1;
    public static final int ST_BAD_OPCODE = 2;
    public static final int ST_BAD_FRAME = 3;
    public static final int ST_STALE_HANDLE = 4;
    public static final int ST_LIMIT = 5;
    public static final int ST_HOST_ERROR = 6;
    public static final int ST_NOT_FOUND = 7;
    /**
     * Capability codes from 0x40 to 0x57 are dense, though 0x41 and 0x42 are declared in swapped
     * order. CAP_CALL alone sits at 0x60, after eight unused values from 0x58 to 0x5f.
     */
    public static final int CAP_NODE = 0x40;
    public static final int CAP_VISIT = 0x42;
    public static final int CAP_CHILD = 0x41;
    public static final int CAP_CLASS_INFO = 0x43;
    public static final int CAP_MEMO_GET = 0x44;
    public static final int CAP_MEMO_PUT = 0x45;
    public static final int CAP_JSON_LENGTH = 0x46;
    public static final int CAP_MARK = 0x47;
    public static final int CAP_REMOVE_MARKED = 0x48;
    public static final int CAP_FILTERED_COPY = 0x49;
    public static final int CAP_WRITE_BACK = 0x4a;
    public static final int CAP_COPY_OF = 0x4b;
    public static final int CAP_RELEASE = 0x4c;
    public static final int CAP_SUPERCLASS = 0x4d;
    public static final int CAP_FIND_ACCESSOR = 0x4e;
    public static final int CAP_SCAN_NEXT = 0x4f;
    public static final int CAP_ARG = 0x50;
    public static final int CAP_SET_ARG = 0x51;
    public static final int CAP_TREE_VERDICT_GET = 0x52;
    public static final int CAP_TREE_VERDICT_PUT = 0x53;
    public static final int CAP_REPORT = 0x54;
    public static final int CAP_CHILDREN = 0x55;
    public static final int CAP_ITEM_VERDICT_GET = 0x56;
    public static final int CAP_ITEM_VERDICT_PUT = 0x57;
    public static final int CAP_CALL = 0x60;
    /**
     * MT_ kinds run from 1 to 14, so the default int 0 matches none of them.
     */
    public static final int MT_UNIT_TYPE = 1;
    public static final int MT_STRUCTURED_VALUE = 2;
    public static final int MT_FIELD_NAME = 3;
    public static final int MT_STOP_VALUE = 4;
    public static final int MT_CLASS_TOKEN = 5;
    public static final int MT_APP_MODEL = 6;
    public static final int MT_PANDO_TREE_CLASS = 7;
    public static final int MT_AD_LABEL = 8;
    public static final int MT_NON_FEED_SIGNATURE = 9;
    public static final int MT_BOOLEAN_NEGATIVE = 10;
    public static final int MT_BOOLEAN_POSITIVE = 11;
    public static final int MT_THREADS_PACKAGE = 12;
    public static final int MT_LIST_CONTAINER = 13;
    public static final int MT_DECOR_VIEW = 14;
    /**
     * VISIT_RESET_ADD is its own value, 2, not an OR of VISIT_ADD and VISIT_CLEAR, which would
     * give 0|1 = 1.
     */
    public static final int VISIT_ADD = 0;
    public static final int VISIT_CLEAR = 1;
    public static final int VISIT_RESET_ADD = 2;
    /**
     * MODE_ values run densely from 0 to 5.
     */
    public static final int MODE_LIST = 0;
    public static final int MODE_ITER = 1;
    public static final int MODE_MAP_ENTRY = 2;
    public static final int MODE_ARRAY = 3;
    public static final int MODE_FIELD = 4;
    public static final int MODE_FIELD_NEXT = 5;
    /**
     * SRC_ values run densely from 0 to 9.
     */
    public static final int SRC_STRING = 0;
    public static final int SRC_ENUM_NAME = 1;
    public static final int SRC_CLASS_NAME = 2;
    public static final int SRC_FIELD_NAME = 3;
    public static final int SRC_PANDO_JSON = 4;
    public static final int SRC_METHOD_SIGNATURE = 5;
    public static final int SRC_METHOD_SEMANTIC = 6;
    public static final int SRC_VIEW_TEXT = 7;
    public static final int SRC_VIEW_DESCRIPTION = 8;
    public static final int SRC_TYPE_NAME = 9;
    /**
     * TX_ and COPY_ are two-value groups using 0 and 1, as is SET_ below.
     */
    public static final int TX_RAW = 0;
    public static final int TX_LOWER_ROOT = 1;
    public static final int FS_AD_ID_RESULT_CLASS = 0;
    public static final int FS_ZERO_AD_ID = 1;
    public static final int COPY_DECLARED = 0;
    public static final int COPY_ORIGINAL = 1;
    /**
     * The input cap of 16384 is twice the output cap of 8192, and the tape maximum of 4096 is half
     * the output cap. All four limits are powers of two except the level count, 24.
     */
    public static final int RUNTIME_TAPE_MAX = 4096;
    public static final int RUNTIME_LEVELS = 24;
    public static final int RUNTIME_LEVEL_OUT_CAP = 8192;
    public static final int RUNTIME_LEVEL_IN_CAP = 16384;
    /**
     * FS_ values cover 0 through 56 with none repeated, though some are declared out of order, so
     * the next free value is 57.
     */
    public static final int FS_PIGEON_BATCH_MARKER = 2;
    public static final int FS_PIGEON_EVENTS_MARKER = 3;
    public static final int FS_CLOSED_ADDRESS = 5;
    public static final int FS_DEFAULT_ANALYTICS_ADDRESS = 4;
    public static final int FS_LINK_REDIRECT_HOSTS = 6;
    public static final int FS_LINK_REDIRECT_PARAM = 7;
    public static final int FS_TRACKING_ALWAYS = 8;
    public static final int FS_TRACKING_META = 9;
    public static final int FS_META_HOSTS = 10;
    public static final int FS_BROWSER_LAUNCHER_LOG = 11;
    public static final int FS_POST_LINK_PARSER = 12;
    public static final int FS_POST_LINK_TYPE = 13;
    public static final int FS_POST_LINK_FIELD = 14;
    public static final int FS_SCREENSHOT_QUERY = 15;
    public static final int FS_SCREENSHOT_REPORT = 16;
    public static final int FS_SCREENSHOT_PARSE_FAIL = 17;
    public static final int FS_PAGE_FEED = 18;
    public static final int FS_PAGE_SEARCH = 19;
    public static final int FS_DATE_FROM_MILLIS = 20;
    public static final int FS_IMAGE_URL = 21;
    public static final int FS_IMAGE_TARGET_WIDTH = 22;
    public static final int FS_DARK_BACKGROUND = 23;
    public static final int FS_PURE_BLACK = 24;
    public static final int FS_GHOST_TRAY_KEY = 25;
    /**
     * 27 is declared before 26 here, as 5 is before 4 above, so reading in line order hides the
     * true sequence.
     */
    public static final int FS_MEDIA_VIEWER = 27;
    public static final int FS_PLAYER_SOURCE = 26;
    public static final int FS_SUGGESTED_USERS_MODEL = 28;
    public static final int FS_REPLIES_RESPONSE = 29;
    public static final int FS_RELATED_THREAD = 30;
    public static final int FS_REPLY_TYPE = 31;
    public static final int FS_CAPTION = 32;
    public static final int FS_CAPTION_TEXT = 33;
    public static final int FS_POST_INFO = 34;
    public static final int FS_LINK_PREVIEW = 35;
    public static final int FS_LINK_SCHEME = 36;
    public static final int FS_LINK_WWW = 37;
    public static final int FS_POST_MENU = 38;
    public static final int FS_COPY_LINK_ICON = 39;
    public static final int FS_SAVE_ICON = 40;
    public static final int FS_COPY_LINK_CLICK = 41;
    public static final int FS_CAROUSEL_MEDIA = 42;
    public static final int FS_VIDEO_VERSIONS = 43;
    public static final int FS_IMAGE_VERSIONS = 44;
    public static final int FS_CANDIDATES = 45;
    public static final int FS_URL = 46;
    public static final int FS_LINKED_MEDIA = 47;
    public static final int FS_SHARE_INFO = 48;
    public static final int FS_QUOTED_ATTACHMENT = 49;
    public static final int FS_REPOSTED_POST = 50;
    public static final int FS_QUOTED_POST = 51;
    public static final int FS_REPLIES_KEYS = 52;
    public static final int FS_REPLY_KEYS = 53;
    public static final int FS_RELATED_KEYS = 54;
    public static final int FS_SETTINGS_ICONS = 55;
    public static final int FS_BACK_ICONS = 56;
    /**
     * FR_ values 0 through 27 are each used once, in scrambled declaration order, so the next free
     * value is 28.
     */
    public static final int FR_PURE_BLACK_COLOR = 11;
    public static final int FR_LINK_OUTSIDE = 1;
    public static final int FR_LINK_UNWRAP = 2;
    public static final int FR_LINK_LAUNCHER = 0;
    public static final int FR_SCREENSHOT = 6;
    public static final int FR_HOLD_VIDEO = 15;
    public static final int FR_POST_LINK_PARSER = 5;
    public static final int FR_GHOST_TRAY = 12;
    public static final int FR_PURE_BLACK_SCHEME = 10;
    public static final int FR_SWIPE_SEARCH = 7;
    public static final int FR_DROP_ALWAYS = 3;
    public static final int FR_DROP_ON_META = 4;
    public static final int FR_EXACT_TIME = 8;
    public static final int FR_FOUND_CACHE = 13;
    public static final int FR_IMAGE_CHOOSER = 9;
    public static final int FR_SUGGESTED_UNIT = 16;
    public static final int FR_VIDEO_START = 14;
    public static final int FR_HIDE_RELATED = 18;
    public static final int FR_HIDE_SUGGESTED = 17;
    public static final int FR_SAVE_SITE = 21;
    public static final int FR_SAVE_SHARED = 26;
    public static final int FR_SAVE_PAGES = 25;
    public static final int FR_SAVE_VIDEO = 24;
    public static final int FR_SAVE_ROW = 23;
    public static final int FR_SAVE_DISMISS = 22;
    public static final int FR_SPAM_LINK = 19;
    public static final int FR_SPAM_WORD = 20;
    public static final int FR_SCHEMA_PARSER = 27;
    /**
     * FEATURE_ indices run from 0 to 21 with no gap, and FEATURE_COUNT stays one above the last.
     * Adding a feature at 22 means raising the count to 23.
     */
    public static final int FEATURE_AD_CACHE_HOOKS = 0;
    public static final int FEATURE_NATIVE_AD_CHECK = 1;
    public static final int FEATURE_HIDE_SUGGESTED_ACCOUNTS = 2;
    public static final int FEATURE_HIDE_SUGGESTED_THREADS = 3;
    public static final int FEATURE_REMOVE_LINK_TRACKING = 4;
    public static final int FEATURE_OPEN_LINKS_EXTERNALLY = 5;
    public static final int FEATURE_REMOVE_AD_ID = 6;
    public static final int FEATURE_DISABLE_ANALYTICS = 7;
    public static final int FEATURE_COMMENT_FILTER = 8;
    public static final int FEATURE_BLOCK_FEED_REFRESH = 9;
    public static final int FEATURE_DISABLE_AUTOPLAY = 10;
    public static final int FEATURE_DISABLE_SWIPE_SEARCH = 11;
    public static final int FEATURE_MAX_IMAGE_QUALITY = 12;
    public static final int FEATURE_EXACT_TIMESTAMPS = 13;
    public static final int FEATURE_SCREENSHOT_DETECTION = 14;
    public static final int FEATURE_PURE_BLACK = 15;
    public static final int FEATURE_FULL_PROFILE_PICTURE = 16;
    public static final int FEATURE_HIDE_POST_BUTTONS = 17;
    public static final int FEATURE_HIDE_GHOST_BUBBLES = 18;
    public static final int FEATURE_HIDE_INSTAGRAM_BUTTON = 19;
    public static final int FEATURE_SAVE_MEDIA = 20;
    public static final int FEATURE_CUSTOM_FONT = 21;
    public static final int FEATURE_COUNT = 22;
    public static final int SET_DETECT = 0;
    public static final int SET_NESTED = 1;
    /**
     * Program ids run from 0 to 5 with no gap, and PROG_CORE takes 0.
     */
    public static final int PROG_CORE = 0;
    public static final int PROG_TEXT = 1;
    public static final int PROG_DETECT = 2;
    public static final int PROG_SANITIZE = 3;
    public static final int PROG_NESTED = 4;
    public static final int PROG_PANDO = 5;
    /**
     * The only flag value, 1. Any further flag needs another power of two, such as 2, so it can be
     * combined with this one by OR.
     */
    public static final int FLAG_STREAM = 1;

    private BfAbi() {
    }
}
