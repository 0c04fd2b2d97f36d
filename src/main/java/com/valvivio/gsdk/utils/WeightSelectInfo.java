/*
 * Pairs a selectable target with its integer weight for WeightSelector.
 */
package com.valvivio.gsdk.utils;

public class WeightSelectInfo<T> {
    public int weight;
    public T target;
}
