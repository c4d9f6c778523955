/*
 * Renders forum critiques without avatars. Each row hides the avatar image and instead shows a
 * colored circle with the first character of the nickname, followed by the nickname, a reformatted
 * update time and the content. List state and the empty placeholder come from
 * BaseCritiquesAdapter.
 */
package com.telvevex.supercanteen.module.forum.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.common.utils.DateFormatUtil;
import com.telvevex.supercanteen.common.utils.SimpleDateUtil;
import com.telvevex.supercanteen.module.forum.domain.ThemeCritique;
import com.telvevex.supercanteen.widget.CycleIndicatorView;

public class AnonymousCritiquesAdapter extends BaseCritiquesAdapter {

	public AnonymousCritiquesAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// While the list is empty, the single placeholder row is the shared loading layout. Its
		// separate view type keeps it from being recycled into critique rows.
		if (mEmpty) {
			return mEmptyLayout;
		}
		
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.critique_item, null);
		}
		
		ImageView avatarImageView = (ImageView) ViewHolder.get(convertView, R.id.avatar);
		avatarImageView.setVisibility(View.GONE);
		
		TextView nicknameView = (TextView) ViewHolder.get(convertView, R.id.nickname);
		TextView timeView = (TextView) ViewHolder.get(convertView, R.id.time);
		TextView contentView = (TextView) ViewHolder.get(convertView, R.id.content);
		ThemeCritique critique = getItem(position);
		
		CycleIndicatorView cycleIndicatorView = (CycleIndicatorView) ViewHolder.get(convertView, R.id.avatarIndicator);
		cycleIndicatorView.setBackgroundColorNoDraw(critique.getColor());
		// Needs a non-empty nickname, because substring(0, 1) throws on an empty string.
		cycleIndicatorView.setText(critique.getNickname().substring(0, 1));
		
		nicknameView.setText(critique.getNickname());
		// The stored time is parsed with the yyyy-MM-dd HH:mm:ss pattern before SimpleDateUtil
		// formats it for display.
		timeView.setText(SimpleDateUtil.getMalformedDateString(DateFormatUtil.parseDate("yyyy-MM-dd HH:mm:ss", critique.getUpdateTime())));
		contentView.setText(critique.getContent());
		return convertView;
	}

}
