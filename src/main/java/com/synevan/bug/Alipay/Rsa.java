/*
 * Signs text with SHA1withRSA using a base64 PKCS#8 private key and returns the signature as
 * single-line base64.
 */
package com.synevan.bug.Alipay;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class Rsa {

    /** SHA1withRSA签名，私钥为base64的PKCS#8；私钥无法读取时返回null */
    public static String sign(String content, String privateKey) {
        try {
            // Base64.DEFAULT decoding accepts line breaks, so key text wrapped at 76 characters is
            // read as well.
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key);
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the signature on one line, so it can be embedded in an order string.
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            BaseHelper.log("Rsa", "sign=" + e);
            return null;
        }
    }
}
