/*
 * An empty abstract type with no members or behavior of its own.
 */
package org.telegram.ui;

public abstract class AllChatsListAdapterOutline {
}
