/*
 * Parses version strings such as "29.4.1-hostname" into integer components and compares them
 * component by component, most significant first. parse produces one of three kinds: the dev
 * version (empty input or exactly "dev"), a valid version padded to at least three components, or
 * an invalid one. isGreaterThanOrEqualTo lets dev on either side satisfy any comparison and lets
 * an invalid version satisfy none. toString renders each of the three kinds differently.
 */
package com.albenex.pss.discovery;

import com.albenex.pss.discovery.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * represents a version number comparing each of the integers in turn,
 * e.g. '29.4.1' >= '29.4'
 */
public class VersionNumber {
    /**
     * Most significant first. Versions from parse hold at least three entries, while the
     * no-argument constructor, invalid() and dev() leave the list empty.
     */
    private final List<Integer> components;
    boolean valid;
    boolean dev;

    public VersionNumber() {
        components = new ArrayList<>();
        valid = true;
        dev = false;
    }

    /**
     * Stores the given list itself, without copying it.
     */
    VersionNumber(List<Integer> components, boolean valid) {
        this.components = components;
        this.valid = valid;
        this.dev = false;
    }
    //e.g. 29.4 (padded automatically)
    //e.g. 29.4.1
    //e.g. 29.4.1-hostname
    public static VersionNumber parse(String version) {
        if (StringUtil.isEmpty(version) || StringUtil.areEqual(version, "dev")) {
            return dev();
        }
        // Accepts an optional leading "V", then one to eleven dot-separated digit groups, then an
        // optional "-" suffix that is ignored; e.g. "V29.4.1-hostname" captures "29.4.1".
        final Pattern pattern = Pattern.compile("^V?(\\d+(?:\\.\\d+){0,10})(?:-.*)?$");
        Matcher matcher = pattern.matcher(version);
        List<Integer> components = new ArrayList<>();
        boolean valid = true;
        if (matcher.matches()) {
            try {
                String[] parts = matcher.group(1).split("\\.");
                for (String  part : parts) {
                    components.add(Integer.parseInt(part));
                }
            } catch (NumberFormatException nfe) {
                valid = false;
            }
        } else {
            valid = false;
        }
        // Pads with zeros, so "29.4" becomes [29, 4, 0]; invalid input is padded too.
        while (components.size() < 3) {
            components.add(0);
        }
        return new VersionNumber(components, valid);
    }

    public static VersionNumber invalid() {
        final VersionNumber versionNumber = new VersionNumber();
        versionNumber.valid = false;
        return versionNumber;
    }

    public boolean isGreaterThanOrEqualTo(VersionNumber other) {
        // A null other counts as satisfied.
        if (dev || other == null || other.dev) {
            return true;
        }
        if (valid && other.valid) {
            final int maxLength = Math.max(components.size(), other.components.size());
            for (int i = 0; i < maxLength; i++) {
                // Missing components count as 0. Example: 29.4.1 against 29.4.0 gives true at the
                // third component (1 > 0); 29.3.9 against 29.4.0 gives false at the second (3 <
                // 4).
                final int thisComponent = i<components.size() ? components.get(i) : 0;
                final int otherComponent = i < other.components.size() ? other.components.get(i) : 0;
                if (thisComponent > otherComponent) {
                    return true;
                }
                if (thisComponent < otherComponent) {
                    return false;
                }
            }
            // Every component matched, so equal versions count as greater-or-equal.
            return true;
        } else {
            // Neither side is dev and at least one side is invalid.
            return false;
        }
    }

    public static VersionNumber dev() {
        final VersionNumber versionNumber = new VersionNumber();
        versionNumber.valid = true;
        versionNumber.dev = true;
        return versionNumber;
    }

    @Override
    public String toString() {
        if(valid) {
            // Joins with dots, e.g. [29, 4, 0] gives "29.4.0", so a parsed "29.4" prints with its
            // padding.
            return dev ? "dev" : String.join(".", components.stream().map(String::valueOf).toArray(String[]::new));
        } else {
            return "invalid_ver";
        }
    }
}
