/* Stand-in (UnionPay SDK, billing): page sizes in pixels. */
package com.unionpay.mpay.global;

public final class a {
    public static int d = 20;
    public static int f = 10;
    public static int m = 80;
}
