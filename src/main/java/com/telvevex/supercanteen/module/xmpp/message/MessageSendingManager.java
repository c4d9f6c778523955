/*
 * Queues outgoing messages and sends them on one daemon thread, which waits while there is no
 * connection or login. A static initializer starts the thread and records each newly created Smack
 * connection. sendMessage only enqueues. The dispatcher takes messages in order, sends the raw
 * packet, saves the message, and posts success or failure to the registered listeners on the
 * common UI handler.
 */
package com.telvevex.supercanteen.module.xmpp.message;

import android.content.Intent;

import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.xmpp.XMPPLoginUtil;
import com.telvevex.supercanteen.module.xmpp.bean.MessageInfo;
import com.telvevex.supercanteen.module.xmpp.service.ChatMessageServiceFacade;
import com.telvevex.supercanteen.module.xmpp.service.TelvevexChatService;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;

/**
 * 负责发送消息包，在构建消息包及其组件后，调用sendMessage方法。
 * 	1. 若发送成功将通知messageSendSuccess；
 *  2. 若发送过程中发生异常，将通知messageSendFailure；
 * 
 */
public class MessageSendingManager {
	/**
	 * 维护一个全局的消息发送队列，外部将消息包加入队列，{@link #mDispatchThread}负责轮询
	 * 并将消息投递到消息服务器。
	 */
	private static BlockingQueue<MessageInfo> MESSAGE_QUEUE = new LinkedBlockingQueue<MessageInfo>();
	
	private static Thread mDispatchThread;
	/**
	 * Set from the connection-creation callback, so it always holds the most recently created
	 * connection. The dispatcher thread reads it.
	 */
	private static Connection mConnection;
	
	/**
	 * A copy-on-write set, so listeners can be added or removed while a notification loop
	 * iterates, and adding the same listener twice has no effect.
	 */
	private static Set<MessageSendStatusListener> MESSAGE_SENDING_STATUS_LISTENER = new CopyOnWriteArraySet<MessageSendingManager.MessageSendStatusListener>();
	
	static {
		mDispatchThread = new Thread(new MessageDispatcher(), "MessageSendingManager-Dispatcher");
		mDispatchThread.setDaemon(true);
		mDispatchThread.start();
		
		Connection.addConnectionCreationListener(new ConnectionCreationListener() {
			@Override
			public void connectionCreated(Connection connection) {
				mConnection = connection;
			}
		});
	}
	
	public static interface MessageSendStatusListener {
		void messageSendSuccess(MessageInfo message);
		void messageSendFailure(MessageInfo message);
	}
	
	public static void addMessageSendStatusListener(MessageSendStatusListener l) {
		MESSAGE_SENDING_STATUS_LISTENER.add(l);
	} 
	
	public static void removeMessageSendStatusListener(MessageSendStatusListener l) {
		MESSAGE_SENDING_STATUS_LISTENER.remove(l);
	}
	
	public static void fireMessageSendFailed(final MessageInfo messageInfo) {
		// Posting to the handler runs the callbacks on that handler's thread, not on the
		// dispatcher thread.
		UiUtil.COMMON_HANDLER.post(new Runnable() {
			@Override
			public void run() {
				for (MessageSendStatusListener l : MESSAGE_SENDING_STATUS_LISTENER) {
					l.messageSendFailure(messageInfo);
				}
			}
		});
	}
	
	public static void fireMessageSendSuccess(final MessageInfo messageInfo) {
		UiUtil.COMMON_HANDLER.post(new Runnable() {
			@Override
			public void run() {
				for (MessageSendStatusListener l : MESSAGE_SENDING_STATUS_LISTENER) {
					l.messageSendSuccess(messageInfo);
				}
			}
		});
	}	
	
	/**
	 * 向消息队列投放一个消息包，由队列的调度线程负责发出消息。
	 * 
	 * @param messageInfo
	 * 要发送的消息包
	 */
	public static void sendMessage(MessageInfo messageInfo) {
		// Skips null and any message already waiting in the queue, judged by the queue's contains,
		// so a pending message is not queued twice. If put is interrupted, the message is dropped
		// after the stack trace is printed.
		if (messageInfo != null && !MESSAGE_QUEUE.contains(messageInfo)) {
			try {
				MESSAGE_QUEUE.put(messageInfo);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 消息队列调度器，与连接相关，当连接未建立状态为阻塞状态，连接建立后为可运行状态，连接错误时队列的调度线程
	 * 将被阻塞，连接重新建立后重新进入可执行状态。如此不停的循环监听。
	 *
	 */
	private static final class MessageDispatcher implements Runnable, XMPPLoginUtil.OnlineStateListener {
		/**
		 * 连接状态信号量，1表示连接成功，0表示连接错误。当取到一个MessageInfo对象时，必须判断连接状态，
		 * 若处于未连接状态，则一直阻塞，直到连接可用，执行操作。
		 */
		private Semaphore mOnlineSignal;
		
		private MessageDispatcher() {
			mOnlineSignal = new Semaphore(0);
		}
		
		@Override
		public void progress(String msg, int remainSeconds) {
		}
		
		@Override
		public void online() {
			// Releases only when no permit is free, so permits never exceed one. An online() with
			// nobody waiting leaves one permit for the next acquire.
			if (mOnlineSignal.availablePermits() <= 0) {
				mOnlineSignal.release();
			}
		}

		@Override
		public void offline(String msg) {
			// Takes the permit if one is free, without blocking, so a later acquire waits for the
			// next online().
			mOnlineSignal.tryAcquire();
		}
		
		private void doSend() throws InterruptedException {
			while (true) {
				final MessageInfo messageInfo = MESSAGE_QUEUE.take();

				// Loops because a permit may be left over from an earlier online(). After each
				// acquire, the connection and the login are checked again before sending.
				while ((mConnection == null) || (!XMPPLoginUtil.isLogined())) {
					mOnlineSignal.acquire();
				}

				try {
					mConnection.sendPacket(messageInfo.getRawMessage());
					
					messageInfo.setSendSuccessful(true);
					
					// The message is saved only after sendPacket returns, with its success flag
					// already set.
					ChatMessageServiceFacade.getInstance().saveMessage(messageInfo);
					fireMessageSendSuccess(messageInfo);
				} catch (IllegalStateException e) {
						// Only an IllegalStateException whose message mentions "Not connected to
						// server" marks the message failed and starts TelvevexChatService with the
						// login action. The message is not put back in the queue.
						if(e.getMessage() != null && e.getMessage().contains("Not connected to server")){
							messageInfo.setSendSuccessful(false);
							fireMessageSendFailed(messageInfo);
							
							Intent imIntent = new Intent();
							imIntent.setClass(SuperCanteenApplication.getApplication(), TelvevexChatService.class);
							imIntent.setAction("android.intent.action.login");
							SuperCanteenApplication.getApplication().startService(imIntent);
					}
				}
			}
		}

		@Override
		public void run() {
			// Registers before the first login check, so an online() that comes after that check
			// still releases the permit the thread waits on.
			XMPPLoginUtil.addOnlineStateListener(this);
			
			if (!XMPPLoginUtil.isLogined()) {
				try {
					mOnlineSignal.acquire();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			try {
				// doSend loops forever and only an interrupt ends it; the listener is then removed
				// in finally.
				doSend();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				XMPPLoginUtil.removeOnlineStateListener(this);
			}
		}
	}
}
