/*
 * Parses a device firmware image: a 12-byte header, then a chain of type-length info entries that
 * describe metadata and sub-images stored elsewhere in the file. The constructor reads the start
 * of the file, Header checks the magic, length, version and CRC, and checkImage walks the Info
 * entries in order. Each entry either fills shared metadata (hardware revisions, version, id,
 * schema fingerprints, transport version) or builds a SubImageInfo, whose SubImage adds itself to
 * the images map under its type and optional tag. The header magic and the production-test flags
 * then set fileType, and the public accessors answer from images and hwRevisions.
 */
package com.albenex.pss.discovery.device.img;

import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.util.ByteArraySlice;
import com.albenex.pss.util.CommsByteBuffer;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

public class AlbenexDeviceImageFile extends DeviceImageFile implements Serializable {
    private static final long serialVersionUID = -2508599068143376268L;

    /**
     * Encoding of a sub-image's bytes; SubImageInfo picks one from the numeric format field of
     * each sub-image entry.
     */
    public static enum ImageFormat {
        uimage,
        cpio_gz,
        bin,
        board_specific_bin,
        tagged_efi,
        tagged_cpio_xz,
        tagged_script,
        tagged_bin,
        cpu_specific_bin,
        cpu_specific_bin_with_md5,
        cpu_specific_cpio_gz;

        @Override
        public String toString() {
            // Shows names with spaces for logs and desc(), so cpio_gz prints as "cpio gz".
            return name().replace('_', ' ');
        }
    }

    /**
     * Lookup key for the images map; a null tag marks an untagged sub-image, and a null tag never
     * matches a non-null one.
     */
    private class ImageKey implements Serializable {
        private final ImageType type;
        private final String tag;

        public ImageKey(ImageType type, String tag) {
            this.type = type;
            this.tag = tag;
        }

        public ImageKey(ImageType type) {
            this(type, null);
        }

