/*
 * Looks up partner values in secure system settings with one SettingsCipher made on the first
 * call: the key name is encrypted to hex after the fixed prefix and scope, and a found value is
 * decrypted, a missing one giving null.
 */
package com.yahoo.mobile.client.android.snoopy.partner;

import android.content.Context;
import android.provider.Settings;

public class PartnerSettings {

    private static SettingsCipher encryptor;

    public static String getPartnerValue(final Context context, String scope, String key) {
        if (encryptor == null) {
            encryptor = new SettingsCipher(context);
        }
        key = encryptor.encrypt(key);
        String rawValue = Settings.Secure.getString(context.getContentResolver(), "com.yahoo.applications." + scope + key);
        return rawValue == null ? null : encryptor.decrypt(rawValue);
    }
}
