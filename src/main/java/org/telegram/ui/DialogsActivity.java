package org.telegram.ui;

import android.os.Bundle;

/** The chat list of the current account alone: the same rows, actions and search as {@link AllChatsActivity}. */
public class DialogsActivity extends AllChatsActivity {

    public DialogsActivity(Bundle args) {
        super(args);
    }

    @Override
    protected int onlyAccount() {
        return currentAccount;
    }

    @Override
    protected AllChatsActivity archive() {
        Bundle args = new Bundle();
        args.putInt("folderId", 1);
        DialogsActivity archive = new DialogsActivity(args);
        archive.setCurrentAccount(currentAccount);
        return archive;
    }
}
