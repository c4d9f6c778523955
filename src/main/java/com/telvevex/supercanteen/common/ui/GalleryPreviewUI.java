/*
 * Shows a swipeable full-screen gallery of PreviewAble items, starting at a requested page, with
 * an "n/total" indicator. The list is not read from the intent itself: the intent carries a key
 * that is exchanged through CommonThreadPool for the list object.
 */
package com.telvevex.supercanteen.common.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.PreviewAble;
import com.telvevex.supercanteen.common.ui.adapter.GalleryPreviewAdapter;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;

import java.util.List;

public class GalleryPreviewUI extends BaseActivity {

	private TextView mIndexIndicator;
	private ViewPager mPager;
	private GalleryPreviewAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int initalIndex = getIntent().getIntExtra("initial_index", 0);
		String key = getIntent().getStringExtra("gallery_files");
		@SuppressWarnings("unchecked")
		List<PreviewAble> galleryImageFiles = (List<PreviewAble>) CommonThreadPool
				.getTransferedObject(key, 10000L);
		// An out-of-range start index falls back to the first page; for example, 7 with 5 items
		// shows page 0.
		if (initalIndex < 0 || initalIndex >= galleryImageFiles.size()) {
			initalIndex = 0;
		}
		setContentView(R.layout.gallery_preview);
		initView(galleryImageFiles, initalIndex);
	}

	private void initView(final List<PreviewAble> galleryImageFiles,
			int initalIndex) {
		mIndexIndicator = (TextView) findViewById(R.id.indicator);
		mPager = (ViewPager) findViewById(R.id.pager);
		// Keeps up to 5 neighbouring pages alive on each side; with 3 items the limit is 3.
		mPager.setOffscreenPageLimit(Math.min(galleryImageFiles.size(), 5));
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				mIndexIndicator.setText(String.format("%d/%d", position + 1,
						galleryImageFiles.size()));
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		mPager.setAdapter(mAdapter = new GalleryPreviewAdapter(this,
				galleryImageFiles));
		mPager.setCurrentItem(initalIndex);
		// Set directly because setCurrentItem on the already-current page (index 0) fires no
		// selection event. The count is shown 1-based, so index 0 of 4 reads "1/4".
		mIndexIndicator.setText(String.format("%d/%d", initalIndex + 1,
				galleryImageFiles.size()));
	}

}
