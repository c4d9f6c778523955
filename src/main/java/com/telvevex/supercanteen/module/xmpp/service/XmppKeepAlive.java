/*
 * Keeps the XMPP session active by sending a blank normal message to the server every two minutes
 * from a single daemon thread. Loading the class registers an online-state listener and starts
 * that thread. The listener and the thread share mSignal: online releases a permit and restarts
 * the thread if needed, offline takes the permit away, and the thread waits for a permit whenever
 * it finds itself logged out.
 */
package com.telvevex.supercanteen.module.xmpp.service;

import com.telvevex.supercanteen.module.xmpp.XMPPLoginUtil;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.jivesoftware.smack.packet.Message;

/**
 * <pre>
 * 用于保持XMPP通道活跃
 * 该类将每隔2分钟发送一条空消息
 * </pre>
 */
public class XmppKeepAlive {

    private static Thread mKeepAliveThread;
    private static final int KEEP_ALIVE_INTERVAL = 1000 * 60 * 2; // 保持在线，每2分钟发送一次
    /**
     * Starts with no permits, so the thread blocks at once if it finds the session logged out
     * before any online event.
     */
    private static Semaphore mSignal = new Semaphore(0);

    private static final XMPPLoginUtil.OnlineStateListener mOnlineStateListener = new XMPPLoginUtil.OnlineStateListener() {

        @Override
        public void progress(String type, int delay) {
        }

        @Override
        public void offline(String reason) {
            // Takes the permit without blocking, so the thread will wait the next time it sees a
            // logged-out state.
            mSignal.tryAcquire();
        }

        @Override
        public void online() {
            // Releases a permit only when no spare permit exists, so permits never pile
            // up across repeated online events.
            if (mSignal.availablePermits() <= 0) {
                mSignal.release();
            }
            startKeepAlive();
        }
    };

    static {
        // 注册监听在线状态
        XMPPLoginUtil.addOnlineStateListener(mOnlineStateListener);
        // 启动保持在线
        startKeepAlive();
    }

    private static void startKeepAlive() {
        // Starts a new thread only when none exists or the previous one has ended, so repeated
        // online events do not multiply threads.
        if (mKeepAliveThread == null || !mKeepAliveThread.isAlive()) {
            mKeepAliveThread = new Thread(new KeepAliveTask(), "KeepAliveTask");
            // Daemon, so it does not keep the JVM from exiting.
            mKeepAliveThread.setDaemon(true);
            mKeepAliveThread.start();
        }
    }

    private static final class KeepAliveTask implements Runnable {

        private final Message mKeepAliveMessage = new Message();

        private KeepAliveTask() {
            mKeepAliveMessage.setBody(" ");
            mKeepAliveMessage.setType(Message.Type.normal);
        }

        @Override
        public void run() {
            // Two minutes is 120,000 ms, or 120,000,000,000 ns.
            final long intervalNanos = TimeUnit.NANOSECONDS.convert(KEEP_ALIVE_INTERVAL, TimeUnit.MILLISECONDS);
            while (true) {
                if (!XMPPLoginUtil.isLogined()) {
                    try {
                        // Blocks until online releases a permit, and consumes that permit.
                        mSignal.acquire();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    this.mKeepAliveMessage.setTo(XMPPLoginUtil.activeConnection().getServiceName());
                    XMPPLoginUtil.activeConnection().sendPacket(mKeepAliveMessage);
                    // Parks after each send; parkNanos can return early, so a gap may be shorter
                    // than two minutes.
                    LockSupport.parkNanos(intervalNanos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
