package com.lansatec.tachoapp.io.checksum;

import java.security.MessageDigest;

import javax.xml.bind.DatatypeConverter;

/**
 * The digest of the given bytes in upper-case hex, e.g. 32 digits for MD5.
 */
public class DigestChecksumCalculator implements ChecksumCalculator {

    private final MessageDigest digest;

    public DigestChecksumCalculator(MessageDigest digest) {
        this.digest = digest;
    }

    @Override
    public void reset() {
        digest.reset();
    }

    @Override
    public void update(byte[] data) {
        digest.update(data);
    }

    @Override
    public String getResult() {
        return DatatypeConverter.printHexBinary(digest.digest());
    }
}
