/*
 * Models a visible section: a 136-byte header holding a code, the payload size and 128 reserved
 * bytes, followed by size payload bytes, and writes it back with zero padding.
 */
package cn.com.milania.thermoscope.types;

import cn.com.milania.thermoscope.tools.Constants;
import cn.com.milania.thermoscope.tools.ParseUtils;

import java.util.Arrays;

public class Visible {
    private int code;
    private int size;
    private int[] reserved;
    private byte[] visible;

    public Visible() {
        this.code = Constants.VIS_SECTION;
        this.size = 0;
        this.visible = null;
        this.reserved = new int[32];
    }

    public Visible(final int size, final byte[] visible) {
        if(size != visible.length)
            throw new RuntimeException("Visible section is invalid!");

        this.code = Constants.VIS_SECTION;
        this.size = size;
        this.visible = visible;
        this.reserved = new int[32];
    }

    public Visible(final byte[] mVisible) {

        // The code is set to Constants.VIS_SECTION instead of being read from bytes 0 to 4, so
        // getCode does not reflect the input.
        this.code = Constants.VIS_SECTION;

        byte[] temp = Arrays.copyOfRange(mVisible, 4, 8);

        this.size = ParseUtils.byte2Int(temp);

        // Rejects input too short for the header plus size payload bytes; the copy below keeps all
        // bytes after the header, possibly more than size.
        if(size + 136 > mVisible.length)
            throw new RuntimeException("Visible section is invalid!");

        this.reserved = new int[32];
        this.visible = Arrays.copyOfRange(mVisible, 136, mVisible.length);
    }

    public int getCode() {
        return code;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public byte[] getVisible() {
        return visible;
    }

    public void setVisible(byte[] visible) {
        this.visible = visible;
        this.size = visible.length;
    }

    /**
     * Requires a non-null visible with at least size bytes; only size bytes follow the header and
     * the padding stays zero.
     */
    public byte[] toBytesWithPadding() {
        int padding = ParseUtils.fourBytesAlignPadding(size + 136);

        byte[] result = new byte[size + 136 + padding];
        byte[] codeBytes = ParseUtils.int2Bytes(code);
        byte[] sizeBytes = ParseUtils.int2Bytes(size);
        byte[] reservedBytes = ParseUtils.intArray2ByteArray(reserved);

        System.arraycopy(codeBytes, 0, result, 0, 4);
        System.arraycopy(sizeBytes, 0, result, 4, 4);
        System.arraycopy(reservedBytes, 0, result, 8, 128);
        System.arraycopy(visible, 0, result, 136, size);

        return result;
    }

    /**
     * Excludes padding; 0 when no payload is set.
     */
    public int getTotalSize() {
        if(visible == null) {
            return 0;
        } else {
            return 136 + size;
        }
    }
}
