/*
 * Static helpers over Smack publish-subscribe for per-user nodes. A ResourceType turns a bare user
 * name into a node id. createNode and publish act on the active user's own node. subscribe
 * attaches the active user to a node named from the given name and forwards each published payload
 * to a callback. Every call fetches the Smack manager from XMPPLoginUtil at that moment, while the
 * user service is built once, when the class loads.
 */
package com.telvevex.supercanteen.module.xmpp;

import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;

import java.util.List;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.ItemPublishEvent;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.Node;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.jivesoftware.smackx.pubsub.Subscription;
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener;

public class PubSubManager {
	
	private static IUserService mUserService = new UserServiceImpl(SuperCanteenApplication.getApplication());

	public static enum ResourceType{
		ORDER{
			// The node id is the bare name plus a fixed suffix, so "alice" gives
			// "alice.ordernode".
			public String getResourceNodeId(String bareName){
				return bareName.concat(".ordernode");
			}
		};
		
		public abstract String getResourceNodeId(String bareName);
	}
	
	public static interface SimplePayloadCallback{
		void processPayload(SimplePayload p);
	}
	
	public static final void publish(ResourceType resType, List<Item> entries) throws XMPPException{
		org.jivesoftware.smackx.pubsub.PubSubManager pubSubManager = XMPPLoginUtil.getPubSubManager();
		// parseName keeps only the local part of the active JID, so "alice@host/res" publishes to
		// "alice.ordernode"; the node is then cast to LeafNode to publish.
		Node node = pubSubManager.getNode(resType.getResourceNodeId(StringUtils.parseName(mUserService.loadActiveUserJid())));
        ((LeafNode) node).publish(entries);
	}
	
	public static final void createNode(ResourceType resType) throws XMPPException{
		org.jivesoftware.smackx.pubsub.PubSubManager pubSubManager = XMPPLoginUtil.getPubSubManager();
		pubSubManager.createNode(resType.getResourceNodeId(StringUtils.parseName(mUserService.loadActiveUserJid())));
	}
	
	/**
	 * Subscribe all changes of resource
	 * @param crtUsrJid Bare name of original user
	 * @param resType Resource type
	 * @param callback Callback while all payload items are published
	 * @return false if the subscription was not accepted, true otherwise
	 * @throws XMPPException 
	 */
	public final static boolean subscribe(String crtUsrJid, ResourceType resType, final SimplePayloadCallback callback) throws XMPPException{
		// Unlike publish and createNode, crtUsrJid is used as given, so the caller must pass a
		// bare name rather than a full JID.
		String resourceNodeName = resType.getResourceNodeId(crtUsrJid);
		
		boolean ret = true;
		org.jivesoftware.smackx.pubsub.PubSubManager pubSubManager = XMPPLoginUtil.getPubSubManager();
		Node mNode = pubSubManager.getNode(resourceNodeName);
		// When getNode yields null, nothing is subscribed and the result stays true.
		if(null != mNode){
			// The subscription is made with the full active JID, not its bare name.
			Subscription subscribe = mNode.subscribe(mUserService.loadActiveUserJid());
			// The listener is added only when the state is already subscribed; a pending or any
			// other state returns false and adds no listener.
			if(Subscription.State.subscribed == subscribe.getState()){
				mNode.addItemEventListener(new ItemEventListener<PayloadItem<SimplePayload>>() {
					@Override
					public void handlePublishedItems(
							ItemPublishEvent<PayloadItem<SimplePayload>> event) {
						// A null callback or a null item list skips the event; otherwise payloads
						// go to the callback one by one in list order.
						if(callback != null){
							List<PayloadItem<SimplePayload>> items = event.getItems();
							if(items != null){
								for(PayloadItem<SimplePayload> i : items){
									SimplePayload p = i.getPayload();
									callback.processPayload(p);
								}
							}
						}
					}
				});
			}else{
				ret = false;
			}
		}
		return ret;
	}
}
