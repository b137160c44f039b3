/*
 * Holds shared integer constants: a run of section identifiers, one per section kind, followed by
 * a permission flag; the private constructor blocks instantiation.
 */
package cn.com.milania.thermoscope.tools;

/**
 * 常量类
 */
public class Constants {

    public static final int DDT_SECTION = 0x5BB5B55B;
    public static final int VIS_SECTION = 0x5BB5B55C;//可见光
    public static final int LAB_SECTION = 0x5BB5B55D;//标记点
    public static final int TXT_SECTION = 0x5BB5B55E;//文字
    public static final int AUD_SECTION = 0x5BB5B55F;//音频
    public static final int TAIL_SECTION = 0x5BB5B57B;//尾帧

    public static final int PERMITTED = 1;

    private Constants() {
    }
}
