package com.tencent.cos.xml.model;

/** Stand-in for the Tencent COS SDK (not served here): the result of a COS request. */
public class CosXmlResult {
}
