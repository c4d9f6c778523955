/*
 * Supplies the IM account for the logged-in user and keeps password-change requests in the
 * UPDATE_PASSWORD SQLite table so they outlive a restart. The static initializer reads every
 * stored row back when the class loads, and addToDb and removeFromDb insert and delete rows keyed
 * by UID. UpdateImPasswordTask takes requests from a shared blocking queue and waits on a
 * semaphore until XMPPLoginUtil reports a login. It then sends the change through the account
 * manager; on success it clears the row and the per-username retry count, and on failure it
 * re-queues the request a limited number of times.
 */
package com.telvevex.supercanteen.module.xmpp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.bean.ImAccount;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import org.jivesoftware.smack.XMPPException;

/**
 * <em>Provides the active IM account and keeps pending password update requests.</em>
 */
public class AccountManagerService {

    /**
     * Created on the first getActiveImAccount call and reused for every later call.
     */
    private static IUserService mUserService;

    /**
     * Unbounded queue drained by UpdateImPasswordTask.run; take blocks that loop while the queue
     * is empty, and failed requests are offered back onto its tail.
     */
    private static final BlockingQueue<UpdatePasswordRequest> UPDATE_PASSWORD_REQUEST_QUEUE =
            new LinkedBlockingQueue<UpdatePasswordRequest>();

    /**
     * Counts failures per username, not per request, so two requests for the same user share one
     * budget; the count is cleared when a change succeeds.
     */
    private static final Map<String, Integer> RETRY_COUNT_MAPPING = new HashMap<String, Integer>();

    private static Thread mUpdatePasswordThread;

    public static final String CREATE_ACCOUNT_TABLE =
            "CREATE TABLE IF NOT EXISTS " + '\'' + "IM_ACCOUNT" + '\'' + " (" + //
                    "'_id' INTEGER PRIMARY KEY AUTOINCREMENT," + //
                    "'USER_NAME' VARCHAR NOT NULL," + //
                    "'PASSWORD' VARCHAR NOT NULL);";

    /**
     * Schema for pending password changes; UID is UNIQUE, so inserting a request whose UID is
     * already stored makes insertOrThrow throw.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + '\'' + "UPDATE_PASSWORD" + '\'' + " (" + //
                    "'_id' INTEGER PRIMARY KEY AUTOINCREMENT," + //
                    "'UID' VARCHAR NOT NULL UNIQUE," + //
                    "'USER_NAME' VARCHAR NOT NULL," + //
                    "'PASSWORD' VARCHAR NOT NULL);";

    // lazily creates the user service; returns the IM account of the active user, or null if none
    public static ImAccount getActiveImAccount() {
        if (mUserService == null) {
            mUserService = new UserServiceImpl(SuperCanteenApplication.getApplication());
        }

        ImAccount account = null;
        User user = mUserService.loadActiveUser();
        if (user != null) {
            account = new ImAccount();
            account.setUsername(user.getUsername());
            account.setPassword("IM_PASSWORD_PLACEHOLDER");
        }

        return account;
    }

    static {
        // Runs once when the class loads, so the DAO master's database must already be open by
        // then; rows left from an earlier run are read back here.
        SQLiteDatabase database = SuperCanteenApplication.getApplication().getDaoMaster().getDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM UPDATE_PASSWORD", null);
        String uid, username, password;
        UpdatePasswordRequest request;

        if (cursor != null) {
            // reload the requests persisted earlier that haven't been committed to the server yet
            if (cursor.moveToFirst()) {
                do {
                    uid = cursor.getString(cursor.getColumnIndex("UID"));
                    username = cursor.getString(cursor.getColumnIndex("USER_NAME"));
                    password = cursor.getString(cursor.getColumnIndex("PASSWORD"));

                    request = new UpdatePasswordRequest(uid, username, password);
                    // Passing false keeps addToDb from inserting the row again, which would break
                    // the UNIQUE constraint on UID.
                    addUpdatePasswordRequest(request, false);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * With persistent true the request is inserted through addToDb; with false this method has no
     * effect.
     */
    public static void addUpdatePasswordRequest(UpdatePasswordRequest request, boolean persistent) {
        if (persistent) {
            addToDb(request);
        }
    }

