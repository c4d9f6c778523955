/*
 * Holds a piece of plain message text. The constructor splits the input into text without emojis
 * (mText) and the emojis it contained (mEmojiList). Rendering and the summary rebuild a spannable
 * from that pair through EmojiUtil.dealWithEmoji on every call. toXML joins the pair back into raw
 * content and XML-escapes it inside a text element.
 */
package com.telvevex.supercanteen.module.xmpp.message.impl;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.utils.EmojiUtil;
import com.telvevex.supercanteen.module.xmpp.bean.MessageInfo;
import com.telvevex.supercanteen.module.xmpp.message.Emoji;
import com.telvevex.supercanteen.module.xmpp.message.MessagePiece;

import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class TextPiece extends MessagePiece
{
    private String mText;
    private List<Emoji> mEmojiList;
    

    /**
     * Both fields come from the same input, and every later method uses them together.
     */
    public TextPiece(String text)
    {
        this.mText = EmojiUtil.trimEmojis(text);
        this.mEmojiList = EmojiUtil.splitEmojiList(text);
    }

    @Override
    public void renderMessage(TextView textView, MessageInfo messageInfo, SpannableStringBuilder sb)
    {
         SpannableString spannableString = EmojiUtil.dealWithEmoji(SuperCanteenApplication.getApplication(), mEmojiList, mText);
         sb.append(spannableString);
         // These minimum sizes are set on the whole TextView, so they apply to every piece
         // rendered into that view.
         textView.setMinimumWidth(-1);
         textView.setMinimumHeight(-1);
    }

    @Override
    public String getMimeType()
    {
        return "text/*";
    }

    @Override
    public CharSequence getMessageSummary()
    {
        // A new SpannableString is built on every call; nothing is cached.
        SpannableString spannableString = EmojiUtil.dealWithEmoji(SuperCanteenApplication.getApplication(), mEmojiList, mText);
        return spannableString;
    }

    @Override
    public void toXML(StringBuilder text)
    {
        text.append("<text>");
        // Escaping happens after the raw content is rebuilt, so the emoji markup is escaped too.
        text.append(StringUtils.escapeForXML(EmojiUtil.makeRawContent(mEmojiList, mText)));
        text.append("</text>");
    }

}
