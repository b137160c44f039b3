/*
 * Models a fixed 152-byte tail record: a 4-byte code, five 4-byte section offsets (ddt, visible,
 * label, text, audio) and 128 reserved bytes. One constructor builds it from offsets with code set
 * to Constants.TAIL_SECTION, another parses it from bytes, and toBytesWithPadding writes the same
 * layout back. isValidTail checks raw bytes for length and code without throwing, so a caller can
 * test them before the parsing constructor, which throws instead.
 */
package cn.com.milania.thermoscope.types;

import cn.com.milania.thermoscope.tools.Constants;
import cn.com.milania.thermoscope.tools.ParseUtils;

import java.util.Arrays;

public class Tail {
    private int code;
    private int ddtSectionOffset;
    private int visibleSectionOffset;
    private int labelSectionOffset;
    private int textSectionOffset;
    private int audioSectionOffset;
    /**
     * Thirty-two ints that toBytesWithPadding writes into the 128 bytes from offset 24; nothing
     * ever assigns them, so they stay zero.
     */
    private int[] reserved = new int[32];

    /**
     * Leaves code and all five offsets at zero.
     */
    public Tail() {

    }
    public Tail(final int ddtSectionOffset, final int visibleSectionOffset, final int labelSectionOffset, final int textSectionOffset, final int audioSectionOffset) {
        this.code = Constants.TAIL_SECTION;
        this.ddtSectionOffset = ddtSectionOffset;
        this.visibleSectionOffset = visibleSectionOffset;
        this.labelSectionOffset = labelSectionOffset;
        this.textSectionOffset = textSectionOffset;
        this.audioSectionOffset = audioSectionOffset;
    }
    public Tail(final byte[] mTail) {
        // Any length other than 152 is rejected with a RuntimeException; isValidTail is the
        // non-throwing check.
        if(mTail.length != 152)
            throw new RuntimeException("Data error in Tail section!");

        // Only bytes 0 to 24 are decoded, four bytes per field in field order; the reserved area
        // of the input is ignored.
        byte[] temp = Arrays.copyOfRange(mTail, 0, 4);
        this.code = ParseUtils.byte2Int(temp);
        this.ddtSectionOffset = ParseUtils.byte2Int(Arrays.copyOfRange(mTail, 4, 8));
        this.visibleSectionOffset = ParseUtils.byte2Int(Arrays.copyOfRange(mTail, 8, 12));
        this.labelSectionOffset = ParseUtils.byte2Int(Arrays.copyOfRange(mTail, 12, 16));
        this.textSectionOffset = ParseUtils.byte2Int(Arrays.copyOfRange(mTail, 16, 20));
        this.audioSectionOffset = ParseUtils.byte2Int(Arrays.copyOfRange(mTail, 20, 24));
    }

    public int getCode() {
        return code;
    }

    public int getDdtSectionOffset() {
        return ddtSectionOffset;
    }

    public void setDdtSectionOffset(int ddtSectionOffset) {
        this.ddtSectionOffset = ddtSectionOffset;
    }

    public int getVisibleSectionOffset() {
        return visibleSectionOffset;
    }

    public void setVisibleSectionOffset(int visibleSectionOffset) {
        this.visibleSectionOffset = visibleSectionOffset;
    }

    public int getLabelSectionOffset() {
        return labelSectionOffset;
    }

    public void setLabelSectionOffset(int labelSectionOffset) {
        this.labelSectionOffset = labelSectionOffset;
    }

    public int getTextSectionOffset() {
        return textSectionOffset;
    }

    public void setTextSectionOffset(int textSectionOffset) {
        this.textSectionOffset = textSectionOffset;
    }

    public int getAudioSectionOffset() {
        return audioSectionOffset;
    }

    public void setAudioSectionOffset(int audioSectionOffset) {
        this.audioSectionOffset = audioSectionOffset;
    }

    /**
     * Compares only the code with Constants.TAIL_SECTION; the offsets are not checked.
     */
    public boolean isValid() {
        return this.code == Constants.TAIL_SECTION;
    }

    public static boolean isValidTail(byte[] tail) {
        if(tail.length != 152)
            return false;

        byte[] temp = Arrays.copyOfRange(tail, 0, 4);

        return ParseUtils.byte2Int(temp) == Constants.TAIL_SECTION;
    }

    /**
     * Fields go to offsets 0, 4, 8, 12, 16 and 20 in the same order the byte constructor reads
     * them.
     */
    public byte[] toBytesWithPadding() {
        byte[] result = new byte[152];

        byte[] codeBytes = ParseUtils.int2Bytes(code);
        byte[] ddtSectionOffsetBytes = ParseUtils.int2Bytes(ddtSectionOffset);
        byte[] visibleSectionOffsetBytes = ParseUtils.int2Bytes(visibleSectionOffset);
        byte[] labelSectionOffsetBytes = ParseUtils.int2Bytes(labelSectionOffset);
        byte[] textSectionOffsetBytes = ParseUtils.int2Bytes(textSectionOffset);
        byte[] audioSectionOffsetBytes = ParseUtils.int2Bytes(audioSectionOffset);
        byte[] reservedBytes = ParseUtils.intArray2ByteArray(reserved);

        System.arraycopy(codeBytes, 0, result, 0, 4);
        System.arraycopy(ddtSectionOffsetBytes, 0, result, 4, 4);
        System.arraycopy(visibleSectionOffsetBytes, 0, result, 8, 4);
        System.arraycopy(labelSectionOffsetBytes, 0, result, 12, 4);
        System.arraycopy(textSectionOffsetBytes, 0, result, 16, 4);
        System.arraycopy(audioSectionOffsetBytes, 0, result, 20, 4);
        // Copies exactly 128 bytes, so intArray2ByteArray must return at least that many for the
        // 32 reserved ints.
        System.arraycopy(reservedBytes, 0, result, 24, 128);

        return result;
    }
}