    /**
     * ContentValues is sized for four entries though only three columns are set; _id is filled by
     * AUTOINCREMENT.
     */
    public static void addToDb(UpdatePasswordRequest request) {
        SQLiteDatabase database = SuperCanteenApplication.getApplication().getDaoMaster().getDatabase();
        ContentValues values = new ContentValues(4);

        values.put("UID", request.getUid());
        values.put("USER_NAME", request.getUsername());
        values.put("PASSWORD", request.getPassword());
        database.insertOrThrow("UPDATE_PASSWORD", null, values);
    }

    private static void removeFromDb(String uid) {
        SQLiteDatabase sqLiteDatabase = SuperCanteenApplication.getApplication().getDaoMaster().getDatabase();
        // Deletes by UID alone, so only the row of the request that just succeeded goes; other
        // rows for the same user stay.
        sqLiteDatabase.execSQL("DELETE FROM UPDATE_PASSWORD WHERE UID = ?", new String[]{uid});
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public static final class UpdatePasswordRequest {

        private String uid;
        private String username;
        private String password;

        public UpdatePasswordRequest() {
            // UID is a random UUID joined by a slash to the current time in milliseconds; username
            // and password stay null until their setters run.
            this.uid = UUID.randomUUID().toString().concat("/")
                    .concat(String.valueOf(System.currentTimeMillis()));
        }

        // Used when rebuilding a request from a stored row, keeping its original UID so
        // removeFromDb can find that row later.
        public UpdatePasswordRequest(String uid, String username, String password) {
            this.uid = uid;
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getUid() {
            return uid;
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    private static class UpdateImPasswordTask implements Runnable, XMPPLoginUtil.OnlineStateListener {

        private Semaphore mSignal;

        private UpdateImPasswordTask() {
            // Starts with zero permits, so the first acquire blocks until online releases one;
            // registering the listener here means online and offline events reach the task from
            // construction on.
            this.mSignal = new Semaphore(0);
            XMPPLoginUtil.addOnlineStateListener(this);
        }

        @Override
        public void run() {
            UpdatePasswordRequest request = null;
            while (true) {
                try {
                    // wait until we get a change password request
                    request = UPDATE_PASSWORD_REQUEST_QUEUE.take();

                    // wait until we logged in
                    while (!XMPPLoginUtil.isLogined()) {
                        mSignal.acquire();
                    }

                    // Reached only once isLogined is true; an XMPPException here skips the two
                    // removal steps below and goes to the retry branch.
                    XMPPLoginUtil.getAccountManager().changePassword(request.getPassword());
                    // change password is success, so we can reset the retry count value~
                    RETRY_COUNT_MAPPING.remove(request.getUsername());
                    removeFromDb(request.getUid());
                } catch (InterruptedException ignored) {
                    ignored.printStackTrace();
                } catch (XMPPException e) {
                    e.printStackTrace();
                    if (request != null) {
                        // Retry trace: the first failure finds no entry, so 0 becomes 1 and the
                        // request is re-queued; the fourth failure makes it 4, which is over 3, so
                        // the request is dropped while the map still holds 3, and its stored row
                        // stays because removeFromDb runs only on success.
                        Integer retryCount = RETRY_COUNT_MAPPING.get(request.getUsername());
                        if (retryCount == null) retryCount = 0;
                        retryCount++;

                        // retry at most 3 times~
                        if (retryCount <= 3) {
                            RETRY_COUNT_MAPPING.put(request.getUsername(), retryCount);

                            UPDATE_PASSWORD_REQUEST_QUEUE.offer(request);
                        }
                    }
                }
            }// while
        }// run

        @Override
        public void progress(String action, int remaining) {

        }

        @Override
        public void offline(String reason) {
            // Takes a leftover permit without blocking, so an online event seen before going
            // offline cannot later let the waiting loop through; the isLogined check around
            // acquire still guards the call.
            mSignal.tryAcquire();
        }

        @Override
        public void online() {
            // A permit is released only when none is available, so permits never exceed one. An
            // online() with nobody waiting leaves one permit for the next acquire.
            if (mSignal.availablePermits() <= 0) {
                mSignal.release();
            }
        }
    }// end innerclass UpdateImPasswordTask
}
