/*
 * Priority label and numeric value; the static arrays pair each label with the value at the same
 * index.
 */
package com.zalnefen.autoloaducf.models;

public class Priority {

    public static String[] Priority = { "Normal", "Alta" };
    public static int[] PriorityValues = { 1, 2 };

    public String label;
    public int value;

}
