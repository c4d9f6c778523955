/*
 * Shows one image in a chat message as a span inside a TextView, and writes that image back out as
 * an XML image element. On its first call, renderMessage builds an ImageTaskDrawable, sizes it and
 * wraps it in an ImageSpan. Every call then appends the span with a click handler that opens
 * ImagePreviewUI for the image source. rescheduleDrawable and suggestRefreshImage redraw that
 * cached drawable and do nothing before the first render. The drawable and span are transient, so
 * after deserialization they are null and the next render rebuilds them.
 */
package com.telvevex.supercanteen.module.xmpp.message.impl;

import android.content.Intent;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.utils.ImageUtil;
import com.telvevex.supercanteen.module.xmpp.bean.MessageInfo;
import com.telvevex.supercanteen.module.xmpp.extension.Image;
import com.telvevex.supercanteen.module.xmpp.message.MessagePiece;
import com.telvevex.supercanteen.widget.ImagePreviewUI;
import com.telvevex.supercanteen.widget.xmpp.ImageTaskDrawable;
import com.telvevex.supercanteen.widget.xmpp.OfflineTaskDrawable;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ImagePiece extends MessagePiece
{

    /**
     * Null until renderMessage first runs, and null again after deserialization, because transient
     * fields are not restored.
     */
    private transient ImageTaskDrawable mDrawable;
    private transient ImageSpan mImageSpan;
    private Image mImage;
    /**
     * Passed to every ImageTaskDrawable this piece builds.
     */
    private final OfflineTaskDrawable.Mode mMode;

    public ImagePiece(Image image, OfflineTaskDrawable.Mode mode) throws IOException
    {
        this.mImage = image;
        this.mMode = mode;
    }

    public void rescheduleDrawable()
    {
        // The drawable is created lazily, so before the first render there is nothing to redraw.
        if (mDrawable != null)
        {
            mDrawable.setDrawLoading(true);
            mDrawable.scheduleDrawing();
        }
    }

    @Override
    public void renderMessage(final TextView textView, MessageInfo messageInfo,
        SpannableStringBuilder sb)
    {
        // The drawable and span are built once per instance, so later renders reuse the same
        // drawable and keep its loading state.
        if (mImageSpan == null)
        {
            ImageTaskDrawable drawable = new ImageTaskDrawable(messageInfo, mMode);
            drawable.setImage(mImage);

            // setBounds reads the image's width and height after this call, so any size change
            // made here on mImage decides the span's size.
            ImageUtil.adjustImageSize(SuperCanteenApplication.getApplication(), mImage,
                mImage.getWidth(), mImage.getHeight());
            drawable.setBounds(0, 0, mImage.getWidth(), mImage.getHeight());
            mImageSpan = new ImageSpan(drawable);
            drawable.setCallback(textView);
            mDrawable = drawable;
        }

        // The callback is set again on every render, because the TextView passed in may differ
        // from the one used when the drawable was built; the drawable's invalidations go to the
        // current view.
        mDrawable.setCallback(textView);
        SpannableString spannedString = new SpannableString("/图片");
        // Both spans cover the whole placeholder text, so the image replaces that text and the
        // whole image is clickable.
        spannedString.setSpan(mImageSpan, 0, spannedString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannedString.setSpan(new ClickableSpan()
        {

            @Override
            public void onClick(View widget)
            {
                Intent intent = new Intent();
                intent.putExtra("imageUri", mImage.getSource());
                intent.setClass(textView.getContext(), ImagePreviewUI.class);
                textView.getContext().startActivity(intent);
            }
        }, 0, spannedString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(spannedString);
        // ClickableSpan only receives touches when the TextView uses LinkMovementMethod.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void suggestRefreshImage()
    {
        rescheduleDrawable();
    }

    @Override
    public CharSequence getMessageSummary()
    {
        return "/图片";
    }

    @Override
    public String getMimeType()
    {
        return "image/*";
    }

    @Override
    public void toXML(StringBuilder text)
    {
        // The original dimensions are used when positive; otherwise the display dimensions are
        // used. For example, original width 0 and width 320 give width="320".
        Image image = this.mImage;
        int width = 0, height = 0;
        if (image.getOriginalWidth() > 0)
        {
            width = image.getOriginalWidth();
        }
        else
        {
            width = image.getWidth();
        }
        if (image.getOriginalHeight() > 0)
        {
            height = image.getOriginalHeight();
        }
        else
        {
            height = image.getHeight();
        }

        text.append(String.format("<image src=\"%s\" width=\"%d\" height=\"%d\" alt=\"%s\" />",
            escapeAttr(image.getSource()), width, height, escapeAttr(image.getAlt())));
    }

    private static String escapeAttr(String value)
    {
        // Null passes through unchanged, and String.format then writes the text "null" into the
        // attribute.
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Default serialization writes only mImage and mMode and skips the transient drawable and
        // span.
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws NotActiveException, IOException,
            ClassNotFoundException
    {
        in.defaultReadObject();
    }

}
