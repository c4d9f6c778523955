/*
 * Shows the active user's recent conversation entries in a swipe-to-delete list and keeps that
 * list current through message-publisher callbacks. onCreate reads the user's JID and subscribes
 * to the default publish service. onCreateView builds the list once and then reuses the same root
 * view. loadMessageEntries queries the local store in the background, with a single-permit
 * semaphore allowing only one query at a time; onPostExecute merges the results into the adapter,
 * then sets the load-more flag and the time window that the next REFRESH or MORE query uses. Each
 * callback that changes the adapter posts its work to the Handler made in onCreate, or runs it
 * through runOnUiThread.
 */
package com.telvevex.supercanteen.module.xmpp.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.AdapterView;

import com.dk.view.drop.CoverManager;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.RefreshMode;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.PageUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.Util;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.adapter.RecentMsgAdapter;
import com.telvevex.supercanteen.module.xmpp.bean.BaseMessageInfo;
import com.telvevex.supercanteen.module.xmpp.message.MessageType;
import com.telvevex.supercanteen.module.xmpp.service.ChatMessageServiceFacade;
import com.telvevex.supercanteen.module.xmpp.service.IMessagePublishService;
import com.telvevex.supercanteen.widget.CompoundLoadingLayout;
import com.telvevex.supercanteen.widget.listview.XListView;
import com.telvevex.supercanteen.widget.swipemenulistview.SwipeMenu;
import com.telvevex.supercanteen.widget.swipemenulistview.SwipeMenuCreator;
import com.telvevex.supercanteen.widget.swipemenulistview.SwipeMenuItem;
import com.telvevex.supercanteen.widget.swipemenulistview.SwipeMenuListView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

public class RecentMessagesUI extends Fragment implements IMessagePublishService.MessageSubcriber {

    protected static final int MSG_ABOUT_CHATWINDOW = Integer.MAX_VALUE;

    /**
     * Holds the entries and supplies the newest and oldest update times that updateLoadTime copies
     * into the two fields below.
     */
    private RecentMsgAdapter adapter;
    
    /**
     * Newest entry time, used as the bound for REFRESH queries; it is 0 whenever the adapter is
     * empty.
     */
    private long mMostRecentUpdateTime;
    /**
     * Oldest entry time, used as the bound for MORE queries and compared after each MORE load to
     * decide whether load-more stays on.
     */
    private long mLeastRecentUpdateTime;
    
    /**
     * One permit, so at most one load runs; tryAcquire drops a second request, such as onResume
     * arriving while the initial load is still running, instead of queueing it.
     */
    private Semaphore mSignal = new Semaphore(1);
    
    private IUserService mUserService;
    
    private View rootView;

    private Handler mHandler;
    
    /**
     * Read once in onCreate; it is the owner passed to every query and decides which side of an
     * entry is the peer.
     */
    private String mMyJid;
    
    /**
     * Advanced on each MORE load and reset in onDestroy.
     */
    private PageUtil mPageUtil = new PageUtil();
    /**
     * Passed as the page size to every entry query.
     */
    private int mPageSize = 20;
    
    private SwipeMenuListView mListView;
    
    private CompoundLoadingLayout mLoadingLayout;
    
    /**
     * Only onReload does work: it starts a REFRESH load, which the semaphore may drop if a load is
     * already running.
     */
    private final CompoundLoadingLayout.LoadingCallback mLoadingCallback = new CompoundLoadingLayout.LoadingCallback() {
        
        @Override
        public void onReload() {
            loadMessageEntries(RefreshMode.REFRESH);
        }
        @Override
        public void onLoadSucc() {
        }
        
        @Override
        public void onLoadfail() {
        }
        
        @Override
        public void onLoading() {
        }
    };

