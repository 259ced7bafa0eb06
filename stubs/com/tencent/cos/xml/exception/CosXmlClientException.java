package com.tencent.cos.xml.exception;

/** Stand-in for the Tencent COS SDK (not served here): a failure on the client side (credentials, file, connection). */
public class CosXmlClientException extends Exception {

    public CosXmlClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
