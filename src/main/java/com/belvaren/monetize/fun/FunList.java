/*
 * Gives list operations that take callbacks, on top of ArrayList. The factory methods and
 * constructors build an instance from nothing, from a collection or from varargs. map, flatMap,
 * filter, remove and sortWith each return a new FunList and leave this one unchanged. exists,
 * find, forall and foldLeft walk the elements in index order. exists, find and forall stop at the
 * first element that decides the answer. groupBy collects elements into a HashMap of sub-lists
 * keyed by a callback result.
 */
package com.belvaren.monetize.fun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FunList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    public FunList() {
        super();
    }

    public FunList(Collection<? extends E> collection) {
        super(collection);
    }

    @SafeVarargs
    public FunList(E... items) {
        // Arrays.asList wraps the varargs array, and the ArrayList constructor copies it, so later
        // changes to the array do not reach the list.
        super(Arrays.asList(items));
    }

    public static <T> FunList<T> newList() {
        return new FunList<T>();
    }

    public static <T> FunList<T> from(Collection<? extends T> collection) {
        return new FunList<T>(collection);
    }

    @SafeVarargs
    public static <T> FunList<T> from(T... collection) {
        return new FunList<T>(Arrays.asList(collection));
    }

    public <Res> FunList<Res> map(Func1<E, Res> mapper) {
        FunList<Res> result = newList();
        for (E element : this) {
            result.add(mapper.call(element));
        }
        return result;
    }

    /**
     * The index passed to f counts from 0 in iteration order, so for [a, b] the calls are f(0, a)
     * and f(1, b).
     */
    public <Res> FunList<Res> map(Func2<Integer, E, Res> f) {
        FunList<Res> result = newList();
        int counter = 0;
        for (E element : this) {
            result.add(f.call(counter, element));
            counter++;
        }
        return result;
    }

    /**
     * Each callback result is appended whole, in order, so the result is flat only to one level;
     * mapper must return a list, because addAll on null throws.
     */
    public FunList<E> flatMap(Func1<E, List<E>> mapper) {
        FunList<E> result = newList();
        for (E item : this) {
            result.addAll(mapper.call(item));
        }
        return result;
    }

    public void foreach(Proc1<E> fun) {
        for (E element : this) {
            fun.call(element);
        }
    }

    public FunList<E> filter(Func1<E, Boolean> predicate) {
        FunList<E> result = newList();
        for (E element : this) {
            if (predicate.call(element))
                result.add(element);
        }
        return result;
    }

    /**
     * Returns a new list without the matching elements and does not modify this one, unlike
     * ArrayList.remove(Object); it simply negates the predicate inside filter.
     */
    public FunList<E> remove(final Func1<E, Boolean> predicate) {
        return filter(new Func1<E, Boolean>() {
            @Override
            public Boolean call(E e) {
                return !predicate.call(e);
            }
        });
    }

    public boolean exists(Func1<E, Boolean> condition) {
        for (E item : this) {
            // Comparing the Boolean with true unboxes it, so a predicate that returns null throws
            // a NullPointerException here.
            if (condition.call(item) == true)
                return true;
        }
        return false;
    }

    public E find(Func1<E, Boolean> condition) {
        for (Iterator<E> iterator = this.iterator(); iterator.hasNext();) {
            E cur = iterator.next();
            if (condition.call(cur) == true)
                return cur;
        }

        // null means no match, which cannot be told apart from a matching null element.
        return null;
    }

    public boolean forall(Func1<E, Boolean> cond) {
        for (E item : this) {
            if (cond.call(item) == false) {
                return false;
            }
        }
        // An empty list gives true, because no element can fail the condition.
        return true;
    }

    /**
     * Threads the accumulator left to right; for [1, 2, 3] with init 0 and addition, agg goes 1,
     * 3, 6 and returns 6, and on an empty list init comes back unchanged.
     */
    public <T> T foldLeft(T init, Func2<T, E, T> op) {
        T agg = init;
        for (E e : this) {
            agg = op.call(agg, e);
        }
        return agg;
    }

    public <K> Map<K, FunList<E>> groupBy(Func1<E, K> elemToKey) {
        // HashMap keeps no key order, while each group keeps the elements' encounter order; the
        // first element for a key starts that key's list.
        Map<K, FunList<E>> result = new HashMap<K, FunList<E>>();
        for (E element : this) {
            K key = elemToKey.call(element);
            boolean cont = result.containsKey(key);
            if (!cont) {
                result.put(key, FunList.from(element));
            } else {
                result.get(key).add(element);
            }
        }
        return result;
    }

    public <K> Map<K, FunList<E>> groupBy(Func1<E, K> elemToKey,
                                          Func1<K, Boolean> having) {
        Map<K, FunList<E>> result = new HashMap<K, FunList<E>>();
        for (E element : this) {
            K key = elemToKey.call(element);
            // having is called once for each element, not once for each key, and elements whose
            // key it rejects appear in no group.
            if (having.call(key)) {
                boolean cont = result.containsKey(key);
                if (!cont) {
                    result.put(key, FunList.from(element));
                } else {
                    result.get(key).add(element);
                }
            }
        }
        return result;
    }

    public FunList<E> sortWith(Comparator<E> comparator) {
        // Sorts a copy, so this list keeps its order; Collections.sort is stable, so elements that
        // compare equal keep their relative order.
        FunList<E> copy = new FunList<E>(this);
        Collections.sort(copy, comparator);
        return copy;
    }

    public E head() {
        // Returns null on an empty list instead of throwing as get(0) would.
        return size() > 0 ? get(0) : null;
    }
}
