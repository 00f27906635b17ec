/*
 * Holds process-wide recording settings as static state: media-store constants, filter and beauty
 * lookup tables, the current frame ratio, and the current beauty and filter command strings. Each
 * enum's fromValue turns a stored integer back into a constant and falls back to a default for
 * unknown numbers. getPreviewSize combines a FrameRatio with a ResolutionType number to pick a
 * capture size. applyVideoSize then pushes that size into a CameraView as both the video and the
 * picture size. No locks guard the static fields; only applyVideoSize is synchronized, on the
 * class.
 */
package com.solvifen.alaya.video.format;

import com.torbelio.cameraview.CameraView;
import com.torbelio.cameraview.size.CameraSize;
import com.torbelio.record.R;
import com.solvifen.alaya.util.ResourceUtils;
import com.solvifen.alaya.util.TimeFormatUtils;

/**
 * 录制视频配置类
 */

public class VideoConfig {
    /**
     * VideoFileInfo uses this URI to query rows, and VideoFileRecord uses it to insert and delete
     * rows.
     */
    public static final String VIDEO_MEDIA_URI = "content://media/external/video/media";
    /**
     * Includes the leading dot and is appended directly to timestamp names when new recording
     * paths are built.
     */
    public static final String FILE_EXTENSION = ".mp4";
    public static final String FRAME_SIZE_KEY = "frame_size";


    /**
     * Holds six entries, the same count as the string ids and drawables below, and the first code
     * is empty.
     */
    public static final String[] FILTER_CODES = {"", "M10", "M11", "M12", "M13", "M14"};
    public static final int[] FILTER_STRING_IDS = {R.string.filter_style_primary, R.string.filter_style_pink, R.string.filter_style_b_and_w,
                                                   R.string.filter_style_green, R.string.filter_style_blue, R.string.filter_style_yellow};
    public static final int[] FILTER_DRAWABLE_IDS = {R.drawable.filter_primary_color_bt,
                                                     R.drawable.filter_pink_color_bt,
                                                     R.drawable.filter_black_and_white_color_bt,
                                                     R.drawable.filter_green_color_bt,
                                                     R.drawable.filter_blue_color_bt,
                                                     R.drawable.filter_yellow_color_bt};
    /**
     * Holds three entries, and index 0 is the empty string that beautyCommand starts with.
     */
    public static final String[] BEAUTY_COMMANDS = {
            "",
            "#unpack @beautify face 0.3 %ld %ld %",
            "#unpack @beautify face 1.0 %ld %ld %"
    };
    /**
     * Holds six command strings, the same count as FILTER_CODES, and index 0 is the empty string
     * that filterCommand starts with.
     */
    public static final String[] FILTER_COMMANDS = {
            "",
            "@adjust brightness 0.3 @curve RGB(0, 0)(130, 157)(255, 255) @adjust saturation 1.16 @adjust hsl -0.01 0.13 -0.04 @adjust colorbalance 0 -0.06 0.08",
            "@adjust saturation 0 @adjust contrast 1.32 @adjust shadowhighlight -8 -18 @adjust level 0.05 0.97 1.08 @adjust sharpen 1.54 1.3",
            "@adjust whitebalance -0.06 1 @adjust saturation 1.4 @adjust level 0 0.9 1.16 @adjust shadowhighlight 15 16 @adjust sharpen 1.63 1.4 @adjust hsv -0.1 -0.08 0.04 0 -0.4 0.03 @adjust hsl 0 -0.15 0.07 @curve RGB(0, 0)(82, 76)(190, 206)(255, 255)",
            "@adjust whitebalance -0.15 1 @adjust saturation 1.08 @adjust level 0 1 1.04 @adjust shadowhighlight 30 -7 @adjust sharpen 1.63 2 @curve RGB(0, 0)(130, 158)(255, 255)",
            "@adjust hsv -0.5 -0.5 -0.5 -0.5 -0.5 -0.5 @curve R(0, 0)(129, 148)(255, 255)G(0, 0)(92, 77)(175, 189)(255, 255)B(0, 0)(163, 144)(255, 255)",
    };

    public static int selectedIndex = 0;


