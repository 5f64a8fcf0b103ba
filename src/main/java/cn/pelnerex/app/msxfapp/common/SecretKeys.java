package cn.pelnerex.app.msxfapp.common;

/**
 * STAND-IN: this decodes nothing. decode hands back exactly the text it is given, so the keys
 * used by HttpUtil are the literal strings written at its call sites. No real key decoding is
 * done here.
 */
public class SecretKeys {

    public static String decode(String encoded) {
        return encoded;
    }
}
