/*
 * Parses and rebuilds a thermal-image container made of up to six sections in a fixed order (JPG,
 * DDT, visible, label, text note, audio note), followed by a 152-byte tail whose offsets locate
 * every section after the JPG. The byte constructor reads the tail and derives each section's
 * padded size from the gap to the next present offset. It checks those bounds, then hands a copy
 * of each slice to its section class. Input without a valid tail is accepted only as a bare DDT.
 * Section setters rewrite the tail offsets through setmTailAuto, and toBytesWithPadding recomputes
 * them before writing each present section at its offset and the tail in the last 152 bytes.
 */
package cn.com.milania.thermoscope.types;

import cn.com.milania.thermoscope.tools.ParseUtils;

import java.util.Arrays;

public class MDT implements Cloneable {
    private byte[] mJPG;
    private DDT mDDT;
    private Visible mVisible;
    private TextNote mTextNote;
    private AudioNote mAudioNote;
    private Label mLabel;
    private Tail mTail;

    /**
     * Stays 0 for a file parsed through its tail or built from sections; only the naked-DDT parse
     * path sets it to 2.
     */
    private int mdtType = 0;

    public MDT(byte[] mJPG, DDT mDDT, Visible mVisible, Label mLabel,
               TextNote mTextNote, AudioNote mAudioNote, Tail mTail) {
        this.mJPG = mJPG;
        this.mDDT = mDDT;
        this.mVisible = mVisible;
        this.mLabel = mLabel;
        this.mTextNote = mTextNote;
        this.mAudioNote = mAudioNote;
        this.mTail = mTail;
    }

