/*
 * Adds the author's identity to a theme row: it runs the base binding, then shows the avatar view,
 * hides the cycle indicator and sets the nickname.
 */
package com.telvevex.supercanteen.module.forum.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.common.utils.ImageUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.forum.domain.ForumTheme;
import com.telvevex.supercanteen.widget.CycleIndicatorView;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * NonAnonymousThemeResolver，非匿名话题适配器
 */
public class NonAnonymousThemeResolver extends ForumThemeResolver {

    @Override
    public void resolveForumThemeView(ForumTheme theme, View convertView, int position) {
        // Must run first, because the lines below replace the avatar image the base binding set;
        // in the reverse order the base binding's avatar would win.
        super.resolveForumThemeView(theme, convertView, position);

        ImageView avatarView = (ImageView) ViewHolder.get(convertView, R.id.avatar);
        CycleIndicatorView avatarIndicator =
                (CycleIndicatorView) ViewHolder.get(convertView, R.id.cycle_indicator);
        TextView nicknameView = (TextView) ViewHolder.get(convertView, R.id.nickname);

        // The avatar is loaded again here with ImageUtil.DISPLAY_IMAGE_OPTIONS after the base
        // class's own load; an empty thumbnail leaves the default image.
        avatarView.setImageResource(R.drawable.avatar_default);
        if (!TextUtils.isEmpty(theme.getUser().getAvatarThumbnail())) {
            ImageLoader.getInstance().displayImage(
                    UriUtil.formatUri(theme.getUser().getAvatarThumbnail()), avatarView,
                    ImageUtil.DISPLAY_IMAGE_OPTIONS);
        }
        // Visibility is set on every bind, so a reused row shows the avatar and hides the
        // indicator whatever its last state was.
        avatarView.setVisibility(View.VISIBLE);
        avatarIndicator.setVisibility(View.GONE);
        nicknameView.setText(theme.getUser().getNickname());
    }

}
