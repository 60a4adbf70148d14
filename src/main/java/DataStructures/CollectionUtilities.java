/*
 * Builds unmodifiable lists and sets from varargs or collections, copying the elements first so
 * that later changes to the source never show through, and filters a list by membership in another
 * collection.
 */
package DataStructures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Unmodifiable collections and collection arithmetic.
 */
public class CollectionUtilities {

    private CollectionUtilities() {
    }

    /**
     * @return an unmodifiable list of the elements, in order
     */
    @SafeVarargs
    public static <T> List<T> finalList(T... elements) {
        // Arrays.asList is a view over the varargs array, and copying into a new ArrayList
        // detaches the result from that array.
        return Collections.unmodifiableList(new ArrayList<T>(Arrays.asList(elements)));
    }

    /**
     * @return an unmodifiable set of the elements, in first-seen order, duplicates collapsed
     */
    @SafeVarargs
    public static <T> Set<T> finalSet(T... elements) {
        return finalSet(Arrays.asList(elements));
    }

    /**
     * @return an unmodifiable set of the elements, in iteration order; null gives an empty set
     */
    public static <T> Set<T> finalSet(Collection<? extends T> elements) {
        if (elements == null) {
            return Collections.emptySet();
        }
        // LinkedHashSet drops duplicates by equals and keeps each element where it first appeared,
        // so a, b, a gives [a, b].
        return Collections.unmodifiableSet(new LinkedHashSet<T>(elements));
    }

    /**
     * @return a new mutable list of the elements of the list that the collection also holds, in
     *         the list's order; a null collection holds nothing
     */
    public static <T> List<T> intersection(List<T> list, Collection<?> collection) {
        List<T> result = new ArrayList<T>();
        if (collection == null) {
            return result;
        }
        // The list must not be null; its duplicates are kept, so [a, a, b] against {a} gives [a,
        // a].
        for (T element : list) {
            if (collection.contains(element)) {
                result.add(element);
            }
        }
        return result;
    }
}
