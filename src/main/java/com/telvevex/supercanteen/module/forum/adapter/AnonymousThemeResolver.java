/*
 * Adjusts the base forum theme row for anonymous posts by swapping the avatar image for a colored
 * circle showing the first character of the nickname.
 */
package com.telvevex.supercanteen.module.forum.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.module.forum.domain.ForumTheme;
import com.telvevex.supercanteen.widget.CycleIndicatorView;

public class AnonymousThemeResolver extends ForumThemeResolver {
	
	@Override
	public void resolveForumThemeView(ForumTheme theme, View convertView, int position) {
		// The base resolution runs first, so the visibility and text set below are the last values
		// applied to these views.
		super.resolveForumThemeView(theme, convertView, position);
		ImageView avatarView = (ImageView) ViewHolder.get(convertView, R.id.avatar);
		CycleIndicatorView indicatorView = (CycleIndicatorView) ViewHolder.get(convertView, R.id.cycle_indicator);
		TextView nicknameView = (TextView) ViewHolder.get(convertView, R.id.nickname);
		
		avatarView.setVisibility(View.GONE);
		indicatorView.setVisibility(View.VISIBLE);
		indicatorView.setBackgroundColorNoDraw(theme.getColor());
		indicatorView.setText(theme.getNickname().substring(0, 1));
		
		nicknameView.setText(theme.getNickname());
	}
}
