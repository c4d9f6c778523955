/*
 * Builds rows for critiques that show their author: avatar, nickname, time and text. It uses
 * mEmpty, mEmptyLayout, mContext and getItem from BaseCritiquesAdapter. While mEmpty is set, every
 * position returns the same empty layout instead of a row. Tapping an avatar reads the critique
 * stored on it under TAG_CRITIQUE and opens the author's info page.
 */
package com.telvevex.supercanteen.module.forum.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.common.utils.DateFormatUtil;
import com.telvevex.supercanteen.common.utils.ImageUtil;
import com.telvevex.supercanteen.common.utils.SimpleDateUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.forum.domain.ThemeCritique;
import com.telvevex.supercanteen.widget.CycleIndicatorView;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * NonAnonymousCritiquesAdapter，非匿名讨论适配器
 */
public class NonAnonymousCritiquesAdapter extends BaseCritiquesAdapter {

    private static final int TAG_CRITIQUE = 536870911;

    /**
     * Static because it uses only the clicked view's tag; it opens the page for getFromUser's id
     * and username.
     */
    private static final View.OnClickListener mAvatarClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ThemeCritique critique = (ThemeCritique) v.getTag(TAG_CRITIQUE);
            UiUtil
                    .launchUserInfoSettingPage(v.getContext(), critique.getFromUser().getUserId(),
                            critique.getFromUser().getUsername());
        }
    };

    public NonAnonymousCritiquesAdapter(Context context) {
        super(context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The empty layout is returned before any reuse check, so convertView is ignored in that
        // state.
        if (mEmpty) {
            return mEmptyLayout;
        }
        
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.critique_item, null);
        }

        ImageView avatarView = (ImageView) ViewHolder.get(convertView, R.id.avatar);
        TextView nicknameView = (TextView) ViewHolder.get(convertView, R.id.nickname);
        TextView timeView = (TextView) ViewHolder.get(convertView, R.id.time);
        TextView contentView = (TextView) ViewHolder.get(convertView, R.id.content);

        ThemeCritique critique = getItem(position);

        CycleIndicatorView avatarIndicator =
                (CycleIndicatorView) ViewHolder.get(convertView, R.id.avatarIndicator);
        // Hidden on every bind, so a reused row never keeps a visible indicator.
        avatarIndicator.setVisibility(View.GONE);

        // Cancelling first stops a load started for the row's previous critique from landing on
        // this avatar; without a thumbnail the default image stays.
        ImageLoader.getInstance().cancelDisplayTask(avatarView);
        avatarView.setImageResource(R.drawable.avatar_default);
        if (!TextUtils.isEmpty(critique.getFromUser().getAvatarThumbnail())) {
            ImageLoader.getInstance().displayImage(
                    UriUtil.formatUri(critique.getFromUser().getAvatarThumbnail()), avatarView,
                    ImageUtil.DISPLAY_IMAGE_OPTIONS);
        }

        avatarView.setOnClickListener(mAvatarClickListener);
        avatarView.setTag(TAG_CRITIQUE, critique);

        nicknameView.setText(critique.getFromUser().getNickname());
        // The update time is parsed with the yyyy-MM-dd HH:mm:ss pattern before it is formatted
        // for display.
        timeView.setText(SimpleDateUtil.getMalformedDateString(DateFormatUtil.parseDate(
                "yyyy-MM-dd HH:mm:ss", critique.getUpdateTime())));
        contentView.setText(critique.getContent());
        return convertView;
    }
}
