/*
 * Maintains a server-side XMPP privacy list named "Black_List" that blocks users by jid, on
 * whichever connection was created most recently. A connection-creation listener registered in the
 * static initializer stores each new connection in a shared static field. Every method then works
 * through the PrivacyListManager for that connection. Entries are stored as name + "@" + service
 * name and read back by cutting off that suffix, so adding, deleting, lookup and listing all share
 * that format. Before any connection exists, each method returns false or an empty list without
 * contacting the server.
 */
package com.telvevex.supercanteen.module.xmpp.service;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PrivacyList;
import org.jivesoftware.smack.PrivacyListManager;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.PrivacyItem;

/**
 * 黑名单管理：使用名为 "Black_List" 的隐私列表，列表项为被屏蔽的 jid，
 * 其值为 用户名 + "@" + 服务名
 */
public class PrivacyManager {
    /**
     * Last connection reported to the creation listener. It is null until a connection is created
     * after this class is initialized, and each later connection replaces it.
     */
    private static Connection mConnection;

    static {
        Connection.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(Connection connection) {
                mConnection = connection;
            }
        });
    }

    //加入黑名单
    public static boolean addToPrivacyList(String name) {
        // True once the list has been written or found to exist. False when there is no
        // connection, or when the server raised an XMPPException, which is only printed.
        boolean result = false;

        if (null != mConnection) {
            try {
                PrivacyListManager plm = PrivacyListManager.getInstanceFor(mConnection);
                if (null != plm) {
                    PrivacyList[] listArray = plm.getPrivacyLists();
                    boolean hasBlackList = false;
                    for (PrivacyList list : listArray) {
                        // Lists are matched by their toString() text. The loop keeps scanning
                        // after a match but only sets the flag.
                        if ("Black_List".equals(list.toString())) {
                            hasBlackList = true;
                        }
                    }
                    if (!hasBlackList) {
                        List<PrivacyItem> itemList = new ArrayList<PrivacyItem>();
                        // Type "jid", allow false (deny), order 100. The value is the blocked
                        // user's full jid: name "bob" with service "im" gives "bob@im".
                        PrivacyItem newItem = new PrivacyItem("jid", false, 100);
                        newItem.setValue(name.concat("@").concat(mConnection.getServiceName()));
                        itemList.add(newItem);
                        // A new "Black_List" is created only when the account has no privacy list
                        // of that name, and it is then made the active list.
                        plm.updatePrivacyList("Black_List", itemList);
                        plm.setActiveListName("Black_List");
                        result = true;
                    } else {    //BlackList已经存在
                        PrivacyList pl = plm.getPrivacyList("Black_List");
                        if (null != pl) {
                            String ser = "@".concat(mConnection.getServiceName());
                            List<PrivacyItem> itemList = pl.getItems();
                            for (PrivacyItem item : itemList) {
                                // The user name is the text before "@" + service name, so "bob@im"
                                // with service "im" gives "bob". A case-insensitive match removes
                                // the old entry, so the re-add below leaves one item for that
                                // user.
                                String userName = item.getValue().substring(0, item.getValue().indexOf(ser));
                                if (userName.equalsIgnoreCase(name)) {
                                    // Breaking right after the remove keeps the for-each from
                                    // advancing over the changed list.
                                    itemList.remove(item);
                                    break;
                                }
                            }
                            //重新add呢称
                            PrivacyItem newItem = new PrivacyItem("jid", false, 100);
                            newItem.setValue(name.concat("@").concat(mConnection.getServiceName()));
                            itemList.add(newItem);
                            // The whole item list is sent back, replacing the stored list, and it
                            // is then made the active list again.
                            plm.updatePrivacyList("Black_List", itemList);
                            plm.setActiveListName("Black_List");
                        }
                        // This is true even when "Black_List" could not be fetched;
                        // in that case nothing is stored.
                        result = true;
                    }
                }
            } catch (XMPPException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    //删除黑名单用户
    public static boolean deleteFromPrivacyList(String name) throws XMPPException {
        boolean result = false;

        if (null != mConnection) {
            PrivacyListManager plm = PrivacyListManager.getInstanceFor(mConnection);
            if (null != plm) {
                // XMPPExceptions from the server reach the caller here, unlike addToPrivacyList,
                // which catches them.
                PrivacyList pl = plm.getPrivacyList("Black_List");
                if (null != pl) {
                    String ser = "@".concat(mConnection.getServiceName());
                    List<PrivacyItem> itemList = pl.getItems();
                    for (PrivacyItem item : itemList) {
                        String userName = item.getValue().substring(0, item.getValue().indexOf(ser));
                        Log.i("", "deleteFromPrivacyList item.getValue=" + item.getValue());
                        // Matching ignores case, so "Bob" removes "bob@im". Only the first match
                        // is removed.
                        if (userName.equalsIgnoreCase(name)) {
                            Log.i("", "deleteFromPrivacyList find object");
                            itemList.remove(item);
                            break;
                        }
                    }
                    Log.i("", "deleteFromPrivacyList items size=" + itemList.size());
                    // The list is rewritten even when no item matched, sending the same items
                    // back.
                    plm.updatePrivacyList("Black_List", itemList);
                }
                // True whenever a manager exists, including when the server has no "Black_List".
                result = true;
            }
        }

        return result;
    }

    //获得黑名单用户列表
    public List<String> getPrivacyList() throws XMPPException {
        List<String> list = null;

        if (null == mConnection) {
          // Gives an immutable empty list when there is no connection. Otherwise a new ArrayList
          // is returned that callers may change.
          list = Collections.emptyList();
        }
        else {
             list = new ArrayList<String>();
          PrivacyListManager plm = PrivacyListManager.getInstanceFor(mConnection);
          if(null != plm) {
            String ser = "@".concat(mConnection.getServiceName());
            PrivacyList pl = plm.getPrivacyList("Black_List");
            if (null != pl) {
              List<PrivacyItem> itemList = pl.getItems();
              for (PrivacyItem item : itemList) {
                // Each item yields only its user-name part, in the order the server holds the
                // items.
                String userName = item.getValue().substring(0, item.getValue().indexOf(ser));
                list.add(userName);
              }
            }
          }
        }

        return list;
    }

    //查看username是黑名单中的用户
    public static boolean isInPrivacyList(String username) throws XMPPException {
      boolean result = false;

      if (null != mConnection) {
        PrivacyListManager plm = PrivacyListManager.getInstanceFor(mConnection);
        if(null != plm) {
          String ser = "@".concat(mConnection.getServiceName());
          PrivacyList pl = plm.getPrivacyList("Black_List");
          if (null != pl) {
            List<PrivacyItem> itemList = pl.getItems();
            Iterator<PrivacyItem> iterator = itemList.iterator();
            while (iterator.hasNext()) {
              PrivacyItem item = iterator.next();
              String userName = item.getValue().substring(0, item.getValue().indexOf(ser));
              // Unlike deleteFromPrivacyList, this comparison is case-sensitive, so "Bob" is not
              // found when "bob@im" is stored.
              if(username.equals(userName)) {
                result = true;
                break;
              }
            }
          }
        }
      }

      return result;
    }
}