    /**
     * Kept as fields so loadComplete posts these same instances after its delay, ending the list's
     * pull-refresh indicator or load-more indicator.
     */
    private final Runnable mStopRefreshTask = new Runnable() {
        @Override
        public void run() {
            mListView.stopRefresh();
        }
    };
    private final Runnable mStopLoadMoreTask = new Runnable() {
        @Override
        public void run() {
            mListView.stopLoadMore();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserService = new UserServiceImpl(getActivity());
        mMyJid = mUserService.loadActiveUserJid();
        
        mHandler = new Handler();
        
        // The shared CoverManager singleton is bound to this activity and configured here, before
        // any list view is built.
        CoverManager.getInstance().init(getActivity());
        CoverManager.getInstance().setMaxDragDistance(150);
        CoverManager.getInstance().setExplosionTime(150);

        // Registration makes the publish* methods below reach this fragment; onDestroy removes it.
        IMessagePublishService.AbstractMessagePublishService.getDefaultService().addMessageSubscriber(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and initialised only once per fragment instance, so later calls
        // keep the same adapter, listeners and list contents.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.recent_roster_contact_layout, null);
            initUI(rootView);
        }

        // A reused view may still be attached to the previous container; detaching it first lets
        // the framework add it again without the IllegalStateException a view with a parent would
        // raise.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        
        return rootView;
    }

    private final void initUI(View rootView) {
        
        mLoadingLayout = (CompoundLoadingLayout) rootView.findViewById(R.id.loadinglayout);
        mLoadingLayout.addLoadingCallback(mLoadingCallback);
        
        mLoadingLayout.setEmptyDrawableResource(R.drawable.null_message);
        mLoadingLayout.setEmptyText("所有消息都处理完啦");
        mLoadingLayout.setReloadImageDimension(Util.dpToPx(getResources(), 95), Util.dpToPx(getResources(), 80));
        mLoadingLayout.setEmptyTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // If this method is missing at runtime, the empty-text colour keeps its default and setup
        // continues.
        try {
            mLoadingLayout.setEmptyTextColor(getResources().getColor(R.color.dark_gray_line));
        } catch(NoSuchMethodError e) {
            
        }
        mLoadingLayout.setEmptyTextTopMargin(Util.dpToPx(getResources(), 16));
        
        mListView = (SwipeMenuListView) rootView.findViewById(R.id.recent_contacts);
        // Load-more starts off; the first non-empty result in onPostExecute turns it on.
        mListView.setHasMore(false);
        mListView.setPullRefreshEnable(true);
        mListView.setXListViewListener(new XListView.IXListViewListener() {
            
            @Override
            public void onRefresh() {
                loadMessageEntries(RefreshMode.REFRESH);
            }
            
            @Override
            public void onLoadMore() {
                loadMessageEntries(RefreshMode.MORE);
            }
        });
        adapter = new RecentMsgAdapter(getActivity());
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
                // List positions count header views, so the header count is subtracted to get the
                // adapter index; with one header, position 3 maps to item 2, and a tap on the
                // header is clamped to item 0.
                int itemPos = position - mListView.getHeaderViewsCount();

                if (itemPos < 0)
                    itemPos = 0;
                RecentMsgAdapter.RecentMessageEntry item = adapter.getItem(itemPos);

                // Only chat and group-chat entries open a window; taps on every other type do
                // nothing.
                if (MessageType.CHAT == item.getMessageType() || MessageType.GROUP_CHAT == item.getMessageType()) {

                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    if (MessageType.CHAT == item.getMessageType()) {
                        intent.setClass(getActivity(), ChatUI.class);
                    } else if (MessageType.GROUP_CHAT == item.getMessageType()) {
                        intent.setClass(getActivity(), MucChatUI.class);
                    }
                    
                    String peerJid;
                    String from = item.getFrom();
                    // An entry may be one the user sent or one the user received, so the peer is
                    // whichever side is not mMyJid; from = own JID and to = B gives B.
                    if (mMyJid.equals(from)) {
                        peerJid = item.getTo();
                    } else {
                        peerJid = from;
                    }

                    // The peer and nickname reach the chat screen as extras under these keys.
                    bundle.putString("peerJID", peerJid);
                    bundle.putString("peerNickname", item.getNickname());
                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            }
        });

