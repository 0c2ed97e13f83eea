/*
 * Checks how UserObject picks a display name for a TL_user: the first and last names when present,
 * then the phone with a plus sign, then the active public username with an at sign, and the
 * hidden-name string for deleted or null users.
 */
package org.telegram.messenger;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.TLRPC;

@RunWith(RobolectricTestRunner.class)
public class UserObjectTest {

    @Test
    public void nameFallsBackFromNamesToPhoneToUsername() {
        TLRPC.TL_user user = new TLRPC.TL_user();
        user.first_name = " Ann ";
        user.last_name = "";
        // The padded first name and the empty last name give exactly "Ann", with no spaces left
        // over.
        assertEquals("Ann", UserObject.getUserName(user));
        user.first_name = null;
        user.phone = "123";
        assertEquals("+123", UserObject.getUserName(user));
        user.phone = null;
        // Only the username marked active counts: the inactive "old" is listed first, yet
        // getPublicUsername returns "ann".
        TLRPC.TL_username inactive = new TLRPC.TL_username(), active = new TLRPC.TL_username();
        inactive.username = "old";
        active.username = "ann";
        active.active = true;
        user.usernames.add(inactive);
        user.usernames.add(active);
        assertEquals("ann", UserObject.getPublicUsername(user));
        assertEquals("@ann", UserObject.getUserName(user));
    }

    @Test
    public void deletedUserIsNamedDeleted() {
        TLRPC.TL_user user = new TLRPC.TL_user();
        user.first_name = "Bob";
        user.deleted = true;
        // Being deleted outranks a set first name, and a null user gets the same string.
        assertEquals(LocaleController.getString(R.string.HiddenName), UserObject.getUserName(user));
        assertEquals(LocaleController.getString(R.string.HiddenName), UserObject.getUserName(null));
    }
}
