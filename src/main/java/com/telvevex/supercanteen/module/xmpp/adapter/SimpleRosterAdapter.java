/*
 * Backs a roster list that groups contacts under the uppercase first letter of their pinyin, with
 * "#" for contacts whose pinyin is not yet known. Letter groups come first and "#" comes last.
 * RosterManager entries are wrapped and offered to a priority queue. Each notifyDataSetChanged
 * drains that queue into mRosterListInner, re-sorts it and records where each category starts for
 * jumpToCategory. Binding looks up a SimpleVCard in memory, then in local storage, and otherwise
 * asks for it remotely. Vcards with nicknames go to a daemon thread that resolves pinyin and posts
 * the result to mHandler, followed by a delayed refresh that re-sorts the list. getItem also
 * queues each bare jid once for vcard sync, and VCardHelper notices evict cached vcards.
 */
package com.telvevex.supercanteen.module.xmpp.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.common.ui.adapter.GenericArrayAdapter;
import com.telvevex.supercanteen.common.utils.ImageUtil;
import com.telvevex.supercanteen.common.utils.PinyinUtils;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.xmpp.bean.SimpleVCard;
import com.telvevex.supercanteen.module.xmpp.service.RosterManager;
import com.telvevex.supercanteen.module.xmpp.service.SimpleVCardServiceFacade;
import com.telvevex.supercanteen.module.xmpp.vcard.VCardHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.collections.ReferenceMap;
import org.jivesoftware.smackx.packet.VCard;

/**
 * 好友列表
 */
