/*
 * Returns a new random UUID on each call, as a string.
 */
package com.alrodor.android.taximeter.core.task;

import java.util.UUID;

public final class UuidGenerator {

    public static String newUuid() {
        return UUID.randomUUID().toString();
    }

}
