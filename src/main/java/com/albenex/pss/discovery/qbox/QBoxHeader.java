/*
 * Holds one QBox header: size, four-character type, box flags with a version in the top byte,
 * stream type, stream id, sample flags and composition timestamp. parse reads these in that order
 * and rejects types other than QBOX. The write overloads fill a 24-byte buffer in the same order
 * and copy it to a stream, file or DataWriteBuffer. The predicates test flag bits or compare
 * stream-type codes, and findStartOfQBox locates a header inside raw bytes by its type tag.
 */
package com.albenex.pss.discovery.qbox;

import com.albenex.pss.util.CommsByteBuffer;
import com.albenex.pss.discovery.util.DataUtil;
import com.albenex.pss.discovery.util.DataWriteBuffer;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class QBoxHeader implements QBoxConstants {
    private static final Log LOG = Log.makeLog();

    private long boxSize;
    private String boxType = "qbox";
    /**
     * Top byte is the version; the lower 24 bits are flag bits tested by hasBoxFlag.
     */
    private int boxFlags;
    private int sampleStreamType;
    private int sampleStreamId;
    private int sampleFlags;
    private long sampleCts;

    public boolean isPssHeader() {
        return hasBoxFlag(32L);
    }

    public boolean isPssFooter() {
        return hasBoxFlag(256L);
    }

    public boolean isPssIndex() {
        return hasBoxFlag(64L);
    }

    public boolean isSampleData() {
        return hasBoxFlag(1L);
    }

    public boolean hasSampleMetaInfo() {
        return hasSampleFlag(64L);
    }

    public boolean hasConfigData() {
        return hasSampleFlag(1L);
    }

    public boolean hasSampleCts() {
        return hasSampleFlag(2L);
    }

    public boolean isAudioSampleCts() {
        return hasSampleCts() && isAudio();
    }

    public boolean isVideoSampleCts() {
        return hasSampleCts() && isVideo();
    }

    public boolean isSyncPoint() {
        return hasSampleFlag(4L);
    }

    public boolean isAac() {
        return getSampleStreamType() == 1;
    }

    public boolean isG711() {
        return getSampleStreamType() == 9;
    }

    public boolean isMP2() {
        return getSampleStreamType() == 13;
    }

    public boolean isH264() {
        return getSampleStreamType() == 2;
    }

    public boolean isMpeg4() {
        return getSampleStreamType() == 11;
    }

    public boolean isJpeg() {
        return getSampleStreamType() == 12;
    }

    public boolean isAudio() {
        return isAac() || isG711() || isMP2();
    }

    public boolean isVideo() {
        return isH264() || isMpeg4() || isJpeg();
    }

    /**
     * A frame is a video sample with a timestamp and without the meta-info flag. isAudioFrame
     * applies the same rule to audio.
     */
    public boolean isVideoFrame() {
        return isVideo() && hasSampleCts() && !hasSampleMetaInfo();
    }

    public boolean isAudioFrame() {
        return isAudio() && hasSampleCts() && !hasSampleMetaInfo();
    }

    public void setBoxSize(int size) {
        this.boxSize = size;
    }

    public void setBoxType(String type) {
        this.boxType = type;
    }

    public void setBoxFlags(int flags) {
        this.boxFlags = flags;
    }

    public void setSampleStreamType(int type) {
        this.sampleStreamType = type;
    }

    public void setSampleStreamId(int id) {
        this.sampleStreamId = id;
    }

    public void setSampleFlags(int flags) {
        this.sampleFlags = flags;
    }

    public void setSampleCts(long cts) {
        this.sampleCts = cts;
    }

    /**
     * Sets or clears the given bits and leaves the others unchanged. For example, flags 0x21 with
     * enableBoxFlag(0x20, false) become 0x01.
     */
    public void enableBoxFlag(int boxFlag, boolean enabled) {
        if (enabled) {
            boxFlags |= boxFlag;
        } else {
            boxFlags &= ~boxFlag;
        }
    }

    public static QBoxHeader parse(byte[] data) throws IOException {
        return parse(CommsByteBuffer.wrap(data));
    }

    /**
     * Any failure, including running out of buffer and the type check's own exception, is logged
     * with the partly filled header and rethrown wrapped in a new MalformedQBoxException.
     */
    public static QBoxHeader parse(CommsByteBuffer buffer) throws MalformedQBoxException {
        QBoxHeader header = new QBoxHeader();

        try {
            header.boxSize = buffer.getUnsignedIntAsInt();
            header.boxType = buffer.getString(4);
            if (!"QBOX".equalsIgnoreCase(header.boxType)) {
                throw new MalformedQBoxException("Unsupported Qbox header box type '" + header.boxType + "'");
            }

            header.boxFlags = buffer.getSignedInt();
            // The version, the top byte of boxFlags, is checked with DataUtil.assertValue against
            // 0 and 1.
            DataUtil.assertValue(header.getVersion(), 0, 1);

            header.sampleStreamType = buffer.getUnsignedShort();
            header.sampleStreamId = buffer.getUnsignedShort();
            header.sampleFlags = buffer.getSignedInt();
            header.sampleCts = buffer.getUnsignedInt();
            return header;
        } catch (Throwable t) {
            LOG.error(t, "Error parsing QBoxHeader: parsed='%s'", header);
            throw new MalformedQBoxException("Error parsing QBoxHeader", t);
        }
    }

    /**
     * Searching starts four bytes past offset, so the returned start, four bytes before the tag,
     * is never before offset. A tag found at index 10 with offset 0 returns 6. Returns -1 when no
     * tag is found.
     */
    public static int findStartOfQBox(byte[] data, int offset, int length) throws IOException {
        int typeOffset = 4; // offset - boxSize
        int typeLength = 4;

        for (int index = offset + typeOffset; index < (length - typeLength); ++index) {
            String type = new String(data, index, typeLength);
            if ("QBOX".equalsIgnoreCase(type)) {
                return index - typeOffset;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return String.format("QBoxHeader: boxSize=%d, boxType=%s, boxFlags=%d, sampleStreamType=%d, sampleStreamId=%d, sampleFlags=%d, sampleCts=%d",
                                 boxSize, boxType, boxFlags, sampleStreamType, sampleStreamId, sampleFlags, sampleCts);
    }

    public void write(OutputStream os) throws IOException {
        // The buffer size 24 is the sum of the field widths: 4 + 4 + 4 + 2 + 2 + 4 + 4.
        CommsByteBuffer buf = CommsByteBuffer.allocate(24);
        write(buf);
        os.write(buf.array());

    }

    public void write(RandomAccessFile raf) throws IOException {
        CommsByteBuffer buf = CommsByteBuffer.allocate(24);
        write(buf);
        raf.write(buf.array());
    }

    public void write(DataWriteBuffer db) throws IOException {
        CommsByteBuffer buf = CommsByteBuffer.allocate(24);
        write(buf);
        db.write(buf.array());
    }

    public void write(CommsByteBuffer buf) throws IOException {
        buf.putUnsignedInt(boxSize);
        buf.putString(boxType);
        buf.putSignedInt(boxFlags);
        buf.putUnsignedShort(sampleStreamType);
        buf.putUnsignedShort(sampleStreamId);
        buf.putSignedInt(sampleFlags);
        buf.putUnsignedInt(sampleCts);
    }

    public QBoxHeader makeCopy() {
        QBoxHeader copy = new QBoxHeader();

        copy.boxSize = this.boxSize;
        copy.boxType = this.boxType;
        copy.boxFlags = this.boxFlags;
        copy.sampleStreamType = this.sampleStreamType;
        copy.sampleStreamId = this.sampleStreamId;
        copy.sampleFlags = this.sampleFlags;
        copy.sampleCts = this.sampleCts;

        return copy;
    }

    public long getSampleCts() {
        return sampleCts;
    }

    public long getBoxFlags() {
        return boxFlags;
    }

    public int getVersion() {
        // get the version (most significant byte of box flags)
        return boxFlags >>> 24;
    }

    public void setVersion(int version) {
        byte b = (byte) version;
        // null current version bits
        boxFlags = (boxFlags & 0xffffff) | (b << 24);
        assert getVersion() == version;
    }

    public long getSampleFlags() {
        return sampleFlags;
    }

    public int getSampleStreamType() {
        return sampleStreamType;
    }

    public int getSampleStreamId() {
        return sampleStreamId;
    }

    public long getBoxSize() {
        return boxSize;
    }

    public String getBoxType() {
        return boxType;
    }

    public int getOffsetToNextQBox() {
        // Adds four bytes when hasCrc32 is true (version 1), so boxSize 100 at version 1 gives
        // 104.
        return (int) boxSize + (hasCrc32() ? 4 : 0);
    }

    public boolean hasBoxFlag(long flag) {
        return (getBoxFlags() & flag) != 0;
    }

    public boolean hasSampleFlag(long flag) {
        return (sampleFlags & flag) != 0;
    }

    public boolean hasCrc32() {
        return getVersion() == 1;
    }
}
