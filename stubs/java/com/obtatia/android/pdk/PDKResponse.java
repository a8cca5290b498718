// Stand-in for the Obtatia (Pinterest) PDK (PDKResponse, obfuscated com.obtatia.a.a.g): a successful PDKClient result; the app reads nothing from it.
package com.obtatia.android.pdk;

public class PDKResponse {
}
