/*
 * Decodes one image file, shrinks it so its longer side is at most 1080 pixels, and writes it as a
 * WebP file with a random name in the output directory. The work runs as a task submitted to
 * WebpConverterExecutor, and the listener is called from within that task.
 */
package com.lannedex.mall.cos.webp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

public class WebpConverter {

    public interface ConversionListener {
        void onSuccess(String filePath, String filePathResult);
        void onFailure(Exception exception);
    }

    /**
     * Returns without waiting for the conversion. outputDir must already exist, because
     * FileOutputStream does not create missing directories.
     */
    public static void convertToWebp(String filePath, String outputDir, int quality, WebpConverter.ConversionListener listener) {
        // 使用自定义的 WebpConverterExecutor 来提交任务
        WebpConverterExecutor.submitTask(() -> {
            try {
                // 解码图片
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                // decodeFile returns null for a missing or undecodable file; throwing turns that
                // into an onFailure call.
                if (bitmap == null) {
                    throw new Exception("Failed to decode file: " + filePath);
                }
                // 获取原始图片尺寸
                int originalWidth = bitmap.getWidth();
                int originalHeight = bitmap.getHeight();

                // 根据最大尺寸限制计算缩放比例
                int maxDimension = 1080;
                float scaleFactor = WebpScale.calculateScaleFactor(originalWidth, originalHeight, maxDimension);

                // 根据计算出的缩放比例对图片进行等比例缩放（如果需要）
                Bitmap scaledBitmap;
                if (scaleFactor < 1.0f) {
                    // Example: 4000x3000 gives factor 0.27 and becomes 1080x810. Images already
                    // within the limit keep their bitmap and skip the copy.
                    int newWidth = Math.round(originalWidth * scaleFactor);
                    int newHeight = Math.round(originalHeight * scaleFactor);
                    scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                } else {
                    scaledBitmap = bitmap;
                }
                // 生成随机文件名
                String randomFileName = UUID.randomUUID().toString().replace("-", "") + ".webp";
                // The name is 32 hex characters plus .webp, so parallel conversions into the same
                // directory write separate files.
                String outputPath = outputDir + "/" + randomFileName;
                File outputFile = new File(outputPath);

                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                    // 根据API级别选择WEBP格式
                    Bitmap.CompressFormat format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ? Bitmap.CompressFormat.WEBP_LOSSY
                            : Bitmap.CompressFormat.WEBP;

                    // 将Bitmap压缩为WebP格式并保存到文件
                    // 如果没有进行缩放，则使用更高质量
                    if (!scaledBitmap.compress(format, scaleFactor < 1.0f ? quality : 95, fos)) {
                        // compress returns false when encoding fails; throwing here routes that to
                        // the listener's onFailure.
                        throw new Exception("Failed to encode file: " + filePath);
                    }

                    fos.flush(); // 确保所有数据写入磁盘

                    // 释放资源
                    if (scaledBitmap != bitmap) {
                        scaledBitmap.recycle();
                    }
                    bitmap.recycle();
                    if (listener != null) {
                        listener.onSuccess(filePath, outputPath);
                    }
                }
            }
            catch (Exception e) {
                if (listener != null) {
                    WebpConverterExecutor.shutdown();
                    listener.onFailure(e);
                }
            }
        });
    }
}
