package com.tencent.cos.xml.model;

/** Stand-in for the Tencent COS SDK (not served here): a COS request; the upload stand-in passes null. */
public class CosXmlRequest {
}
