/*
 * Holds one user row's columns as public fields, filled by AppDataStore.getUserInfo.
 */
package com.cytator.filemaster.model;

/**
 * The stored user row. Fields stay null or 0 when nothing is stored.
 */
public class UserInfo {
    public String uid;
    public String usrName;
    public String token;
    public int invitation_num;
    public int p2pCount;
}
