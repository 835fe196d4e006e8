package com.albenex.pss.discovery.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers. Unless a method says otherwise, inputs are left unchanged and a new collection
 * is returned.
 */
public class CollectionUtil {
    public static interface Classifier<V, G> {
        /**
         * Classify the given value by returning a (user-) selected member of a defined
         * group.
         * 
         * @param val
         *            value to classify
         * @return a member of the defined group related to the given value.
         */
        public G classify(V val);
    }

    public static interface Function<V> {
        public void apply(V val);
    }

    public static interface Filter<T> {
        /**
         * Filter the given value.
         * 
         * @param val
         *            value to filter
         * @return the (possibly transformed) value or null to remove the value from the
         *         filtered output collection.
         */
        public T filter(T val);
    }

    /**
     * Drops duplicates and keeps each first occurrence in place. For example, [b, a, b] gives [b,
     * a].
     */
    public static <T> List<T> unique(List<T> l) {
        return new ArrayList<T>(new LinkedHashSet<T>(l));
    }

    /**
     * Test whether two collections contain the same items.
     * 
     * @return true if c1 and c2 have the same size and the same items, false otherwise.
     */
    public static <T> boolean matches(Collection<? extends T> c1, Collection<? extends T> c2) {
        // Duplicates count towards size but not towards the set comparison. So [a, a, b] matches
        // [a, b, b], but [a, b] does not match [a, a, b].
        if (c1.size() != c2.size())
            return false;
        return new HashSet<T>(c1).equals(new HashSet<T>(c2));
    }

    /**
     * Produce a set consisting of elements common to all of the supplied collections
     * and the base collection.
     * 
     * @param base
     *            base collection.
     * @param collections
     *            list of collections to compare with the base collection
     * @return a set of elements common to all supplied collections: this may be empty
     *         if there are no common elements.
     */
    public static <T> Set<T> intersection(Collection<? extends T> base, Collection<?>... collections) {
        // With no collections given, the result is just the distinct elements of base.
        Set<T> common = new HashSet<T>(base);
        for (Collection<?> c : collections)
            common.retainAll(c);
        return common;
    }

    /**
     * Produce a set that contains any elements in the base collection that are not in
     * one of the supplied collections.
     * 
     * @param base
     *            base collection from which to subtract elements
     * @param collections
     *            list of collections whose elements to exclude
     * @return set of elements from the base collection that are not in any of the
     *         others.
     */
    public static <T> Set<T> subtract(Collection<? extends T> base, Collection<?>... collections) {
        // With no collections given, the result is just the distinct elements of base.
        Set<T> diff = new HashSet<T>(base);
        for (Collection<?> c : collections)
            diff.removeAll(c);
        return diff;
    }

    /**
     * Convert the arguments into a {@link java.util.ArrayList}.
     * 
     * @return an {@link java.util.ArrayList}
     */
    @SafeVarargs
    public static <T> ArrayList<T> list(T... xs) {
        ArrayList<T> l = new ArrayList<T>(xs.length);
        for (T x : xs)
            l.add(x);
        return l;
    }

    /**
     * Returns a mutable one-element list, or null rather than an empty list when x is null.
     */
    public static <T> ArrayList<T> singletonListOrNull(T x) {
        if (x == null)
            return null;
        final ArrayList<T> l = new ArrayList<T>(1);
        l.add(x);
        return l;
    }

    /**
     * Convert the arguments into a {@link java.util.LinkedList}.
     * 
     * @return a {@link java.util.LinkedList}
     */
    @SafeVarargs
    public static <T> LinkedList<T> linkedList(T... xs) {
        LinkedList<T> l = new LinkedList<T>();
        for (T x : xs)
            l.add(x);
        return l;
    }

    /**
     * Concatenate a list of lists, skipping null lists.
     * 
     * @return concatenation
     */
    @SafeVarargs
    public static <T> ArrayList<T> concat(List<? extends T>... lists) {
        // The first pass sizes the result so addAll never has to grow it.
        int n = 0;
        for (List<? extends T> l : lists)
            if (l != null)
                n += l.size();
        ArrayList<T> l = new ArrayList<T>(n);
        for (List<? extends T> ll : lists)
            if (ll != null)
                l.addAll(ll);
        return l;
    }

    /**
     * Convert the arguments into a {@link java.util.HashSet}.
     * 
     * @return a {@link java.util.HashSet}
     */
    @SafeVarargs
    public static <T> HashSet<T> set(T... xs) {
        HashSet<T> s = new HashSet<T>(xs.length);
        for (T x : xs)
            s.add(x);
        return s;
    }

    /**
     * Get an item from a collection such that containing-item.equals(item) == true.
     * 
     * @param col
     *            collection to search
     * @param item
     *            item to find
     * @return the first matching item in iteration order or null if none is found.
     */
    public static <T> T get(Collection<T> col, T item) {
        // Calls equals on each member, so a null member of col throws NullPointerException.
        for (T c : col)
            if (c.equals(item))
                return c;
        return null;
    }

    /**
     * Flatten an object collection by forming a list containing the first element of
     * each object array in the collection.
     * 
     * @return a flattened list
     */
    public static <T> List<T> flatten(Collection<Object[]> col) {
        // Every array must have at least one element. The cast is unchecked, so a wrong element
        // type only fails where the caller uses it.
        ArrayList<T> l = new ArrayList<T>(col.size());
        for (Object[] a : col)
            l.add((T) a[0]);
        return l;
    }

