package com.lansatec.tachoapp.io.checksum;

/**
 * CRC-16/KERMIT: polynomial 0x1021 reflected (0x8408), initial value 0, no final xor. The result
 * is four upper-case hex digits; "123456789" gives 2189.
 */
public class Crc16KermitChecksumCalculatorFactory implements ChecksumCalculatorFactory {

    @Override
    public ChecksumCalculator create() {
        return new ChecksumCalculator() {
            private int crc = 0;

            @Override
            public void reset() {
                crc = 0;
            }

            @Override
            public void update(byte[] data) {
                for (byte b : data) {
                    crc ^= b & 0xff;
                    for (int i = 0; i < 8; ++i) {
                        crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
                    }
                }
            }

            @Override
            public String getResult() {
                return String.format("%04X", crc);
            }
        };
    }
}
