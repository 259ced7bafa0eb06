/*
 * Converts a list of images to WebP in parallel through WebpConverter and reports the whole batch
 * to one listener once every file has converted.
 */
package com.lannedex.mall.cos.webp;

import com.lannedex.mall.cos.model.WebPResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BatchWebpConverter {

    public interface ConversionListener {
        void onSuccess(List<WebPResult> results);
        void onFailure(Exception exception);
    }
    /**
     * Each file's failure is passed straight to the listener, so onFailure can fire more than
     * once. After any failure onSuccess never fires, because only successes raise the count toward
     * totalFiles. An empty list starts no conversions and calls neither method. Results come in
     * completion order: paths a, b, c may come back as b, a, c.
     */
    public static void batchConvert(List<String> filePaths, String outputDir, int quality, ConversionListener listener) {
        int totalFiles = filePaths.size();
        AtomicInteger completedCount = new AtomicInteger(0);
        final List<WebPResult> resultList = Collections.synchronizedList(new ArrayList<>(filePaths.size()));
        for (String filePath : filePaths) {
            WebpConverter.convertToWebp(filePath, outputDir, quality, new WebpConverter.ConversionListener() {
                @Override
                public void onSuccess(String filePath, String filePathResult) {
                    // Each result is added before the atomic count, so only the thread that counts
                    // the last file sees totalFiles, and by then resultList holds every result.
                    resultList.add(new WebPResult(filePath, filePathResult));
                    if (listener != null && completedCount.incrementAndGet() == totalFiles) {
                        listener.onSuccess(resultList);
                    }
                }

                @Override
                public void onFailure(Exception exception) {
                    if (listener != null) {
                        listener.onFailure(exception);
                    }
                }
            });
        }
    }
}
