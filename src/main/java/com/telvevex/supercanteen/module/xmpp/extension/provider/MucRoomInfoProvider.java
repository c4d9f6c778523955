/*
 * Parses a room-browsing response into a MucRoomInfoIQ. The text of a json element is read as a
 * JSON array, and each object in it becomes one RoomInfo added to the IQ. Scanning ends at the
 * closing x tag or the end of the document.
 */
package com.telvevex.supercanteen.module.xmpp.extension.provider;

import com.telvevex.supercanteen.module.xmpp.beans.RoomInfo;
import com.telvevex.supercanteen.module.xmpp.extension.MucRoomInfoIQ;

import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * “浏览房间”信息响应包解析器
 */
public class MucRoomInfoProvider implements IQProvider{

	@Override
	public MucRoomInfoIQ parseIQ(XmlPullParser parser) throws Exception {
		MucRoomInfoIQ info = new MucRoomInfoIQ();

		// skip <query> tag
		int eventType = parser.next();

		do {
			if (XmlPullParser.START_TAG == eventType) {
				String tag = parser.getName();

				// <json>
				if ("json".equals(tag)) {
				// An empty array adds no rooms. Text that is not a JSON array makes this
				// constructor throw JSONException, which passes out of parseIQ.
				JSONArray ja = new JSONArray(parser.nextText());
					for(int i = 0; i < ja.length(); i++) {
						JSONObject jo = ja.getJSONObject(i);
						// getString throws when a key is missing, so every room object needs jid,
						// naturalName, description and subject.
						String jid = jo.getString("jid");
						String name = jo.getString("naturalName");
						String description = jo.getString("description");
						String subject = jo.getString("subject");
						RoomInfo ri = new RoomInfo();
						ri.setRoomjid(jid);
						ri.setRoomname(name);
						ri.setDescription(description);
						ri.setSubject(subject);
						info.addRoomInfo(ri);
					}
				}
			} else if (XmlPullParser.END_TAG == eventType){
				String tag = parser.getName();

				if ("x".equals(tag)) {
					break;
				}
			}

			eventType = parser.next();
		} while (XmlPullParser.END_DOCUMENT != eventType);

		return info;
	}

}
