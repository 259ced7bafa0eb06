/*
 * Uploads a batch of files to one COS bucket in parallel and blocks the caller until every upload
 * has reported success or failure. all() submits one task per file to a shared cached thread pool.
 * Each task counts down the ready latch, waits on the start latch, then starts an asynchronous
 * TransferManager upload whose listener counts down the done latch. The caller waits until all
 * tasks are ready, releases them together, times the run and waits on done. The listener callbacks
 * all add to one synchronized result list.
 */
package com.lannedex.mall.cos.tools;

import android.util.Log;

import com.lannedex.mall.cos.model.UploadFile;
import com.lannedex.mall.cos.model.UploadResult;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Promise 就绪工具类
 */
public class Promise {

    public static final String TAG = "jsjmall:COS:Promise";
    // 上传任务线程池
    private static ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Static-only class: the constructor throws, so even a reflective call creates no instance.
     */
    private Promise() {
        throw new AssertionError();
    }

    /**
     * Returns one UploadResult per successful upload, in completion order rather than input order.
     * Failed uploads add nothing, so the list can be shorter than uploadFiles. With an empty list
     * all three latches start at zero, both awaits return at once and an empty list comes back.
     * InterruptedException can only come from the caller's own awaits, because the tasks catch
     * their own.
     */
    public static List<UploadResult> all(TransferManager transferManager, List<UploadFile> uploadFiles, String bucket) throws InterruptedException {
        // 创建 List，用于存储上传结果，预分配容量减少扩容开销
        final List<UploadResult> result = Collections.synchronizedList(new ArrayList<>(uploadFiles.size()));
        // 整体任务数量
        int number = uploadFiles.size();
        // 同步暂停开始执行定义
        final CountDownLatch ready = new CountDownLatch(number);
        // 并发上传的开始信号量，用于控制所有上传同时开始
        final CountDownLatch start = new CountDownLatch(1);
        // 同步所有任务完成的确定
        final CountDownLatch done = new CountDownLatch(number);
        for (final UploadFile uploadFile : uploadFiles) {
            // 提交任务到线程池
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // 表示一个任务准备好了
                    ready.countDown();
                    // The task counts down on ready before awaiting start, so the caller's
                    // ready.await() cannot deadlock against it. The pool grows as needed, so every
                    // task gets a thread to count down on, however many files there are.
                    try {
                        // 等待发车，即等待所有任务都准备好了再同时开始执行上传
                        start.await();
                        // 发起异步上传
                        transferManager.upload(bucket, uploadFile.getFileKey(), uploadFile.getFilePath(), null)
                                .setCosXmlResultListener(new CosXmlResultListener() {
                                    @Override
                                    public void onSuccess(CosXmlRequest request, CosXmlResult cosXmlResult) {
                                        COSXMLUploadTask.COSXMLUploadTaskResult uploadResult = (COSXMLUploadTask.COSXMLUploadTaskResult) cosXmlResult;
                                        // The listener receives the generic result, so it is cast
                                        // to the upload task result to reach accessUrl.
                                        result.add(new UploadResult(uploadFile.getFileKey(), uploadResult.accessUrl));
                                        // Counted down only after the add, so once done reaches
                                        // zero the returned list already holds this result.
                                        done.countDown();
                                    }

                                    @Override
                                    public void onFail(CosXmlRequest request, CosXmlClientException exception, CosXmlServiceException serviceException) {
                                        Exception failure = exception != null ? exception : serviceException;
                                        Log.e(TAG, String.valueOf(failure.getMessage()));
                                        // 处理异常
                                        if (exception != null) {
                                            exception.printStackTrace();
                                        } else {
                                            serviceException.printStackTrace();
                                        }
                                        // Failures count down too; otherwise done.await() in all()
                                        // would never return for a batch with a failed file.
                                        done.countDown();
                                    }
                                });
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                        // 如果发生InterruptedException，应该重新设置中断状态
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                        // Counts down for a task that failed before its upload started, such as
                        // one interrupted while waiting on start, so the caller is not left
                        // waiting.
                        done.countDown();
                    }
                }
            });
        }
        // 等待所有线程就绪
        ready.await();
        // 获取开始时间
        long startTime = System.nanoTime();
        // 发车
        start.countDown();
        // 等待所有线程执行完成
        done.await();
        // 打印执行完成时间（毫秒）
        Log.d(TAG, String.format("Promise all done, use time millSecond: %s", (System.nanoTime() - startTime) / 1000000L));
        return result;
    }
}
