/*
 * Keeps the list of school dynamic themes and turns each into a forum_item row. getView picks the
 * anonymous or non-anonymous ForumThemeResolver by theme.isAnonymous and creates each one lazily.
 * Both resolvers share whatever listener setForumThemeOperateListener passes in. New items come
 * through addDynamnicsToFront or addDynamicsToEnd, which skip themes already present by equals.
 * getMostRecentUpdateTime and getLeastRecentUpdateTime read the first and last entries, and
 * tapping a row opens the theme's detail page.
 */
package com.telvevex.supercanteen.module.forum.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.reflection.BeanUtils;
import com.telvevex.supercanteen.module.forum.domain.ForumTheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SchoolDynamicsAdapter extends BaseAdapter {

    private Context mContext;
    
    private static Comparator<ForumTheme> DYNAMIC_TIME_COMPARATOR = new Comparator<ForumTheme>(){

        public int compare(ForumTheme lhs, ForumTheme rhs) {
            return rhs.getUpdateTime().compareTo(lhs.getUpdateTime());
        }};
    
    private ForumThemeResolver mAnonymousResolver;
    
    private ForumThemeResolver mNonAnonymousResolver;

    /**
     * 存放动态数据的实体列表
     */
    private List<ForumTheme> mDynamicList = new ArrayList<ForumTheme>();

    /**
     * 动态项对应话题对象的Tag：536870911
     */
    private static final int TAG_FORUM_THEME = 536870911;
    
    /**
     * Creates both resolvers if needed, so the listener is already in place when getView first
     * uses either one.
     */
    public void setForumThemeOperateListener(ForumThemeResolver.ForumThemeOperateListener listener) {
        if (mAnonymousResolver == null) {
            mAnonymousResolver = new AnonymousThemeResolver();
        }
        if (mNonAnonymousResolver == null) {
            mNonAnonymousResolver = new NonAnonymousThemeResolver();
        }
        
        mAnonymousResolver.setForumThemeOperateListener(listener);
        mNonAnonymousResolver.setForumThemeOperateListener(listener);
    }
    
    /**
     * A resolver that was never created is skipped, so calling this before any listener was set
     * does nothing.
     */
    public void removeForumThemeOperateListener() {
        if (mAnonymousResolver != null) {
            mAnonymousResolver.removeForumThemeOperateListener();
        }
        if (mNonAnonymousResolver != null) {
            mNonAnonymousResolver.removeForumThemeOperateListener();
        }
    }

    /**
     * Empties the list without notifyDataSetChanged, so the shown rows change only at the next
     * notify.
     */
    public void clearData() {
        mDynamicList.clear();
    }

    /**
     * 根据参数更新本地某一Theme的实体
     */
    public void updateTheme(ForumTheme theme) {
        // Finds the stored theme equal to the argument and passes both to BeanUtils.copyBeanInfo,
        // the incoming theme first, so the object already in the list is updated in place; with no
        // match, nothing is copied and no refresh happens.
        int index = mDynamicList.indexOf(theme);
        if (index >=0 ) {
            ForumTheme currentTheme = mDynamicList.get(index);
            if (currentTheme != null) {
                BeanUtils.copyBeanInfo(theme, currentTheme);
                notifyDataSetChanged();
            }
        }
        
    }

    public void addDynamnicsToFront(List<ForumTheme> dynamics) {
        if (dynamics != null) {
            // Reverses the caller's list in place, then inserts each item at index 0, so the batch
            // keeps its order at the front: [A, B, C] becomes [C, B, A], and inserting C, B, A
            // yields A, B, C ahead of the old items. The caller's list is left reversed, and null
            // is ignored without a refresh.
            Collections.reverse(dynamics);
            for (ForumTheme dynamic : dynamics) {
                if (!mDynamicList.contains(dynamic)) {
                    mDynamicList.add(0, dynamic);
                }
            }
            notifyDataSetChanged();
        }
    }

    public void addDynamicsToEnd(List<ForumTheme> dynamics) {
        if (dynamics != null) {
            // Appends in the given order; each contains call scans the whole list, so the cost
            // grows with list size times batch size.
            for (ForumTheme dynamic : dynamics) {
                if (!mDynamicList.contains(dynamic)) {
                    mDynamicList.add(dynamic);
                }
            }
            notifyDataSetChanged();
        }
    }

    public SchoolDynamicsAdapter(Context context) {
        mContext = context;
    }

    public int getCount() {
        return mDynamicList.size();
    }

    public ForumTheme getItem(int position) {
        return mDynamicList.get(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so it shifts when items are inserted at the front.
        return position;
    }

    /**
     * Null when empty; otherwise the first entry's time, which is the end that addDynamnicsToFront
     * fills.
     */
    public String getMostRecentUpdateTime() {
        return mDynamicList.isEmpty() ? null : mDynamicList.get(0).getUpdateTime();
    }

    public String getLeastRecentUpdateTime() {
        return mDynamicList.isEmpty() ? null : mDynamicList.get(mDynamicList.size() - 1).getUpdateTime();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.forum_item, null);
        }

        ForumTheme theme = getItem(position);

        // One resolver instance serves all rows of its kind, so per-row data is kept in view tags,
        // not in the resolver.
        if (theme.isAnonymous()) {
            if (mAnonymousResolver == null) {
                mAnonymousResolver = new AnonymousThemeResolver();
            }
            mAnonymousResolver.resolveForumThemeView(theme, convertView, position);
        } else {
            if (mNonAnonymousResolver == null) {
                mNonAnonymousResolver = new NonAnonymousThemeResolver();
            }
            mNonAnonymousResolver.resolveForumThemeView(theme, convertView, position);
        }

        // The whole row is tagged with its theme so mItemClickListener opens the detail page for
        // it, passing false as the third argument.
        convertView.setTag(TAG_FORUM_THEME, theme);
        convertView.setOnClickListener(mItemClickListener);
        return convertView;
    }

    private final View.OnClickListener mItemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ForumTheme theme = (ForumTheme) v.getTag(TAG_FORUM_THEME);
            UiUtil.launchForumThemeDetailUI(v.getContext(), theme, false);
        }
    };
}
