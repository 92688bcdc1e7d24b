package com.mimefen.GO2Android;

/**
 * String identifiers for this app's account type and auth token type.
 */
public class MimeFenAccountConstants {
    /**
     * Account type id
     */
    public static final String ACCOUNT_TYPE = "com.mimefen";
    /**
     * Auth token types
     */
    public static final String AUTHTOKEN_TYPE = "com.mimefen.account.auth";
    }
