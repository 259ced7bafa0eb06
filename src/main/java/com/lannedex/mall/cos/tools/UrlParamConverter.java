package com.lannedex.mall.cos.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 参数签名工具类
 */
public class UrlParamConverter {

    private UrlParamConverter() {
    }

    /**
     * "k=v&k2=v2" from the params, values raw (not URL-encoded); an array value gives one pair per
     * element, in order.
     */
    public static String convertToUrlParams(Map<String, Object> params) {
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            Object[] values = value instanceof Object[] ? (Object[]) value : new Object[]{value};
            for (Object v : values) {
                pairs.add(entry.getKey() + "=" + v);
            }
        }
        return String.join("&", pairs);
    }

    /**
     * Lowercase hex MD5 of the UTF-8 text, or null when MD5 is unavailable.
     */
    public static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
