// Stand-in for the Honeywell scanner SDK's exception for a reader that cannot be used.
package com.honeywell.aidc;

public class ScannerUnavailableException extends Exception {
    public ScannerUnavailableException(String message) {
        super(message);
    }
}
