/*
 * Searches the XMPP server's user directories for contacts that match a keyword. A static listener
 * remembers the most recently created Smack connection, and every method here uses it. getServices
 * walks the server's discovered items and keeps those that advertise the jabber:iq:search feature
 * with a directory/user identity. searchContacts then fills in each service's search form and
 * turns the reported rows into SearchedRosterEntry objects. Discovery failures degrade to an empty
 * service set, which searchContacts reports as NoSearchServiceException.
 */
package com.telvevex.supercanteen.module.xmpp.service;

import android.util.Log;

import com.telvevex.supercanteen.common.utils.ConferenceRoomUtil;
import com.telvevex.supercanteen.module.xmpp.bean.NoSearchServiceException;
import com.telvevex.supercanteen.module.xmpp.bean.SearchedRosterEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.search.UserSearchManager;

/**
 * 用户搜索服务
 */
public class UserSearchService {

    private static Connection mConnection;
    static {
        // Registered once when the class loads; each later connection replaces the stored one.
        Connection.addConnectionCreationListener(new ConnectionCreationListener() {

            @Override
            public void connectionCreated(Connection connection) {
                mConnection = connection;
            }
        });
    }

    /**
     * 搜索好友
     *
     * @param name 搜索关键字
     *
     * @throws NoSearchServiceException 搜索服务异常
     * @throws XMPPException XMPP异常
     */
    public static final List<SearchedRosterEntry> searchContacts(String name) throws NoSearchServiceException, XMPPException {
        // This only checks that some connection has been created since the class loaded.
        if (mConnection == null) {
            throw new IllegalStateException("您已离线，不能搜索好友");
        }
        List<SearchedRosterEntry> imContactList = new ArrayList<SearchedRosterEntry>(3);
        UserSearchManager usersearchManager = new UserSearchManager(mConnection);
        // Service discovery runs here and again in the loop header, so the server is queried twice
        // per search.
        Collection<String> searchServiceList = UserSearchService.getServices();
        if (searchServiceList == null || searchServiceList.isEmpty()) {
            throw new NoSearchServiceException();
        }
        for (String search : UserSearchService.getServices()) {
            Form f = usersearchManager.getSearchForm(search);
            Form answer = f.createAnswerForm();
            // Asks the service to match the keyword against both the Name and Username fields.
            answer.setAnswer("Name", true);
            answer.setAnswer("Username", true);
            answer.setAnswer("search", name);
            ReportedData data = usersearchManager.getSearchResults(answer, search);
            // Column labels are collected in the order the service reports them, and rows are then
            // read by position.
            ArrayList<String> columnnames = new ArrayList<String>();
            Iterator<ReportedData.Column> columns = data.getColumns();
            while (columns.hasNext()) {
                ReportedData.Column column = columns.next();
                String label = column.getLabel();
                columnnames.add(label);
            }
            Iterator<ReportedData.Row> rows = data.getRows();
            while (rows.hasNext()) {
                ReportedData.Row row = rows.next();
                SearchedRosterEntry result = new SearchedRosterEntry();
                // Expects at least four reported columns and maps them by position to JID,
                // username, name and email. A value is set only when the row has one for that
                // column, taking the first when there are several.
                if (row.getValues(columnnames.get(0)).hasNext()) {
                    result.setJid((String) row.getValues(columnnames.get(0)).next());
                }
                if (row.getValues(columnnames.get(1)).hasNext()) {
                    result.setUsername((String) row.getValues(columnnames.get(1)).next());
                }
                if (row.getValues(columnnames.get(2)).hasNext()) {
                    result.setName((String) row.getValues(columnnames.get(2)).next());
                }
                if (row.getValues(columnnames.get(3)).hasNext()) {
                    result.setEmail((String) row.getValues(columnnames.get(3)).next());
                }
                // Results from all services are appended to one list, with no removal of
                // duplicates across services.
                imContactList.add(result);
            }
        }
        return imContactList;
    }

    private static DiscoverItems discoverItems() {
        DiscoverItems result;
        ServiceDiscoveryManager disco = ServiceDiscoveryManager.getInstanceFor(mConnection);
        try {
            // Lists the items hosted at the server's domain, such as components and services.
            result = disco.discoverItems(mConnection.getServiceName());
        } catch (XMPPException e) {
            Log.e("UserSearchService", ConferenceRoomUtil.getReason(e));
            // On failure an empty item set is returned, so getServices finds nothing instead of
            // throwing.
            result = new DiscoverItems();
        } catch (IllegalStateException e) {
            result = new DiscoverItems();
            e.printStackTrace();
        }
        return result;
    }

    public static final Collection<String> getServices() {
        // A set, so an entity is added once even when it reports several matching identities.
        Set<String> searchServices = new HashSet<String>();

        ServiceDiscoveryManager discoManager = ServiceDiscoveryManager.getInstanceFor(mConnection);
        DiscoverItems items = discoverItems();
        Iterator<DiscoverItems.Item> iter = items.getItems();
        while (iter.hasNext()) {
            DiscoverItems.Item item = iter.next();
            try {
                DiscoverInfo info = null;
                try {
                    info = discoManager.discoverInfo(item.getEntityID());
                } catch (XMPPException e) {
                    // An item whose info query fails is skipped, and the scan continues with the
                    // next one.
                    continue;
                } catch (IllegalStateException t) {
                    continue;
                }
                // Both the search feature and a directory identity of type user are required; an
                // entity with the feature but no such identity is not counted.
                if (info.containsFeature("jabber:iq:search")) {
                    Iterator<DiscoverInfo.Identity> identities = info.getIdentities();
                    while (identities.hasNext()) {
                        DiscoverInfo.Identity identity = identities.next();
                        if ("directory".equals(identity.getCategory()) && "user".equals(identity.getType())) {
                            searchServices.add(item.getEntityID());
                        }
                    }
                }
            } catch (Exception e) {
                // Any other exception stops the scan, and the services found so far are returned.
                break;
            }
        }

        return searchServices;
    }
}
