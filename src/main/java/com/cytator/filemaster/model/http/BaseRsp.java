/*
 * Holds a server reply's result code, with its data kept as a raw JSON string.
 */
package com.cytator.filemaster.model.http;

/**
 * A server reply: retCode 0 means success; data is a JSON object carried as a string.
 */
public class BaseRsp {
    public int retCode;
    public String data;
}
