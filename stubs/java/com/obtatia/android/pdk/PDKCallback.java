// Stand-in for the Obtatia (Pinterest) PDK (PDKCallback, obfuscated com.obtatia.a.a.b): the result of a PDKClient call.
package com.obtatia.android.pdk;

public abstract class PDKCallback {

    public void onSuccess(PDKResponse response) {
    }

    public void onFailure(PDKException exception) {
    }
}
