/* Stand-in (UnionPay SDK, billing): what the input group tells its page. */
package com.unionpay.mpay_2.upview;

public interface c {
    /** The group's own request (a verification code). */
    void a(b result);

    /** Whether the page's button is to be disabled. */
    void a(boolean disabled);
}
