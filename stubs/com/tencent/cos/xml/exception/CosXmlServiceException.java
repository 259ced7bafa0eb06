package com.tencent.cos.xml.exception;

/** Stand-in for the Tencent COS SDK (not served here): COS refused the request. */
public class CosXmlServiceException extends Exception {

    public CosXmlServiceException(String message) {
        super(message);
    }
}
