/*
 * Throws a RuntimeException carrying the opstatus message and the cause; the method never returns
 * normally.
 */
package com.solvavo.middleware.utilities;

import com.solvavo.middleware.exceptions.Opstatus;

public final class FabricRuntimeExceptionUtil {

    public static void throwFabricRuntimeException(Opstatus opstatus, Exception cause) {
        throw new RuntimeException(opstatus.getMessage(), cause);
    }

    private FabricRuntimeExceptionUtil() {
    }
}
