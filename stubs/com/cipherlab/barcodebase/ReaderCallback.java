// Stand-in for the CipherLab scanner SDK's reader callback type; the app only declares a field of it.
package com.cipherlab.barcodebase;

public interface ReaderCallback {
}
