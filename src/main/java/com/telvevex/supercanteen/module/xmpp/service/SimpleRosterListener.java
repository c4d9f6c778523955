package com.telvevex.supercanteen.module.xmpp.service;

import com.telvevex.supercanteen.module.xmpp.bean.SimpleRoster;

/**
 * RosterManager2 calls these on UiUtil.COMMON_HANDLER. rosterAdded may receive null.
 */
public interface SimpleRosterListener {

    /**
     * 添加联系人事件
     * @param roster
     */
    void rosterAdded(SimpleRoster roster);
    /**
     * 更新联系人事件
     * @param roster
     */
    void rosterUpdated(SimpleRoster roster);
    /**
     * 删除联系人事件
     * @param roster
     */
    void rosterRemoved(SimpleRoster roster);
}
