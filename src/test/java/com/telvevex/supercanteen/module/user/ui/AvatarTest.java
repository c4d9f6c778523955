/*
 * Drives the avatar flow through the real activities under Robolectric against the test backend:
 * the user centre opens the own profile, its avatar opens AvatarSettingUI, the album button starts
 * a pick, and the returned file is handed to ImageCropUI. Each hop reads the intent the previous
 * shadow activity recorded and builds the next activity from it, so the helpers must run in that
 * order. Tests then check both the stub server's store and the local user service. They also cover
 * an upload refused after the account disappears, and other users' avatars, which can only be
 * previewed.
 */
package com.telvevex.supercanteen.module.user.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvevex.supercanteen.FileImageDecoderShadow;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.user.domain.Avatar;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.widget.ImagePreviewUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

/** The avatar: picked, cropped and uploaded from the own profile, then previewed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileImageDecoderShadow.class)
public class AvatarTest {

    /** A plain PNG in the app's cache, as the album hands it over. */
    static File png(int width, int height) throws Exception {
        // Fills the left half with one colour and the right half with another, so the picture is
        // not uniform; for width 400, columns 0 to 199 get the first colour.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, x < width / 2 ? 0x1E88E5 : 0xFDD835);
            }
        }
        // The file is placed in the app's cache directory, and its Uri is what the pick result
        // later carries.
        File file = File.createTempFile("album", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        ImageIO.write(image, "png", file);
        return file;
    }

    /** The avatar screen, opened from the own profile's avatar as the user centre reaches it. */
    static AvatarSettingUI openAvatarSetting(MainUI main) throws Exception {
        // Sets the shadowed external storage state to mounted before any avatar screen is built,
        // so those screens start with storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestBackend.settle();
        main.getSupportFragmentManager().findFragmentById(R.id.id_left_menu_frame).getView()
                .findViewById(R.id.avatar).performClick();
        // Robolectric starts nothing by itself, so each screen is built by hand from the intent
        // the previous activity recorded.
        UserSettingUI profile = Robolectric.buildActivity(UserSettingUI.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        profile.findViewById(R.id.avatar).performClick();
        // The avatar screen is started for a result, so its intent is read from
        // getNextStartedActivityForResult.
        return Robolectric.buildActivity(AvatarSettingUI.class,
                shadowOf(profile).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Picks the file from the album and returns the crop screen the avatar screen opens for it. */
    static ImageCropUI pick(AvatarSettingUI setting, File file) {
        setting.findViewById(R.id.selectfromgalleryBtn).performClick();
        // The album button starts an ACTION_PICK for a result, and the test plays the album by
        // answering with RESULT_OK and the file's Uri.
        Intent pick = shadowOf(setting).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(setting).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Receiving the pick result makes the avatar screen start the crop screen, again for a
        // result.
        Intent crop = shadowOf(setting).getNextStartedActivityForResult().intent;
        assertEquals(ImageCropUI.class.getName(), crop.getComponent().getClassName());
        return Robolectric.buildActivity(ImageCropUI.class, crop).setup().get();
    }

    static JsonArray backendAvatars(String msisdn) {
        // Reads the stored user's AVATAR_LIST straight from the stub server's store, bypassing the
        // app.
        return TestBackend.server().store.userInfo(TestBackend.server().store.findByMsisdn(msisdn))
                .getAsJsonArray("AVATAR_LIST");
    }

    @Test
    public void croppedPictureBecomesTheDefaultAvatarAndIsPreviewed() throws Exception {
        MainUI main = TestBackend.openMain("13933330001", "secret1");
        AvatarSettingUI setting = openAvatarSetting(main);
        ImageCropUI crop = pick(setting, png(400, 300));
        crop.findViewById(R.id.sure).performClick();
        // Confirming the crop starts the upload, and the test waits until the crop screen finishes
        // itself.
        TestBackend.idleUntil(() -> crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

        // The backend keeps the uploaded picture as the user's default avatar.
        JsonArray avatars = backendAvatars("13933330001");
        assertEquals(1, avatars.size());
        JsonObject uploaded = avatars.get(0).getAsJsonObject();
        assertTrue(uploaded.get("IS_DEFAULT").getAsBoolean());
        // The stored AVATAR value carries the image id after "ID="; everything up to and including
        // that marker is stripped, and the rest is looked up among the store's images.
        byte[] image = TestBackend.server().store.image(uploaded.get("AVATAR").getAsString().replaceFirst(".*ID=", ""));
        assertNotNull(image);
        // A square crop of the picture, saved as JPEG.
        assertEquals((byte) 0xFF, image[0]);

        // So does the app, and the avatar screen shows the crop.
        ImageView avatarView = (ImageView) setting.findViewById(R.id.avatar);
        // The current drawable is kept to prove that the view gets a new one once the crop result
        // is delivered.
        Drawable before = avatarView.getDrawable();
        // The crop's result is fed back to the avatar screen by hand, because the two activities
        // were built separately.
        shadowOf(setting).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // A fresh UserServiceImpl reads the default avatar saved locally, which must carry the
        // backend's AVATAR_ID.
        Avatar local = new UserServiceImpl(main).loadUserDefaultAvatar(TestBackend.userId());
        assertEquals(uploaded.get("AVATAR_ID").getAsString(), local.getAvatarId());
        assertNotSame(before, avatarView.getDrawable());

        // Tapping the own avatar now starts the preview, and the test waits until the preview
        // shows a drawable.
        setting.findViewById(R.id.avatar).performClick();
        Intent previewIntent = shadowOf(setting).getNextStartedActivity();
        assertEquals(ImagePreviewUI.class.getName(), previewIntent.getComponent().getClassName());
        ImagePreviewUI preview = Robolectric.buildActivity(ImagePreviewUI.class, previewIntent).setup().get();
        ImageView shown = (ImageView) preview.findViewById(R.id.image);
        TestBackend.idleUntil(() -> shown.getDrawable() != null);
    }

    @Test
    public void refusedUploadKeepsTheCropScreenOpenAndSavesNothing() throws Exception {
        MainUI main = TestBackend.openMain("13933330002", "secret1");
        AvatarSettingUI setting = openAvatarSetting(main);
        ImageCropUI crop = pick(setting, png(300, 300));
        // The account is closed on the backend meanwhile.
        synchronized (TestBackend.server().store) {
            TestBackend.server().store.studentsByName.remove("13933330002");
        }
        crop.findViewById(R.id.sure).performClick();
        // The refusal arrives as a toast with the backend's message, and the test waits for that
        // text.
        TestBackend.idleUntil(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        TestBackend.settle();
        // A refused upload leaves the crop screen open and no default avatar stored locally.
        assertFalse(crop.isFinishing());
        assertNull(new UserServiceImpl(main).loadUserDefaultAvatar(TestBackend.userId()));
    }

    @Test
    public void anotherUsersAvatarIsOnlyViewed() throws Exception {
        String plain = TestBackend.register("13933330003", "secret1").getUserId();
        String pictured = TestBackend.register("13933330004", "secret1").getUserId();
        // The picture is uploaded straight to the image endpoint as Base64 in JSON, and the
        // returned RESULT is the uri then attached to the second user as an avatar.
        String uri = TestBackend.post("/imagesrv/addTmpImg.action", "{\"file\":\""
                + Base64.getEncoder().encodeToString(Files.readAllBytes(png(80, 80).toPath())) + "\"}")
                .get("RESULT").getAsString();
        TestBackend.post("/student/addAvatar.action", "{\"USER_ID\":\"" + pictured + "\",\"AVATAR_URI\":\"" + uri + "\"}");
        // A third user signs in to view the other two.
        MainUI main = TestBackend.openMain("13933330005", "secret1");
        TestBackend.settle();

        // Without an avatar there is nothing to preview, and no setting is offered.
        AvatarSettingUI none = othersAvatar(main, plain);
        assertEquals(View.GONE, none.findViewById(R.id.setting_layout).getVisibility());
        TestBackend.idleUntil(() -> "该用户还没有设置头像".equals(ShadowToast.getTextOfLatestToast()));
        none.findViewById(R.id.avatar).performClick();
        // Without an avatar, the tap shows a toast instead of starting a preview.
        assertEquals("暂无大头像", ShadowToast.getTextOfLatestToast());

        AvatarSettingUI shown = othersAvatar(main, pictured);
        shown.findViewById(R.id.avatar).performClick();
        Intent preview = shadowOf(shown).getNextStartedActivity();
        assertEquals(ImagePreviewUI.class.getName(), preview.getComponent().getClassName());
        // The preview receives the uploaded uri under the "imageUri" extra.
        assertEquals(uri, preview.getStringExtra("imageUri"));
    }

    /** The avatar screen another user's profile opens once that user is loaded. */
    static AvatarSettingUI othersAvatar(MainUI main, String userId) throws Exception {
        UiUtil.launchUserInfoSettingPage(main, userId, null);
        UserSettingUI profile = Robolectric.buildActivity(UserSettingUI.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View page = profile.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // The test takes im_option turning visible as the sign that the user has loaded, and only
        // then taps the avatar.
        TestBackend.idleUntil(() -> page.findViewById(R.id.im_option).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.avatar).performClick();
        return Robolectric.buildActivity(AvatarSettingUI.class,
                shadowOf(profile).getNextStartedActivityForResult().intent).setup().get();
    }
}
