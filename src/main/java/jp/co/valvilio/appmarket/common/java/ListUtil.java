/*
 * Static helpers that sort a list in place with a given comparator, shuffle a list in place by
 * random swaps, and copy an array into a new ArrayList.
 */
package jp.co.valvilio.appmarket.common.java;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Utilities for List.
 */
public final class ListUtil {

    public static <T> void sort(List<T> list, Comparator<T> comparator) {
        Collections.sort(list, comparator);
    }

    public static <T> void shuffle(List<T> data) {
        final int size = data.size();
        for (int i = 0; i < size; i++) {
            // Each pass picks two indexes in 0..size-1 independently; when they match the pass
            // swaps nothing, so size passes make at most size swaps, and an empty list is left
            // untouched.
            int j = (int) (Math.random() * size);
            int k = (int) (Math.random() * size);
            if (j != k) {
                T t1 = data.get(j);
                T t2 = data.get(k);
                data.set(k, t1);
                data.set(j, t2);
            }
        }
    }

    public static <T> List<T> arrayToList(T[] t) {
        List<T> list = new ArrayList<T>();
        for (T e : t) {
            list.add(e);
        }
        return list;
    }
}