    /**
     * Reads the tail from the last 152 bytes; an input shorter than 152 bytes makes the first
     * copyOfRange throw. An offset of 0 means the section is absent, except for the DDT, which may
     * legitimately start at 0 when there is no JPG.
     */
    public MDT(byte[] mMDT) {
        int mJpgTotalSizeWithPadding = 0;
        int mDdtTotalSizeWithPadding = 0;
        int mVisibleTotalSizeWithPadding = 0;
        int mLabelTotalSizeWithPadding = 0;
        int mTextTotalSizeWithPadding = 0;
        int mAudioTotalSizeWithPadding = 0;
        // try parsing tail section of the mdt file
        byte[] tailBytes = Arrays.copyOfRange(mMDT, mMDT.length - 152,
                mMDT.length);
        if (Tail.isValidTail(tailBytes)) {
            mTail = new Tail(tailBytes);
        } else {
            mTail = null;
        }
        // Without a valid tail, the whole input becomes the DDT, and only if ParseUtils.isNakedDdt
        // accepts it; the other sections stay null and no tail is kept.
        if (mTail == null && ParseUtils.isNakedDdt(mMDT)) {
            this.mJPG = null;
            mDDT = new DDT(mMDT);
            mVisible = null;
            mTextNote = null;
            mAudioNote = null;
            mTail = null;
            this.mdtType = 2;
        } else if (mTail != null) {
            // calculate total size including 4-bytes-alignment-padding (if necessary)
            // of each section
            // jpg section
            if (mTail.getDdtSectionOffset() != 0) {
                // The JPG always starts at 0, so its padded size is simply where the DDT begins,
                // for example 400 when the DDT offset is 400.
                mJpgTotalSizeWithPadding = mTail.getDdtSectionOffset();
            }
            // ddt section
            if (mTail.getVisibleSectionOffset() != 0) {
                // A section ends where the next present section in the fixed order begins.
                // Example: length 1000, DDT at 400, visible and label absent, text at 700, giving
                // a DDT size of 700 - 400 = 300.
                mDdtTotalSizeWithPadding = (mTail.getVisibleSectionOffset() -
                        mTail.getDdtSectionOffset());
            } else if (mTail.getLabelSectionOffset() != 0) {
                mDdtTotalSizeWithPadding = (mTail.getLabelSectionOffset() -
                        mTail.getDdtSectionOffset());
            } else if (mTail.getTextSectionOffset() != 0) {
                mDdtTotalSizeWithPadding = (mTail.getTextSectionOffset() -
                        mTail.getDdtSectionOffset());
            } else if (mTail.getAudioSectionOffset() != 0) {
                mDdtTotalSizeWithPadding = (mTail.getAudioSectionOffset() -
                        mTail.getDdtSectionOffset());
            } else {
                // With no later section, the DDT runs up to the tail, which starts at length -
                // 152.
                mDdtTotalSizeWithPadding = (mMDT.length -
                        152 -
                        mTail.getDdtSectionOffset());
            }
            // visible section
            if (mTail.getVisibleSectionOffset() != 0) {
                if (mTail.getLabelSectionOffset() != 0) {
                    mVisibleTotalSizeWithPadding = mTail.getLabelSectionOffset() -
                            mTail.getVisibleSectionOffset();
                } else if (mTail.getTextSectionOffset() != 0) {
                    mVisibleTotalSizeWithPadding = mTail.getTextSectionOffset() -
                            mTail.getVisibleSectionOffset();
                } else if (mTail.getAudioSectionOffset() != 0) {
                    mVisibleTotalSizeWithPadding = mTail.getAudioSectionOffset() -
                            mTail.getVisibleSectionOffset();
                } else {
                    mVisibleTotalSizeWithPadding = mMDT.length -
                            152 -
                            mTail.getVisibleSectionOffset();
                }
            }
            // label section
            if (mTail.getLabelSectionOffset() != 0) {
                if (mTail.getTextSectionOffset() != 0) {
                    mLabelTotalSizeWithPadding = mTail.getTextSectionOffset() -
                            mTail.getLabelSectionOffset();
                } else if (mTail.getAudioSectionOffset() != 0) {
                    mLabelTotalSizeWithPadding = mTail.getAudioSectionOffset() -
                            mTail.getLabelSectionOffset();
                } else {
                    mLabelTotalSizeWithPadding = mMDT.length -
                            152 -
                            mTail.getLabelSectionOffset();
                }
            }
            // text section
            if (mTail.getTextSectionOffset() != 0) {
                if (mTail.getAudioSectionOffset() != 0) {
                    mTextTotalSizeWithPadding = mTail.getAudioSectionOffset() -
                            mTail.getTextSectionOffset();
                } else {
                    // Continuing the example, text at 700 with no audio section gives 1000 - 152 -
                    // 700 = 148 bytes.
                    mTextTotalSizeWithPadding = mMDT.length -
                            152 -
                            mTail.getTextSectionOffset();
                }
            }
            // audio section
            if (mTail.getAudioSectionOffset() != 0) {
                mAudioTotalSizeWithPadding = mMDT.length -
                        152 -
                        mTail.getAudioSectionOffset();
            }
            // Every section must lie within the bytes before the tail; in the example the limit is
            // 848.
            int sectionLimit = mMDT.length - 152;
            // Absent sections pass this check with offset 0 and size 0, so only present ones can
            // fail it.
            checkSectionBounds(0, mJpgTotalSizeWithPadding, sectionLimit);
            checkSectionBounds(mTail.getDdtSectionOffset(), mDdtTotalSizeWithPadding, sectionLimit);
            checkSectionBounds(mTail.getVisibleSectionOffset(), mVisibleTotalSizeWithPadding, sectionLimit);
            checkSectionBounds(mTail.getLabelSectionOffset(), mLabelTotalSizeWithPadding, sectionLimit);
            checkSectionBounds(mTail.getTextSectionOffset(), mTextTotalSizeWithPadding, sectionLimit);
            checkSectionBounds(mTail.getAudioSectionOffset(), mAudioTotalSizeWithPadding, sectionLimit);
            // parse each sections
            if (mJpgTotalSizeWithPadding != 0) {
                // Sizes include alignment padding, so each section object receives its content
                // plus any trailing pad bytes.
                this.mJPG = Arrays.copyOfRange(mMDT, 0, mJpgTotalSizeWithPadding);
            } else {
                this.mJPG = null;
            }
            if (mDdtTotalSizeWithPadding != 0) {
                this.mDDT = new DDT(Arrays.copyOfRange(mMDT,
                        mTail.getDdtSectionOffset(),
                        mTail.getDdtSectionOffset() + mDdtTotalSizeWithPadding));
            } else {
                this.mDDT = null;
            }
            if (mVisibleTotalSizeWithPadding != 0) {
                this.mVisible = new Visible(Arrays.copyOfRange(mMDT,
                        mTail.getVisibleSectionOffset(),
                        mTail.getVisibleSectionOffset() + mVisibleTotalSizeWithPadding));
            } else {
                this.mVisible = null;
            }
            if (mLabelTotalSizeWithPadding != 0) {
                this.mLabel = new Label(Arrays.copyOfRange(mMDT,
                        mTail.getLabelSectionOffset(),
                        mTail.getLabelSectionOffset() + mLabelTotalSizeWithPadding));
            } else {
                this.mLabel = null;
            }
            if (mTextTotalSizeWithPadding != 0) {
                this.mTextNote = new TextNote(Arrays.copyOfRange(mMDT,
                        mTail.getTextSectionOffset(),
                        mTail.getTextSectionOffset() + mTextTotalSizeWithPadding));
            } else {
                this.mTextNote = null;
            }
            if (mAudioTotalSizeWithPadding != 0) {
                this.mAudioNote = new AudioNote(Arrays.copyOfRange(mMDT,
                        mTail.getAudioSectionOffset(),
                        mTail.getAudioSectionOffset() + mAudioTotalSizeWithPadding));
            } else {
                this.mAudioNote = null;
            }
        } else if (mTail == null) {
            // Reached when the tail is invalid and the input is not a naked DDT either.
            throw new RuntimeException("Tail section is invalid (null)!");
        }
    }

