package com.ef;

import com.raldanor.common.utils.Utils;

/**
 * Helpers shared by the EF plug-ins.
 */
public final class EfUtils {

    /**
     * The EF status of a delegate (remote visualization) session.
     */
    public enum DelegateSessionStatus {
        Starting, Running, Closed, Unknown
    }

    private EfUtils() {
    }

    /**
     * @return true when the string is null or blank
     */
    public static boolean isVoid(final String s) {
        return Utils.isVoid(s);
    }
}
