// Stands in for Mobile Vision's Barcode: only 19.0.0 is served, on a newer Play services base than auth 16.0.1, and detection runs inside Play services on a device.
package com.google.android.gms.vision.barcode;

/**
 * A code read by the scanner; rawValue is its text, empty when nothing could be read.
 */
public class Barcode {

    public String rawValue;
}
