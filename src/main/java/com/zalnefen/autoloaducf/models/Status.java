/*
 * Status of a download as a numeric value with a label and description.
 */
package com.zalnefen.autoloaducf.models;

public class Status {

    public int value;
    public String label;
    public String description;

}
