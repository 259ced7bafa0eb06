/*
 * Computes the factor that shrinks an image so its longer side fits a maximum, and never enlarges
 * it.
 */
package com.lannedex.mall.cos.webp;

public class WebpScale {
    // 根据最大尺寸限制计算缩放比例
    public static float calculateScaleFactor(int originalWidth, int originalHeight, int maxDimension) {

        // 如果最大尺寸限制不合理（小于等于0），则使用默认的缩放比例1.0f，即不进行缩放
        if (maxDimension <= 0) {
            return 1.0f;
        }

        // 计算图片的最大尺寸（宽度或高度中较大的一个）
        int maxImageDimension = Math.max(originalWidth, originalHeight);
        if (maxImageDimension <= maxDimension) {
            return 1.0f;
        }
        // 计算缩放比例，确保图片不会被放大
        return (float) maxDimension / maxImageDimension;
    }
}
