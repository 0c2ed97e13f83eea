package org.telegram.messenger;

/**
 * Terms attached to an outgoing message offered as a suggested post. Callers only pass it along
 * with a send; no terms are read from it yet.
 */
public class MessageSuggestionParams {
}
