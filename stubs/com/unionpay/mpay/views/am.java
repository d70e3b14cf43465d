/* Stand-in (UnionPay SDK, billing): the help link of the card page, shown as al shows its text. */
package com.unionpay.mpay.views;

final class am extends al {
    am(ai owner, String text) {
        super(owner, text);
    }
}