    /**
     * Frame ratios are numbered 1 to 3 in cycling order; fromValue reads these numbers back and
     * cycleFrameRatio adds one to them.
     */
    public enum FrameRatio {
        FRAME_1_1(1), FRAME_4_3(2), FRAME_16_9(3);


        private int value = 0;

        FrameRatio(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown numbers, including 0 and negatives, fall back to FRAME_16_9.
         */
        public static FrameRatio fromValue(int value) {
            switch (value) {
                case 1:
                    return FrameRatio.FRAME_1_1;
                case 2:
                    return FrameRatio.FRAME_4_3;
                case 3:
                    return FrameRatio.FRAME_16_9;
                default:
                    return FrameRatio.FRAME_16_9;
            }
        }
    }

    /**
     * 录制画面比例
     */
    private static FrameRatio frameRatio = FrameRatio.FRAME_16_9;

    /**
     * 切换录制画面比例
     *
     * @return 当前画面比例
     */
    public static FrameRatio cycleFrameRatio() {

        // The ratio advances only when isThrottledSecond(500L) returns false; otherwise the
        // current ratio is returned unchanged.
        if (!TimeFormatUtils.isThrottledSecond(500L)) {
            // Steps 1:1 to 4:3 to 16:9 by adding one to the value, so FRAME_4_3 (2) becomes
            // fromValue(3), which is FRAME_16_9; from 16:9 it wraps to 1:1.
            if (frameRatio != FrameRatio.FRAME_16_9) {
                frameRatio = FrameRatio.fromValue(frameRatio.getValue() + 1);
            } else {
                frameRatio = FrameRatio.FRAME_1_1;
            }
        }
        return frameRatio;
    }

    /**
     * Any out-of-range value leaves the ratio at FRAME_16_9 through the fallback in fromValue.
     */
    public static FrameRatio setFrameRatioFromValue(int frameRatioValue) {
        frameRatio = FrameRatio.fromValue(frameRatioValue);
        return frameRatio;
    }

    /**
     * Stores the argument directly, bypassing fromValue, so no fallback is applied.
     */
    public static void setFrameRatio(FrameRatio frameRatio) {
        VideoConfig.frameRatio = frameRatio;
    }

    /**
     * 获取录制画面比例
     *
     * @return 当前画面比例
     */
    public static FrameRatio getFrameRatio() {
        return frameRatio;
    }

    /**
     * Audio formats are numbered from 0, and fromValue maps unknown numbers to TYPE_AAC.
     */
    public enum AudioType {
        TYPE_AAC(0), TYPE_WAV(1), TYPE_MP3(2);
        private int value = 0;

        AudioType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AudioType fromValue(int value) {
            switch (value) {
                case 0:
                    return AudioType.TYPE_AAC;
                case 1:
                    return AudioType.TYPE_WAV;
                case 2:
                    return AudioType.TYPE_MP3;
                default:
                    return AudioType.TYPE_AAC;
            }
        }
    }


    /**
     * The numbers run opposite to resolution: 0 is 4K and 3 is 540p, so a larger profile level
     * means a smaller frame.
     */
    public enum ResolutionType {
        RESOLUTION_540P(3), RESOLUTION_720P(2), RESOLUTION_1080P(1), RESOLUTION_4K(0);
        private int value = 0;

        ResolutionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown numbers fall back to RESOLUTION_720P rather than to either end of the range.
         */
        public static ResolutionType fromValue(int value) {
            switch (value) {
                case 0:
                    return ResolutionType.RESOLUTION_4K;

                case 1:
                    return ResolutionType.RESOLUTION_1080P;
                case 2:
                    return ResolutionType.RESOLUTION_720P;
                case 3:
                    return ResolutionType.RESOLUTION_540P;
                default:
                    return ResolutionType.RESOLUTION_720P;
            }
        }

    }