    /**
     * Tests offset > limit - size instead of offset + size > limit, so a large offset and size
     * cannot overflow int and slip past. Example: offset 700, size 148 and limit 848 pass, since
     * 700 > 700 is false.
     */
    private static void checkSectionBounds(int offset, int size, int limit) {
        if (offset < 0 || size < 0 || offset > limit - size) {
            throw new RuntimeException("Section offset is invalid!");
        }
    }

    public int getMdtType() {
        return this.mdtType;
    }

    public byte[] getmJPG() {
        return mJPG;
    }

    /**
     * Every section setter re-derives all tail offsets right away, so the tail matches the current
     * set of sections.
     */
    public void setmJPG(byte[] mJPG) {
        this.mJPG = mJPG;
        this.setmTailAuto();
    }

    public DDT getmDDT() {
        return mDDT;
    }

    /**
     * The offsets of the visible, label, text and audio sections are computed from the DDT's size,
     * so the DDT cannot be cleared.
     */
    public void setmDDT(DDT mDDT) {
        if (mDDT == null) {
            throw new RuntimeException("Can't set ddt to null!");
        }
        this.mDDT = mDDT;
        this.setmTailAuto();
    }

    public Visible getmVisible() {
        return mVisible;
    }

    public void setmVisible(Visible mVisible) {
        this.mVisible = mVisible;
        this.setmTailAuto();
    }

    public Label getmLabel() {
        return mLabel;
    }

    public void setmLabel(Label mLabel) {
        this.mLabel = mLabel;
        this.setmTailAuto();
    }

    public TextNote getmTextNote() {
        return mTextNote;
    }

    public void setmTextNote(TextNote mTextNote) {
        this.mTextNote = mTextNote;
        this.setmTailAuto();
    }

    public AudioNote getmAudioNote() {
        return mAudioNote;
    }

    public void setmAudioNote(AudioNote mAudioNote) {
        this.mAudioNote = mAudioNote;
        this.setmTailAuto();
    }

    public Tail getmTail() {
        return mTail;
    }

    /**
     * Unlike the section setters, this replaces the tail as given and does not recompute its
     * offsets; toBytesWithPadding will overwrite them anyway.
     */
    public void setmTail(Tail mTail) {
        this.mTail = mTail;
    }

