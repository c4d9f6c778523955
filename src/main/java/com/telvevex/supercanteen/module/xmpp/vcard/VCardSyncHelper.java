/*
 * Pushes local user changes into the vCard store and then to the XMPP server, with each change run
 * as a task on a shared thread pool. Each task writes the provider through VCardHelper first and
 * does the remote step only if that write succeeds. The remote step saves directly once a
 * connection has been seen; otherwise it hands the card to VCardHelper's update method.
 */
package com.telvevex.supercanteen.module.xmpp.vcard;

import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.module.user.domain.Avatar;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smackx.packet.VCard;

public class VCardSyncHelper {
    private static IUserService mUserService = new UserServiceImpl(
            SuperCanteenApplication.getApplication());
    /**
     * Set by Smack's creation listener and never cleared here, so once non-null it reflects only
     * that a connection was created at some point.
     */
    private static Connection mConnection;
    static {
        Connection.addConnectionCreationListener(new ConnectionCreationListener() {
            
            @Override
            public void connectionCreated(Connection connection) {
                VCardSyncHelper.mConnection = connection;
            }
        });
    }
    
    public static void syncUserAvatar(final String userJid, final Avatar avatar){
        CommonThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                if(VCardHelper.saveAvatarToDB(userJid, avatar)){
                    if(mConnection != null){
                        VCardHelper.remoteUpdateAvatar(userJid, avatar);
                    }else{
                        // Without a connection, the card rebuilt from the provider is handed over,
                        // and it already carries the avatar URLs just saved.
                        VCardHelper.queueVCardUpateTask(VCardHelper.loadVCardFromDB(userJid));
                    }
                    
                }
            }
        });
    }
    
    /**
     * Merges a User's profile into a card, upserts it locally, then saves it remotely or hands it
     * to VCardHelper's update method.
     */
    public static void syncUserInfo(final User user){
        CommonThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try{
                    String userJid = mUserService.loadUserJid(user.getUserId());
                    // The local card is preferred so fields not set below, such as phones and
                    // email, keep their stored values; the server card comes next, then an empty
                    // card.
                    VCard vcard = VCardHelper.loadVCardFromDB(userJid);
                    if(vcard == null){
                        vcard = VCardHelper.loadRemoteVCard(userJid);
                    }
                    if(vcard == null){
                        vcard = new VCard();
                    }
                    vcard.setJabberId(userJid);
                    vcard.setNickName(user.getNickname());
                    vcard.setField("SIGNATURE", user.getSignature());
                    vcard.setField("GENDER", String.valueOf(user.getGender().getType()));
                    
                    Avatar avatar = mUserService.loadUserDefaultAvatar(user.getUserId());
                    // With a default avatar, both avatar fields are set to its avatar URL; without
                    // one, the existing values are kept.
                    if(avatar != null){
                        vcard.setField("AVATAR_URL", avatar.getAvatar());
                        vcard.setField("AVATAR_THUMBNAIL_URL", avatar.getAvatar());
                    }
                    
                    if(VCardHelper.saveVCardToDB(userJid, vcard)){
                        if(mConnection != null){
                            VCardHelper.remoteUpdateVCard(vcard);
                        }else{
                            VCardHelper.queueVCardUpateTask(vcard);
                        }
                    }
                }catch(Exception e){
                    // Any failure is printed and the task ends without retry.
                    e.printStackTrace();
                }
            }
        });
    }
}
