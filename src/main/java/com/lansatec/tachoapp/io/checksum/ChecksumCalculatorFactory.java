/*
 * Creates a new checksum calculator; RawPacketCodec creates one per checksum.
 */
package com.lansatec.tachoapp.io.checksum;

public interface ChecksumCalculatorFactory {

    ChecksumCalculator create();
}