    /**
     * Adds each present section's size and its ParseUtils.fourBytesAlignPadding amount, plus the
     * fixed 152-byte tail. Absent sections contribute 0 to both.
     */
    private int getTotalSizeWithPadding() {
        int mJpgSize = 0;
        int mDdtSize = 0;
        int mVisibleSize = 0;
        int mLabelSize = 0;
        int mTextNoteSize = 0;
        int mAudioNoteSize = 0;
        int mTailSize = 152;
        if (mJPG == null) {
            mJpgSize = 0;
        } else {
            mJpgSize = mJPG.length;
        }
        if (mDDT == null) {
            mDdtSize = 0;
        } else {
            mDdtSize = mDDT.getTotalSize();
        }
        if (mVisible == null) {
            mVisibleSize = 0;
        } else {
            mVisibleSize = mVisible.getTotalSize();
        }
        if (mLabel == null) {
            mLabelSize = 0;
        } else {
            mLabelSize = mLabel.getTotalSize();
        }
        if (mTextNote == null) {
            mTextNoteSize = 0;
        } else {
            mTextNoteSize = mTextNote.getTotalSize();
        }
        if (mAudioNote == null) {
            mAudioNoteSize = 0;
        } else {
            mAudioNoteSize = mAudioNote.getTotalSize();
        }
        int totalSizeWithoutPadding = mJpgSize + mDdtSize + mVisibleSize + mLabelSize +
                mTextNoteSize + mAudioNoteSize + mTailSize;
        int totalPadding = ParseUtils.fourBytesAlignPadding(mJpgSize) +
                ParseUtils.fourBytesAlignPadding(mDdtSize) +
                ParseUtils.fourBytesAlignPadding(mVisibleSize) +
                ParseUtils.fourBytesAlignPadding(mLabelSize) +
                ParseUtils.fourBytesAlignPadding(mTextNoteSize) +
                ParseUtils.fourBytesAlignPadding(mAudioNoteSize);
        return totalSizeWithoutPadding + totalPadding;
    }

    public byte[] toBytesWithPadding() {
        // Offsets are refreshed first so they agree with getTotalSizeWithPadding, which uses the
        // same sizes and paddings.
        this.setmTailAuto();
        byte[] result = new byte[this.getTotalSizeWithPadding()];
        // The new array is zero-filled, so alignment gaps between sections end up as zero bytes;
        // each copy takes only getTotalSize bytes of the section's padded output.
        if (mJPG != null) System.arraycopy(mJPG, 0, result, 0, mJPG.length);
        if (mDDT != null) {
            System.arraycopy(
                    mDDT.toBytesWithPadding(),
                    0,
                    result,
                    mTail.getDdtSectionOffset(),
                    mDDT.getTotalSize()
            );
        }
        if (mVisible != null) {
            System.arraycopy(
                    mVisible.toBytesWithPadding(),
                    0,
                    result,
                    mTail.getVisibleSectionOffset(),
                    mVisible.getTotalSize()
            );
        }
        if (mLabel != null) {
            System.arraycopy(
                    mLabel.toBytesWithPadding(),
                    0,
                    result,
                    mTail.getLabelSectionOffset(),
                    mLabel.getTotalSize()
            );
        }
        if (mTextNote != null) {
            System.arraycopy(
                    mTextNote.toBytesWithPadding(),
                    0,
                    result,
                    mTail.getTextSectionOffset(),
                    mTextNote.getTotalSize()
            );
        }
        if (mAudioNote != null) {
            System.arraycopy(
                    mAudioNote.toBytesWithPadding(),
                    0,
                    result,
                    mTail.getAudioSectionOffset(),
                    mAudioNote.getTotalSize()
            );
        }
        // The tail always occupies the final 152 bytes, which is where the byte constructor looks
        // for it.
        System.arraycopy(mTail.toBytesWithPadding(), 0, result,
                this.getTotalSizeWithPadding() - 152,
                152);
        return result;
    }

    /**
     * Returns the DDT's own data without padding or tail.
     */
    public byte[] toRawDdtBytes() {
        return this.mDDT.getDdt();
    }

    // ddt (padded to 4 bytes) followed by a tail of its own, which places the DDT at 0 and no
    // other section
    public byte[] toRawDdtWithTailBytes() {
        // Rounds the DDT length up to a multiple of 4. Example: 10 bytes gives (10 / 4 + 1) * 4 =
        // 12, so the result is 164 bytes, with zeros at bytes 10 and 11 and the tail at 12.
        int length = 152;
        byte[] ddt = this.mDDT.getDdt();
        if (ddt.length % 4 == 0) {
            length += ddt.length;
        } else {
            length += (ddt.length / 4 + 1) * 4;
        }
        byte[] result = new byte[length];
        System.arraycopy(ddt, 0, result, 0, ddt.length);
        System.arraycopy(new Tail(0, 0, 0, 0, 0).toBytesWithPadding(), 0, result,
                length - 152, 152);
        return result;
    }

