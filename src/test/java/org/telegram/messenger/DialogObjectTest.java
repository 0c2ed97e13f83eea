/*
 * Checks that DialogObject's id kinds do not overlap: an encrypted id counts only as encrypted, a
 * large negative id only as a chat, and 42 as a user.
 */
package org.telegram.messenger;

import static org.junit.Assert.*;

import org.junit.Test;

public class DialogObjectTest {

    @Test
    public void dialogKindsDoNotOverlap() {
        long secret = DialogObject.makeEncryptedDialogId(-5);
        assertTrue(DialogObject.isEncryptedDialog(secret));
        assertFalse(DialogObject.isChatDialog(secret));
        assertFalse(DialogObject.isUserDialog(secret));
        // Decoding returns the chat id the encrypted id was built from, including a negative one.
        assertEquals(-5, DialogObject.getEncryptedChatId(secret));

        long group = -1_000_000_000_123L;
        assertTrue(DialogObject.isChatDialog(group));
        assertFalse(DialogObject.isEncryptedDialog(group));
        assertTrue(DialogObject.isUserDialog(42));
        assertFalse(DialogObject.isEncryptedDialog(42));
    }
}