        @Override public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof ImageKey)) return false;
            ImageKey k = (ImageKey) o;
            if (this.type != k.type) return false;
            if (this.tag == null) return k.tag == null;
            return this.tag.equals(k.tag);
        }

        @Override public int hashCode() {
            // XOR of the type hash with the tag hash, where a null tag counts as 0, so it stays
            // consistent with equals for both tagged and untagged keys.
            return type.hashCode() ^ (tag == null ? 0 : tag.hashCode());
        }
    }

    /**
     * A view of one stored sub-image as a slice of this file.
     */
    public interface ImageData extends Serializable {
        DeviceImageFileSlice getData();
    }

    private static final Log LOG = Log.makeLog();

    /**
     * The header length field is an unsigned 16-bit value, so no valid header can be longer than
     * this buffer.
     */
    private static int MAX_SUPPORTED_HEADER_LEN = 0xffff;

    /**
     * Raw bytes from the start of the file. It is transient, so it is not serialized; the parsed
     * header and the slices are the state that is kept.
     */
    private transient ByteBuffer headerData;
    /**
     * Filled as a side effect of building each SubImage during parsing. A second entry with the
     * same type and tag replaces the earlier one.
     */
    private Map<ImageKey,ImageData> images = new HashMap<>();
    private DeviceImageFileSlice pssHeaderData;
    /**
     * Stays null unless at least one 0x0103 entry is present.
     */
    private Set<String> supportedSchemaFingerprints;
    private Integer vdsTransportVersion;
    private Header header;

    public AlbenexDeviceImageFile(DeviceImageAccessor file, String originalFileName, DeviceImageFileLoadMode loadMode) throws IOException, InvalidImageException {
        super(file, originalFileName, loadMode);

        // One read call of up to 0xffff bytes. Header then checks its declared length against the
        // bytes that were actually read.
        byte[] buffer = new byte[MAX_SUPPORTED_HEADER_LEN];
        try (InputStream fis = file.read()) {
            int read = fis.read(buffer);
            if (read <= 0)
                throw new BadLength("File is empty");
            // Wraps only the bytes that were read, so remaining() matches the data available to
            // Header.
            headerData = ByteBuffer.wrap(buffer, 0, read);
        }
        // Parsing uses a slice, so headerData itself keeps its position at the start of the file.
        ByteBuffer headerBuffer = headerData.slice();
        checkImage(file, headerBuffer);
    }

    /**
     * Splits the name on '-'. It needs "PSS" first and at least two parts: "PSS-h" gives hardware
     * "h" with no brand, and "PSS-b-h-x" gives brand "b" and hardware "h", ignoring later parts.
     * Only the hardware part is added to the inherited hwRevisions set.
     */
    private void parseUImageName(DeviceImageAccessor file, String name) {
        String[] bits = name.split("-");
        if (!(bits.length >= 2 && bits[0].equals("PSS")))
            LOG.info("%s: Unparseable uImage name: %s", file, name);
        else {
            String brand;
            String hw;
            if (bits.length == 2) {
                brand = null;
                hw = bits[1];
            } else {
                brand = bits[1];
                hw = bits[2];
            }
            hwRevisions.add(hw);
            LOG.info("%s: uImage \"%s\": brand=%s, hw=%s", file, name, brand, hw);
        }
    }

    /**
     * Must run once, from the constructor, before any accessor is used: it sets header,
     * pssHeaderData and fileType, and its Info walk fills images and the metadata fields.
     */
    private void checkImage(DeviceImageAccessor file, ByteBuffer bb) throws BadLength, BadMagic, BadVersion, BadCrc, BadType, BadFormat, BadOffset, IOException {
        header = new Header(bb);
        // The header slice covers the whole declared header, info entries included, from offset 0.
        pssHeaderData = new DeviceImageFileSlice(this, 0, header.getLength());
        // Three states: null means no entry declared a test flag, and otherwise every flagged
        // sub-image must agree with the first one seen.
        Boolean productionTest = null;
        // Each Info consumes one entry and returns the rest of the list; the loop ends when no
        // bytes are left.
        for (ByteArraySlice slice = header.getInfo(); !slice.isEmpty(); ) {
            Info info = new Info(file, slice, header.getMagic());
            SubImageInfo subImage = info.getSubImage();
            if (subImage != null) {
                // Recovery sets false and test, avr, monitor and stage1 set true, so a file that
                // mixes recovery with any of those is rejected.
                Boolean subImageProductionTest = subImage.getProductionTest();
                if (subImageProductionTest != null) {
                    if (productionTest == null)
                        productionTest = subImageProductionTest;
                    else if (!productionTest.equals(subImageProductionTest))
                        throw new BadType(subImage.getSubImage().getType().toString());
                }
            }
            slice = info.getNext();
        }
        // Only PSS-magic files are split by the flag; when no entry set it, the file counts as
        // plain pss.
        if (header.getMagic() == Header.PSS_MAGIC) {
            if (Boolean.TRUE.equals(productionTest))
                fileType = DeviceImageType.pss_ptest;
            else
                fileType = DeviceImageType.pss;
        } else if (header.getMagic() == Header.ICB_MAGIC) {
            fileType = DeviceImageType.dock_controller;
        } else if (header.getMagic() == Header.EC_MAGIC) {
            fileType = DeviceImageType.edge_controller;
        } else if (header.getMagic() == Header.PSS3_MAGIC) {
            fileType = DeviceImageType.pss3;
        } else if (header.getMagic() == Header.PSS4_MAGIC) {
            fileType = DeviceImageType.pss4;
        }
        // fileType stays null for a magic not handled here, which the log reports as unrecognised.
        LOG.info("File type: %s", fileType == null ? "Unrecognised" : fileType);
    }

    public Set<String> getSupportedSchemaFingerprints() {
        return supportedSchemaFingerprints;
    }

    public Integer getVdsTransportVersion() {
        return vdsTransportVersion;
    }

    @Override
    public DeviceImageFileSlice getFile(String subimgId, String subimgTag) {
        if ("header".equals(subimgId))
            return pssHeaderData;
        ImageType type = Arrays.stream(ImageType.values()).filter(t -> t.name().equals(subimgId)).findFirst().orElse(null);
        if (type == null)
            return null;
        ImageData subimg = images.get(new ImageKey(type, subimgTag));
        if (subimg == null)
            return null;
        return subimg.getData();
    }

    private Stream<DeviceImageFileSlice> allSlices() {
        return Stream.concat(Stream.of(pssHeaderData), images.values().stream().map(ImageData::getData));
    }

    @Override
    public long getExpectedLength() {
        // End offset of the furthest slice, counting the header. For example, a header of 200
        // bytes and one sub-image at 4096 with length 1000 give max(200, 5096) = 5096.
        return allSlices().map(slice -> slice.offset + slice.length).reduce(0l, Long::max);
    }

    @Override
    public Set<ImageType> getSubimgTypes() {
        return images.keySet().stream().map(key -> key.type).collect(Collectors.toSet());
    }

    public Set<String> getSubimgTags(ImageType type) {
        // Untagged entries are left out, so a type stored only without a tag gives an empty set.
        return images.keySet().stream().filter(key -> key.type == type && key.tag != null).map(key -> key.tag).collect(Collectors.toSet());
    }

    /**
     * Unlike getFile, this does not handle an absent key; check hasImage first.
     */
    public DeviceImageFileSlice getData(ImageType type, String tag) {
        assert loadMode.dataAvailable();
        return images.get(new ImageKey(type, tag)).getData();
    }

    public DeviceImageFileSlice getData(ImageType type) {
        return getData(type, null);
    }

    public boolean matchHwRevision(String hwRevision) {
        // For a file whose only sub-image is the legacy type and which has exactly one revision,
        // that revision is used as a regular expression against the input. In every other case
        // only an exact string match counts.
        if (hwRevisions.size() == 1 && images.size() == 1 && images.containsKey(new ImageKey(ImageType.legacy)))
            return hwRevision.matches(hwRevisions.iterator().next());
        else {
            for (String r : hwRevisions) {
                if (hwRevision.equals(r))
                    return true;
            }
            return false;
        }
    }

    public boolean hasImage(ImageType type, String tag) {
        return images.containsKey(new ImageKey(type, tag));
    }

    public boolean hasImage(ImageType type) {
        return hasImage(type, null);
    }

    /**
     * Fixed 12-byte prefix: a 4-byte magic, a 2-byte total header length, a 2-byte version and a
     * 4-byte CRC, followed by the info entries up to the total length.
     */
    private static class Header implements Serializable {
        private static final String WHAT = "PSS image header";

        private static final long PSS_MAGIC = 0x4550494D;
        private static final long ICB_MAGIC = 0x4549494D;
        private static final long EC_MAGIC = 0x4545494D;
        private static final long PSS3_MAGIC = 0x4548494D; // PSS3
        private static final long PSS4_MAGIC = 0x45483249; // PSS4

        private static final long[] MAGIC = { PSS_MAGIC, ICB_MAGIC, EC_MAGIC, PSS3_MAGIC, PSS4_MAGIC };
        /**
         * Byte offset of the stored CRC within the header, passed to the CRC check.
         */
        private static final int CRC32_OFFSET = 8;
        private static final int LENGTH = 12;

        private final long magic;
        private int length;
        private int version;
        private final ByteArraySlice info;

        public Header(ByteBuffer bytes) throws BadLength, BadMagic, BadVersion, BadCrc {
            BadLength.checkMin(WHAT, bytes.remaining(), LENGTH);
            // Mark at the header start so the checks below can see the whole header after the
            // fixed fields are read.
            bytes.mark();
            CommsByteBuffer bb = CommsByteBuffer.wrap(bytes);

            magic = bb.getUnsignedInt();
            length = bb.getUnsignedShort();
            version = bb.getUnsignedShort();
            long crc32 = bb.getUnsignedInt();

            // Saves the position just after the 12 fixed bytes, which is where the info entries
            // begin.
            int pos = bytes.position();
            bytes.reset();
            BadMagic.check(WHAT, MAGIC, magic);
            // The declared length is checked against the 12-byte minimum and the bytes available
            // from the header start.
            BadLength.check(WHAT, length, LENGTH, bytes.remaining());
            // Only version 1 is accepted.
            BadVersion.check(WHAT, version, 1);
            // The CRC covers bytes 0 to length of the header, and the offset of the CRC field is
            // passed along with it.
            BadCrc.check(WHAT, bytes, 0, length, CRC32_OFFSET, crc32);

            // The info area is the declared length minus the 12 fixed bytes. For example, a length
            // of 64 leaves 52 bytes of entries, copied from the saved position.
            byte[] infoBytes = new byte[length - LENGTH];
            bytes.position(pos);
            bytes.get(infoBytes, 0, infoBytes.length);
            info = new ByteArraySlice(infoBytes, 0, infoBytes.length);

            LOG.info("PSS image: version %s", version);
        }

        public long getMagic() {
            return magic;
        }

        public int getLength() {
            return length;
        }

        public ByteArraySlice getInfo() {
            return info;
        }
    }

    /**
     * One entry of the header's info list: a 2-byte type and a 2-byte length that includes these 4
     * bytes, then a payload. Built for its side effects on the outer object, it keeps a sub-image
     * if there is one and the rest of the list.
     */
    private class Info {
        private static final String WHAT = "PSS image info header";
        private static final int LENGTH = 4;

        private SubImageInfo subImage;
        private final ByteArraySlice next;

        public Info(DeviceImageAccessor file, ByteArraySlice data, long headerMagic) throws BadLength, BadType, BadFormat, BadOffset, BadMagic, BadCrc, IOException {
            BadLength.checkMin(WHAT, data.getLength(), LENGTH);
            CommsByteBuffer bb = CommsByteBuffer.wrap(data);

            int type = bb.getUnsignedShort();
            int length = bb.getUnsignedShort();

            BadLength.check(WHAT, length, LENGTH, data.getLength());
            // The payload leaves out the 4-byte prefix. For example, a length of 16 gives a
            // 12-byte payload, and the next entry starts 16 bytes on.
            ByteArraySlice payload = data.slice(LENGTH, length - LENGTH);

            // Codes 0x0002 to 0x0010 are sub-images of a given ImageType. Codes 0x0100 and up are
            // metadata, and those objects are built only for the fields they set on the outer
            // object.
            switch (type) {
            case 0x0002:
                subImage = new SubImageInfo(file, ImageType.recovery, payload, headerMagic);
                break;
            case 0x0003:
                subImage = new SubImageInfo(file, ImageType.filesystem, payload, headerMagic);
                break;
            case 0x0004:
                subImage = new SubImageInfo(file, ImageType.bootstrap, payload, headerMagic);
                break;
            case 0x0005:
                subImage = new SubImageInfo(file, ImageType.test, payload, headerMagic);
                break;
            case 0x0006:
                subImage = new SubImageInfo(file, ImageType.avr, payload, headerMagic);
                break;
            case 0x0007:
                subImage = new SubImageInfo(file, ImageType.monitor, payload, headerMagic);
                break;
            case 0x0008:
                subImage = new SubImageInfo(file, ImageType.stage1, payload, headerMagic);
                break;
            case 0x0009:
                subImage = new SubImageInfo(file, ImageType.upgrade, payload, headerMagic);
                break;
            case 0x000a:
                subImage = new SubImageInfo(file, ImageType.fex, payload, headerMagic);
                break;
            case 0x000b:
                subImage = new SubImageInfo(file, ImageType.efi, payload, headerMagic);
                break;
            case 0x000c:
                subImage = new SubImageInfo(file, ImageType.pkg, payload, headerMagic);
                break;
            case 0x000d:
                subImage = new SubImageInfo(file, ImageType.script, payload, headerMagic);
                break;
            case 0x000e:
                subImage = new SubImageInfo(file, ImageType.kernel, payload, headerMagic);
                break;
            case 0x000f:
                subImage = new SubImageInfo(file, ImageType.dt, payload, headerMagic);
                break;
            case 0x0010:
                subImage = new SubImageInfo(file, ImageType.initramfs, payload, headerMagic);
                break;
            case 0x0100:
                new VersionInfo(payload);
                break;
            case 0x0101:
                new HardwareRevisionInfo(payload);
                break;
            case 0x0102:
                new ImgIdInfo(payload);
                break;
            case 0x0103:
                new SupportedDbFingerprint(payload);
                break;
            case 0x0104:
                new VdsTransportVersionInfo(payload);
                break;
            default:
                // Unknown codes are skipped with a warning only when the load mode allows it;
                // otherwise parsing of the whole file fails.
                if (loadMode.allowUnknown())
                    LOG.warn("Unrecognised image-info type: %04x", type);
                else
                    throw new BadType(type);
            }

            // Advances by the declared length, prefix included, so the loop in checkImage moves to
            // the next entry.
            next = data.dropFront(length);
        }

        public SubImageInfo getSubImage() {
            return subImage;
        }

        public ByteArraySlice getNext() {
            return next;
        }
    }

    private class VersionInfo {
        private static final String WHAT = "PSS image firmare version";

        public VersionInfo(ByteArraySlice data) throws BadLength
        {
            BadLength.checkMin(WHAT, data.getLength(), 1);
            // Sets the inherited version field; the payload is decoded by
            // StringUtil.fromAsciiWithHex.
            version = StringUtil.fromAsciiWithHex(data);
            LOG.info("Version: %s", version);
        }
    }

    private class HardwareRevisionInfo {
        private static final String WHAT = "PSS image hardware revision";

        public HardwareRevisionInfo(ByteArraySlice data) throws BadLength {
            BadLength.checkMin(WHAT, data.getLength(), 1);
            String hwRevision = StringUtil.fromAsciiWithHex(data);
            // Adds to the same inherited set that matchHwRevision searches; several entries give
            // several accepted revisions.
            hwRevisions.add(hwRevision);
            LOG.info("Revision: %s", hwRevision);
        }
    }

    private class ImgIdInfo {
        private static final String WHAT = "PSS image id";

        public ImgIdInfo(ByteArraySlice data) throws BadLength {
            BadLength.checkMin(WHAT, data.getLength(), 1);
            // Sets the inherited id field, decoded in the same way as the version.
            id = StringUtil.fromAsciiWithHex(data);
            LOG.info("ImageId: %s", id);
        }
    }

    private class SupportedDbFingerprint {
        private static final String WHAT = "Supported DB fingerprint";

        public SupportedDbFingerprint(ByteArraySlice data) throws BadLength {
            BadLength.checkMin(WHAT, data.getLength(), 1);
            String fingerprint = StringUtil.fromAsciiWithHex(data);
            LOG.trace("SchemaFingerprint: %s", fingerprint);
            // Created lazily, so getSupportedSchemaFingerprints returns null rather than an empty
            // set when there are none.
            if (supportedSchemaFingerprints == null)
                supportedSchemaFingerprints = new HashSet<>();
            supportedSchemaFingerprints.add(fingerprint);
        }
    }

    private class VdsTransportVersionInfo {
        private static final String WHAT = "VDS transport version";

        public VdsTransportVersionInfo(ByteArraySlice data) throws BadLength {
            // The payload must be exactly 4 bytes, read as one unsigned int.
            BadLength.checkEq(WHAT, data.getLength(), 4L);
            CommsByteBuffer bb = CommsByteBuffer.wrap(data);
            vdsTransportVersion = (int)bb.getUnsignedInt();
            LOG.trace("VDS transport version: %s", vdsTransportVersion);
        }
    }

    /**
     * Payload of a sub-image entry: a 4-byte format, a 4-byte file offset and a 4-byte length,
     * then bytes whose meaning depends on the format. It checks that the type fits the header
     * magic and builds the matching SubImage.
     */
    private class SubImageInfo {
        private static final String WHAT = "PSS sub-image info header";
        private static final int LENGTH = 12;

        private Boolean productionTest;
        private SubImage subImage;

        public SubImageInfo(DeviceImageAccessor file, ImageType type, ByteArraySlice data, long headerMagic) throws BadLength, BadFormat, BadOffset, BadMagic, BadCrc, BadType, IOException {
            // allowed() also sets productionTest, so the flag is set even when the type is then
            // rejected here.
            if (!allowed(type, headerMagic))
                throw new BadType(type.toString());

            BadLength.checkMin(WHAT, data.getLength(), LENGTH);
            CommsByteBuffer bb = CommsByteBuffer.wrap(data);

            long format = bb.getUnsignedInt();
            long offset = bb.getUnsignedInt();
            long length = bb.getUnsignedInt();
            // Offset and length are unsigned 32-bit values held in longs, so their sum cannot
            // overflow. The end bound is enforced only when the load mode asks for offset checks.
            if (offset < 0 || (loadMode.checkOffsets() && offset + length > fileLength))
                throw new BadOffset(offset, length, fileLength);

            DeviceImageAccessorSlice slice = file.unsafeSlice(offset, length);
            // The bytes after the 12 fixed fields go to the format's constructor, which reads its
            // CRC, MD5 or tag from them.
            ByteArraySlice payload = data.dropFront(LENGTH);

            // Each recognised format builds a SubImage, which registers itself in images. An
            // unknown format under a permissive load mode leaves subImage null, so nothing is
            // stored for the entry.
            if (format == 2) {
                subImage = new CpioSubImage(type, payload, slice);
            } else if (format == 3) {
                subImage = new BinarySubImage(type, payload, slice);
            } else if (format == 4) {
                subImage = new BoardSpecificBinarySubImage(type, payload, slice);
            } else if (format == 6) {
                subImage = new TaggedEfiSubImage(type, payload, slice);
            } else if (format == 7) {
                subImage = new TaggedCpioXzSubImage(type, payload, slice);
            } else if (format == 8) {
                subImage = new TaggedScriptSubImage(type, payload, slice);
            } else if (format == 9) {
                subImage = new CpuSpecificBinarySubImage(type, payload, slice);
            } else if (format == 10) {
                subImage = new CpuSpecificBinaryMd5SubImage(type, payload, slice);
            } else if (format == 11) {
                subImage = new CpuSpecificCpioGzSubImage(type, payload, slice);
            } else if (format == 12) {
                subImage = new TaggedBinarySubImage(type, payload, slice);
            } else if (loadMode.allowUnknown()) {
                LOG.warn("Unrecognised sub-image format: %s", format);
            } else
                throw new BadFormat(format);
        }

        /**
         * Maps each sub-image type to the header magics it may appear under. The legacy type and
         * any unlisted type are always refused here.
         */
        private boolean allowed(ImageType type, long headerMagic) {
            switch (type) {
            case legacy:
                return false;
            case recovery:
                productionTest = false;
                return headerMagic == Header.PSS_MAGIC || headerMagic == Header.PSS4_MAGIC;
            case bootstrap:
                return headerMagic == Header.PSS_MAGIC;
            case filesystem:
                return headerMagic == Header.PSS_MAGIC || headerMagic == Header.ICB_MAGIC || headerMagic == Header.PSS3_MAGIC || headerMagic == Header.PSS4_MAGIC;
            case test:
            case avr:
            case monitor:
            case stage1:
                productionTest = true;
                return headerMagic == Header.PSS_MAGIC;
            case upgrade:
            case fex:
                return headerMagic == Header.ICB_MAGIC;
            case efi:
            case pkg:
                return headerMagic == Header.EC_MAGIC;
            case script:
                return headerMagic == Header.EC_MAGIC || headerMagic == Header.ICB_MAGIC;
            case kernel:
            case dt:
                return headerMagic == Header.ICB_MAGIC || headerMagic == Header.PSS4_MAGIC;
            case initramfs:
                return headerMagic == Header.ICB_MAGIC;
            default:
                return false;
            }
        }

        public Boolean getProductionTest() {
            return productionTest;
        }

        public SubImage getSubImage() {
            return subImage;
        }
    }

    /**
     * Base for parsed sub-images. Its constructor stores a slice of this file at the sub-image's
     * offset and length and puts itself into images, so building one is enough to register it.
     */
    private abstract class SubImage implements ImageData {
        private static final long serialVersionUID = 1147271702674500514L;
        private final ImageType type;
        private final ImageFormat format;
        private final String tag;
        private final DeviceImageFileSlice data;

        public SubImage(ImageType type, ImageFormat format, String tag, DeviceImageAccessorSlice slice) throws BadOffset {
            this.type = type;
            this.format = format;
            this.tag = tag;
            this.data = new DeviceImageFileSlice(AlbenexDeviceImageFile.this, slice.getOffset(), slice.getLength());
            // Runs in the base constructor, before subclass checks such as the CRC, so a later
            // exception there ends the whole file's parse rather than leaving a partial image
            // behind.
            images.put(new ImageKey(type, tag), this);
        }

        @Override
        public DeviceImageFileSlice getData() {
            return data;
        }

        @SuppressWarnings("unused")
        public int getLength() {
            // Narrows the long length to int.
            return (int) data.length;
        }

        public ImageType getType() {
            return type;
        }

        @SuppressWarnings("unused")
        public ImageFormat getFormat() {
            return format;
        }

        public String getTag() {
            return tag;
        }

        public String desc() {
            // Fixed-width columns of type, offset, length and format, so logged sub-images line
            // up.
            return String.format("Subimage: %-10s  %9s + %8s  %-25s", type, data.offset, data.length, format);
        }
    }

    /**
     * Sub-image whose info starts with a 4-byte CRC32, checked against the sub-image bytes in the
     * file when the load mode asks for it.
     */
    private abstract class Crc32SubImage extends SubImage {
        private static final long serialVersionUID = 6991575542094633566L;
        protected static final int LENGTH = 4;

        private long crc32;

        public Crc32SubImage(String what, ImageType type, ImageFormat format, String tag, ByteArraySlice data, DeviceImageAccessorSlice slice) throws BadOffset, BadLength, BadCrc, IOException {
            super(type, format, tag, slice);
            BadLength.checkMin(what, data.getLength(), LENGTH);
            CommsByteBuffer bb = CommsByteBuffer.wrap(data);
            crc32 = bb.getUnsignedInt();
            if (loadMode.checkCrcs())
                BadCrc.check("cpio", slice, crc32);
        }

        @Override
        public String desc() {
            return String.format("%s  crc32 0x%08x", super.desc(), crc32);
        }
    }

    /**
     * Adds a 16-byte MD5 after the CRC. It is only read and shown in desc(), not checked here.
     */
    private abstract class Crc32Md5SubImage extends Crc32SubImage {
        protected static final int MD5_LENGTH = 16;
        /**
         * Total of fixed bytes before any tag: 4 + 16 = 20. This hides the parent's LENGTH of 4
         * inside this class.
         */
        protected static final int LENGTH = Crc32SubImage.LENGTH + MD5_LENGTH;
        private static final long serialVersionUID = -1367705757855311743L;
        private byte[] md5;

        public Crc32Md5SubImage(String what, ImageType type, ImageFormat format, String tag, ByteArraySlice data, DeviceImageAccessorSlice slice) throws BadOffset, BadLength, BadCrc, IOException {
            super(what, type, format, tag, data, slice);
            // Skips the 4 CRC bytes already read by the parent to reach the MD5.
            data = data.dropFront(Crc32SubImage.LENGTH);
            BadLength.checkMin(what, data.getLength(), MD5_LENGTH);
            CommsByteBuffer bb = CommsByteBuffer.wrap(data);
            md5 = bb.getBytes(MD5_LENGTH);
        }

        @Override
        public String desc() {
            return String.format("%s  md5 %s", super.desc(), StringUtil.toHex(md5));
        }
    }

    private class CpioSubImage extends Crc32SubImage {
        private static final long serialVersionUID = 6475427067607525449L;
        private static final String WHAT = "PSS cpio sub-image info header";

        public CpioSubImage(ImageType type, ByteArraySlice data, DeviceImageAccessorSlice slice) throws BadOffset, BadLength, BadCrc, IOException {
            super(WHAT, type, ImageFormat.cpio_gz, null, data, slice);
            LOG.info("%s", desc());
        }
    }

    private class BinarySubImage extends Crc32SubImage {
        private static final long serialVersionUID = -2765045763381152706L;
        private static final String WHAT = "PSS binary sub-image info header";

            public BinarySubImage(ImageType type, ByteArraySlice data, DeviceImageAccessorSlice slice) throws BadOffset, BadLength, BadCrc, IOException {
            super(WHAT, type, ImageFormat.bin, null, data, slice);
            LOG.info("%s", desc());
        }
    }

    private abstract class TaggedCrc32SubImage extends Crc32SubImage {
        private static final long serialVersionUID = -5814312496480720316L;

        public TaggedCrc32SubImage(String what, ImageType type, ImageFormat format, ByteArraySlice data, DeviceImageAccessorSlice slice) throws BadOffset, BadLength, BadCrc, IOException {
            // The tag is the UTF-8 text of everything after the 4 CRC bytes. For example, a
            // payload of 4 CRC bytes followed by "rev2" gives the tag "rev2", which becomes part
            // of the map key.
            super(what, type, format, StringUtil.fromUtf8(data.dropFront(Crc32SubImage.LENGTH)), data, slice);
        }
    }

    private abstract class TaggedCrc32Md5SubImage extends Crc32Md5SubImage {
        private static final long serialVersionUID = 6146510387866493034L;

        public TaggedCrc32Md5SubImage(String what, ImageType type, ImageFormat format, ByteArraySlice data, DeviceImageAccessorSlice slice) throws BadOffset, BadLength, BadCrc, IOException {
            // As with the CRC-only form, but the tag starts after 20 bytes (CRC plus MD5).
            super(what, type, format, StringUtil.fromUtf8(data.dropFront(Crc32Md5SubImage.LENGTH)), data, slice);
        }
    }

    private class BoardSpecificBinarySubImage extends TaggedCrc32SubImage {
        private static final long serialVersionUID = 4175521979749017932L;
        private static final String WHAT = "PSS board-specific binary sub-image info header";

        public BoardSpecificBinarySubImage(ImageType type, ByteArraySlice data, DeviceImageAccessorSlice slice) throws BadOffset, BadLength, BadCrc, IOException {
            super(WHAT, type, ImageFormat.board_specific_bin, data, slice);
            // Here the tag holds a hardware revision, logged with the description.
            LOG.info("%s  hwrev %s", desc(), getTag());
        }
    }

    private class CpuSpecificBinarySubImage extends TaggedCrc32SubImage {
        private static final String WHAT = "PSS cpu-specific binary sub-image info header";
        private static final long serialVersionUID = 2786094853591734454L;

        public CpuSpecificBinarySubImage(ImageType type, ByteArraySlice data, DeviceImageAccessorSlice slice) throws BadOffset, BadLength, BadCrc, IOException {
            super(WHAT, type, ImageFormat.cpu_specific_bin, data, slice);
            LOG.info("%s  cpu %s", desc(), getTag());
        }
    }

    private class CpuSpecificBinaryMd5SubImage extends TaggedCrc32Md5SubImage {
        private static final String WHAT = "PSS cpu-specific binary MD-5 sub-image info header";
        private static final long serialVersionUID = -3348839122170687748L;

        public CpuSpecificBinaryMd5SubImage(ImageType type, ByteArraySlice data, DeviceImageAccessorSlice slice) throws BadOffset, BadLength, BadCrc, IOException {
            super(WHAT, type, ImageFormat.cpu_specific_bin_with_md5, data, slice);
            LOG.info("%s  cpu %s", desc(), getTag());
        }
    }

    private class CpuSpecificCpioGzSubImage extends TaggedCrc32SubImage {
        private static final String WHAT = "PSS cpu-specific cpio sub-image info header";
        private static final long serialVersionUID = 2937424804642948663L;

        public CpuSpecificCpioGzSubImage(ImageType type, ByteArraySlice data, DeviceImageAccessorSlice slice) throws BadOffset, BadLength, BadCrc, IOException {
            super(WHAT, type, ImageFormat.cpu_specific_cpio_gz, data, slice);
            LOG.info("%s  cpu %s", desc(), getTag());
        }
    }

    private class TaggedEfiSubImage extends TaggedCrc32SubImage {
        private static final long serialVersionUID = -299910434782492941L;
        private static final String WHAT = "Tagged EFI sub-image info header";

        public TaggedEfiSubImage(ImageType type, ByteArraySlice data, DeviceImageAccessorSlice slice) throws BadOffset, BadLength, BadCrc, IOException {
            super(WHAT, type, ImageFormat.tagged_efi, data, slice);
            LOG.info("%s  tag %s", desc(), getTag());
        }
    }

    private class TaggedCpioXzSubImage extends TaggedCrc32SubImage {
        private static final long serialVersionUID = -1840491548396069521L;
        private static final String WHAT = "Tagged cpio.xz sub-image info header";

        public TaggedCpioXzSubImage(ImageType type, ByteArraySlice data, DeviceImageAccessorSlice slice) throws BadOffset, BadLength, BadCrc, IOException {
            super(WHAT, type, ImageFormat.tagged_cpio_xz, data, slice);
            LOG.info("%s  tag %s", desc(), getTag());
        }
    }

    private class TaggedScriptSubImage extends TaggedCrc32SubImage {
        private static final long serialVersionUID = 6544032479711101851L;
        private static final String WHAT = "Tagged script sub-image info header";

        public TaggedScriptSubImage(ImageType type, ByteArraySlice data, DeviceImageAccessorSlice slice) throws BadOffset, BadLength, BadCrc, IOException {
            super(WHAT, type, ImageFormat.tagged_script, data, slice);
            LOG.info("%s  tag %s", desc(), getTag());
        }
    }

    private class TaggedBinarySubImage extends TaggedCrc32SubImage {
        private static final long serialVersionUID = -1L;
        private static final String WHAT = "Tagged binary sub-image info header";

        public TaggedBinarySubImage(ImageType type, ByteArraySlice data, DeviceImageAccessorSlice slice) throws BadOffset, BadLength, BadCrc, IOException {
            super(WHAT, type, ImageFormat.tagged_bin, data, slice);
            LOG.info("%s  tag %s", desc(), getTag());
        }
    }

    /**
     * Rebuilds the header with only the info entries that isTypeAcceptableInFilteredHeader allows,
     * then writes the new total length and CRC. For example, a 12-byte header with entries of 20
     * and 8 bytes, where the 8-byte entry is type 0x0104, gives a 32-byte result.
     */
    public byte[] getFilteredHeader() {
        byte[] filteredData = new byte[header.length];
        ByteBuffer copy = ByteBuffer.wrap(filteredData);
        // Fields are written big-endian in the same order Header reads them: magic, length,
        // version, CRC.
        copy.order(ByteOrder.BIG_ENDIAN);
        copy.putInt((int) header.magic);
        int lengthPosition = copy.position();
        // Placeholders for the length and CRC, filled once the kept entries are known.
        copy.putShort((short) 0);
        copy.putShort((short) header.version);
        int crcPosition = copy.position();
        copy.putInt(0);
        int length;
        for (ByteArraySlice slice = header.info; !slice.isEmpty(); slice = slice.dropFront(length)) {
            CommsByteBuffer bb = CommsByteBuffer.wrap(slice);
            int type = bb.getUnsignedShort();
            length = bb.getUnsignedShort();
            if (isTypeAcceptableInFilteredHeader(type)) {
                // The slice starts at the entry's type field, so the whole entry is copied, 4-byte
                // prefix included, using the declared length.
                copy.put(slice.getBytes(), slice.getStart(), length);
            }
        }
        // The kept entries are a subset of the original, so this never exceeds header.length and
        // the buffer cannot overflow.
        int filteredLength = copy.position();
        copy.putShort(lengthPosition, (short) filteredLength);
        CRC32 crc = new CRC32();
        // The CRC is computed while the CRC field still holds zero; the result is then written
        // into that field.
        crc.update(filteredData, 0, filteredLength);
        copy.putInt(crcPosition, (int) crc.getValue());
        // Trims the buffer, which was sized to the full original header, down to the bytes
        // written.
        return Arrays.copyOf(filteredData, filteredLength);
    }

    /**
     * Keeps sub-image codes 0x0002 to 0x000d and metadata codes 0x0100 to 0x0102. Every other
     * code, known or unknown, is dropped from the filtered header.
     */
    private boolean isTypeAcceptableInFilteredHeader(int type) {
        switch (type) {
        case 0x0002:
        case 0x0003:
        case 0x0004:
        case 0x0005:
        case 0x0006:
        case 0x0007:
        case 0x0008:
        case 0x0009:
        case 0x000a:
        case 0x000b:
        case 0x000c:
        case 0x000d:
            return true;
        case 0x0100:
        case 0x0101:
        case 0x0102:
            return true;
        default:
            return false;
        }
    }
}
