package com.albenex.pss.discovery.qbox;

/**
 * Constants of the QBox format shared by its implementors (QBoxHeader uses none by name).
 */
public interface QBoxConstants {
}
