// Stand-in for the Obtatia (Pinterest) PDK (PDKException, obfuscated com.obtatia.a.a.d): a failed PDKClient call.
package com.obtatia.android.pdk;

public class PDKException extends Exception {

    public PDKException(String detailMessage) {
        super(detailMessage);
    }
}
