/*
 * Holds one permission name as a compile-time constant.
 */
package com.syrovan.client.yun;

public final class Manifest {
    public static final class permission {
        public static final String client="getui.permission.GetuiService.com.witeyes.client";
    }
}
