package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

/**
 * A message of an account as the screens and the media code handle it.
 */
public class MessageObject {
    public int currentAccount;
    public TLRPC.Message messageOwner;
    public VideoEditedInfo videoEditedInfo;

    public MessageObject(int account, TLRPC.Message message, boolean generateLayout, boolean checkMediaExists) {
        currentAccount = account;
        messageOwner = message;
    }
}
