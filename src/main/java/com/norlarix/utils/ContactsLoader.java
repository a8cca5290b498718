/*
 * Builds the address book list from the device contacts provider in three passes over visible
 * contacts: names, then phone numbers, then emails. Each contact becomes a UserAddressBookEntry
 * taken from ModelCache and stored under its contact id in an insertion-ordered map, which keeps
 * the name order of the first query. A shared map from each phone or email string to its owning
 * contact id drops any contact whose value was already taken by another contact. A final pass
 * keeps only the entries that report themselves complete. getPhotoUri separately checks that a
 * contact has a photo row before it builds the photo URI.
 */
package com.norlarix.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.norlarix.app.PVApplication;
import com.norlarix.model.ModelCache;
import com.norlarix.model.contacts.UserAddressBookEntry;
import com.norlarix.utils.json.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 * Load the contacts to be shown on the address book contacts
 * 
 */
public class ContactsLoader {

	private static final Uri CONTACTS_URI = ContactsContract.Contacts.CONTENT_URI;

	private static final Uri PHONE_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

	private static final Uri EMAIL_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

	/**
	 * 
	 * @return UserAddressBookEntry collections from data on the device
	 */
	public static Collection<UserAddressBookEntry> loadContacts() {
		// LinkedHashMap keeps the case-insensitive display-name order of the contacts query.
		Map<String, UserAddressBookEntry> map = new LinkedHashMap<String, UserAddressBookEntry>();
        // Maps each phone or email string to the id of the first contact that used it.
        Map<String, String> noDupMap = new HashMap<String, String>();
		ContentResolver cr = PVApplication.getInstance().getContentResolver();
		Cursor cur = cr.query(CONTACTS_URI, null, ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1", null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
		// Only this query checks for an empty result; on an empty cursor moveToNext simply returns
		// false.
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				JsonObject addressBookJson = new JsonObject();
				addressBookJson.put("title", name);
				addressBookJson.put("contact_id", id);
				addressBookJson.put("object_class", "USER_ADDRESS_BOOK_ENTRY");
				// The entry comes from ModelCache with only title, id and class set; the later
				// passes fill in phone and email.
				UserAddressBookEntry contact = (UserAddressBookEntry) ModelCache.getInstance().getModel(addressBookJson);
				map.put(id, contact);
			}
		}

		cur.close();

		Cursor phones = cr.query(PHONE_URI, null, ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1", null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");

		while (phones.moveToNext()) {
			String id = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
			String phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			//If it is already used, remove from list and ignore
            if (noDupMap.containsKey(phone) && !noDupMap.get(phone).equals(id)) {
                // The contact seen now is dropped and the first owner keeps the number. For
                // example, if contacts 5 and 9 share a number and 5 comes first in the phone
                // cursor, 9 is removed. The same number listed twice for one contact is not a
                // duplicate, because the ids match.
                map.remove(id);
                continue;
            }
            noDupMap.put(phone, id);
            UserAddressBookEntry curAddressBookEntry = map.get(id);
			// Only the first number of each contact is kept, but its later numbers are still
			// recorded in noDupMap.
			if (curAddressBookEntry != null && curAddressBookEntry.getPhone() == null) {
				curAddressBookEntry.setPhone(phone);
			}
		}
		phones.close();

		Cursor emails = cr.query(EMAIL_URI, null, ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1", null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
		while (emails.moveToNext()) {
			String id = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
			String email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
            // Emails are checked against the same map as phones, so an email equal to another
            // contact's phone string also counts as a duplicate.
            if (noDupMap.containsKey(email) && !noDupMap.get(email).equals(id)) {
                map.remove(id);
                continue;
            }
			noDupMap.put(email, id);
			UserAddressBookEntry curAddressBookEntry = map.get(id);
			// An email is set only on a contact that has no phone, so contacts with a phone keep
			// the phone as their only contact value.
			if (curAddressBookEntry != null && curAddressBookEntry.getPhone() == null && curAddressBookEntry.getEmail() == null) {
				// A contact whose label is exactly its email is dropped instead of getting that
				// email.
				if (curAddressBookEntry.getLabel().equals(email)) {
					map.remove(id);
					continue;
				}
				curAddressBookEntry.setEmail(email);
			}
		}
		emails.close();

		// Removal goes through the iterator, because removing from the map inside a for-each loop
		// would throw ConcurrentModificationException.
		Iterator<HashMap.Entry<String, UserAddressBookEntry>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			UserAddressBookEntry curContact = it.next().getValue();
			if (!curContact.isComplete()) {
				it.remove();
			}
		}

		// The returned values view is backed by the map and stays in display-name order.
		return map.values();
	}
	

	/**
	 * From contact_id to its photo uri
	 * 
	 * @param contactId
	 * @return Uri of the photo associated with the given contact_id, or null if
	 *         fail
	 */
	public static Uri getPhotoUri(String contactId) {
		// Any exception from the query is logged and turned into null.
		try {
			ContentResolver contentResolver = PVApplication.getInstance().getContentResolver();

			Cursor cursor = contentResolver.query(
					ContactsContract.Data.CONTENT_URI,
					null,
					ContactsContract.Data.CONTACT_ID + "=? AND "
							+ ContactsContract.Data.MIMETYPE + "=?",
					new String[] { contactId, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE },
					null);

			// A photo exists only if a data row with the photo MIME type matches the id. The
			// cursor is only probed for a first row, never read.
			if (cursor != null) {
				if (!cursor.moveToFirst()) {
					cursor.close();
					return null; // no photo
				}
			} else {
				return null; // error in cursor process
			}
			cursor.close();
		} catch (Exception e) {
			Logger.errorCaller("Exception happens at getPhotoUriFromID "
					+ e.getLocalizedMessage());
			return null;
		}

		// The result is the contact's content URI plus the photo directory; contactId must parse
		// as a long.
		Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
				Long.parseLong(contactId));
		return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}

	
}
