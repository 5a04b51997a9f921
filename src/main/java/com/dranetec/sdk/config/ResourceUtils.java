package com.dranetec.sdk.config;

import com.dranetec.sdk.utils.DraneTecInitProvider;

/**
 * Reads integer resources through the application context.
 */
public final class ResourceUtils {
    /**
     * @param resourceId int = resource to read
     */
    public static final int integerResource(int resourceId) {
        return readInteger(resourceId);
    }

    private static final int readInteger(int resourceId) {
        // Needs the provider context to be set. An unknown id throws Resources.NotFoundException.
        return DraneTecInitProvider.companion.getApplicationContext().getResources().getInteger(resourceId);
    }
}
