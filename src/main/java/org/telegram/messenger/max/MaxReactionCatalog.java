/*
 * Supplies the reaction emoji an account may use, falling back to the seven defaults in FIRST when
 * the account is null or lists none; an empty reaction always passes allowed.
 */
package org.telegram.messenger.max;

import java.util.Arrays;
import java.util.List;

public abstract class MaxReactionCatalog {
	public static final String[] FIRST = {
		"\uD83D\uDC4D",
		"\u2764\uFE0F",
		"\uD83D\uDE02",
		"\uD83D\uDD25",
		"\uD83D\uDE2E",
		"\uD83D\uDE22",
		"\uD83D\uDC4F"
	};
	public static List<String> emojis(MaxModels.Account account) {
		return account != null && !account.reactions.isEmpty()
			? account.reactions
			: Arrays.asList(FIRST);
	}
	public static boolean allowed(MaxModels.Account account, String reaction) {
		return reaction.isEmpty() || emojis(account).contains(reaction);
	}
}
