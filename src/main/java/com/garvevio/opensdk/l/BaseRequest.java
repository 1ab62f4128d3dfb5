/*
 * Runs an HTTP request through one shared static client and, when a failed response came from a
 * connection-level IOException, moves the request to the next entry of the active URL list and
 * sends it again by recursion. Each retry passes along a delay value twice the previous one.
 * Subclasses start the work in executeAsync and take the last response in handleResponse. execute
 * stores the callback and starts sendWithRetry at retry 0. setHttpClient must supply the client
 * first, or getHttpClient throws. URL rotation reads and writes the stored index in SdkUtils and
 * the selection in ApiUrls, which other code also uses.
 */
package com.garvevio.opensdk.l;

import android.net.Uri;

import com.garvevio.opensdk.SdkUtils;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.Code;
import com.garvevio.opensdk.m.ApiUrls;
import com.garvevio.opensdk.m.Logger;
import com.garvevio.opensdk.m.SdkState;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLPeerUnverifiedException;

public abstract class BaseRequest<Response> {

    private static final String EMPTY_STRING = "";

    /**
     * Each pool thread gets a counter suffix starting at 1, so threads are numbered 1, 2, 3 in
     * creation order.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "BossGaRequest.NETWORK_EXECUTOR-thread-" + threadCount.getAndIncrement());
        }
    };

    /**
     * 网络执行的线程池
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 processors the core size is 9 and the maximum is 17. A ThreadPoolExecutor adds
     * threads beyond the core size only once the 128-slot queue is full.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 * 2 + 1;
    /**
     * Shared by every subclass. Because newExecutor enables core-thread timeout, all threads end
     * after one idle second. When 17 threads are busy and the queue is full, the default policy
     * makes execute throw RejectedExecutionException.
     */
    static final ExecutorService NETWORK_EXECUTOR = newExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 1L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(128), threadFactory);

    /**
     * Base for the delay value that execute computes and sendWithRetry doubles on each retry.
     */
    private static long baseDelayMillis = 1000L;
    private static HttpClient httpClient = null;

    /**
     * Throws IllegalStateException as long as setHttpClient has not supplied a client, so no
     * request can start without one.
     */
    private static HttpClient getHttpClient() {
        if (httpClient == null) {
            throw new IllegalStateException("Can't send BossGa HTTPS request before BossGa.createGarveVio()");
        }
        return httpClient;
    }

    public enum HttpMethod {
        GET, POST, PUT, DELETE;

        /**
         * Matching is exact and case-sensitive, so "get" throws IllegalArgumentException. A null
         * string makes the switch throw NullPointerException.
         */
        public static HttpMethod fromString(String method) {
            switch (method) {
                case "GET":
                    return GET;
                case "POST":
                    return POST;
                case "PUT":
                    return PUT;
                case "DELETE":
                    return DELETE;
                default:
                    throw new IllegalArgumentException("Invalid http method: <" + method + ">");
            }
        }

        /**
         * The throw after the switch can be reached only by a constant that has no case here.
         */
        @Override
        public String toString() {
            switch (this) {
                case GET:
                    return "GET";
                case POST:
                    return "POST";
                case PUT:
                    return "PUT";
                case DELETE:
                    return "DELETE";
            }
            throw new IllegalArgumentException("Invalid http method: <" + this + ">");
        }
    }

    public abstract void executeAsync(GarveVioCallback callback);

    /**
     * sendWithRetry calls this once per execute with the last response, whether it succeeded,
     * failed without a retry, or used up its retries.
     */
    protected abstract Response handleResponse(HttpResponse response, GarveVioCallback callback);

    /**
     * Retry cap is the size of the environment's URL list at the moment this request object was
     * built. A channel domain that ApiUrls.selectUrl appends later does not raise it for objects
     * that already exist.
     */
    private int maxRetries;

    GarveVioCallback callback;

    {
        // Instance initializer, so isSandbox is read again for every new request object.
        maxRetries = (SdkState.isSandbox() ? ApiUrls.sandboxUrls : ApiUrls.productionUrls).size();
    }

    public void execute(HttpRequest request, GarveVioCallback callback) {
        this.callback = callback;
        HttpClient httpClient = getHttpClient();
        // The random share lies between 0 and 1000 ms. For example, Math.random() of 0.25 gives
        // 1000 + 250 = 1250, which the first retry doubles to 2500.
        long delayPeriod = baseDelayMillis + (long) (baseDelayMillis * Math.random());
        sendWithRetry(httpClient, request, 0, delayPeriod, callback);
    }

    /**
     * 用一个新的URL去重试请求
     */
    private HttpRequest switchUrl(HttpRequest request) {
        String oldUrl = request.getUrl();
        String host = "https://" + Uri.parse(oldUrl).getHost();
        // Requests whose URL contains the current base URL move to the newly selected currentUrl.
        // All others move to ApiUrls.lastKey.
        boolean isNewApi = oldUrl.contains(ApiUrls.currentUrl);
        Logger.debug("是否是业务的URL：" + isNewApi + "， oldURL= " + oldUrl);
        int currentUrlIndex = SdkUtils.getUrlIndex();

        List<String> urls = SdkState.isSandbox() ? ApiUrls.sandboxUrls : ApiUrls.productionUrls;
        Logger.debug("" + currentUrlIndex + "， URL_SDK = " + urls);

        // Wraps around: with 3 URLs, index 0 becomes 1 and index 2 becomes 0.
        if (currentUrlIndex < urls.size() - 1) {
            currentUrlIndex++;
        } else {
            currentUrlIndex = 0;
        }
        Logger.debug("之后的索引：" + currentUrlIndex);
        SdkUtils.setUrlIndex(currentUrlIndex);
        // selectUrl reads the index just stored, clamps it and sets currentUrl. It must run after
        // setUrlIndex so that newHost reflects the new index.
        ApiUrls.selectUrl();

        String newHost = isNewApi ? ApiUrls.currentUrl : ApiUrls.lastKey;
        String newUrl = oldUrl.replace(host, newHost);
        Logger.debug("重试的域名：", newHost);
        // Changes and returns the same request object, so the next attempt and the caller both see
        // the new URL.
        request.setUrl(newUrl);
        return request;
    }

    /**
     * 获取异步执行任务的线程池
     */
    private static ThreadPoolExecutor newExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                                  TimeUnit unit,
                                                  BlockingQueue<Runnable> workQueue,
                                                  ThreadFactory threadFactory) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        // Core threads also time out, so an idle pool shrinks to zero threads after the one-second
        // keep-alive.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    // Must be called prior to performing any requests.
    public static void setHttpClient(HttpClient httpClient) {
        // Static field, so the new client is used by later requests of every instance.
        BaseRequest.httpClient = httpClient;
    }

    /**
     * Retries count from 0, and recursion stays on the same thread, which re-enters this
     * instance's lock. With 3 URLs, retries 0 to 2 each recurse, so up to 4 attempts are made in
     * total.
     */
    private synchronized void sendWithRetry(HttpClient httpClient, HttpRequest request, int retries,
                                            long delayPeriod, GarveVioCallback callback) {
        HttpResponse httpResponse;
        IOException exception = null;

        try {
            httpResponse = httpClient.execute(request);
        } catch (IOException e) {
            exception = e;
            e.printStackTrace();
            Logger.error("request has IOException", e.toString());
            // Turns the IOException into a synthetic 504 response carrying the exception message,
            // so later steps handle a single response shape.
            httpResponse = new HttpResponse();
            httpResponse.setCode(HttpURLConnection.HTTP_GATEWAY_TIMEOUT);
            httpResponse.setMessage(e.getMessage());
        }

        // A failed HTTP status without an exception never retries, because shouldRetry(null)
        // returns false.
        if (httpResponse.getCode() != Code.SUCCESS_CODE) {
            Logger.debug("Retries count: " + retries);
            if (retries < maxRetries) {
                if (shouldRetry(exception)) {
                    sendWithRetry(httpClient, switchUrl(request), retries + 1, 2 * delayPeriod, callback);
                    return;
                }
            } else {
                // When the retries are used up on a connection failure and the stored index sits
                // on the last URL, the index is reset to the first URL and the selection is
                // refreshed.
                if (shouldRetry(exception)) {
                    int trackBackIndex = (SdkState.isSandbox() ? ApiUrls.sandboxUrls : ApiUrls.productionUrls).size() - 1;
                    if (trackBackIndex == SdkUtils.getUrlIndex()) {
                        SdkUtils.setUrlIndex(0);
                        ApiUrls.selectUrl();
                    }
                }
            }
        }

        handleResponse(httpResponse, callback);
    }

    private boolean shouldRetry(IOException exception) {
        if (exception != null) {
            // Concatenating with "" turns a null message into "null", so the contains checks below
            // cannot throw.
            String exceptionMsg = EMPTY_STRING + exception.getMessage();
            if (exception instanceof SSLPeerUnverifiedException ||
                    exception instanceof ConnectException ||
                    exception instanceof UnknownHostException ||
                    exceptionMsg.contains("failed to connect to ") ||
                    exceptionMsg.contains("connect timed out") ||
                    exceptionMsg.contains(" not verified:\n    certificate:") ||
                    exceptionMsg.contains("Unable to resolve host")) {
                Logger.debug(EMPTY_STRING);
                return true;
            }
        }
        return false;
    }
}
