package org.telegram.messenger.max;

import java.util.Arrays;
import java.util.List;

public abstract class MaxReactionCatalog {
	public static final String[] FIRST = {
		"",
		"",
		"",
		"",
		"",
		"",
		""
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
