package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** The bar above the message composer that holds a reply (or edit) preview. */
public class ChatActivityEnterTopView extends FrameLayout {
    private View replyView;

    public ChatActivityEnterTopView(Context context) {
        super(context);
    }

    public void addReplyView(View view, FrameLayout.LayoutParams params) {
        if (replyView != null) removeView(replyView);
        replyView = view;
        addView(view, params);
    }
}
