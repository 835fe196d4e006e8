/*
 * Checked exception whose message reports that the given device root path is not a keyboard.
 */
package com.albenex.pss.discovery;

import java.nio.file.Path;

public class IsNotAKeyboardException extends Exception {
    private static final long serialVersionUID = 4441419604378131244L;
    
    public IsNotAKeyboardException(Path deviceRoot) {
        super(String.format("%s is not a keyboard!", deviceRoot));
    }

}
