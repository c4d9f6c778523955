/*
 * Syncs a user's contact roster from the server page by page when it receives the sync_contact
 * intent action. The IntentService worker thread posts the first load to the main looper and then
 * blocks on mLatch, so handling an intent lasts until paging ends or the retries are used up. Each
 * load takes a per-user semaphore tag, requests one page of ten, saves the rosters, and schedules
 * the next page two seconds later while shouldLoadMore holds. Errors and timeouts schedule the
 * same page again after a growing random delay, up to MAX_TRY_COUNT attempts.
 */
package com.telvevex.supercanteen.module.xmpp.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.utils.PageUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.module.xmpp.bean.LoadRostersRequest;
import com.telvevex.supercanteen.module.xmpp.bean.SimpleRoster;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

public class SyncContactService extends IntentService {

    /**
     * Counted down once, when paging finishes or the retries run out; that releases the blocked
     * onHandleIntent.
     */
    private CountDownLatch mLatch = new CountDownLatch(1);
    private PageUtil mPageUtil = new PageUtil();
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private String mLock;
    /**
     * Retry count shared by the error and timeout paths; it is written on the main looper and
     * reset on the worker thread for each intent, hence volatile.
     */
    private volatile int attempts = 0;
    /**
     * Base delay in seconds, fixed for each service instance, somewhere from 5 to 15.
     */
    private int randomBase = new Random().nextInt(11) + 5;
    private static final int MAX_TRY_COUNT = 10;
    private static final String LOCK_PREFIX = "SyncContactService.";

    public SyncContactService() {
        super("SyncContactService");
    }

    public SyncContactService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.telvevex.android.intent.action.sync_contact".equals(intent.getAction())) {
            return;
        }
        final String userId = intent.getStringExtra("userId");
        // The lock tag is per user, e.g. SyncContactService.42, so SemaphoreUtil refuses a second
        // concurrent load for the same user.
        this.mLock = LOCK_PREFIX.concat(userId);
        // Each intent starts with a fresh latch, page state and retry count.
        this.mLatch = new CountDownLatch(1);
        this.mPageUtil = new PageUtil();
        this.attempts = 0;
        // Requests are started from the main looper, not from this worker thread; the worker only
        // waits.
        this.mHandler.post(new Runnable() {

            @Override
            public void run() {
                loadRemoteRosters(userId);
            }
        });
        try {
            // An interrupt ends the wait early, and the intent returns while posted loads may
            // still run.
            this.mLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private int timeDelay() {
        attempts = attempts + 1;
        // The delay in seconds grows with attempts: with randomBase at 8, attempts 1 through 7
        // give 8 seconds and attempts 8 through 10 give 48 seconds.
        return attempts > 13 ? randomBase * 6 * 5 : attempts > 7 ? randomBase * 6 : randomBase;
    }

    private boolean shouldLoadMore() {
        // Continues while a total page count is known and the current page has not passed it, e.g.
        // with 3 total pages, current page 3 still loads and current page 4 stops.
        return mPageUtil.getCurrentTotalPages() > 0
                && mPageUtil.getCurrentTotalPages() >= mPageUtil.getCurrentPage();
    }

    /**
     * 分页加载联系人列表，失败或超时后延迟重试
     *
     * @param userId
     */
    private void loadRemoteRosters(final String userId) {
        // When the tag is already held, the call returns without sending a request.
        if (!SemaphoreUtil.tryLockForTag(this.mLock)) {
            return;
        }
        LoadRostersRequest request = new LoadRostersRequest();
        request.setUserId(userId);
        AbstractAsyncRequest<?, ?, SimpleRoster> requestHandle = new AbstractAsyncRequest<>(this, request);
        requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<SimpleRoster>() {

            @Override
            public void notifyObjectList(int page, int pageSize, int totalPages, List<SimpleRoster> rosterlist) {
                this.notifyObjectList(0, page, pageSize, totalPages, rosterlist);
            }

            @Override
            public void notifyObjectList(int code, int page, int pageSize, int totalPages, List<SimpleRoster> rosterlist) {
                mPageUtil.updatePageInfo(page, pageSize, totalPages);
                // Releases the tag before scheduling, so the next page's load can take it again.
                SemaphoreUtil.releaseIfNecessaryForTag(mLock);
                RosterManager2.asyncSaveRosters(rosterlist);
                if (shouldLoadMore()) {
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            loadRemoteRosters(userId);
                        }
                    }, 2000);
                } else {
                    mLatch.countDown();
                }
            }

            @Override
            public void notifyError(int code, String desc) {
                SemaphoreUtil.releaseIfNecessaryForTag(mLock);
                // attempts is compared before timeDelay increments it, so up to MAX_TRY_COUNT
                // retries are scheduled, after which the latch ends the intent. No page info is
                // updated here, so the retry asks for the same page.
                if (attempts < MAX_TRY_COUNT) {
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            loadRemoteRosters(userId);
                        }
                    }, timeDelay() * 1000);
                } else {
                    mLatch.countDown();
                }
            }

            @Override
            public void notifyTimeout() {
                SemaphoreUtil.releaseIfNecessaryForTag(mLock);
                // Same retry budget and delay schedule as notifyError, drawing on the one shared
                // attempts counter.
                if (attempts < MAX_TRY_COUNT) {
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            loadRemoteRosters(userId);
                        }
                    }, timeDelay() * 1000);
                } else {
                    mLatch.countDown();
                }
            }
        });
        request.setRequestHandle(requestHandle);
        request.setPageSize(10);
        // Asks for whichever page PageUtil currently holds; the fresh PageUtil made for each
        // intent decides the first page.
        request.setCurrentPage(mPageUtil.getCurrentPage());
        requestHandle.setParseType(AbstractAsyncRequest.ParseType.COLLECTION);
        request.sendRequest();
    }
}
