/*
 * Picks one target at random, with probability in proportion to its weight.
 */
package com.valvivio.gsdk.utils;

import java.util.ArrayList;
import java.util.Random;

public class WeightSelector<T> {
    public T weightSelect(ArrayList<WeightSelectInfo<T>> selectList) {
        // entries hold cumulative weights, so each covers a section of [1, totalWeight]
        ArrayList<WeightSelectInfo<T>> sectionList = new ArrayList<>();
        int totalWeight = 0;
        for (WeightSelectInfo<T> info : selectList) {
            // An entry with zero or negative weight gets no section and can never be chosen.
            if (info.weight <= 0) {
                continue;
            }
            totalWeight += info.weight;
            WeightSelectInfo<T> newInfo = new WeightSelectInfo<>();
            newInfo.weight = totalWeight;
            newInfo.target = info.target;
            sectionList.add(newInfo);
        }
        if (totalWeight > 0) {
            Random random = new Random();
            // randomInt lies in 1..totalWeight. For weights 2, 0, 3 the sections end at 2 and 5,
            // so 1–2 pick the first target and 3–5 the third.
            int randomInt = random.nextInt(totalWeight) + 1;
            for (WeightSelectInfo<T> info : sectionList) {
                if (info.weight >= randomInt) {
                    return info.target;
                }
            }
        }

        // Reached when the list is empty or every weight is non-positive.
        return null;
    }

}
