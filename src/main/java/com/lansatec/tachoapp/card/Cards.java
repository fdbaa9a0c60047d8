/*
 * Returns, as a string, the smallest positive integer not yet used as a card number. Blank and
 * non-numeric numbers are skipped. For example, 1, 2, 4 gives "3", and an empty collection gives
 * "1".
 */
package com.lansatec.tachoapp.card;

import com.lansatec.tachoapp.model.Card;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class Cards {

    public static String getNextNumber(Collection<Card> cards) {

        Set<Integer> numbers = new TreeSet<>();

        for (Card card : cards) {

            if (!StringUtils.isBlank(card.getNumber())) {
                try {
                    numbers.add(Integer.parseInt(card.getNumber()));
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        int result = 1;

        // The `TreeSet` iterates in ascending order, so the first gap ends the loop. Zero and
        // negative numbers never match `result` and are passed over.
        for (int n : numbers) {

            if (n > result) {
                break;
            } else if (n == result) {
                ++result;
            }
        }

        return "" + result;
    }
}
