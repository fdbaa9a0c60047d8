/*
 * Converts each element of a collection to its toString text in iteration order; a null element
 * makes it throw NullPointerException.
 */
package com.lansatec.tachoapp.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Objects {

    public static List<String> toString(Collection<?> objects) {
        List<String> result = new ArrayList<>();
        for (var o : objects) {
            result.add(o.toString());
        }
        return result;
    }
}
