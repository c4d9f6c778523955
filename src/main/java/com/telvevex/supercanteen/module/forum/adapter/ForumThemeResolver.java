/*
 * Binds one forum theme onto a list row and routes the row's clicks. resolveForumThemeView fills
 * the text, counts, time, avatar and media area. It stores the theme under TAG_THEME on each
 * clickable view: the avatar, the image, the grid, and the parent of each count view. The click
 * listeners read the theme back from the clicked view, so they act on the theme that view was last
 * bound to. Comment, share and laud clicks go to mOperateListener, which is read at click time, so
 * it can be set or removed after binding. One image goes to a sized ImageView; several go to a
 * GridView backed by a reused ThemeMediaAdapter.
 */
package com.telvevex.supercanteen.module.forum.adapter;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.common.utils.DateFormatUtil;
import com.telvevex.supercanteen.common.utils.ImageUtil;
import com.telvevex.supercanteen.common.utils.SimpleDateUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.forum.domain.ForumTheme;
import com.telvevex.supercanteen.module.forum.domain.ThemeMedia;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Arrays;
import java.util.List;

/**
 * ForumThemeResolver，论坛话题适配器
 */
public abstract class ForumThemeResolver {

    /**
     * Callbacks for the three row actions; each receives the theme tagged on the tapped area.
     */
    public interface ForumThemeOperateListener {

        void comment(ForumTheme theme);

        void forward(ForumTheme theme);

        void laud(ForumTheme theme);
    }

    /**
     * Null until set and after removeForumThemeOperateListener; while null, comment, share and
     * laud taps do nothing.
     */
    private ForumThemeOperateListener mOperateListener;

    /**
     * 话题对象Tag：536870911
     */
    private static final int TAG_THEME = 536870911;

