/*
 * Wraps a string key as a predicate that matches ProfilesFolder entries by passing each entry,
 * along with the key, to GlassTabView.isEntryMatching.
 */
package org.telegram.ui.Components.glass;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

import org.telegram.ui.ProfilesFolder;

// Tests a ProfilesFolder.Entry against the captured key via GlassTabView.
public final class EntryPredicate implements Predicate {
    public final String key;

    public EntryPredicate(String s) {
        key = s;
    }

    /**
     * The and, negate and or methods pass this predicate to the Predicate$_CC default helpers
     * instead of combining predicates here.
     */
    public Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }

    @Override
    public final boolean test(Object o) {
        // The cast throws ClassCastException for any non-null argument that is not a
        // ProfilesFolder.Entry.
        return GlassTabView.isEntryMatching(key,(ProfilesFolder.Entry)o);
    }
}
