package org.telegram.ui.Gifts;

import android.content.Context;

import org.telegram.tgnet.tl.TL_stars;

/**
 * Anonymous SendGiftSheet subclass created by AuctionJoinSheet; it keeps the enclosing sheet and
 * passes every constructor argument through unchanged.
 */
class AuctionJoinSheet$2 extends SendGiftSheet {
    final AuctionJoinSheet sheet;

    AuctionJoinSheet$2(final AuctionJoinSheet sheet, final Context context, final int currentAccount, final TL_stars.StarGift gift, final long dialogId, final Runnable closeParentSheet, final boolean firstFlag, final boolean secondFlag) {
        super(context, currentAccount, gift, dialogId, closeParentSheet, firstFlag, secondFlag);
        this.sheet = sheet;
    }
}