    /**
     * Order matters: each offset builds on one set earlier in this sequence, so the DDT offset
     * must be set before visible, visible before label, and so on. A null tail is created here
     * first, which is how a naked-DDT object gains a tail.
     */
    private void setmTailAuto() {
        if (mTail == null) mTail = new Tail(0, 0, 0, 0, 0);
        this.setDdtSectionOffsetAuto();
        this.setVisibleSectionOffsetAuto();
        this.setLabelSectionOffsetAuto();
        this.setTextNoteSectionOffsetAuto();
        this.setAudioNoteSectionOffsetAuto();
    }

    private void setDdtSectionOffsetAuto() {
        if (mJPG != null) {
            // The DDT follows the JPG and its padding; with no JPG it starts at 0.
            mTail.setDdtSectionOffset(mJPG.length + ParseUtils.fourBytesAlignPadding(mJPG.length));
        } else {
            mTail.setDdtSectionOffset(0); // no jpg section
        }
    }

    private void setVisibleSectionOffsetAuto() {
        if (mVisible != null) {
            // The visible section always follows the DDT directly, so this relies on mDDT being
            // set.
            mTail.setVisibleSectionOffset(mTail.getDdtSectionOffset() + mDDT.getTotalSize() +
                    ParseUtils.fourBytesAlignPadding(mDDT.getTotalSize()));
        } else {
            mTail.setVisibleSectionOffset(0); // no visible section
        }
    }

    private void setLabelSectionOffsetAuto() {
        if (mLabel != null) {
            if (mVisible != null) {
                // Label follows the nearest present earlier section, visible if present, otherwise
                // the DDT.
                mTail.setLabelSectionOffset(mTail.getVisibleSectionOffset() + mVisible.getTotalSize() +
                        ParseUtils.fourBytesAlignPadding(mVisible.getTotalSize()));
            } else {
                mTail.setLabelSectionOffset(mTail.getDdtSectionOffset() + mDDT.getTotalSize() +
                        ParseUtils.fourBytesAlignPadding(mDDT.getTotalSize()));
            }
        } else {
            mTail.setLabelSectionOffset(0); // no label section
        }
    }

    private void setTextNoteSectionOffsetAuto() {
        if (mTextNote != null) {
            // Text follows the nearest present earlier section, trying label, then visible, then
            // the DDT.
            if (mLabel != null) {
                mTail.setTextSectionOffset(mTail.getLabelSectionOffset() + mLabel.getTotalSize() +
                        ParseUtils.fourBytesAlignPadding(mLabel.getTotalSize()));
            } else if (mVisible != null) {
                mTail.setTextSectionOffset(mTail.getVisibleSectionOffset() + mVisible.getTotalSize() +
                        ParseUtils.fourBytesAlignPadding(mVisible.getTotalSize()));
            } else {
                mTail.setTextSectionOffset(mTail.getDdtSectionOffset() + mDDT.getTotalSize() +
                        ParseUtils.fourBytesAlignPadding(mDDT.getTotalSize()));
            }
        } else {
            mTail.setTextSectionOffset(0); // no text note section
        }
    }

    private void setAudioNoteSectionOffsetAuto() {
        if (mAudioNote != null) {
            // Audio follows the nearest present earlier section, trying text, label, visible and
            // finally the DDT.
            if (mTextNote != null) {
                mTail.setAudioSectionOffset(mTail.getTextSectionOffset() + mTextNote.getTotalSize() +
                        ParseUtils.fourBytesAlignPadding(mTextNote.getTotalSize()));
            } else if (mLabel != null) {
                mTail.setAudioSectionOffset(mTail.getLabelSectionOffset() + mLabel.getTotalSize() +
                        ParseUtils.fourBytesAlignPadding(mLabel.getTotalSize()));
            } else if (mVisible != null) {
                mTail.setAudioSectionOffset(mTail.getVisibleSectionOffset() + mVisible.getTotalSize() +
                        ParseUtils.fourBytesAlignPadding(mVisible.getTotalSize()));
            } else {
                mTail.setAudioSectionOffset(mTail.getDdtSectionOffset() + mDDT.getTotalSize() +
                        ParseUtils.fourBytesAlignPadding(mDDT.getTotalSize()));
            }
        } else {
            mTail.setAudioSectionOffset(0); // no audio note section
        }
    }

    // shallow clone
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy shares the same Tail object, so a section setter called on the clone also
        // rewrites the original's offsets.
        return super.clone();
    }
}
