/*
 * Stand-in for the PoC and XDM servers' data: the accounts (user id, password, display name) and
 * the groups (id, name, type, owner, members), loaded from stubs/poc-server.json and kept in
 * memory, with the messages kept for members who were offline. AppXSdkJni, the SDK stand-in, and
 * PocHttpServer, the HTTP stand-in, share it.
 */
package com.dalvelio.ptt.pttservice.jni;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PocServer {

    public static class Account {
        public final String userId;
        public String password;
        public String name;

        Account(String userId, String password, String name) {
            this.userId = userId;
            this.password = password;
            this.name = name;
        }
    }

    public static class Group {
        public final String groupId;
        public String name;
        public int type;
        public String owner;
        public final List<String> members = new ArrayList<String>();

        Group(String groupId) {
            this.groupId = groupId;
        }
    }

    /** A message kept for a member who was offline when it was sent, in user-offline-msg's terms. */
    public static class OfflineMessage {
        public final String from;
        public final String groupId;
        public final String contentType;
        public final String content;
        public final String dateTime;

        OfflineMessage(String from, String groupId, String contentType, String content) {
            this.from = from;
            this.groupId = groupId;
            this.contentType = contentType;
            this.content = content;
            this.dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        }
    }

    private static PocServer inst;
    private final Map<String, List<OfflineMessage>> offline = new LinkedHashMap<String, List<OfflineMessage>>();

    private final String domain;
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Group> groups = new LinkedHashMap<String, Group>();

    public static synchronized PocServer instance() {
        if (inst == null) {
            inst = new PocServer(read("/poc-server.json"));
        }
        return inst;
    }

    /** Drops every change: the next instance() reads the data file again. */
    public static synchronized PocServer restart() {
        inst = null;
        return instance();
    }

    static String read(String resource) {
        try {
            InputStream in = PocServer.class.getResourceAsStream(resource);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    PocServer(String json) {
        try {
            JSONObject root = new JSONObject(json);
            domain = root.getString("domain");
            JSONArray accountArray = root.getJSONArray("accounts");
            for (int i = 0; i < accountArray.length(); i++) {
                JSONObject a = accountArray.getJSONObject(i);
                accounts.put(a.getString("userId"), new Account(a.getString("userId"), a.getString("password"), a.getString("name")));
            }
            JSONArray groupArray = root.getJSONArray("groups");
            for (int i = 0; i < groupArray.length(); i++) {
                JSONObject g = groupArray.getJSONObject(i);
                Group group = new Group(g.getString("groupId"));
                group.name = g.getString("name");
                group.type = g.getInt("type");
                group.owner = g.getString("owner");
                JSONArray members = g.getJSONArray("members");
                for (int j = 0; j < members.length(); j++) {
                    group.members.add(members.getString(j));
                }
                groups.put(group.groupId, group);
            }
        } catch (Exception e) {
            throw new IllegalStateException("bad server data", e);
        }
    }

    /** "sip:<userId>@<domain>", the way the PoC server names a user. */
    public String uri(String userId) {
        return "sip:" + userId + "@" + domain;
    }

    /** The user id of "sip:<userId>@<domain>", or the text itself. */
    public static String userIdOf(String uri) {
        String id = uri.startsWith("sip:") ? uri.substring(4) : uri;
        int at = id.indexOf('@');
        return at < 0 ? id : id.substring(0, at);
    }

    public synchronized Account getAccount(String userId) {
        return accounts.get(userId);
    }

    /** A known account whose password is the one given. */
    public synchronized boolean checkPassword(String userId, String password) {
        Account account = accounts.get(userId);
        return account != null && account.password.equals(password);
    }

    public synchronized Group getGroup(String groupId) {
        return groups.get(groupId);
    }

    /** Adds the user to the group; false when it is a member already. */
    public synchronized boolean addMember(Group group, String userId) {
        if (group.members.contains(userId)) {
            return false;
        }
        group.members.add(userId);
        return true;
    }

    public synchronized Group removeGroup(String groupId) {
        return groups.remove(groupId);
    }

    public synchronized void keepOffline(String userId, OfflineMessage message) {
        List<OfflineMessage> messages = offline.get(userId);
        if (messages == null) {
            messages = new ArrayList<OfflineMessage>();
            offline.put(userId, messages);
        }
        messages.add(message);
    }

    /** The messages kept for the user, which the server then forgets. */
    public synchronized List<OfflineMessage> takeOfflineMessages(String userId) {
        List<OfflineMessage> messages = offline.remove(userId);
        return messages == null ? new ArrayList<OfflineMessage>() : messages;
    }

    /** The groups the user is a member of, in the data's order. */
    public synchronized List<Group> getGroups(String userId) {
        List<Group> list = new ArrayList<Group>();
        for (Group group : groups.values()) {
            if (group.members.contains(userId)) {
                list.add(group);
            }
        }
        return list;
    }
}
