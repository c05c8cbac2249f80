/*
 * Static helpers: tuple holders, argument checks that throw unchecked exceptions, joins that drop
 * null and empty parts, quick map and set builders, random ids, money conversion and rounding, and
 * query-string parsing. The class holds no state, so calls may come in any order.
 */
package com.belvaren.monetize.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Utils {

    /**
     * Mutable pair with public fields; toString prints both as a list, so (1, "a") shows as [1,
     * a].
     */
    public static class Tuple2<A,B> {
        public A first;
        public B second;

        public Tuple2(A first, B second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public String toString() {
            return Arrays.asList(first, second).toString();
        }
    }

    public static class Tuple3<A,B,C> {
        public A first;
        public B second;
        public C third;

        public Tuple3(A first, B second, C third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
        @Override
        public String toString() {
            return Arrays.asList(first, second, third).toString();
        }
    }

    public static void require(boolean condition) {
        if (!condition)
            throw new RuntimeException();
    }
    public static void require(boolean condition, String message) {
        if (!condition)
            if (message != null)
                throw new RuntimeException(message);
            else
                throw new RuntimeException();
    }

    /**
     * A bare null literal binds to the varargs array itself, so vals is null and nothing is
     * thrown; a null passed in an Object variable is wrapped in a one-element array and does
     * throw.
     */
    public static void requireNotNull(Object ...vals) {
        if (vals != null) {
            for (Object val:vals)
                if (val == null)
                    throw new NullPointerException();
        }
    }

    /**
     * Answers false at the first null; no arguments or a null array answer true.
     */
    public static boolean notNull(Object ...vals) {
        if (vals != null) {
            for (Object val:vals)
                if (val == null)
                    return false;
        }
        return true;
    }

    public static void requireNotNullObject(Object object) {
            if (object == null)
                throw new NullPointerException();
    }

    public static void requireNotNullObject(Object object, String message) {
                if (object == null)
                 throw new NullPointerException(message);
        }

    /**
     * readLine drops line breaks, so lines are joined with nothing between them. An IOException, a
     * missing file for one, is printed and the text read so far is returned, empty if the open
     * itself failed.
     */
    public static String readJsonFromAssets(Context context, String fileName) {
        StringBuilder fileContents = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName, AssetManager.ACCESS_UNKNOWN)))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                fileContents.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileContents.toString();
    }

    public static<T> T getOptObject(T val, T def) {
        return val == null ? def : val;
    }

    /**
     * join(",", "a", null, "", "b") gives "a,b": null and empty parts are skipped and the
     * separator goes only between kept parts; none kept gives "".
     */
    public static String join(String by, String ...vals) {
        StringBuilder sb = new StringBuilder();
        List<String> notEmptyStrs = new ArrayList<>();

        for (String str : vals) {
            if ((str != null) && (str.length() != 0))
                notEmptyStrs.add(str);
        }

        int len = notEmptyStrs.size();

        for (int i = 0; i < len; i++) {
            sb.append(notEmptyStrs.get(i));

            if (i != len - 1)
                sb.append(by);
        }
        return sb.toString();
    }

    /**
     * Same rule applied to each value's toString, so an object printing as empty is dropped too.
     */
    public static String join(String by, Object ...vals) {
        StringBuilder sb = new StringBuilder();
        List<String> notEmptyStrs = new ArrayList<>();

        for (Object obj: vals) {
            if ((obj != null) && (obj.toString().length() != 0))
                notEmptyStrs.add(obj.toString());
        }

        int len = notEmptyStrs.size();

        for (int i = 0; i < len; i++) {
            sb.append(notEmptyStrs.get(i));

            if (i != len - 1)
                sb.append(by);
        }
        return sb.toString();
    }

    public static String join(String by, List<String> list) {
        int len = list.size();
        String[] ss = new String[len];
        for (int i = 0; i < len; i++)
            ss[i] = list.get(i);
        return join(by, ss);
    }

    @SuppressWarnings({"unused", "unchecked"})
    public static <K, V> HashMap<K, V> hashOf(Object ...keysAndValues) {
        // Arguments alternate key, value; an odd count or a null array throws "Bad args", and a
        // repeated key keeps its last value. The casts are unchecked, so a wrong type fails only
        // where an entry is later used.
        if ((keysAndValues != null) && (keysAndValues.length % 2 == 0)) {
            HashMap<K, V> vals = new HashMap<>();
            int len = keysAndValues.length;
            for (int i = 0; i != len; i += 2)
                vals.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
            return vals;

        }  throw new RuntimeException("Bad args");
    }

    @SuppressWarnings("unchecked")
    @SafeVarargs
    public static <T> Set<T> setOf(T ...vals) {
        Set<T> s = new HashSet<>();
        for (T t : vals)
            s.add(t);
        return s;
    }

    /**
     * The UUID text's hash loses its minus sign by text replacement, so -12345 becomes 12345.
     */
    public static int generateUniqueId() {
        UUID idOne = UUID.randomUUID();
        String str = "" + idOne;
        int uid = str.hashCode();
        String filterStr = "" + uid;
        str = filterStr.replaceAll("-", "");
        return Integer.parseInt(str);
    }

    public static String generateTransactionId() {
        return UUID.randomUUID().toString();
    }

    public static double centsToRubles(double centsValue) {
        return centsValue / 100;
    }


    /**
     * 1.236 scales to 123.6, rounds to 124 and scales back to 1.24.
     */
    public static Double roundDoubleToHundreds(double dbl) {
        return Math.round(dbl * 100.0) / 100.0;
    }

    /**
     * "a=1&b=x%20y&c&d=1=2&e=" yields a=1 and b=x y: a part is kept only when splitting on = gives
     * exactly two pieces, and split drops the trailing empty piece of e=. Only values are decoded;
     * a repeated key keeps its last value, and null gives an empty map.
     */
    public static Map<String, String> parseQueryParams(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            String[] array = query.split("&");
            for (String s : array)
            {
                String[] tmp = s.split("=");
                if (tmp.length == 2) {
                    params.put(tmp[0], Uri.decode(tmp[1]));
                }
            }
        }
        return params;
    }
}
