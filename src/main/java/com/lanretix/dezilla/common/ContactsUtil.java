/*
 * Looks up a contact's display name for a phone number through the contacts provider's phone
 * lookup, and formats numbers in Japanese style. A missing contact, a missing name or a denied
 * permission gives null.
 */
package com.lanretix.dezilla.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;

/**
 * Utility class for contacts.
 */
public abstract class ContactsUtil {

    public static String lookupContactName(Context context, String phoneNumber) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;

        try {
            String displayName = null;
            // The number is URI-encoded before it is appended as the path segment of the phone
            // lookup filter URI.
            Uri phoneLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            cursor = contentResolver.query(phoneLookupUri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            // Only the first matching row is used; no row, or a null name in that row, gives null.
            if (cursor.moveToFirst()) {
                displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                if (displayName == null) {
                    return null;
                }
            } else {
                return null;
            }
            return displayName;
        } catch (SecurityException e) {
            LogUtil.logWarnThrowable("ContactsUtil", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static String formatJapaneseNumber(String number) {
        // PhoneNumberUtils edits an Editable in place, so the input is wrapped and the edited text
        // is read back.
        Editable editable = Editable.Factory.getInstance().newEditable(number);
        PhoneNumberUtils.formatJapaneseNumber(editable);
        return editable.toString();
    }

}