        mListView.setMenuCreator(new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                
                // Each row gets one action, 75 dp wide with a 20 x 24 dp trash icon; being the
                // only item, it is the one the click listener below handles.
                SwipeMenuItem openItem = new SwipeMenuItem(getActivity().getApplicationContext());
                openItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
                openItem.setWidth(Util.dpToPx(getResources(), 75));

                openItem.setIcon(R.drawable.trash);
                openItem.setIconDimension(Util.dpToPx(getResources(), 20), Util.dpToPx(getResources(), 24));
                menu.addMenuItem(openItem);
            }
        });

        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                
                // Uses the same header offset and clamp as the item-click handler.
                int itemPos = position - mListView.getHeaderViewsCount();
                
                if (itemPos < 0)
                    itemPos = 0;
                RecentMsgAdapter.RecentMessageEntry item = adapter.getItem(itemPos);

                // The entry is deleted from the store before it leaves the adapter; if none
                // remain, the layout gets LOAD_FAIL, the status hideLoading also uses for an empty
                // list.
                ChatMessageServiceFacade.getInstance().deleteMessageEntry(item);
                adapter.removeEntry(item);

                if (adapter.getCount() <= 0) {
                    mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_FAIL);
                }
            }
        });

        mListView.setCloseInterpolator(new BounceInterpolator());

        // The first load happens when the view is built; onResume requests another, which is
        // skipped if this one still holds the permit.
        loadMessageEntries(RefreshMode.REFRESH);
    }

    @Override
    public void onDestroy() {
        
        // Clears the time window and paging along with the subscription so this instance keeps no
        // state for a later load.
        mLeastRecentUpdateTime = 0L;
        mMostRecentUpdateTime = 0L;
        mPageUtil.reinitPageInfo();
        IMessagePublishService.AbstractMessagePublishService.getDefaultService().removeMessageSubscriber(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        loadMessageEntries(RefreshMode.REFRESH);
    }

    /**
     * Copies the adapter's newest and oldest times after a merge, so REFRESH next asks for entries
     * newer than the newest and MORE for entries older than the oldest; with an empty adapter both
     * reset to 0.
     */
    private void updateLoadTime(RefreshMode refreshMode) {
        
        if (adapter.getCount() > 0) {
            
            long tmpMostRecentUpdateTime = adapter.getMostRecentUpdateTime();
            long tmpLeastRecentUpdateTime = adapter.getLeastRecentUpdateTime();
            
            mMostRecentUpdateTime = tmpMostRecentUpdateTime;
            // If the oldest time is unchanged after a MORE load, nothing older was added, so
            // load-more is switched off. For example, if the oldest time is still 1000 after a MORE
            // load, it stays off. A refresh only adds newer entries, so it leaves load-more as is.
            if (RefreshMode.MORE == refreshMode && mLeastRecentUpdateTime == tmpLeastRecentUpdateTime) {
                mListView.setHasMore(false);
            }
            mLeastRecentUpdateTime = tmpLeastRecentUpdateTime;
        } else {
            mMostRecentUpdateTime = 0L;
            mLeastRecentUpdateTime = 0L;
        }
    }
    
    private void hideLoading() {
        
        // An empty adapter gets LOAD_FAIL, the status paired with the empty-message drawable and
        // text set in initUI.
        if (adapter.getCount() <= 0) {
            mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_FAIL);
        } else {
            mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_SUCCESSFUL);
        }
    }
    
    private void loadComplete(RefreshMode mode) {
        
        switch (mode) {
        case REFRESH:
            // The indicator is stopped one second after the load finishes rather than at once;
            // other modes post nothing.
            mHandler.postDelayed(mStopRefreshTask, 1000);
            break;
        case MORE:
            mHandler.postDelayed(mStopLoadMoreTask, 1000);
            break;
        default:
            break;
        }
    }
    
    /**
     * Loads the recent message entries.
     */
    private final void loadMessageEntries(final RefreshMode refreshMode) {

        // On success, onPostExecute returns the permit; if the query throws, the catch block
        // returns it.
        if (mSignal.tryAcquire()) {
            CommonThreadPool.executeAsyncTask(new AsyncTask<Void, Void, List<RecentMsgAdapter.RecentMessageEntry>>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    
                    // The full-screen loading state is shown only for an empty list; otherwise the
                    // list's own refresh or load-more indicator shows progress.
                    if (adapter.getCount() <= 0) {
                        mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOADING);
                    }
                }

                @Override
                protected List<RecentMsgAdapter.RecentMessageEntry> doInBackground(Void... params) {

                    List<RecentMsgAdapter.RecentMessageEntry> items = null;
                    
                    if (RefreshMode.MORE == refreshMode) {
                        // A MORE load advances the page info before querying, with
                        // Integer.MAX_VALUE as the total.
                        mPageUtil.updatePageInfo(mPageUtil.getCurrentPage(), mPageSize, Integer.MAX_VALUE);
                    }
                    
                    try {
                        // REFRESH passes the newest time and 0, while MORE passes 0 and the oldest
                        // time; after loading entries timed 500 to 900, REFRESH queries (900, 0)
                        // and MORE queries (0, 500).
                        items = ChatMessageServiceFacade.getInstance().getLocalMessageEntries(mMyJid, 
                                RefreshMode.REFRESH == refreshMode ? mMostRecentUpdateTime : 0, 
                               RefreshMode.MORE == refreshMode ? mLeastRecentUpdateTime : 0, 1, mPageSize);

                        // The latest buddy entry is loaded separately and appended to the result
                        // when one exists.
                        RecentMsgAdapter.RecentMessageEntry latestBuddyEntry = ChatMessageServiceFacade.getInstance().loadLatestBuddyEntry(
                                mMyJid);
                        if (latestBuddyEntry != null) {
                            if (items == null)
                                items = Arrays.asList(latestBuddyEntry);
                            else
                                items.add(latestBuddyEntry);
                        }
                        
                    } catch (Exception e) {
                        // Returns the permit so later loads are not blocked; the availablePermits
                        // check keeps the count from exceeding one when onPostExecute releases
                        // again.
                        if (mSignal.availablePermits() <= 0)
                            mSignal.release();
                        items = null;
                    }
                    
                    return items;
                }
                
                @Override
                protected void onPostExecute(List<RecentMsgAdapter.RecentMessageEntry> result) {
                    super.onPostExecute(result);
                    
                    // Runs on the UI thread; the check skips a second release when the catch block
                    // already returned the permit.
                    if (mSignal.availablePermits() <= 0)
                        mSignal.release();
                    
                    if (result != null && !result.isEmpty()) {
                        // A null or empty result leaves the adapter as it was.
                        adapter.addRecentMessageEntries(result);
                    }

                    // Any non-empty result turns load-more on, and an empty MORE result turns it
                    // off; updateLoadTime below may turn it off again, so it must run after this.
                    if (result != null && !result.isEmpty()) {
                        mListView.setHasMore(true);;
                    } else if (RefreshMode.MORE == refreshMode) {
                        mListView.setHasMore(false);
                    }
                    
                    // Indicators stop first, then the layout status follows the new count, and
                    // updateLoadTime runs last because it may switch load-more off again.
                    loadComplete(refreshMode);
                    hideLoading();
                    updateLoadTime(refreshMode);
                }
            }, null);
        }
    }

    private void messageReceived(final BaseMessageInfo messageInfo) {

        // Posted to the Handler so the adapter changes on the thread that created it in onCreate.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // The status is set to successful because the adapter will hold at least this
                // entry once addOrUpdateMessageEntry has added it or updated an existing one.
                mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_SUCCESSFUL);
                adapter.addOrUpdateMessageEntry(messageInfo);
            }
        });
    }

    @Override
    public void publishMessageState(String fromJid, String toJid, final boolean read) {

        // The key is typed CHAT, so only the one-to-one entry between these two JIDs has its read
        // state changed.
        final RecentMsgAdapter.CompoundKey key = new RecentMsgAdapter.CompoundKey(fromJid, toJid, MessageType.CHAT);

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                adapter.updateMessageStateForKey(key, read);
            }
        });
    }

    @Override
    public void publishMessageStateByUid(String messageUid, final boolean read) {
        
    }

    @Override
    public void publishMessage(BaseMessageInfo message, int priority) {
        // Every published message takes the same path; priority is not used here.
        messageReceived(message);
    }

    @Override
    public void publishMessageRemoved(String fromJid, String toJid, MessageType messageType) {

        // Unlike the read-state key, this key carries the caller's type, so entries of any type
        // can be removed.
        final RecentMsgAdapter.CompoundKey key = new RecentMsgAdapter.CompoundKey(fromJid, toJid, messageType);

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                adapter.removeEntryByKey(key);
            }
        });
    }

    @Override
    public void publishMessageState(String roomJid, final boolean read) {

        final RecentMsgAdapter.CompoundKey key = new RecentMsgAdapter.CompoundKey("", "", MessageType.GROUP_CHAT);
        key.setRoomJid(roomJid);
    }

    @Override
    public void notifyBuddyApplyCleared() {
        
        mHandler.post(new Runnable() {
            
            @Override
            public void run() {
                
                // All friend-notice entries are removed at once.
                adapter.removeTypeMessages(MessageType.FRIENDS_NOTICE);
            }
        });
    }

    @Override
    public void publishTotalUnReadMessageCount(int count) {
        
    }

    @Override
    public void publishUnreadMessageCount(final MessageType type, String userJid, int unreadCount) {
        
        // Only friend-notice counts are handled, and the count value is not used; the UI work runs
        // only when UiUtil.isContextAvailable accepts the current activity.
        if (MessageType.FRIENDS_NOTICE == type) {
            Activity activity = getActivity();
            if (UiUtil.isContextAvailable(activity)) {
                activity.runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        adapter.markReadMessageEntry(type);
                    }
                });
            }
        }
    }
}