    /**
     * Copy collection into an array.
     * 
     * @param cls
     *            class of members
     * @param c
     *            collection to convert
     * @return the members of c as an array
     */
    public static <T> T[] toArray(Class<T> cls, Collection<? extends T> c) {
        // Array.newInstance gives a runtime array of cls, so callers get a real T[] and not an
        // Object[].
        @SuppressWarnings("unchecked")
        T[] t = (T[]) Array.newInstance(cls, c.size());
        return c.toArray(t);
    }

    /**
     * Copy collection into an array.
     * 
     * @param prototype
     *            object from which to infer array type
     * @param c
     *            collection to convert
     * @return the members of c as an array
     */
    public static <T> T[] toArray(T[] prototype, Collection<? extends T> c) {
        // The zero-length copy keeps the runtime component type of prototype. toArray then
        // allocates an array of the right size.
        T[] t = Arrays.copyOf(prototype, 0);
        return c.toArray(t);
    }

    /**
     * Changes and returns the same list. It removes the first equal entry, if any, then puts
     * newEntry at the front. For example, [a, b, c] with b gives [b, a, c].
     */
    public static <T> List<T> promoteOrInsert(List<T> list, T newEntry) {
        assert list != null;
        list.remove(newEntry);
        list.add(0, newEntry);
        return list;
    }

    /**
     * Get the last item in an iteratable value set according to the provided comparator.
     * 
     * @param values
     *            collection of Ts
     * @param cmp
     *            comparator to impose ordering of Ts
     * @return the last value according to cmp choosing the first of two equal values
     *         where cmp.compare(a, b) == 0
     */
    public static <T> T last(Collection<T> values, Comparator<T> cmp) {
        // Only a strictly greater value replaces max, so ties keep the earliest one. Returns null
        // for an empty collection.
        T max = null;
        for (T v : values)
            if (max == null || cmp.compare(v, max) > 0)
                max = v;
        return max;
    }

    /**
     * Filter a collection of Ts.
     * 
     * @param col
     *            collection of Ts to filter
     * @param f
     *            filter to apply to the elements of col
     * @return a list {f(c) : c in col} without null results
     */
    public static <T> List<T> filter(Collection<T> col, Filter<T> f) {
        // The filter may return a transformed value. Null results are left out, so the list can be
        // shorter than col.
        List<T> l = new ArrayList<T>(col.size());
        for (T c : col) {
            T t = f.filter(c);
            if (t != null)
                l.add(t);
        }
        return l;
    }

    /**
     * Same as filter(col, f) with the arguments swapped.
     */
    public static <T> Collection<T> filter(final Filter<T> f, Collection<T> col) {
        return filter(col, f);
    }

    /**
     * Filter an array of Ts.
     * 
     * @param array
     *            array of Ts to filter
     * @param f
     *            filter to apply to the elements of the array
     * @return an array {f(c) : c in array} without null results
     */
    public static <T> T[] filterArray(T[] array, Filter<T> f) {
        // The result has the runtime type of the input array and may be shorter.
        return toArray(array, filter(Arrays.asList(array), f));
    }

    /**
     * Filter a map of K -> V to a new map K -> filtered V, dropping any mappings that
     * the filter "catches".
     * 
     * @param map
     *            map to filter
     * @param f
     *            filter to apply to map entries
     * @return a new map K -> filtered V.
     */
    public static <K, V> Map<K, V> filterMap(Map<K, V> map, Filter<Map.Entry<K, V>> f) {
        // The result is a HashMap, so input ordering is lost. A filter can change a key or value
        // by returning a different entry.
        Map<K, V> nm = new HashMap<K, V>(map.size());
        for (Map.Entry<K, V> me : CollectionUtil.filter(map.entrySet(), f))
            if (me != null)
                nm.put(me.getKey(), me.getValue());
        return nm;
    }

    /**
     * Same as filterMap(map, f) with the arguments swapped.
     */
    public static <K, V> Map<K, V> filterMap(final Filter<Map.Entry<K, V>> f, Map<K, V> map) {
        return filterMap(map, f);
    }

    /**
     * A live view: each iterator starts at the current end of l, and its remove() deletes from l.
     */
    public static <T> Iterable<T> reverseList(final List<T> l) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return reverseListIterator(l);
            }
        };
    }

    private static <T> Iterator<T> reverseListIterator(final List<T> l) {
        return new Iterator<T>() {
            // The cursor starts after the last element, and next() walks backwards using
            // previous().
            ListIterator<T> it = l.listIterator(l.size());

            @Override
            public boolean hasNext() {
                return it.hasPrevious();
            }

            @Override
            public T next() {
                return it.previous();
            }

            @Override
            public void remove() {
                it.remove();
            }
        };
    }

    /**
     * Apply a function to all iterable items in the given collection.
     * 
     * @param f
     *            function to apply
     * @param c
     *            iterable to apply it to
     */
    public static <V> void apply(Function<V> f, Iterable<? extends V> c) {
        for (V v : c)
            f.apply(v);
    }

}
