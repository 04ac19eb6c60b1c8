/*
 * Sends queued billing requests on one background thread. enqueue adds a request under the queue
 * lock and wakes run, which takes the next request, waits while the network checker reports
 * offline, picks a base URL through nextIndex and urlFor, and calls execute. execute performs the
 * HTTP exchange, reports progress and results to the NetStatusListener, and hands an HttpResult to
 * the request's own listener. Its return code drives both the per-URL failure state in
 * recordResult and run's retry-or-remove decision. Requests are processed only after start
 * launches the thread.
 */
package app.billing;

import app.gps.HttpConnection;
import app.gps.NetworkChecker;
import app.util.DataUtils;
import app.util.QueryBuilder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

/**
 * Runs one background thread that sends queued requests one at a time. It picks a base URL by the
 * request's URL index and moves to the next URL while one is in its skip window.
 */
public class HttpWorker implements Runnable {
    private final NetStatusListener reporter;
    private final NetworkChecker networkChecker;
    private final int count;
    private final String[] urls;
    /**
     * Counts consecutive interrupted final failures (code 902) for each URL index; a 200 clears
     * the count.
     */
    private final int[] failures;
    /**
     * For each URL index, the time in milliseconds before which nextIndex moves past that URL; 0
     * means the URL is not skipped.
     */
    private final long[] retryAfter;
    /**
     * Shared by enqueue and the worker thread, and also used as the monitor for wait and notify.
     */
    private final RequestQueues queue = new RequestQueues();
    private boolean stopped = false;
    private boolean keepAlive;

    public HttpWorker(
            NetStatusListener reporter, NetworkChecker networkChecker,
            String[] patterns, String host, boolean keepAlive
    ) {
        this.reporter = reporter;
        this.networkChecker = networkChecker;
        this.keepAlive = keepAlive;
        this.count = patterns.length;
        urls = new String[count];
        for (int i = 0; i < urls.length; i++) {
            // Each pattern is formatted with host, so every pattern needs a matching format slot.
            urls[i] = String.format(patterns[i], host);
        }
        failures = new int[count];
        retryAfter = new long[count];
    }

