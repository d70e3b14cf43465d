/* Stand-in (UnionPay SDK, billing): an input's check: valid, and its value or its error. */
package com.unionpay.mpay_2.upview;

public final class b {
    private final boolean valid;
    public final String b;

    public b(boolean valid, String text) {
        this.valid = valid;
        b = text;
    }

    public boolean a() {
        return valid;
    }
}
