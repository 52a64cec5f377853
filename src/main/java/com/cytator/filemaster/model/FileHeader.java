/*
 * Carries a file's name and byte size as one serialized object sent before the file's bytes, so
 * the receiver knows what to name the file and how many bytes follow.
 */
package com.cytator.filemaster.model;

import java.io.Serializable;

/**
 * The object written ahead of a file's bytes on a transfer socket: the file's name and its size
 * in bytes.
 */
public class FileHeader implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private long size;

    public FileHeader(String fileName, long fileSize) {
        this.name = fileName;
        this.size = fileSize;
    }

    public String getFileName() {
        return name;
    }

    public long getFileSize() {
        return size;
    }
}
