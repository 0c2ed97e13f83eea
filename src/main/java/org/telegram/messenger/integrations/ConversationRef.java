/*
 * Immutable key naming one conversation by provider, account and conversation id. The constructor
 * rejects any null or empty part, so equals and hashCode compare all three fields with no null
 * checks, and equal parts always produce equal hashes, which lets instances serve as map keys.
 */
package org.telegram.messenger.integrations;

import java.util.Objects;

public final class ConversationRef {
	public final String provider;
	public final String account;
	public final String conversation;

	public ConversationRef(String provider, String account, String conversation) {
		if (provider == null || provider.isEmpty() ||
				account == null || account.isEmpty() ||
				conversation == null || conversation.isEmpty()) {
			throw new IllegalArgumentException("Missing identity");
		}
		this.provider = provider;
		this.account = account;
		this.conversation = conversation;
	}

	@Override
	public boolean equals(Object value) {
		if (!(value instanceof ConversationRef)) {
			return false;
		}
		ConversationRef other = (ConversationRef) value;
		return provider.equals(other.provider)
				&& account.equals(other.account)
				&& conversation.equals(other.conversation);
	}

	@Override
	public int hashCode() {
		return Objects.hash(provider, account, conversation);
	}
}
