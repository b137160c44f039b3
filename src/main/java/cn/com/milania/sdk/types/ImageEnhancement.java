package cn.com.milania.sdk.types;

/**
 * Image enhancement settings handed to setEnhancementMethod. The native side keeps the object as
 * given; it reads no member.
 */
public class ImageEnhancement {
}