public class SimpleRosterAdapter extends GenericArrayAdapter<SimpleRosterAdapter.RosterEntryWrapper> implements
        VCardHelper.NotifyVCardListener {
    /**
     * At most one live instance, started by startResolvePinyinTask and interrupted by destroy().
     */
    private Thread mResolvePinyinThread;
    /**
     * 头像View中保存用户名的tag key
     */
    private static final int TAG_USERNAME = (1 << 29) - 1;
    /**
     * Loaded once from application resources when the class loads, and shared by every instance.
     */
    private static Drawable mDefaultAvatar = SuperCanteenApplication.getApplication()
            .getResources().getDrawable(R.drawable.avatar_default);
    /**
     * 依据拼音排序的优先级队列
     */
    private PriorityQueue<RosterEntryWrapper> mRosterList;
    /**
     * The sorted rows the list shows. Pinyin updates change these wrappers in place through
     * mRosterEntryMapping.
     */
    private List<RosterEntryWrapper> mRosterListInner;
    /**
     * Maps bare jid to its latest wrapper; initRosterList replaces entries for the same jid.
     */
    private Map<String, RosterEntryWrapper> mRosterEntryMapping;
    /**
     * 昵称到拼音的缓存
     */
    private Map<String, String> mPingyingCache = new ReferenceMap<String, String>(ReferenceMap.HARD,
            ReferenceMap.HARD);
    /**
     * 记录某jid对应的所有的昵称
     */
    private Map<String, List<String>> mJidNicknameMappings = new HashMap<String, List<String>>();
    /**
     * 按拼音分类，用于实现分类导航
     */
    private HashMap<String, Integer> mCategoryLocationMap = new HashMap<String, Integer>(32);
    /**
     * 记录已提交VCard同步的jid，避免重复同步
     */
    private final Map<String, Boolean> mVCardUpdateMapping = new HashMap<String, Boolean>();
    /**
     * 按拼音分类排序，"#"分类排在最后
     */
    private static Comparator<RosterEntryWrapper> KEY_COMPARATOR = new Comparator<RosterEntryWrapper>() {
        @Override
        public int compare(RosterEntryWrapper lhs, RosterEntryWrapper rhs) {
            int result = 0;
            if (lhs.getCategory().equals("#")) {
                if (!rhs.getCategory().equals("#")) {
                    result = 1;
                }
            } else if (rhs.getCategory().equals("#")) {
                if (!lhs.getCategory().equals("#")) {
                    result = -1;
                }
            } else {
                result = lhs.getCategory().compareTo(rhs.getCategory());
            }
            return result;
        }
    };
    /**
     * A null wrapper sorts before a non-null one, and two nulls compare equal.
     */
    private static Comparator<Object> CATEGORY_COMPARATOR = new Comparator<Object>() {
        @Override
        public int compare(Object lhs, Object rhs) {
            int result = -1;
            RosterEntryWrapper lhsWrapper = (RosterEntryWrapper) lhs;
            RosterEntryWrapper rhsWrapper = (RosterEntryWrapper) rhs;
            if (lhsWrapper != null || rhsWrapper == null) {
                if (lhsWrapper != null && rhsWrapper == null) {
                    result = 1;
                } else if (lhsWrapper == null && rhsWrapper == null) {
                    result = 0;
                } else if (lhsWrapper.getCategory().equals("#")) {
                    result = !rhs.equals("#") ? 1 : 0;
                } else if (rhsWrapper.getCategory().equals("#")) {
                    if (lhs.equals("#")) {
                        result = 0;
                    }
                } else {
                    // Two non-null wrappers outside "#" are ordered by their category letters.
                    result = lhsWrapper.getCategory().compareTo(rhsWrapper.getCategory());
                }
            }
            return result;
        }
    };
    /**
     * New vcards are dropped while 1000 vcards are waiting to be resolved; they are queued again on a later bind.
     */
    private ArrayBlockingQueue<SimpleVCard> mResolvePinyinCache = new ArrayBlockingQueue<SimpleVCard>(1000);
    /**
     * Keys are held strongly and vcards softly, so a vcard may be reclaimed; bindView then reads
     * local storage again.
     */
    private Map<String, SimpleVCard> mUserBinding = new ReferenceMap<String, SimpleVCard>(ReferenceMap.HARD,
            ReferenceMap.SOFT);
    /**
     * Built by reflection with all six constructor arguments null; if any reflective step fails,
     * it stays null and the error is only printed.
     */
    private RosterEntry mCompareEntry;
    /**
     * new Handler() binds to the constructing thread's Looper, so the adapter must be created on
     * such a thread. Pinyin results and refreshes run there.
     */
    private Handler mHandler;
    private SimpleVCardServiceFacade mSimpleVCardResolver;
    
    public SimpleRosterAdapter(Context context, ListView list, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        mListView = list;
        init(context);
    }
    
    public SimpleRosterAdapter(Context context, ListView list, int resource) {
        super(context, resource);
        mListView = list;
        init(context);
    }
    
    /**
     * 创建用于比较的实例
     */
    private void initCompareRosterEntry() {
        try {
            Constructor<RosterEntry> declaredConstructor = RosterEntry.class.getDeclaredConstructor(String.class,
                    String.class, RosterPacket.ItemType.class, RosterPacket.ItemStatus.class, Roster.class,
                    Connection.class);
            declaredConstructor.setAccessible(true);
            mCompareEntry = declaredConstructor.newInstance(new Object[6]);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }
    
    private void resolvePingying(SimpleVCard vcard) {
        try {
            // A zero timeout makes the call return at once. InterruptedException arises only if
            // the calling thread is already interrupted.
            mResolvePinyinCache.offer(vcard, 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    private void startResolvePinyinTask() {
        // A new thread is started only when none exists or the last one has ended.
        if (mResolvePinyinThread == null || !mResolvePinyinThread.isAlive()) {
            mResolvePinyinThread = new Thread(new ResolvePingyingTask(), "Resolve-pinyin-task");
            // As a daemon it does not keep the process alive.
            mResolvePinyinThread.setDaemon(true);
            mResolvePinyinThread.start();
        }
    }
    
    /**
     * 后台线程，完成拼音解析
     */
    private class ResolvePingyingTask implements Runnable {
        
        @Override
        public void run() {
            // 100 ms expressed in nanoseconds (100,000,000). The pause after each vcard limits the
            // thread to about ten vcards a second.
            long wait = TimeUnit.NANOSECONDS.convert(100, TimeUnit.MILLISECONDS);
            SimpleVCard vcard;
            while (true) {
                try {
                    // Blocks until a vcard arrives. An interrupt from destroy() ends the loop
                    // here, even if it lands during parkNanos, because parkNanos keeps the
                    // interrupt flag set.
                    vcard = mResolvePinyinCache.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
                String nickname = "";
                if (vcard != null) {
                    nickname = vcard.getNickname();
                }
                if (vcard == null || TextUtils.isEmpty(nickname)) {
                    continue;
                }
                
                // Only the first character of the nickname is resolved. The wrapper's pinyin is
                // written on the handler's thread, and the UI sees it after the delayed refresh.
                String pinyin = PinyinUtils.resolvePinyin(nickname.charAt(0));
                if (!TextUtils.isEmpty(pinyin)) {
                    final String jabberId = vcard.getJabberId();
                    final String nicknameKey = vcard.getNickname();
                    final String resolvedPinyin = pinyin;
                    // The wrapper map and the cache are touched only on mHandler's thread, never
                    // on this background thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            RosterEntryWrapper rosterEntryWrapper = mRosterEntryMapping.get(jabberId);
                            if (rosterEntryWrapper != null) {
                                rosterEntryWrapper.mPinyin = resolvedPinyin;
                            }
                            mPingyingCache.put(nicknameKey, resolvedPinyin.toUpperCase());
                        }
                    });
                    // Unlike the other refresh sites, pending refreshes are not removed first, so
                    // each resolved vcard queues its own refresh.
                    mHandler.postDelayed(mRefreshTask, 1000);
                }
                LockSupport.parkNanos(wait);
            }
        }
        
    }
    
    private void init(Context context) {
        // Created before the thread starts, since the thread posts to it.
        mHandler = new Handler();
        mSimpleVCardResolver = new SimpleVCardServiceFacade(context);
        mSimpleVCardResolver.setSimpleVCardCallback(mCallback);
        mRosterList = new PriorityQueue<SimpleRosterAdapter.RosterEntryWrapper>(10, KEY_COMPARATOR);
        mRosterListInner = new ArrayList<SimpleRosterAdapter.RosterEntryWrapper>();
        mRosterEntryMapping = new HashMap<String, RosterEntryWrapper>(16);
        VCardHelper.addVCardListener(this);
        // Setup order: the vcard callback and listener are in place first, then the thread starts,
        // then the rows are built. Rows must exist before the first getCount.
        initCompareRosterEntry();
        startResolvePinyinTask();
        initRosterList();
        initInnerList();
        
    }
    
    public void destroy() {
        if (mResolvePinyinThread != null) {
            // Ends the pinyin loop; vcards still waiting in the queue are left there.
            mResolvePinyinThread.interrupt();
            mResolvePinyinThread = null;
        }
        VCardHelper.removeVCardListener(this);
    }
    
    /**
     * Rebuilds wrappers for every entry RosterManager reports now, not only changed ones.
     */
    private void initRosterList() {
        Collection<RosterEntry> rosterEntries = RosterManager.getRosterEntries();
        if (rosterEntries != null) {
            for (RosterEntry entry : rosterEntries) {
                // Each call creates fresh wrappers and carries over any pinyin already resolved
                // for the same jid.
                RosterEntryWrapper rosterEntryWrapper = new RosterEntryWrapper(entry);
                RosterEntryWrapper previousWrapper = mRosterEntryMapping.get(rosterEntryWrapper.getJabberId());
                if (previousWrapper != null) {
                    rosterEntryWrapper.mPinyin = previousWrapper.mPinyin;
                }
                mRosterList.offer(rosterEntryWrapper);
                mRosterEntryMapping.put(rosterEntryWrapper.getJabberId(), rosterEntryWrapper);
            }
        }
    }
    
    /**
     * 当添加联系人时，调用该方法
     * 
     * @param addresses
     */
    public void addRosterEntries(Collection<String> addresses) {
        // The addresses are ignored: the whole roster is reloaded. The remove-then-post pair
        // collapses several calls into one refresh one second after the last.
        initRosterList();
        initInnerList();
        mHandler.removeCallbacks(mRefreshTask);
        mHandler.postDelayed(mRefreshTask, 1000);
    }
    
    /**
     * 删除好友
     * 
     * @param addresses
     */
    public void removeRosterEntries(Collection<String> addresses) {
        // Same full reload as addRosterEntries, so a removed contact disappears because
        // RosterManager no longer reports it.
        initRosterList();
        initInnerList();
        mHandler.removeCallbacks(mRefreshTask);
        mHandler.postDelayed(mRefreshTask, 1000);
    }
    
    private final Runnable mRefreshTask = new Runnable() {
        
        @Override
        public void run() {
            // Goes through the override below, so each refresh also re-sorts and re-indexes the
            // rows.
            notifyDataSetChanged();
        }
    };
    
    private final View.OnClickListener mAvatarClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // The tag holds the jid's local part, set in bindView.
            String username = (String) v.getTag(TAG_USERNAME);
            UiUtil.launchUserInfoSettingPage(v.getContext(), null, username);
        }
    };
    
    @Override
    public void notifyVCard(VCard remoteVCard) {
        // 清除缓存，下次优先读取本地vcard信息
        mUserBinding.remove(remoteVCard.getJabberId());
        mUserBinding.remove(StringUtils.parseBareAddress(remoteVCard.getJabberId()));
        mHandler.removeCallbacks(mRefreshTask);
        mHandler.postDelayed(mRefreshTask, 3000);
    }
    
    @Override
    public int getCount() {
        return mRosterListInner != null ? mRosterListInner.size() : 0;
    }
    
    @Override
    public void notifyDataSetChanged() {
        // Re-sorting before every redraw lets newly resolved pinyin move rows into their letter
        // group.
        initInnerList();
        super.notifyDataSetChanged();
    }
    
    private void initInnerList() {
        // The rows are replaced only when the queue holds new wrappers; otherwise the existing
        // rows are re-sorted in place.
        if (!mRosterList.isEmpty()) {
            mRosterListInner.clear();
        }
        while (!mRosterList.isEmpty()) {
            mRosterListInner.add(mRosterList.poll());
        }
        Collections.sort(mRosterListInner, KEY_COMPARATOR);
        // Positions of the sorted list, so a jump reaches rows not drawn since the sort.
        mCategoryLocationMap.clear();
        // Walking backwards leaves each category mapped to its smallest index. For example,
        // categories A, A, B, # give A→0, B→2 and #→3.
        for (int i = mRosterListInner.size() - 1; i >= 0; i--) {
            mCategoryLocationMap.put(mRosterListInner.get(i).getCategory(), i);
        }
    }
    
    @Override
    public RosterEntryWrapper getItem(int position) {
        // Fetching a row has a side effect: the first fetch of each bare jid queues a vcard sync.
        // bindView's look at the previous row counts as a fetch too.
        RosterEntryWrapper entryWrapper = mRosterListInner.get(position);
        RosterEntry entry = entryWrapper.mEntry;
        if (entry != null) {
            String jabberId = entry.getUser();
            Boolean vcardUpdatePending = mVCardUpdateMapping.get(StringUtils.parseBareAddress(jabberId));
            if (vcardUpdatePending == null || !vcardUpdatePending) {
                mVCardUpdateMapping.put(StringUtils.parseBareAddress(jabberId), true);
                VCardHelper.queue4Sync(jabberId);
            }
        }
        return entryWrapper;
    }
    
    public void jumpToCategory(String category) {
        // An unknown category does nothing.
        if (mCategoryLocationMap.containsKey(category)) {
            Integer i = mCategoryLocationMap.get(category);
            if (i != null) {
                mListView.setSelection(i);
            }
        }
    }
    
    @Override
    protected void bindView(int position, View view, RosterEntryWrapper entry) {
        ImageView avatarView = (ImageView) ViewHolder.get(view, R.id.avatar);
        TextView nicknameView = (TextView) ViewHolder.get(view, R.id.nickname);
        TextView signatureView = (TextView) ViewHolder.get(view, R.id.signature);
        TextView categoryView = (TextView) ViewHolder.get(view, R.id.category);
        // 重置avatar
        avatarView.setImageDrawable(mDefaultAvatar);
        RosterEntry rosterEntry = entry.mEntry;
        avatarView.setTag(TAG_USERNAME, StringUtils.parseName(rosterEntry.getUser()));
        avatarView.setOnClickListener(mAvatarClickListener);
        String jabberId = StringUtils.parseBareAddress(rosterEntry.getUser());
        // Lookup order is memory, then local storage. A local hit is not copied into mUserBinding;
        // only mCallback fills that map.
        SimpleVCard userVCard = mUserBinding.get(jabberId);
        if (userVCard == null) {
            userVCard = mSimpleVCardResolver.resolveLocalSimpleVCard(jabberId);
        }
        String category = entry.getCategory();
        String lastCategory = null;
        if (position > 0) {
            RosterEntryWrapper rosterEntryWrapper = getItem(position - 1);
            lastCategory = rosterEntryWrapper.getCategory();
        }
        if (userVCard != null) {
            List<String> arrayList = mJidNicknameMappings.get(jabberId);
            if (arrayList == null) {
                arrayList = new ArrayList<String>(2);
                mJidNicknameMappings.put(jabberId, arrayList);
            }
            if (!arrayList.contains(userVCard.getNickname())) {
                arrayList.add(userVCard.getNickname());
            }
            // Resolution is requested on each bind until the wrapper has pinyin.
            if (TextUtils.isEmpty(entry.mPinyin)) {
                resolvePingying(userVCard);
            }
            categoryView.setText(category.toUpperCase());
            nicknameView.setText(!TextUtils.isEmpty(userVCard.getNickname()) ? userVCard.getNickname() : rosterEntry
                    .getName());
            signatureView.setText(userVCard.getSignature());
            Gender gender = userVCard.getGender();
            if (gender != null && Gender.UNKNOWN != gender) {
                Drawable drawable = view.getContext().getResources().getDrawable(R.drawable.gender_style);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                // The drawable's level is set to the gender's type value.
                drawable.setLevel(gender.getType());
                nicknameView.setCompoundDrawables(null, null, drawable, null);
            } else {
                nicknameView.setCompoundDrawables(null, null, null, null);
            }
            // Loads the thumbnail into the view over the default avatar set above.
            ImageLoader.getInstance().displayImage(userVCard.getAvatarThumbnailUri(), avatarView,
                    ImageUtil.DISPLAY_IMAGE_OPTIONS);
        } else {
            categoryView.setText(category.toUpperCase());
            nicknameView.setText(rosterEntry.getName());
            avatarView.setImageDrawable(mDefaultAvatar);
            // The answer arrives through mCallback, and a later bind then finds it in
            // mUserBinding.
            mSimpleVCardResolver.resolveRemoteSimpleVCard(jabberId);
            
        }
        // A header shows on the first row and wherever the category differs from the row above,
        // ignoring case. Those rows also update the category map.
        if (lastCategory == null) {
            categoryView.setVisibility(View.VISIBLE);
            mCategoryLocationMap.put(category, position);
        } else {
            if (lastCategory.equalsIgnoreCase(category)) {
                categoryView.setVisibility(View.GONE);
            } else {
                mCategoryLocationMap.put(category, position);
                categoryView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    private final SimpleVCardServiceFacade.SimpleVCardCallback mCallback = new SimpleVCardServiceFacade.SimpleVCardCallback() {
        @Override
        public void notifySimpleVCard(String userJid, SimpleVCard result) {
            // Stored under the jid the facade reports, then queued for pinyin.
            mUserBinding.put(userJid, result);
            
            resolvePingying(result);
        }
    };
    
    private ListView mListView;
    
    public static final class RosterEntryWrapper {
        private RosterEntry mEntry;
        /**
         * Written on mHandler's thread; null or empty means not yet resolved.
         */
        private String mPinyin;
        
        private RosterEntryWrapper(RosterEntry entry) {
            mEntry = entry;
        }
        
        public String getJabberId() {
            // An empty string when there is no entry.
            return mEntry != null ? StringUtils.parseBareAddress(mEntry.getUser()) : "";
        }
        
        public String getName() {
            return mEntry != null ? mEntry.getName() : "";
        }
        
        private String getCategory() {
            // For example "zhang" gives "Z", and a null or empty pinyin gives "#".
            return TextUtils.isEmpty(mPinyin) ? "#" : mPinyin.substring(0, 1).toUpperCase();
        }
        
        @Override
        public boolean equals(Object o) {
            boolean equals = false;
            if (o instanceof RosterEntryWrapper) {
                RosterEntryWrapper other = (RosterEntryWrapper) o;
                if (mEntry != null) {
                    // Equality is delegated to RosterEntry.equalsDeep; a wrapper whose entry is
                    // null equals no other wrapper.
                    equals = mEntry.equalsDeep(other.mEntry);
                }
            }
            return equals;
        }
        
        @Override
        public int hashCode() {
            return mEntry != null ? mEntry.hashCode() : super.hashCode();
        }
    }
}
