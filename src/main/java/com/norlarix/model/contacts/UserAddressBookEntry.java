/*
 * Represents a user built from a local address-book contact. The JSON supplies the contact id and
 * label, while email and phone are set afterwards. The photo URI is looked up through the contacts
 * loader on first request and then cached.
 */
package com.norlarix.model.contacts;

import android.net.Uri;
import android.text.TextUtils;

import com.norlarix.model.User;
import com.norlarix.utils.ContactsLoader;
import com.norlarix.utils.imagecache.ContactSource;
import com.norlarix.utils.json.JsonObject;

/**
 * Derivation of user model to include information about a local contact
 */
public class UserAddressBookEntry extends User implements ContactSource.Contact {
    private String email;
    private String phone;
    private String photoUri;
    private String contactId;

    public UserAddressBookEntry(JsonObject json) {
        super(json);
        setContactId(json.optString("contact_id"));
        setLabel(json.optString("title"));
    }

    @Override
    public String getPhotoUri() {
        // Returns the cached string once a lookup has succeeded; a null lookup is not cached, so
        // later calls ask the contacts loader again.
        if (photoUri != null) {
            return photoUri;
        }
        Uri uri = ContactsLoader.getPhotoUri(contactId);
        if (uri == null) {
            return null;
        }
        photoUri = uri.toString();
        return photoUri;
    }

    public boolean isComplete() {
        // An entry counts as complete only with a non-empty label plus at least one of email or
        // phone; e.g. label "Ann" with only a phone passes, while an email without a label fails.
        return (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(phone)) &&
                !TextUtils.isEmpty(getLabel());
    }

    private void setContactId(String id) {
        contactId = id;
        // Keeps the inherited entity id equal to the contact id, so getEntityId and toString
        // report the contact's id.
        entityId = contactId;
    }

    public void setPhone(String phoneNumber) {
        phone = phoneNumber;
    }

    public void setEmail(String emailAddress) {
        email = emailAddress;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return String.format("PVUserAddressBookEntry id: %s, title: %s, email: %s, phone: %s, photo: %s, contact: %s",
                getEntityId(),
                getLabel(),
                email,
                phone,
                photoUri,
                contactId);
    }
}
