/*
 * Builds a small dock controller image in memory and checks AlbenexDeviceImageFile against it. The
 * cases are full parsing of header, info records and sub-images; header-only loading of a
 * truncated copy; Java serialization; and rejection of a flipped byte in the header, the data or
 * the magic. image() writes a 12-byte header, five info records, then the filesystem and script
 * bytes. It fills in the header CRC last, over the finished header.
 */
package com.albenex.pss.discovery.device.img;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.discovery.device.img.DeviceImageFile.DeviceImageFileSlice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

class AlbenexDeviceImageFileTest {
    private static final byte[] FS = "filesystem data".getBytes(US_ASCII);
    private static final byte[] SCRIPT = "#!/bin/sh\necho upgrade\n".getBytes(US_ASCII);
    private static final byte[] TAG = "arm".getBytes(US_ASCII);
    // header (magic, length, version 1, CRC32 of the header with its CRC field as zeros), then info records
    // (type, length, payload): version, hardware revision, image id, a binary filesystem and a tagged script
    private static final int HEADER_LEN = 12 + (4 + 6) + (4 + 4) + (4 + 5) + (4 + 16) + (4 + 16 + TAG.length);

    private static byte[] image() {
        ByteBuffer b = ByteBuffer.allocate(HEADER_LEN + FS.length + SCRIPT.length);
        // The CRC field is written as zero so the checksum computed below covers the header in the
        // form it is checked.
        b.putInt(0x4549494D).putShort((short) HEADER_LEN).putShort((short) 1).putInt(0);
        info(b, 0x0100, "29.4.1".getBytes(US_ASCII));
        info(b, 0x0101, "icb2".getBytes(US_ASCII));
        info(b, 0x0102, "img-7".getBytes(US_ASCII));
        // Sub-image offsets are absolute in the file: the 15 filesystem bytes start right after
        // the header at 82, and the 23 script bytes at 97.
        info(b, 0x0003, subImage(3, HEADER_LEN, FS, new byte[0]));
        info(b, 0x000d, subImage(8, HEADER_LEN + FS.length, SCRIPT, TAG));
        // Byte 8 follows the 4-byte magic and two 2-byte fields; the CRC spans the 82 header bytes
        // only.
        b.putInt(8, crc(Arrays.copyOf(b.array(), HEADER_LEN)));
        return b.put(FS).put(SCRIPT).array();
    }

    private static void info(ByteBuffer b, int type, byte[] payload) {
        // The length field counts the record's own 4 bytes of type and length plus the payload.
        b.putShort((short) type).putShort((short) (4 + payload.length)).put(payload);
    }

    private static byte[] subImage(int format, int offset, byte[] data, byte[] tag) {
        // Descriptor layout: format, file offset, data length and data CRC, 4 bytes each, then the
        // tag bytes.
        return ByteBuffer.allocate(16 + tag.length).putInt(format).putInt(offset).putInt(data.length).putInt(crc(data)).put(tag).array();
    }

    private static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // The cast keeps the low 32 bits of the unsigned CRC, the form putInt writes.
        return (int) crc.getValue();
    }

    private static AlbenexDeviceImageFile load(byte[] bytes, DeviceImageFileLoadMode mode) throws Exception {
        return new AlbenexDeviceImageFile(new DeviceImageByteArrayAccessor(bytes), "test.img", mode);
    }

    @Test
    void dockControllerImageParsesWithItsSubImages() throws Exception {
        byte[] img = image();
        AlbenexDeviceImageFile f = load(img, DeviceImageFileLoadMode.FULL);
        assertEquals(DeviceImageType.dock_controller, f.getFileType());
        assertEquals("img-7", f.getId());
        assertEquals("29.4.1", f.getVersion());
        assertEquals(List.of("icb2"), f.getHwRevisions());
        assertEquals(Set.of(ImageType.filesystem, ImageType.script), f.getSubimgTypes());
        assertEquals(Set.of("arm"), f.getSubimgTags(ImageType.script));
        DeviceImageFileSlice fs = f.getData(ImageType.filesystem);
        assertArrayEquals(FS, Arrays.copyOfRange(img, (int) fs.offset, (int) (fs.offset + fs.length)));
        // The whole file is 82+15+23 = 120 bytes.
        assertEquals(img.length, f.getExpectedLength());
        // the firmware upgrade checks the header alone first: its sub-images lie past the bytes given
        AlbenexDeviceImageFile h = load(Arrays.copyOf(img, HEADER_LEN), DeviceImageFileLoadMode.HEADER_ALLOW_UNKNOWN);
        assertEquals("img-7", h.getId());
        // The header-only copy still reports 120, so the expected length comes from the sub-image
        // offsets and lengths in the header.
        assertEquals(img.length, h.getExpectedLength());
        // FULL mode requires the sub-image data to lie inside the bytes given, which the 82-byte
        // copy lacks.
        assertThrows(BadOffset.class, () -> load(Arrays.copyOf(img, HEADER_LEN), DeviceImageFileLoadMode.FULL));
    }

    @Test
    void imageReadsBackAfterSerialization() throws Exception {
        AlbenexDeviceImageFile f = load(image(), DeviceImageFileLoadMode.FULL);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Round trip through Java serialization; the copy must keep its id, tagged script,
            // expected length and filtered header.
            out.writeObject(f);
        }
        AlbenexDeviceImageFile copy = (AlbenexDeviceImageFile) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("img-7", copy.getId());
        assertTrue(copy.hasImage(ImageType.script, "arm"));
        assertEquals(f.getExpectedLength(), copy.getExpectedLength());
        assertArrayEquals(f.getFilteredHeader(), copy.getFilteredHeader());
    }

    @Test
    void corruptedByteIsRejected() {
        byte[] header = image(), data = image(), magic = image();
        // Byte 77 lies in the script descriptor's data CRC field inside the header, so the header
        // CRC fails even in header-only mode.
        header[HEADER_LEN - 5] ^= 1;
        // The last byte belongs to the script data, which only FULL mode checks against its CRC.
        data[data.length - 1] ^= 1;
        magic[0] ^= 1;
        assertThrows(BadCrc.class, () -> load(header, DeviceImageFileLoadMode.HEADER_ALLOW_UNKNOWN));
        assertThrows(BadCrc.class, () -> load(data, DeviceImageFileLoadMode.FULL));
        assertThrows(BadMagic.class, () -> load(magic, DeviceImageFileLoadMode.FULL));
    }
}
