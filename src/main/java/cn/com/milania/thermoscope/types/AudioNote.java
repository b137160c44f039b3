/*
 * Converts an audio section between its byte layout and an object: a 136-byte header of code, size
 * and 128 reserved bytes, then the payload. The byte-array constructor parses a section,
 * toBytesWithPadding writes one back with zeroed padding, and getTotalSize gives the unpadded
 * length, or 0 without a payload.
 */
package cn.com.milania.thermoscope.types;

import cn.com.milania.thermoscope.tools.Constants;
import cn.com.milania.thermoscope.tools.ParseUtils;

import java.util.Arrays;

public class AudioNote {

    private int code;
    private int size;
    /**
     * Written as the 128 reserved header bytes; always zeros, as no constructor reads them from
     * input.
     */
    private int[] reserved = new int[32];
    private byte[] audioNote;

    public AudioNote(){
        code = Constants.AUD_SECTION;
        size = 0;
        reserved = new int[32];
        audioNote = null;
    }

    public AudioNote(int size,byte[] audioNote){
        if(size==audioNote.length){
            code = Constants.AUD_SECTION;
            this.size = size;
            reserved = new int[32];
            this.audioNote = audioNote;
        }else{
            throw new RuntimeException("Data error in AudioNote section!");
        }
    }

    public AudioNote(byte[] mAudioNote){
        // The code is taken as read and not checked against AUD_SECTION.
        byte[] temp = Arrays.copyOfRange(mAudioNote,0,4);
        this.code = ParseUtils.byte2Int(temp);
        this.size = ParseUtils.byte2Int(Arrays.copyOfRange(mAudioNote,4,8));
        this.reserved = new int[32];
        // The payload is every byte from offset 136 on, so it can be longer than size.
        if(this.size>=0 && this.size<=mAudioNote.length-136){
            this.audioNote = Arrays.copyOfRange(mAudioNote,136,mAudioNote.length);
        } else {
            throw new RuntimeException("Data error in AudioNote section!");
        }
    }

    public int getCode() {
        return code;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size){
        this.size = size;
    }

    public byte[] getAudioNote() {
        return audioNote;
    }

    public void setAudioNote(byte[] audioNote){
        this.audioNote = audioNote;
        this.size = audioNote.length;
    }

    public byte[] toBytesWithPadding() {
        int padding = ParseUtils.fourBytesAlignPadding(136+size);
        byte[] total = new byte[136+size+padding];
        byte[] mCode = ParseUtils.int2Bytes(code);
        byte[] mSize = ParseUtils.int2Bytes(size);
        byte[] mReserved = ParseUtils.intArray2ByteArray(reserved);
        System.arraycopy(mCode,0,total,0,4);
        System.arraycopy(mSize,0,total,4,4);
        System.arraycopy(mReserved,0,total,8,128);
        // Copies size bytes only, so size must not exceed the payload length; setAudioNote keeps
        // the two equal.
        System.arraycopy(audioNote,0,total,136,size);
        return total;
    }

    public int getTotalSize(){
        if (audioNote==null){
            return 0;
        }else {
            return 136+size;
        }
    }
}
