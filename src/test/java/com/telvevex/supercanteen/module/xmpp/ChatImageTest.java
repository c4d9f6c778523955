/*
 * Checks the picture path in ChatUI in both directions. A JPEG written to the app cache is handed
 * back as the gallery pick result. The app uploads it to the test backend and sends an image piece
 * whose source points at that upload. The test reads the piece's private Image field by
 * reflection, confirms the backend stored the file, and has the peer send the same source back. It
 * then waits until the incoming row's drawable has a background. draw lays a row out at 720 pixels
 * wide so that its spans and images are created as the list would create them.
 */
package com.telvevex.supercanteen.module.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.xmpp.extension.MessagePieces;
import com.telvevex.supercanteen.module.xmpp.message.impl.ImagePiece;
import com.telvevex.supercanteen.module.xmpp.ui.ChatUI;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class ChatImageTest {

    private XmppPeer mPeer;

    @After
    public void tearDown() throws Exception {
        if (mPeer != null) {
            mPeer.close();
        }
        ChatSession.logoutXmpp();
    }

    /**
     * A photo picked from ChatUI's gallery option is uploaded (addTmpImg, saveImage) and only then
     * sent; the peer's image comes back, is downloaded from the backend and drawn in its row.
     */
    @Test
    public void galleryPhotoIsUploadedAndSentAndPeerImageIsDownloaded() throws Exception {
        // Reports external storage as mounted for the rest of the test, before any image handling
        // runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity login = ChatSession.loginApp("13900800001");
        TestBackend.register("13900800002", "secret2");
        ChatSession.startChatService();
        mPeer = XmppPeer.login("13900800002");
        UiUtil.launchChatUI(login, XmppPeer.jid("13900800002"), "小王", true);
        ChatUI chat = Robolectric.buildActivity(ChatUI.class, shadowOf(login).getNextStartedActivity()).setup().get();

        chat.findViewById(R.id.picture).performClick();
        // The picture button opens a popup window, not an activity; the application's shadow keeps
        // the latest one.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.gallery).performClick();
        // The gallery option starts an activity for result, and its intent is needed to route the
        // fake result back.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A 320 by 240 solid red bitmap is enough for a decodable JPEG; its pixels are never
        // checked.
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        File picked = new File(chat.getCacheDir(), "photo.jpg");
        try (OutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivering the file URI as the pick result is what starts the upload and the send.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        final ListView list = (ListView) chat.findViewById(R.id.messagelist);
        // Own messages sit in right-hand rows, and an image row's text view shows this placeholder
        // once the message is listed.
        TestBackend.idleUntil(() -> ChatSession.shows(list, R.id.chatContentViewRight, "/图片"));
        // Drawing the own row makes an outgoing image row that fails to render fail the test.
        TextView own = draw(list, R.id.chatContentViewRight);

        Message sent = mPeer.nextWith(MessagePieces.NAMESPACE);
        assertNotNull("image not sent", sent);
        // The first piece must be an image; a ClassCastException here means the message carried
        // something else.
        ImagePiece piece = (ImagePiece) ((MessagePieces) sent.getExtension(MessagePieces.NAMESPACE)).getPieces().get(0);
        String src = ReflectionHelpers.<com.telvevex.supercanteen.module.xmpp.extension.Image>getField(piece, "mImage").getSource();
        assertTrue(src, src.startsWith("/imagesrv/image.action?ID="));
        // The id is everything after the first '='. For example, "...?ID=42" gives "42", and the
        // backend's store must hold an image under it.
        assertNotNull(TestBackend.server().store.image(src.substring(src.indexOf('=') + 1)));

        // Sending the stored source back on the same thread makes the incoming image point at the
        // file the app just uploaded.
        mPeer.sendImage("13900800001", src, sent.getThread());
        TestBackend.idleUntil(() -> ChatSession.shows(list, R.id.chatContentViewLeft, "/图片"));
        final TextView peer = draw(list, R.id.chatContentViewLeft);
        // The image span's drawable is taken once; later draws of the row use the same object, so
        // its field can be watched.
        final Object drawable = ((Spanned) peer.getText()).getSpans(0, 1, ImageSpan.class)[0].getDrawable();
        // The row is drawn again now and then, as the list redraws a row whose image invalidated
        // itself: a draw without the image starts its download again (the loader may have dropped
        // the first one once its stand-in view was collected).
        final Canvas canvas = new Canvas(Bitmap.createBitmap(720, Math.max(1, peer.getHeight()), Bitmap.Config.ARGB_8888));
        // A one-element array lets the lambda move the next redraw time; the row is redrawn at
        // most every 200 ms.
        final long[] nextDraw = {System.currentTimeMillis() + 200};
        TestBackend.idleUntil(() -> {
            // A non-null mBackground is read as the downloaded image having been set on the
            // drawable.
            if (ReflectionHelpers.getField(drawable, "mBackground") != null) {
                return true;
            }
            if (System.currentTimeMillis() >= nextDraw[0]) {
                peer.draw(canvas);
                nextDraw[0] = System.currentTimeMillis() + 200;
            }
            return false;
        });
    }

    /** Draws the text view of the first row that has one with that id, as the list shows it. */
    private static TextView draw(ListView list, int viewId) {
        // Walks adapter positions from 0 and stops at the first row holding that view id, so with
        // several matching rows only the earliest is drawn.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView content = (TextView) row.findViewById(viewId);
            if (content != null) {
                // The width is exactly 720 pixels and the height is unspecified, so the row takes
                // its natural height.
                row.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
                // Math.max keeps the height at least 1, since Bitmap.createBitmap rejects a zero
                // height.
                row.draw(new Canvas(Bitmap.createBitmap(720, Math.max(1, row.getMeasuredHeight()), Bitmap.Config.ARGB_8888)));
                return content;
            }
        }
        // Throws rather than returning null, so a missing row fails the test at this point.
        throw new AssertionError("no row with that view");
    }
}
