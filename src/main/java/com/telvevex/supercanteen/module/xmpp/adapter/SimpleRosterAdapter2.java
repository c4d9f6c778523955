/*
 * Backs a contact list view with roster entries kept in two lists: mRosterList, sorted by letter
 * category for display, and mRosterBackupList, sorted newest update first to report the newest and
 * oldest update stamps. The add, update and batch methods change both lists, then re-sort them and
 * clear the category position cache at once; pinyin resolution and incoming vCards instead
 * schedule a debounced re-sort through mSortAndUpdateTask on a Handler. Fetching a row through
 * getItem queues one vCard sync per contact. Binding a row also records where each category header
 * sits, so jumpToCategory can scroll to it. init registers the adapter with VCardHelper and
 * destroy removes it.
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
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.common.utils.reflection.BeanUtils;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.xmpp.bean.SimpleRoster;
import com.telvevex.supercanteen.module.xmpp.bean.SimpleVCard;
import com.telvevex.supercanteen.module.xmpp.service.RosterManager2;
import com.telvevex.supercanteen.module.xmpp.service.SimpleVCardServiceFacade;
import com.telvevex.supercanteen.module.xmpp.vcard.VCardHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.collections.ReferenceMap;
import org.jivesoftware.smackx.packet.VCard;

public class SimpleRosterAdapter2 extends GenericArrayAdapter<SimpleRoster> implements VCardHelper.NotifyVCardListener {
	/**
	 * Key under which bindView stores the bare username on each avatar view, for
	 * mAvatarClickListener to read back.
	 */
	private static final int TAG_USERNAME = 0x1fffffff;
	private static Drawable mDefaultAvatar = SuperCanteenApplication.getApplication().getResources().getDrawable(R.drawable.avatar_default);
	/**
	 * Maps a category to the first list position where bindView showed its header; filled only
	 * during binding and cleared after every sort, since positions shift.
	 */
	private HashMap<String, Integer> mCategoryLocationMap = new HashMap<String, Integer>(32);
	private List<SimpleRoster> mRosterList;
	private List<SimpleRoster> mRosterBackupList;
	private ListView mListView;
	private SimpleVCardServiceFacade mSimpleVCardResolver;
	/**
	 * Bare JID to whether a vCard sync has been queued; entries are only ever set to true, so each
	 * contact is queued at most once per adapter.
	 */
	private final Map<String, Boolean> mVCardUpdateMapping = new HashMap<String, Boolean>();
	/**
	 * Hard keys and soft values, so cached vCards may be dropped under memory pressure while the
	 * JID keys stay.
	 */
	private Map<String, SimpleVCard> mUserBinding = new ReferenceMap<String, SimpleVCard>(ReferenceMap.HARD, ReferenceMap.SOFT);
	private Handler mHandler;
	/**
	 * Deferred re-sort shared by updateRoster and notifyVCard; both remove any pending copy before
	 * posting, so a burst of changes causes one sort.
	 */
	private final Runnable mSortAndUpdateTask = new Runnable() {

		@Override
		public void run() {
			if (mRosterList != null) {
				Collections.sort(mRosterList, CATEGORY_COMPARATOR);
				mCategoryLocationMap.clear();
			}
			if (mRosterBackupList != null) {
				Collections.sort(mRosterBackupList, UPDATE_TIME_COMPARATOR);
			}
			notifyDataSetChanged();
		}
	};
	private final View.OnClickListener mAvatarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String username = (String) v.getTag(TAG_USERNAME);
			UiUtil.launchUserInfoSettingPage(v.getContext(), null, username);
		}
	};
	private final SimpleVCardServiceFacade.SimpleVCardCallback mCallback = new SimpleVCardServiceFacade.SimpleVCardCallback() {

		@Override
		public void notifySimpleVCard(String userJid, SimpleVCard vcard) {
			mUserBinding.put(userJid, vcard);
		}
	};
	/**
	 * Descending by the update time string, newest first, so index 0 of the backup list is the
	 * most recent entry.
	 */
	private static Comparator<SimpleRoster> UPDATE_TIME_COMPARATOR = new Comparator<SimpleRoster>() {

		@Override
		public int compare(SimpleRoster lhs, SimpleRoster rhs) {
			return rhs.getUpdateTime().compareTo(lhs.getUpdateTime());
		}
	};
	/**
	 * Nulls sort first, letter categories ascend, and the "#" category goes after all letters;
	 * ties within one category put the newer update time first. Example: "B" vs "A" compares
	 * positive, so A comes first; "#" vs "C" returns 1, so # follows C.
	 */
	private static Comparator<SimpleRoster> CATEGORY_COMPARATOR = new Comparator<SimpleRoster>() {

		@Override
		public int compare(SimpleRoster lhs, SimpleRoster rhs) {
			// Stays -1 when only rhs is in "#", so lhs, with a letter category, is placed before
			// it.
			int result = -1;
			if (null == lhs && null != rhs) {
				result = -1;
			} else if (null != lhs && null == rhs) {
				result = 1;
			} else if (null == lhs && null == rhs) {
				result = 0;
			} else {
				if (lhs.getLetterCategory().equals("#")) {
					if (!rhs.getLetterCategory().equals("#")) {
						result = 1;
					} else {
						result = rhs.getUpdateTime().compareTo(lhs.getUpdateTime());
					}
				} else if (rhs.getLetterCategory().equals("#")) {
					if (lhs.equals("#")) {
						result = rhs.getUpdateTime().compareTo(lhs.getUpdateTime());
					}
				} else {
					result = lhs.getLetterCategory().compareTo(rhs.getLetterCategory());
					if (result == 0) {
						result = rhs.getUpdateTime().compareTo(lhs.getUpdateTime());
					}
				}
			}
			return result;
		}
	};

	public SimpleRosterAdapter2(Context context, ListView listView, int resource) {
		super(context, resource);
		this.mListView = listView;
		init(context);
	}

	public SimpleRosterAdapter2(Context context, ListView listView, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
		this.mListView = listView;
		init(context);
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so the adapter must be built on a looper
	 * thread, and deferred sorts run there.
	 */
	private void init(Context ctx) {
		mHandler = new Handler();
		mSimpleVCardResolver = new SimpleVCardServiceFacade(ctx);
		mSimpleVCardResolver.setSimpleVCardCallback(mCallback);
		VCardHelper.addVCardListener(this);
	}

	/**
	 * Undoes the VCardHelper registration made in init; call it when the list is torn down.
	 */
	public void destroy() {
		VCardHelper.removeVCardListener(this);
	}

	public void addRoster(SimpleRoster roster) {
		if (null != roster) {
			if (null == mRosterList) {
				mRosterList = new ArrayList<SimpleRoster>();
			}
			if (null == mRosterBackupList) {
				mRosterBackupList = new ArrayList<SimpleRoster>();
			}
			// Entries are matched by SimpleRoster.equals; an entry already present is ignored
			// here, not merged (use updateRoster for that).
			if (!mRosterList.contains(roster)) {
				mRosterList.add(roster);
				mRosterBackupList.add(roster);
				Collections.sort(mRosterList, CATEGORY_COMPARATOR);
				mCategoryLocationMap.clear();
				Collections.sort(mRosterBackupList, UPDATE_TIME_COMPARATOR);
				notifyDataSetChanged();
			}
		}
	}

	public void updateRoster(SimpleRoster roster) {
		if (null != roster) {
			if (null == mRosterList) {
				mRosterList = new ArrayList<SimpleRoster>();
			}
			if (null == mRosterBackupList) {
				mRosterBackupList = new ArrayList<SimpleRoster>();
			}
			// Only entries already in the list are updated; an unknown roster is silently ignored.
			if (mRosterList.contains(roster)) {
				SimpleRoster org = mRosterList.get(mRosterList.indexOf(roster));
				long id = org.getId();
				// Copies the incoming fields onto the stored object, then restores its own id, so
				// the stored entry keeps its id rather than taking the incoming one.
				BeanUtils.copyBeanInfo(roster, org);
				org.setId(id);
				RosterManager2.updateRoster(org);
				// Sorts at once when there is no nickname or pinyin is already known; a nickname
				// still lacking pinyin falls through to the delayed path.
				if (TextUtils.isEmpty(roster.getNickname()) || !TextUtils.isEmpty(roster.getPingyin())) {
					Collections.sort(mRosterList, CATEGORY_COMPARATOR);
					mCategoryLocationMap.clear();
					Collections.sort(mRosterBackupList, UPDATE_TIME_COMPARATOR);
					notifyDataSetChanged();
				} else {
					// pinyin is resolved asynchronously, so sort again later
					RosterManager2.resolvePinyin(roster);
					mHandler.removeCallbacks(mSortAndUpdateTask);
					// Waits 5 seconds before sorting; the backup list is also left unsorted until
					// the task runs.
					mHandler.postDelayed(mSortAndUpdateTask, 5000);
				}
			}
		}
	}

	public void removeRoster(SimpleRoster roster) {
		// Requires that a roster list already exists; removing keeps the remaining order, so no
		// re-sort is needed.
		if (mRosterList.remove(roster)) {
			mRosterBackupList.remove(roster);
			notifyDataSetChanged();
		}
	}

	/**
	 * Merges a batch: new entries are appended, known ones are updated in place as in
	 * updateRoster, and a single sort follows the whole loop. A roster repeated in the batch is
	 * added once and then updated.
	 */
	public void addRosters(List<SimpleRoster> rosterList) {
		if (null == rosterList || rosterList.isEmpty()) {
			return;
		}
		if (null == mRosterList) {
			mRosterList = new ArrayList<SimpleRoster>(rosterList.size());
		}
		if (null == mRosterBackupList) {
			mRosterBackupList = new ArrayList<SimpleRoster>();
		}
		for (SimpleRoster roster : rosterList) {
			if (!mRosterList.contains(roster)) {
				mRosterList.add(roster);
				mRosterBackupList.add(roster);
			} else {
				SimpleRoster org = mRosterList.get(mRosterList.indexOf(roster));
				long id = org.getId();
				BeanUtils.copyBeanInfo(roster, org);
				org.setId(id);
				RosterManager2.updateRoster(org);
			}
		}
		Collections.sort(mRosterList, CATEGORY_COMPARATOR);
		mCategoryLocationMap.clear();
		Collections.sort(mRosterBackupList, UPDATE_TIME_COMPARATOR);
		notifyDataSetChanged();
	}

	@Override
	public void notifyVCard(VCard vcard) {
		// Drops cached entries under both the full and the bare JID, since either form may have
		// been stored.
		mUserBinding.remove(vcard.getJabberId());
		mUserBinding.remove(StringUtils.parseBareAddress(vcard.getJabberId()));
		mHandler.removeCallbacks(mSortAndUpdateTask);
		mHandler.postDelayed(mSortAndUpdateTask, 3000);
	}

	/**
	 * Relies on the backup list being sorted newest first; returns null when no rosters were ever
	 * added.
	 */
	public String getMostRecentUpdateTime() {
		return (null == mRosterBackupList || mRosterBackupList.isEmpty()) ? null : mRosterBackupList.get(0).getUpdateTime();
	}

	public String getLeastRecentUpdateTime() {
		return (null == mRosterBackupList || mRosterBackupList.isEmpty()) ? null : mRosterBackupList.get(mRosterBackupList.size() - 1).getUpdateTime();
	}

	@Override
	public int getCount() {
		// Returns 0 before the first add, so the list never asks getItem for a position while
		// mRosterList is still null.
		return mRosterList != null ? mRosterList.size() : 0;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public SimpleRoster getItem(int position) {
		SimpleRoster roster = mRosterList.get(position);
		String jabberId = roster.getJabberId();
		Boolean vcardUpdated = mVCardUpdateMapping.get(StringUtils.parseBareAddress(jabberId));
		if (null == vcardUpdated || !vcardUpdated) {
			mVCardUpdateMapping.put(StringUtils.parseBareAddress(jabberId), true);
			VCardHelper.queue4Sync(jabberId);
		}
		return roster;
	}

	/**
	 * Positions are recorded only while rows are bound and are dropped at each sort, so categories
	 * not scrolled into view since then cannot be jumped to.
	 */
	public void jumpToCategory(String category) {
		if (mCategoryLocationMap.containsKey(category)) {
			Integer location = mCategoryLocationMap.get(category);
			if (null != location) {
				mListView.setSelection(location);
			}
		}
	}

	@Override
	protected void bindView(int position, View view, SimpleRoster item) {
		ImageView avatar = (ImageView) ViewHolder.get(view, R.id.avatar);
		TextView nickname = (TextView) ViewHolder.get(view, R.id.nickname);
		TextView signature = (TextView) ViewHolder.get(view, R.id.signature);
		TextView category = (TextView) ViewHolder.get(view, R.id.category);

		// The row starts with the default avatar so a recycled view never shows the previous
		// contact while the new image loads.
		avatar.setImageDrawable(mDefaultAvatar);
		avatar.setTag(TAG_USERNAME, StringUtils.parseName(item.getJabberId()));
		avatar.setOnClickListener(mAvatarClickListener);

		// A category header is shown only when this row's category differs from the row above, so
		// the previous item's category is needed.
		String tempCategory = item.getLetterCategory(), lastCategory = null;
		SimpleRoster lastItem;
		if (position > 0) {
			lastItem = getItem(position - 1);

			lastCategory = lastItem.getLetterCategory();
		}

		// ShowName; without a nickname, the username is shown with four digits after the first three masked
		String showName = item.getNickname();
		if (TextUtils.isEmpty(showName)) {
			// Example: username 13812345678 becomes 138****5678, as the lookbehind skips the first
			// three digits and masks the next four.
			showName = item.getUsername().replaceFirst("(?<=\\d{3})\\d{4}", "****");
		}

		category.setText(tempCategory.toUpperCase());
		nickname.setText(showName);
		signature.setText(item.getSignature());

		Gender gender = item.getGender();
		if (null != gender && Gender.UNKNOWN != gender) {
			// setCompoundDrawables uses the bounds set below, so the icon size comes from the
			// gender-specific dimensions; setLevel picks the image by gender type.
			Drawable img = view.getContext().getResources().getDrawable(R.drawable.gender_style);
			if (Gender.MALE == gender) {
				img.setBounds(0, 0, getContext().getResources().getDimensionPixelSize(R.dimen.dimen_male_width), getContext().getResources()
						.getDimensionPixelSize(R.dimen.dimen_male_height));
			} else if (Gender.FEMALE == gender) {
				img.setBounds(0, 0, getContext().getResources().getDimensionPixelSize(R.dimen.dimen_female_width), getContext().getResources()
						.getDimensionPixelSize(R.dimen.dimen_female_height));
			}
			img.setLevel(gender.getType());
			nickname.setCompoundDrawables(null, null, img, null);
		} else {
			nickname.setCompoundDrawables(null, null, null, null);
		}

		// Cancels any image load still bound to this recycled view before starting the new one.
		ImageLoader.getInstance().cancelDisplayTask(avatar);
		avatar.setImageDrawable(mDefaultAvatar);
		if (!TextUtils.isEmpty(item.getAvatarThumbnail())) {
			ImageLoader.getInstance().displayImage(UriUtil.formatUri(item.getAvatarThumbnail()), avatar, ImageUtil.DISPLAY_IMAGE_OPTIONS);
		}

		if (lastCategory == null) {
			category.setVisibility(View.VISIBLE);
			// The first row always shows its header; recording the position lets jumpToCategory
			// scroll there.
			mCategoryLocationMap.put(tempCategory, position);
		} else if (lastCategory.equalsIgnoreCase(tempCategory)) {
			category.setVisibility(View.GONE);
		} else {
			mCategoryLocationMap.put(tempCategory, position);
			category.setVisibility(View.VISIBLE);
		}
	}

}
