/*
 * Holds the firmware and RTA version numbers and image details, loaded once when the class
 * initializes. Values come from a bundled properties resource, or from system properties when that
 * resource is absent or tests are running. An image UUID comes from a separate resource. The
 * package-private setters let command-line overrides replace the RTA values only for builds whose
 * version is unknown or dev.
 */
package com.albenex.pss.discovery;

import com.albenex.pss.discovery.util.RunEnvironment;
import com.albenex.pss.discovery.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class Version {
    private static final String VERSION_RESOURCE = "/com/albenex/pss/discovery/version.properties";
    /**
     * Prefix for keys in the version resource; for example, icb.version.git holds the firmware
     * version.
     */
    private static final String PROPPREFIX = "icb.version.";

    private static final String IMG_RESOURCE = "/icb-img.properties";
    private static final String IMG_PROPPREFIX = "icb.img.";

    private static String version; // DC firmware version

    //  rtaDcFirmareVersion - firmware version used for RTA
    //  minRtaVersion - the minimum RTA version supported by this firmware version of the dock controller
    //  rtaApiVersion - the RTA api version supported by this firmware version of the dock controller
    private static VersionNumber rtaDcFirmareVersion;
    private static VersionNumber minRtaVersion;
    private static VersionNumber rtaApiVersion;

    /**
     * Null when the image resource is absent or lacks the uuid key.
     */
    private static String imgUuid;
    private static String upgradeExtraHwRevs;

    static {
        // Under JUnit the resource is never opened, so the system-property branch always runs
        // there.
        InputStream is = RunEnvironment.RUNNING_IN_JUNIT ? null : Version.class.getResourceAsStream(VERSION_RESOURCE);
        if (is != null) {
            final Properties props = new Properties();
            try (InputStream in = is) {
                props.load(in);
            } catch (IOException e) {
                // A load failure is wrapped in Error, which fails class initialization.
                throw new Error(e);
            }

            version = props.getProperty(PROPPREFIX + "git");
            upgradeExtraHwRevs = props.getProperty(PROPPREFIX + "upgradeExtraHwRevs");
            rtaDcFirmareVersion = validateVersionNumber(version, "version");
            // A missing RTA key defaults to an empty string, which is still passed to validation
            // and only reported if invalid.
            minRtaVersion = validateVersionNumber(props.getProperty(PROPPREFIX + "rta.min.version", ""), "icb.version.rta.min.version");
            rtaApiVersion = validateVersionNumber(props.getProperty(PROPPREFIX + "rta.api.version", ""), "icb.version.rta.api.version");
        } else {
            version = System.getProperty("test.dc.version", "unknown");
            upgradeExtraHwRevs = null;
            // With no test.dc.version set, the version is "unknown" and the firmware version
            // becomes VersionNumber.dev() instead of being parsed.
            rtaDcFirmareVersion = ("unknown".equals(version)) ? VersionNumber.dev() : validateVersionNumber(version, "version");
            minRtaVersion = validateVersionNumber(System.getProperty("test.min.supported.rta.version", ""), "test.min.supported.rta.version");
            rtaApiVersion = validateVersionNumber(System.getProperty("test.rta.api.version", ""), "test.rta.api.version");
        }

        is = Version.class.getResourceAsStream(IMG_RESOURCE);
        if (is == null) {
            imgUuid = null;
        } else {
            final Properties props = new Properties();
            try (InputStream in = is) {
                props.load(in);
            } catch (IOException e) {
                throw new Error(e);
            }
            imgUuid = props.getProperty(IMG_PROPPREFIX + "uuid");
        }
    }

    public static String getVersion() {
        return version;
    }

    public static VersionNumber getRtaDcFirmareVersion() {
        return rtaDcFirmareVersion;
    }

    public static VersionNumber getMinRtaVersion() {
        return minRtaVersion;
    }

    public static VersionNumber getRtaApiVersion() {
        return rtaApiVersion;
    }

    static void setRtaDcFirmareVersion(String newValue) {
        if (isDevOrUnset()) {
            rtaDcFirmareVersion = VersionNumber.parse(newValue);
        }
    }

    static void setMinRtaVersion(String newValue) {
        if (isDevOrUnset()) {
            minRtaVersion = VersionNumber.parse(newValue);
        }
    }

    static void setRtaApiVersion(String newValue) {
        if (isDevOrUnset()) {
            rtaApiVersion = VersionNumber.parse(newValue);
        }
    }

    /**
     * "unknown" is the default when the test property is missing; "dev" can come from either
     * source.
     */
    private static boolean isDevOrUnset() {
        return ("unknown".equals(version) || "dev".equals(version));
    }

    public static String getImgUuid() {
        return imgUuid;
    }

    /**
     * @return {@code List<String>} containing the extra hardware revisions listed for this image,
     * {@code null} if none are listed, or a "versioning_error" entry if the property is missing.
     */
    public static List<String> getUpgradeExtraHwRevs() {
        // A missing property gives a one-element list holding versioning_error, which is distinct
        // from the null returned when the property lists nothing usable.
        if (upgradeExtraHwRevs == null) return Collections.singletonList("versioning_error");
        final String[] splitRevs = StringUtil.split(upgradeExtraHwRevs, ",");
        final List<String> revs = new ArrayList<>(splitRevs.length);
        for (String rawRev : splitRevs) {
            // Entries that trimToNull maps to null are dropped; if none remain, null is returned
            // instead of an empty list.
            final String rev = StringUtil.trimToNull(rawRev);
            if (rev != null) {
                revs.add(rev);
            }
        }
        return revs.isEmpty() ? null : revs;
    }

    /**
     * Prints the version, and also prints the image UUID and the extra hardware revisions only
     * when they are set.
     */
    public static void main(String[] args) {
        System.out.println(getVersion());
        if (imgUuid != null) System.out.println("ICB img UUID: " + imgUuid);
        if (upgradeExtraHwRevs != null) System.out.println("Upgrade extra HW revs: " + upgradeExtraHwRevs);
    }

    /**
     * An unparseable version is only reported on standard output and is still returned, so
     * initialization continues with the invalid value.
     */
    static VersionNumber validateVersionNumber(String version, String type) {
        final VersionNumber versionNumber = VersionNumber.parse(version);
        if (!versionNumber.valid) {
            System.out.printf("Unrecognized %s version number : %s%n", type, version);
        }
        return versionNumber;
    }

}
