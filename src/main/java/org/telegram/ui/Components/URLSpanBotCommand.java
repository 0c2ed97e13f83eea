package org.telegram.ui.Components;

import android.text.style.URLSpan;

/** Link span whose URL is a bot command such as "/start". */
public class URLSpanBotCommand extends URLSpan {

    public URLSpanBotCommand(String command) {
        super(command);
    }
}
