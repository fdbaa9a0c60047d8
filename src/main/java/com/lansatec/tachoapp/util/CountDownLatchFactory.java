/*
 * Creates latches with a count of one, which open after a single countDown.
 */
package com.lansatec.tachoapp.util;

import java.util.concurrent.CountDownLatch;

public class CountDownLatchFactory {

    public CountDownLatch createGateLatch() {
        return new CountDownLatch(1);
    }

}