    /**
     * Static because it uses no instance state: it reads the tagged theme and opens that user's
     * info page with the user's id and username.
     */
    private static final View.OnClickListener mAvatarClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ForumTheme theme = (ForumTheme) v.getTag(TAG_THEME);
            UiUtil.launchUserInfoSettingPage(v.getContext(), theme.getUser().getUserId(), theme
                    .getUser().getUsername());
        }
    };

    private final View.OnClickListener mCommentClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ForumTheme theme = (ForumTheme) v.getTag(TAG_THEME);

            if (mOperateListener != null) {
                mOperateListener.comment(theme);
            }
        }
    };

    private final View.OnClickListener mShareClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ForumTheme theme = (ForumTheme) v.getTag(TAG_THEME);

            if (mOperateListener != null) {
                mOperateListener.forward(theme);
            }
        }
    };

    private final View.OnClickListener mLaudClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ForumTheme theme = (ForumTheme) v.getTag(TAG_THEME);

            if (mOperateListener != null) {
                mOperateListener.laud(theme);
            }
        }
    };

    /**
     * 图片点击事件处理，直接获取实体的图片列表，取出第一张进行预览
     */
    private final View.OnClickListener mImageClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ForumTheme theme = (ForumTheme) v.getTag(TAG_THEME);
            ThemeMedia media = null;
            if (theme.getMediaList() != null && !theme.getMediaList().isEmpty()) {
                media = theme.getMediaList().get(0);
            }

            // The preview list holds just this one item, so 0 is the only valid start index; a
            // null or empty media list opens nothing.
            if (media != null) {
                UiUtil.launchGalleryPreviewUI(v.getContext(), Arrays.asList(media), 0);
            }
        }
    };

    private final AdapterView.OnItemClickListener mGalleryItemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The theme is read from the GridView, which resolveForumThemeView tagged, so position
            // indexes the theme's full media list and the preview starts at the tapped image.
            ForumTheme theme = (ForumTheme) parent.getTag(TAG_THEME);
            List<ThemeMedia> medias = theme.getMediaList();
            if (medias != null && !medias.isEmpty()) {
                UiUtil.launchGalleryPreviewUI(view.getContext(), medias, position);
            }
        }
    };

    public void setForumThemeOperateListener(ForumThemeOperateListener listener) {
        mOperateListener = listener;
    }

    public void removeForumThemeOperateListener() {
        mOperateListener = null;
    }

    /**
     * Expects convertView to contain the content, avatar, count, time, image and gallery views,
     * and theme to carry a user. Every value and visibility is set again on each call, so nothing
     * from the theme previously bound to a reused row stays visible.
     */
    public void resolveForumThemeView(ForumTheme theme, View convertView, int position) {

        TextView contentView = (TextView) ViewHolder.get(convertView, R.id.content);
        ImageView avatarView = (ImageView) ViewHolder.get(convertView, R.id.avatar);
        TextView commentCountView = (TextView) ViewHolder.get(convertView, R.id.comment_count);
        TextView shareCountView = (TextView) ViewHolder.get(convertView, R.id.share_count);
        TextView laudCountView = (TextView) ViewHolder.get(convertView, R.id.laud_count);
        TextView timeView = (TextView) ViewHolder.get(convertView, R.id.time);
        contentView.setText(theme.getContent());

        // Cancelling first stops a pending load for an earlier theme from landing on this avatar
        // after the rebind; with an empty thumbnail the default image stays.
        ImageLoader.getInstance().cancelDisplayTask(avatarView);
        avatarView.setImageResource(R.drawable.avatar_default);
        if (!TextUtils.isEmpty(theme.getUser().getAvatarThumbnail())) {
            ImageLoader.getInstance().displayImage(
                    UriUtil.formatUri(theme.getUser().getAvatarThumbnail()), avatarView);
        }
        avatarView.setTag(TAG_THEME, theme);
        avatarView.setOnClickListener(mAvatarClickListener);

        // Sizes the left compound drawable to 18dp square, converted to pixels for the screen
        // density; at density 2.0 that is 36 by 36 pixels. The view must have a left drawable,
        // since index 0 of getCompoundDrawables is used directly.
        commentCountView.getCompoundDrawables()[0].setBounds(
                0,
                0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, commentCountView
                        .getContext().getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, commentCountView
                        .getContext().getResources().getDisplayMetrics()));

        // Share and laud icons get 18dp wide by 16dp high, which is 36 by 32 pixels at density
        // 2.0.
        shareCountView.getCompoundDrawables()[0].setBounds(
                0,
                0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, commentCountView
                        .getContext().getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, commentCountView
                        .getContext().getResources().getDisplayMetrics()));

        laudCountView.getCompoundDrawables()[0].setBounds(
                0,
                0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, commentCountView
                        .getContext().getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, commentCountView
                        .getContext().getResources().getDisplayMetrics()));

        // A positive count shows the number; zero or less shows the action's label instead, so a
        // theme with 0 comments shows the comment string.
        if (theme.getCritiqueCount() > 0) {
            commentCountView.setText(String.valueOf(theme.getCritiqueCount()));
        } else {
            commentCountView.setText(commentCountView.getResources().getString(R.string.comment));
        }

        if (theme.getForwardCount() > 0) {
            shareCountView.setText(String.valueOf(theme.getForwardCount()));
        } else {
            shareCountView.setText(commentCountView.getResources().getString(R.string.share));
        }

        if (theme.getLaudCount() > 0) {
            // Level 1 marks a theme the user already lauded and level 0 one not lauded; the icon
            // drawable switches its image by level.
            laudCountView.setText(String.valueOf(theme.getLaudCount()));

            // if true, laud.
            laudCountView.getCompoundDrawables()[0].setLevel(theme.isAlreadyLaud() ? 1 : 0);
        } else {
            laudCountView.setText(commentCountView.getResources().getString(R.string.laud));
            // Resetting the level matters for reused rows; with no lauds the icon always shows
            // level 0, even if isAlreadyLaud is true.
            laudCountView.getCompoundDrawables()[0].setLevel(0);
        }

        // Both branches parse getUpdateTime with the yyyy-MM-dd HH:mm:ss pattern; when the school
        // is shown, a space and the address follow the formatted time.
        if (theme.isShowSchool()) {
            timeView.setText(SimpleDateUtil.getMalformedDateString(
                    DateFormatUtil.parseDate("yyyy-MM-dd HH:mm:ss", theme.getUpdateTime()))
                    .concat(" ").concat(theme.getAddress()));
        } else {
            timeView.setText(SimpleDateUtil.getMalformedDateString(
                    DateFormatUtil.parseDate("yyyy-MM-dd HH:mm:ss", theme.getUpdateTime())));
        }

        ((View) commentCountView.getParent()).setTag(TAG_THEME, theme);
        ((View) commentCountView.getParent()).setOnClickListener(mCommentClickListener);
        ((View) shareCountView.getParent()).setTag(TAG_THEME, theme);
        ((View) shareCountView.getParent()).setOnClickListener(mShareClickListener);
        ((View) laudCountView.getParent()).setTag(TAG_THEME, theme);
        ((View) laudCountView.getParent()).setOnClickListener(mLaudClickListener);

        ImageView mediaImageView = (ImageView) ViewHolder.get(convertView, R.id.image);
        GridView galleryView = (GridView) ViewHolder.get(convertView, R.id.gallery);
        // Both media views are tagged and wired even when hidden, so their tags always match the
        // theme bound now.
        mediaImageView.setTag(TAG_THEME, theme);
        galleryView.setTag(TAG_THEME, theme);

        mediaImageView.setOnClickListener(mImageClickListener);
        galleryView.setOnItemClickListener(mGalleryItemClickListener);

        // One item uses the single ImageView. Two or more hide it, and initGridImages makes the
        // grid visible. A null or empty list hides both.
        List<ThemeMedia> medias = theme.getMediaList();
        if (medias != null && !medias.isEmpty()) {
            if (medias.size() == 1) {
                mediaImageView.setVisibility(View.VISIBLE);
                galleryView.setVisibility(View.GONE);
                initSingleImage(medias.get(0), mediaImageView);
            } else {
                mediaImageView.setVisibility(View.GONE);
                initGridImages(medias, galleryView);
            }
        } else {
            mediaImageView.setVisibility(View.GONE);
            galleryView.setVisibility(View.GONE);
        }
    }

    /**
     * Sizes the ImageView from the size read from the thumbnail name before loading. If the image
     * is wider than the screen, both sides scale by the screen width: 1440x900 on a
     * 1080-pixel-wide screen gives scale 1.333 and 1080x675. Otherwise, if it is taller than the
     * screen, both sides scale by the screen height. Each side is then raised to its own minimum
     * dimen separately, which can change the aspect ratio.
     */
    private void initSingleImage(ThemeMedia media, ImageView imageView) {
        int[] imageSizeComponent = resolveImageSize(media.getThumbnail());
        int width = imageSizeComponent[0];
        int height = imageSizeComponent[1];
        int displayWidth =
                imageView.getContext().getResources().getDisplayMetrics().widthPixels;
        int displayHeight =
                SuperCanteenApplication.getApplication().getResources().getDisplayMetrics().heightPixels;
        int minWidthThreshold =
                imageView.getContext().getResources().getDimensionPixelSize(
                        R.dimen.im_image_min_width);
        int minHeightThreshold =
                imageView.getContext().getResources().getDimensionPixelSize(
                        R.dimen.im_image_min_height);

        if (width > displayWidth) {
            float scale = width * 1.0f / displayWidth;
            width = (int) (width / scale);
            height = (int) (height / scale);
        } else if (height > displayHeight) {
            float scale = height * 1.0f / displayHeight;
            width = (int) (width / scale);
            height = (int) (height / scale);
        }
        if (width < minWidthThreshold) {
            width = minWidthThreshold;
        }
        if (height < minHeightThreshold) {
            height = minHeightThreshold;
        }

        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        imageView.setLayoutParams(lp);
        // Clears the bitmap left from the row's earlier use and shows gray until the thumbnail
        // arrives; the URI is built from the app_forum_baseuri metadata value and the thumbnail
        // path.
        imageView.setImageResource(0);
        imageView.setBackgroundColor(imageView.getContext().getResources()
                .getColor(R.color.gray));
        ImageLoader.getInstance().displayImage(
                UriUtil.formatUri(AppMetadata.getApplicationMetaData("app_forum_baseuri"), media
                        .getThumbnail()), imageView, ImageUtil.DISPLAY_IMAGE_OPTIONS);
    }

    /**
     * Creates the grid's ThemeMediaAdapter once per GridView and reuses it on later binds, only
     * swapping its media list; the cast expects the grid to hold no adapter of another type.
     */
    private void initGridImages(List<ThemeMedia> medias, GridView gridView) {
        ThemeMediaAdapter currentAdapter = (ThemeMediaAdapter) gridView.getAdapter();
        if (currentAdapter == null) {
            currentAdapter = new ThemeMediaAdapter(gridView.getContext(), gridView);
            gridView.setVerticalScrollBarEnabled(false);
            gridView.setAdapter(currentAdapter);
        }

        currentAdapter.setMediaList(medias);
        gridView.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the pixel size from the thumbnail name. For example, "pic_320x240.action" becomes
     * "pic_320x240", then "_320x240", then "320x240", which gives {320, 240}. If the stripped
     * string is not a width-x-height size, the default forum media dimens are used instead.
     */
    private int[] resolveImageSize(String imageUri) {
        // The lookahead removes everything before a trailing _WxH part. A name without that suffix
        // passes through unchanged and so falls to the defaults. imageUri is dereferenced
        // directly, so a null value is not handled here.
        String sizeString =
                imageUri.replaceFirst("\\.action$", "").replaceFirst(".*(?=_\\d{1,10}x\\d{1,10}$)",
                        "").replaceFirst("^_", "");
        int[] sizes = new int[2];
        int width;
        int height;
        // Allowing nine digits at most keeps parseInt within int range, since 999999999 is below
        // Integer.MAX_VALUE. The stripping regex lets ten-digit parts through, and those fall to
        // the defaults.
        if (sizeString.matches("\\d{1,9}x\\d{1,9}")) {
            String[] sizeComponent = sizeString.split("x");
            width = Integer.parseInt(sizeComponent[0]);
            height = Integer.parseInt(sizeComponent[1]);
        } else {
            width =
                    SuperCanteenApplication.getApplication().getResources().getDimensionPixelSize(
                            R.dimen.forum_media_default_width);
            height =
                    SuperCanteenApplication.getApplication().getResources().getDimensionPixelSize(
                            R.dimen.forum_media_default_height);
        }
        sizes[0] = width;
        sizes[1] = height;
        return sizes;
    }
}
