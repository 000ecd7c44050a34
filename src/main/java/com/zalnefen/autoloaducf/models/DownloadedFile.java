/*
 * Name and size of the file a download produced.
 */
package com.zalnefen.autoloaducf.models;

public class DownloadedFile {

    public String filename;
    public double size;
}
