package com.lansatec.tachoapp.io.checksum;

public interface ChecksumCalculator {

    void reset();

    void update(byte[] data);

    /**
     * The checksum of everything given since the last reset, as hex digits.
     */
    String getResult();
}