    // Returns 200 on success, 900 to retry, 901 on failure or stop,
    // 902 on failure after an interrupted transfer.
    private int execute(
            BillingRequest request,
            String url,
            boolean canRetry
    ) {
        // canRetry means more attempts remain: a non-200 result then returns 900 without telling any
        // listener, so run can retry.
        ResponseListener listener = request.source;
        // The second progress argument marks the phase in this class: 1 when a send starts, 2
        // while the body downloads, and 0 while run is idle.
        reporter.onProgress(1, 1, 0);
        HttpConnection conn = null;
        DataInputStream is = null;
        byte[] body = null;
        int code = 0;
        String otaInfo = null;
        String statusText = null;
        boolean hasOtaCode = false;
        boolean interrupted = false;
        try {
            conn = HttpConnection.create(-1);
            conn.send(request, url, keepAlive);
            code = conn.statusCode;
            statusText = conn.statusMessage;
            int size = conn.contentLength;
            if (code == 200) {
                otaInfo = conn.getHeader("X-OtaMapInfo");
                if (otaInfo != null) {
                    // the header carries "<code>;<message>" overriding the HTTP status
                    Vector elements = DataUtils.splitToVector(otaInfo, ";");
                    if (elements.size() > 1) {
                        // A non-numeric code falls back to 990, the same value used for
                        // exceptions. Any override other than 200 also clears canRetry, so a
                        // failure declared by the server is reported at once instead of retried.
                        code = DataUtils.parseIntOr((String) elements.elementAt(0), 10, 990);
                        statusText = QueryBuilder.urlDecode((String) elements.elementAt(1));
                        canRetry = canRetry && (code == 200);
                        hasOtaCode = true;
                    }
                }
            }

            if (code == 200) {
                // With a known length, the body is read in chunks of at most 8192 bytes. For size
                // 20000 the reads are 8192, 8192 and 3616 bytes, reporting 40, 81 and 100 percent.
                // Setting stopped ends the loop early, and the method then returns 901.
                if (size > 0) {
                    is = new DataInputStream(conn.openStream());
                    body = new byte[size];
                    int readLen = (size + 0 >= 8192) ? 8192 : size + 0;
                    int readTotal = 0;
                    while (readLen > 0 && !stopped) {
                        is.readFully(body, readTotal, readLen);
                        readTotal += readLen;
                        reporter.onProgress(1, 2,
                                100 * readTotal / size);
                        readLen = (size - readTotal >= 8192) ? 8192 : size
                                - readTotal;
                    }

                } else {
                    // Without a positive length, the stream is read to its end, so progress can
                    // only be reported as a fixed 50.
                    ByteArrayOutputStream bos;
                    bos = new ByteArrayOutputStream();
                    is = new DataInputStream(conn.openStream());
                    final byte buf[] = new byte[8192];
                    while (true) {
                        size = is.read(buf);
                        if (size < 0) {
                            break;
                        }
                        bos.write(buf, 0, size);

                        reporter.onProgress(1, 2, 50);
                    }
                    body = bos.toByteArray();
                    bos.close();
                }
            }

        } catch (InterruptedIOException iioe) {
            // Every exception path sets code 990, which is never 200, so it leads to a retry or a
            // final failure. The prefix in statusText records the kind of exception, and only an
            // interruption sets the flag that can become 902.
            statusText = " (IT) " + DataUtils.nullToEmpty(iioe.getMessage());
            code = 990;
            interrupted = true;
        } catch (IOException ioe) {
            statusText = " (IO) " + DataUtils.nullToEmpty(ioe.getMessage());
            code = 990;
        } catch (SecurityException se) {
            statusText = " (SE) " + DataUtils.nullToEmpty(se.getMessage());
            code = 990;
        } catch (OutOfMemoryError oome) {
            statusText = " (OM) " + DataUtils.nullToEmpty(oome.getMessage());
            code = 990;
        } catch (Exception e) {
            statusText = " (GE) " + DataUtils.nullToEmpty(e.getMessage());
            code = 990;
        } finally {
            // The stream and connection are released on every path, including failures, before any
            // listener is called.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException io) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        // A stop discards the outcome without notifying any listener, even after a completed
        // download.
        if (stopped) {
            return 901;
        }

        if (code == 200) {
            // For a request without payload, a non-empty status other than OK is passed to the
            // reporter; deferred requests never reach the reporter, here or below.
            if (request.payload == null) {
                if (statusText.length() > 0 && statusText.compareTo("OK") != 0) {
                    if (!request.isDeferred()) {
                        reporter.onResult(new NetResult(statusText));
                    }
                }
            }
            listener.onResponse(new HttpResult(request, otaInfo, body));
            return 200;
        }

        // On a final failure the request listener still gets a result, with a null body. 902 is
        // returned only when this last attempt was interrupted, and that is the value recordResult
        // counts.
        if (!canRetry) {
            if (!request.isDeferred()) {
                reporter.onResult(new NetResult(
                        1, request.options, 4, code, null,
                        String.valueOf(code) + " " + statusText, hasOtaCode
                ));
            }
            listener.onResponse(new HttpResult(request, otaInfo, null));
            return interrupted ? 902 : 901;
        }
        return 900;
    }

    /**
     * A negative index yields null, which execute passes on to the connection as the URL.
     */
    private String urlFor(int index) {
        if (index < 0) {
            return null;
        }
        return urls[index];
    }

    /**
     * Only 200 and 902 change URL state; 900 and 901 leave it alone, so an interrupted attempt
     * that can still be retried is never counted. Three 902 results in a row on one URL set its
     * skip time, and each further 902 pushes it 15 minutes ahead again until a 200 clears both
     * arrays.
     */
    private void recordResult(int idx, int code) {
        if (idx < 0) {
            return;
        }
        switch (code) {
            case 200:
                failures[idx] = 0;
                retryAfter[idx] = 0;
                break;
            case 902:
                failures[idx] += 1;
                if (failures[idx] >= 3) {
                    // skip this URL for 15 minutes
                    retryAfter[idx] = System.currentTimeMillis() + 900000L;
                }
                break;
        }
    }

    private int nextIndex(int preferred) {
        if (preferred < 0) {
            return preferred;
        }
        // Steps only one URL ahead, wrapping: with count 3 and a skipped index 2, index 0 is used.
        // A negative preferred index is returned as it is, so urlFor returns null.
        int index = (retryAfter[preferred] > System.currentTimeMillis()) ?
                (preferred + 1) : preferred;
        return index % count;
    }

    public void start() {
        (new Thread(this, "HTTP")).start();
    }

    /**
     * Returns false once stopped; otherwise it adds the request under the lock and wakes the
     * worker if it is waiting.
     */
    public boolean enqueue(BillingRequest request) {
        if (stopped) {
            return false;
        }
        synchronized (queue) {
            queue.add(request);
            queue.notify();
            return true;
        }
    }

    @Override
    public void run() {
        // connected and blink only drive the idle indicator. retryLoops counts 900 results for the
        // current request and reaches execute as retryLoops < 2, which allows at most three
        // attempts.
        boolean connected = true;
        boolean blink = false;
        int retryLoops = 0;
        BillingRequest request = null;
        boolean removeRequest = false;
        boolean clearSticky = false;
        while (!stopped) {
            synchronized (queue) {
                if (stopped) return;

                // Removal is deferred to the next pass so that it happens under the queue lock.
                if (removeRequest) {
                    if (request != null) {
                        queue.remove(request);
                    }
                    if (clearSticky) {
                        queue.clear(true);
                    }
                    removeRequest = clearSticky = false;
                    request = null;
                }

                // The wait is 30000 ms when the queue is empty (an enqueue notify ends it early),
                // none for a newly taken request, and 2000 ms before repeating a request kept
                // after a retry or an offline check.
                int nextDly = 30000;
                if (request == null) {
                    request = queue.next();
                    if (request != null) {
                        nextDly = -1;
                    }
                } else {
                    nextDly = 2000;
                }

                if (nextDly > 0) {
                    // while offline, the indicator toggles on every check
                    reporter.onProgress(1, 0,
                            (!connected && blink) ? 200 : -1);
                    try {
                        queue.wait(nextDly);
                    } catch (InterruptedException ie) {
                    }
                }
            }
            if (request == null) {
                continue;
            }

            // While offline, the request stays current and retryLoops is unchanged, so offline
            // periods never use up attempts; each check toggles blink.
            connected = networkChecker.isOnline();
            if (!connected) {
                blink = !blink;
                continue;
            }

            int index = nextIndex(request.getUrlIndex());
            String httpUrl = urlFor(index);
            // For example, results 900, 900 and then 901 give three attempts about two seconds
            // apart. The third runs with canRetry false, so it reports the failure, and the
            // request is removed on the next pass.
            int httpCode = execute(request, httpUrl, retryLoops < 2);
            recordResult(index, httpCode);

            switch (httpCode) {
                case 200:
                    removeRequest = true;
                    retryLoops = 0;
                    continue;
                case 900:
                    retryLoops += 1;
                    continue;
                default:
                    removeRequest = true;
                    retryLoops = 0;
                    if (httpCode == 901 ||
                            httpCode == 902) {
                        // A failed request of type 20 also makes the next pass call clear(true) on
                        // the queue.
                        if (request.requestType ==
                                20) {
                            clearSticky = true;
                        }
                    }
            }
        }
    }
}