    /**
     * 获取预览和录制尺寸
     */
    public static CameraSize getPreviewSize(FrameRatio ratio, int profileLevel) {
        // Every current FrameRatio and ResolutionType pair has a branch below that assigns a size,
        // so null comes back only through the default branch. A null ratio throws
        // NullPointerException in the switch.
        CameraSize size = null;
        // profileLevel is read with ResolutionType numbering, so 2 gives 720p and an unknown 9
        // also gives 720p through the fallback.
        ResolutionType resolutionType = ResolutionType.fromValue(profileLevel);
        switch (ratio) {
            // The shorter side comes first in every size; 4:3 at 1080p is 1080 by 1440, because
            // 1080 × 4/3 = 1440.
            case FRAME_4_3:
                if (resolutionType == ResolutionType.RESOLUTION_4K) {
                    size = new CameraSize(2160, 2880);
                }
                if (resolutionType == ResolutionType.RESOLUTION_1080P) {
                    size = new CameraSize(1080, 1440);
                }
                if (resolutionType == ResolutionType.RESOLUTION_720P) {
                    size = new CameraSize(720, 960);
                }
                if (resolutionType == ResolutionType.RESOLUTION_540P) {
                    size = new CameraSize(540, 720);
                }
                break;
            // For 16:9, profileLevel 2 gives 720 by 1280, because 720 × 16/9 = 1280.
            case FRAME_16_9:
                if (resolutionType == ResolutionType.RESOLUTION_4K) {
                    size = new CameraSize(2160, 3840);
                }
                if (resolutionType == ResolutionType.RESOLUTION_1080P) {
                    size = new CameraSize(1080, 1920);
                }
                if (resolutionType == ResolutionType.RESOLUTION_720P) {
                    size = new CameraSize(720, 1280);
                }
                if (resolutionType == ResolutionType.RESOLUTION_540P) {
                    size = new CameraSize(540, 960);
                }
                break;
            // Square frames use the resolution's shorter side for both dimensions.
            case FRAME_1_1:
                if (resolutionType == ResolutionType.RESOLUTION_4K) {
                    size = new CameraSize(2160, 2160);
                }
                if (resolutionType == ResolutionType.RESOLUTION_1080P) {
                    size = new CameraSize(1080, 1080);
                }
                if (resolutionType == ResolutionType.RESOLUTION_720P) {
                    size = new CameraSize(720, 720);
                }
                if (resolutionType == ResolutionType.RESOLUTION_540P) {
                    size = new CameraSize(540, 540);
                }
                break;
            default:
                break;
        }
        return size;
    }

    /**
     * Synchronized on the VideoConfig class, so concurrent callers cannot interleave the two
     * setter calls. A null view or null size is ignored without any call.
     */
    public static synchronized void applyVideoSize(CameraView cameraView, CameraSize previewSize, boolean force) {
        if (cameraView == null || previewSize == null) {
            return;
        }
        // The same size is passed for both video and still pictures, so both outputs share the
        // chosen aspect ratio.
        cameraView.setVideoSize(previewSize, force);
        cameraView.setPictureSize(previewSize);

    }

    /**
     * Both start as the empty first entries of their arrays and change only through the setters
     * below.
     */
    private static String beautyCommand;
    private static String filterCommand;

    static {
        // Static initialisers run in textual order, so the arrays above already exist when this
        // block reads them.
        beautyCommand = BEAUTY_COMMANDS[0];
        filterCommand = FILTER_COMMANDS[0];
    }

    public static void setBeautyCommand(String beautyCommand) {
        VideoConfig.beautyCommand = beautyCommand;
    }

    public static void setFilterCommand(String filterCommand) {
        VideoConfig.filterCommand = filterCommand;
    }

    /**
     * 视频分辨率包含尺寸
     */
    public static class RecordSize {
        /**
         * Label text loaded from a string resource; it stays empty when the no-argument
         * constructor is used.
         */
        public String showInfo = "";
        public int width = 0;
        public int height = 0;

        public RecordSize() {
        }

        /**
         * The label is read through ResourceUtils once, at construction time.
         */
        public RecordSize(int idResource, int rWidth, int rHeight) {
            this.showInfo = ResourceUtils.getString(idResource);
            this.width = rWidth;
            this.height = rHeight;
        }

        @Override
        public String toString() {
            return "RecordSize{" + "showInfo='" + showInfo + '\'' + ", rWidth=" + width + ", rHeight=" + height + '}';
        }
    }
}
