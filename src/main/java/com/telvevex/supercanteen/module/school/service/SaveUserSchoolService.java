/*
 * Stores the current school for a user who has none yet, working on the IntentService worker
 * thread. A static semaphore lets only one save run at a time. The HTTP request is posted to a
 * shared handler while the worker blocks on a latch. Errors and timeouts repost the request after
 * a growing delay. Success, or running out of retries, counts the latch down and returns the
 * permit.
 */
package com.telvevex.supercanteen.module.school.service;

import android.app.IntentService;
import android.content.Intent;

import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;
import com.telvevex.supercanteen.module.user.domain.SaveSchoolRequest;
import com.telvevex.supercanteen.module.user.domain.UserDetail;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.SchoolProviderManager;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;

import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

/**
 * 
 * 类功能描述：保存用户所属学校
 * 
 */
public class SaveUserSchoolService extends IntentService
{
    /**
     * Once attempts reaches 10, an error or timeout stops reposting, so a failing save sends at
     * most 11 requests: the first plus 10 retries.
     */
    private static final int MAX_TRY_COUNT = 10;

    /**
     * Static, so all instances share one permit.
     */
    private static Semaphore mSignal = new Semaphore(1);

    private IUserService mUserService = new UserServiceImpl(SuperCanteenApplication.getApplication());
    private CountDownLatch latch = new CountDownLatch(1);
    /**
     * Base delay in seconds, from 5 to 15, since nextInt(11) yields 0 to 10.
     */
    private int randomBase = new Random().nextInt(MAX_TRY_COUNT + 1) + 5;
    private volatile int attempts = 0;

    public SaveUserSchoolService()
    {
        super("SaveUserSchoolService");
    }

    /**
     * @param name
     */
    public SaveUserSchoolService(String name)
    {
        super(name);
    }

    // 重试间隔（秒），随重试次数增加而变长
    private int timeDelay()
    {
        // Counted up before the tier test, so the first retry sees 1. With randomBase 8, attempts
        // 1–7 wait 8 s, attempts 8–13 wait 48 s, and later attempts wait 240 s.
        ++attempts;
        return ((attempts > MAX_TRY_COUNT + 3) ? randomBase * 6 * 5
                        : (attempts > MAX_TRY_COUNT - 3) ? randomBase * 6 : randomBase);
    }

    /**
     * {@inheritDoc}<br/>
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.telvevex.android.intent.action.school.save".equals(action))
            {
                final String userId = intent.getStringExtra("userId");
                // Each intent starts with a fresh latch and retry count.
                latch = new CountDownLatch(1);
                attempts = 0;
                UserDetail detail = mUserService.loadUserDetail(userId);
                // Saves only when there is no user detail, or its school is missing or has ID 0.
                if (detail == null || (detail.getSchool() == null || detail.getSchool().getSchoolId() == 0L))
                {
                    saveUserSchool(userId);
                }
            }
        }
    }

    private void saveUserSchool(final String userId)
    {
        final SchoolInfo school = SchoolProviderManager.getCurrentSchool();
        if (school != null && school.getSchoolId() > 0L)
        {
            // tryAcquire does not block: if another save holds the permit, this intent returns
            // without sending anything.
            if (mSignal.tryAcquire())
            {
                UiUtil.COMMON_HANDLER.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        saveSchoolImpl(userId, school);
                    }
                });
                try
                {
                    // Blocks the worker until a callback counts the latch down, so the
                    // IntentService takes no further intent meanwhile.
                    latch.await();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private void saveSchoolImpl(final String userId, final SchoolInfo school)
    {
        SaveSchoolRequest request = new SaveSchoolRequest();
        request.setUserId(userId);
        request.setSchoolId(school.getSchoolId());
        // Every attempt, retries included, builds a fresh request and handle for the same userId
        // and school.
        AbstractAsyncRequest<?, ?, Void> requestHandle = new AbstractAsyncRequest<Void, Void, Void>(this, request);
        requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<Void>()
        {
            @Override
            public void notifySuccess()
            {
                UserDetail user = mUserService.loadUserDetail(userId);
                if (user != null)
                {
                    user.setSchool(school);
                    mUserService.saveOrUpdateUserDetail(user);
                }
                latch.countDown();
                // Releasing only when no permit is free keeps the count from rising above one.
                if (mSignal.availablePermits() <= 0)
                {
                    mSignal.release();
                }
            }

            @Override
            public void notifyError(int code, String desc)
            {
                // At the limit the save gives up: the worker is freed and the permit returned, and
                // nothing is stored locally.
                if (attempts >= MAX_TRY_COUNT)
                {
                    latch.countDown();
                    if (mSignal.availablePermits() <= 0)
                    {
                        mSignal.release();
                    }
                }
                else
                {
                    // timeDelay runs when this retry is posted, so attempts goes up before the
                    // resend; its seconds are multiplied by 1000 to give milliseconds.
                    UiUtil.COMMON_HANDLER.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            saveSchoolImpl(userId, school);
                        }
                    }, timeDelay() * 1000);
                }
            }

            @Override
            public void notifyTimeout()
            {
                // Timeouts follow the same retry and give-up path as errors.
                if (attempts >= MAX_TRY_COUNT)
                {
                    latch.countDown();
                    if (mSignal.availablePermits() <= 0)
                    {
                        mSignal.release();
                    }
                }
                else
                {
                    UiUtil.COMMON_HANDLER.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            saveSchoolImpl(userId, school);
                        }
                    }, timeDelay() * 1000);
                }
            }
        });
        requestHandle.setParseType(AbstractAsyncRequest.ParseType.NONE);
        request.setRequestHandle(requestHandle);
        request.sendRequest();
    }
}
