/*
 * Models a text note section: a 136-byte header (code, payload size, coding, 124 reserved bytes)
 * followed by size payload bytes. A note is created empty, from a payload, or parsed from bytes,
 * and toBytesWithPadding writes header, payload and zero padding.
 */
package cn.com.milania.thermoscope.types;

import cn.com.milania.thermoscope.tools.Constants;
import cn.com.milania.thermoscope.tools.ParseUtils;

import java.util.Arrays;

public class TextNote {
    private int code;
    private int size;
    private int coding;
    private int[] reserved;
    private byte[] textNote;

    public TextNote() {
        this.code = Constants.TXT_SECTION;
        this.size = 0;
        this.reserved = new int[31];
        this.textNote = null;
    }

    /**
     * Throws when size differs from the array length; coding stays 0.
     */
    public TextNote(final int size, final byte[] textNote) {
        if(size != textNote.length)
            throw new RuntimeException("Data error in TextNote section!");

        this.code = Constants.TXT_SECTION;
        this.size = size;
        this.reserved = new int[31];
        this.textNote = textNote;
    }

    public TextNote(final byte[] mTextNote) {
        byte[] temp = Arrays.copyOfRange(mTextNote, 0, 4);

        this.code = ParseUtils.byte2Int(temp);
        this.size = ParseUtils.byte2Int(Arrays.copyOfRange(mTextNote, 4, 8));
        this.coding = ParseUtils.byte2Int(Arrays.copyOfRange(mTextNote, 8, 12));
        this.reserved = new int[31];

        // The whole payload must fit after the 136-byte header; textNote then keeps every byte
        // after the header, which can be more than size when the input has trailing bytes, though
        // only size of them are written back.
        if(size + 136 > mTextNote.length)
            throw new RuntimeException("Data error in TextNote section!");

        this.textNote = Arrays.copyOfRange(mTextNote, 136, mTextNote.length);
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

    public int getCoding() {
        return coding;
    }

    public void setCoding(int coding) {
        this.coding = coding;
    }

    public byte[] getTextNote() {
        return textNote;
    }

    public void setTextNote(byte[] textNote) {
        this.textNote = textNote;
        this.size = textNote.length;
    }

    /**
     * Needs a non-null payload at least size bytes long, or arraycopy throws; for size 5, header
     * and text fill 141 bytes and the padding from fourBytesAlignPadding stays zero.
     */
    public byte[] toBytesWithPadding() {
        int padding = ParseUtils.fourBytesAlignPadding(size + 136);

        byte[] result = new byte[size + 136 + padding];
        byte[] codeBytes = ParseUtils.int2Bytes(code);
        byte[] sizeBytes = ParseUtils.int2Bytes(size);
        byte[] codingBytes = ParseUtils.int2Bytes(coding);
        byte[] reservedBytes = ParseUtils.intArray2ByteArray(reserved);

        System.arraycopy(codeBytes, 0, result, 0, 4);
        System.arraycopy(sizeBytes, 0, result, 4, 4);
        System.arraycopy(codingBytes, 0, result, 8, 4);
        System.arraycopy(reservedBytes, 0, result, 12, 124);
        System.arraycopy(textNote, 0, result, 136, size);

        return result;
    }

    /**
     * Unpadded length, 136 plus size, or 0 with no payload, so it can be less than the length of
     * toBytesWithPadding's array.
     */
    public int getTotalSize() {
        if(textNote == null) {
            return 0;
        } else {
            return 136 + size;
        }
    }
}
