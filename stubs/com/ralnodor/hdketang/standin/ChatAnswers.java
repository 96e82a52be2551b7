package com.ralnodor.hdketang.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralnodor.hdketang.api.upload.FileUploadApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Part of the stand-in of the school's servers (see SchoolServer), which no registry serves: file uploads
 * (url_upload; the files are kept in memory and served back), chat messages one-to-one and in groups (send:
 * FileUploadApi.PATH_SEND_CHAT_MESSAGE; the receivers fetch them with url_push_single_chat /
 * url_push_group_chat), and group chats (url_get_group, url_create_group, url_groupjoin, url_rename_group,
 * url_group_deleteMember, url_group_quit, url_group_deleteGroup, url_groupsavetoaddressbook,
 * url_groupdeletefromaddressbook), and the chat groups a user is in (url_joined_groups).
 * <p>
 * Uploads answer with the file's path on the server as plain text, "/uxin/cache/file?name=&lt;id&gt;.&lt;ext&gt;"
 * (the callers strip or replace the "/uxin" root, AttachmentUploader / ChatToChildDetailActivity, or put the
 * business host before it); the file is served at both /uxin/cache/file and /cache/file.
 * <p>
 * Groups: the class groups of the seed (id the class id, type "GG", as SchoolServer.classGroup gives them)
 * and the chat groups the app creates here (ids from 900001, type "CG"). A chat message goes to the receiver,
 * or to every member of the group but the sender; each user's messages are numbered by a sequence that the
 * sync cursors (p2p_message_sync_at / group_message_sync_at) hold.
 */
final class ChatAnswers {

	/** The path (without host) of the uploaded files, as the upload answers it. */
	static final String FILE_PATH = "/uxin/cache/file";
	/** The same files under the path AttachmentUploader keeps (its "/uxin" root stripped). */
	static final String FILE_PATH_NO_ROOT = "/cache/file";

	/**
	 * Told of each chat message stored, with the ids of the users it goes to (e.g. by the push part, which
	 * may then send the app a "notify" that makes it pull url_push_single_chat). Set by another part.
	 */
	interface Listener {
		void onChatMessage(String messageType, List<String> receiverIds, JsonObject message);
	}

	static volatile Listener listener;

	/** An uploaded file. */
	private static final class StoredFile {
		final String contentType;
		final byte[] data;

		StoredFile(String contentType, byte[] data) {
			this.contentType = contentType;
			this.data = data;
		}
	}

	/** A stored chat message, its receivers and its place in the sequence. */
	private static final class Stored {
		final long seq;
		final JsonObject json;
		final Set<String> to;
		final boolean group;

		Stored(long seq, JsonObject json, Set<String> to, boolean group) {
			this.seq = seq;
			this.json = json;
			this.to = to;
			this.group = group;
		}
	}

	/** A group chat as this server keeps it. */
	private static final class ChatGroup {
		final String id;
		String name;
		boolean named;
		final String creatorId;
		final String groupType;
		final JsonObject clazz;
		final List<String> members = new ArrayList<String>();
		final Set<String> savedBy = new HashSet<String>();
		boolean deleted;

		ChatGroup(String id, String name, boolean named, String creatorId, String groupType, JsonObject clazz) {
			this.id = id;
			this.name = name;
			this.named = named;
			this.creatorId = creatorId;
			this.groupType = groupType;
			this.clazz = clazz;
		}
	}

	/** The part of the server started last, which keeps the other parts' uploads ({@link #keep}). */
	static volatile ChatAnswers current;

	private final SchoolServer s;
	private final Map<String, StoredFile> files = Collections.synchronizedMap(new LinkedHashMap<String, StoredFile>());
	private final List<Stored> messages = new ArrayList<Stored>();
	private final Map<String, ChatGroup> groups = new LinkedHashMap<String, ChatGroup>();
	private final AtomicLong seq = new AtomicLong();
	private final AtomicLong nextId = new AtomicLong(1);

	private ChatAnswers(SchoolServer s) {
		this.s = s;
	}

	static void register(final SchoolServer s) {
		final ChatAnswers part = new ChatAnswers(s);
		current = part;
		s.onReset(new Runnable() {
			public void run() {
				part.reset();
			}
		});

		// ---------------------------------------------------------------- uploads

		s.answer("url_upload", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				List<SchoolServer.Part> parts = s.fileParts();
				if (parts.isEmpty()) {
					return SchoolServer.refused(400, "1101", "没有上传的文件");
				}
				StringBuilder paths = new StringBuilder();
				for (SchoolServer.Part file : parts) {
					if (paths.length() > 0) {
						paths.append(',');
					}
					paths.append(part.keep(file));
				}
				return new Object[] { 200, paths.toString() };
			}
		});
		SchoolServer.Answer serveFile = new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				StoredFile f = p.get("name") == null ? null : part.files.get(p.get("name"));
				if (f == null) {
					return SchoolServer.refused(404, "404", "文件不存在");
				}
				return new Object[] { 200, f.data, f.contentType };
			}
		};
		s.answerPath(FILE_PATH, serveFile);
		s.answerPath(FILE_PATH_NO_ROOT, serveFile);

		// ---------------------------------------------------------------- chat messages

		s.answerPath(FileUploadApi.PATH_SEND_CHAT_MESSAGE, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				return part.send(p);
			}
		});
		s.answer("url_push_single_chat", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				return part.pull(p, "p2p_message_sync_at", "p2p_messages", false);
			}
		});
		s.answer("url_push_group_chat", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				return part.pull(p, "group_message_sync_at", "group_messages", true);
			}
		});

		// ---------------------------------------------------------------- group chats

		s.answer("url_get_group", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = s.requester(p);
				synchronized (part) {
					if (p.get("group_id") == null && p.get("group_ids") != null) {
						// several groups at once (ApiClient.fetchGroupsByIds, FriendGroupListParser)
						JsonArray list = new JsonArray();
						for (String id : split(p.get("group_ids"))) {
							ChatGroup g = part.group(id);
							if (g != null) {
								list.add(part.json(g, u));
							}
						}
						JsonObject body = new JsonObject();
						body.add("groups", list);
						return SchoolServer.ok(body);
					}
					ChatGroup g = part.group(p.get("group_id"));
					if (g == null) {
						return SchoolServer.refused(404, "2001", "群不存在");
					}
					return SchoolServer.ok(part.json(g, u));
				}
			}
		});
		s.answer("url_create_group", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				return part.create(p);
			}
		});
		s.answer("url_groupjoin", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				synchronized (part) {
					ChatGroup g = part.group(p.get("group_id"));
					Object[] refusal = part.checkMember(g, s.requester(p));
					if (refusal != null) {
						return refusal;
					}
					int added = 0;
					for (String id : split(p.get("member_ids"))) {
						if (s.userById(id) != null && !g.members.contains(id)) {
							g.members.add(id);
							added++;
						}
					}
					if (added == 0) {
						return SchoolServer.refused(400, "2005", "没有可添加的成员");
					}
					return SchoolServer.ok(SchoolServer.status("1", "已添加" + added + "人"));
				}
			}
		});
		s.answer("url_rename_group", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = s.authenticate(p.get("user_name"), p.get("user_password"));
				if (u == null) {
					return SchoolServer.refused(400, "1089", SchoolServer.WRONG_PASSWORD);
				}
				String name = p.get("group_name") == null ? "" : p.get("group_name").trim();
				if (name.isEmpty()) {
					return SchoolServer.refused(400, "2006", "群名称不能为空");
				}
				synchronized (part) {
					ChatGroup g = part.group(p.get("group_id"));
					Object[] refusal = part.checkMember(g, u);
					if (refusal != null) {
						return refusal;
					}
					g.name = name;
					g.named = true;
					return SchoolServer.ok(SchoolServer.status("1", "修改成功"));
				}
			}
		});
		s.answer("url_group_deleteMember", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				synchronized (part) {
					ChatGroup g = part.group(p.get("group_id"));
					Object[] refusal = part.checkCreator(g, s.requester(p), "只有群主可以删除成员");
					if (refusal != null) {
						return refusal;
					}
					String member = p.get("member_id");
					if (member == null || member.equals(g.creatorId) || !g.members.remove(member)) {
						return SchoolServer.refused(400, "2007", "该用户不是可删除的群成员");
					}
					return SchoolServer.ok(SchoolServer.status("1", "删除成功"));
				}
			}
		});
		s.answer("url_group_deleteGroup", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				synchronized (part) {
					ChatGroup g = part.group(p.get("group_id"));
					Object[] refusal = part.checkCreator(g, s.requester(p), "只有群主可以解散群");
					if (refusal != null) {
						return refusal;
					}
					g.deleted = true;
					g.members.clear();
					return SchoolServer.ok(SchoolServer.status("1", "群已解散"));
				}
			}
		});
		s.answer("url_group_quit", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				synchronized (part) {
					ChatGroup g = part.group(p.get("group_id"));
					JsonObject u = s.requester(p);
					Object[] refusal = part.checkMember(g, u);
					if (refusal != null) {
						return refusal;
					}
					if (SchoolServer.s(u, "id").equals(g.creatorId)) {
						return SchoolServer.refused(400, "2008", "群主不能退出，请解散群");
					}
					g.members.remove(SchoolServer.s(u, "id"));
					g.savedBy.remove(SchoolServer.s(u, "id"));
					return SchoolServer.ok(SchoolServer.status("1", "已退出群聊"));
				}
			}
		});
		s.answer(SchoolServer.JOINED_GROUPS, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				return SchoolServer.ok(part.joinedGroups(s.requester(p)));
			}
		});
		s.answer("url_groupsavetoaddressbook", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				return part.save(p, true);
			}
		});
		s.answer("url_groupdeletefromaddressbook", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				return part.save(p, false);
			}
		});
	}

	private synchronized void reset() {
		files.clear();
		messages.clear();
		groups.clear();
		seq.set(0);
		nextId.set(1);
	}

	// ------------------------------------------------------------------ files

	/** Keeps an uploaded file; returns its path on this server. */
	String keep(SchoolServer.Part part) {
		String ext = "";
		int dot = part.fileName.lastIndexOf('.');
		if (dot >= 0 && dot < part.fileName.length() - 1) {
			ext = part.fileName.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
		}
		String name = "f" + System.currentTimeMillis() + "_" + nextId.getAndIncrement() + ext;
		files.put(name, new StoredFile(part.contentType, part.data));
		return FILE_PATH + "?name=" + name;
	}

	// ------------------------------------------------------------------ chat

	private Object[] send(Map<String, String> p) {
		JsonObject sender = s.authenticate(p.get("user_name"), p.get("user_password"));
		if (sender == null) {
			return SchoolServer.refused(400, "1089", SchoolServer.WRONG_PASSWORD);
		}
		String senderId = SchoolServer.s(sender, "id");
		String senderField = p.get("sender_id");
		if (senderField != null && !senderField.isEmpty() && !senderField.equals(senderId)) {
			return SchoolServer.refused(400, "1090", "发送者与登录用户不符");
		}
		String groupId = p.get("group_id");
		boolean group = groupId != null && !groupId.isEmpty();
		String receiverId = p.get("receiver_id");
		Set<String> to = new LinkedHashSet<String>();
		synchronized (this) {
			if (group) {
				ChatGroup g = group(groupId);
				Object[] refusal = checkMember(g, sender);
				if (refusal != null) {
					return refusal;
				}
				to.addAll(g.members);
				to.remove(senderId);
				receiverId = groupId;
			} else {
				if (receiverId == null || s.userById(receiverId) == null) {
					return SchoolServer.refused(400, "1091", "接收者不存在");
				}
				to.add(receiverId);
			}
		}
		String type = p.get("message_type") == null || p.get("message_type").isEmpty() ? "1" : p.get("message_type");
		String text = p.get("content") == null ? "" : p.get("content");
		String picture = null;
		String audio = null;
		for (SchoolServer.Part part : s.fileParts()) {
			if ("picture".equals(part.field)) {
				picture = keep(part);
			} else if ("audio".equals(part.field)) {
				audio = keep(part);
			}
		}
		if (picture == null && notEmpty(p.get("source_image_url"))) {
			picture = p.get("source_image_url");
		}
		if (audio == null && notEmpty(p.get("audio_path"))) {
			audio = p.get("audio_path");
		}
		if (text.trim().isEmpty() && picture == null && audio == null) {
			return SchoolServer.refused(400, "1092", "消息不能为空");
		}
		JsonObject m = new JsonObject();
		m.addProperty("message_id", String.valueOf(nextId.getAndIncrement()));
		m.addProperty("sender_id", senderId);
		m.addProperty("sender_type", SchoolServer.s(sender, "user_type"));
		m.addProperty("receiver_id", receiverId);
		m.addProperty("receiver_type", group ? "2" : "1");
		if (group) {
			m.addProperty("group_id", groupId);
		}
		m.addProperty("message_type", type);
		m.addProperty("text", text);
		if (notEmpty(p.get("audio_length"))) {
			m.addProperty("audio_length", p.get("audio_length"));
		}
		if (picture != null) {
			// an uploaded picture serves as its own thumbnail; a forwarded one keeps its thumbnail
			String thumb = picture.equals(p.get("source_image_url")) && notEmpty(p.get("thumb_image_url"))
					? p.get("thumb_image_url") : picture;
			JsonObject pic = new JsonObject();
			pic.addProperty("thumb_image_url", thumb);
			pic.addProperty("large_image_url", thumb);
			pic.addProperty("source_image_url", picture);
			m.add("picture", pic);
		}
		if (audio != null) {
			m.addProperty("audio", audio);
		}
		m.addProperty("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		synchronized (this) {
			messages.add(new Stored(seq.incrementAndGet(), m, to, group));
		}
		Listener l = listener;
		if (l != null) {
			l.onChatMessage(type, new ArrayList<String>(to), m.deepCopy());
		}
		return SchoolServer.ok(m);
	}

	/**
	 * The chat messages to the requester after its cursor: one-to-one and group messages for the single-chat
	 * pull (the app pulls only that one for every chat type), group messages only for the group pull.
	 */
	private Object[] pull(Map<String, String> p, String cursorKey, String listKey, boolean groupsOnly) {
		JsonObject u = s.requester(p);
		if (u == null) {
			return SchoolServer.refused(400, "1001", "用户不存在");
		}
		long since = toLong(p.get(cursorKey));
		String id = SchoolServer.s(u, "id");
		JsonArray list = new JsonArray();
		long last = since;
		synchronized (this) {
			for (Stored m : messages) {
				if (m.seq > since && m.to.contains(id) && (!groupsOnly || m.group)) {
					list.add(m.json);
					last = Math.max(last, m.seq);
				}
			}
			if (last == since) {
				last = Math.max(since, 0);
			}
		}
		JsonObject body = new JsonObject();
		body.addProperty(cursorKey, String.valueOf(last));
		body.add(listKey, list);
		return SchoolServer.ok(body);
	}

	// ------------------------------------------------------------------ groups

	/** A group by id: one created here, or a class group of the seed (made on first use); null if none. */
	ChatGroup group(String id) {
		if (id == null || id.isEmpty()) {
			return null;
		}
		ChatGroup g = groups.get(id);
		if (g == null) {
			JsonObject c = s.classById(id);
			if (c == null) {
				return null;
			}
			JsonObject j = s.classGroup(c);
			g = new ChatGroup(id, SchoolServer.s(j, "name"), true, SchoolServer.s(j, "creator_id"),
					SchoolServer.CLASS_GROUP, c);
			for (JsonElement m : j.getAsJsonArray("members")) {
				String member = SchoolServer.s(m.getAsJsonObject(), "id");
				g.members.add(member);
				g.savedBy.add(member);
			}
			groups.put(id, g);
		}
		return g == null || g.deleted ? null : g;
	}

	/** The chat groups ("CG", made here) the user is a member of, as FriendGroupListParser reads them. */
	synchronized JsonObject joinedGroups(JsonObject u) {
		JsonArray list = new JsonArray();
		if (u != null) {
			for (ChatGroup g : groups.values()) {
				if (SchoolServer.CHAT_GROUP.equals(g.groupType) && !g.deleted
						&& g.members.contains(SchoolServer.s(u, "id"))) {
					list.add(json(g, u));
				}
			}
		}
		JsonObject body = new JsonObject();
		body.add("groups", list);
		return body;
	}

	/** The group as FriendGroupDetailParser / FriendGroupParser read it, "save" as the viewer has it. */
	JsonObject json(ChatGroup g, JsonObject viewer) {
		List<JsonObject> members = new ArrayList<JsonObject>();
		for (String id : g.members) {
			JsonObject u = s.userById(id);
			if (u != null) {
				members.add(u);
			}
		}
		JsonObject j = s.group(g.id, g.name, g.groupType, g.clazz, g.creatorId, members);
		j.addProperty("set_name", g.named ? "1" : "0");
		j.addProperty("save", viewer != null && g.savedBy.contains(SchoolServer.s(viewer, "id")) ? "1" : "0");
		return j;
	}

	/** null when the user is a member of the group, else the refusal. */
	Object[] checkMember(ChatGroup g, JsonObject u) {
		if (g == null) {
			return SchoolServer.refused(404, "2001", "群不存在");
		}
		if (u == null || !g.members.contains(SchoolServer.s(u, "id"))) {
			return SchoolServer.refused(400, "2002", "你不是该群成员");
		}
		return null;
	}

	Object[] checkCreator(ChatGroup g, JsonObject u, String refusal) {
		Object[] notMember = checkMember(g, u);
		if (notMember != null) {
			return notMember;
		}
		if (!SchoolServer.s(u, "id").equals(g.creatorId)) {
			return SchoolServer.refused(400, "2003", refusal);
		}
		return null;
	}

	/** A group of the requester, the users given and the members of the groups given. */
	private synchronized Object[] create(Map<String, String> p) {
		JsonObject u = s.requester(p);
		if (u == null) {
			return SchoolServer.refused(400, "1001", "用户不存在");
		}
		Set<String> members = new LinkedHashSet<String>();
		members.add(SchoolServer.s(u, "id"));
		for (String id : split(p.get("user_ids"))) {
			if (s.userById(id) != null) {
				members.add(id);
			}
		}
		for (String gid : split(p.get("group_ids"))) {
			ChatGroup g = group(gid);
			if (g != null) {
				members.addAll(g.members);
			}
		}
		if (members.size() < 2) {
			return SchoolServer.refused(400, "2004", "请选择群成员");
		}
		StringBuilder name = new StringBuilder();
		for (String id : members) {
			if (name.length() > 0) {
				name.append('、');
			}
			name.append(SchoolServer.s(s.userById(id), "real_name"));
			if (name.length() > 20) {
				break;
			}
		}
		String id = String.valueOf(900000 + nextId.getAndIncrement());
		ChatGroup g = new ChatGroup(id, name.toString(), false, SchoolServer.s(u, "id"), SchoolServer.CHAT_GROUP,
				null);
		g.members.addAll(members);
		groups.put(id, g);
		return SchoolServer.ok(json(g, u));
	}

	private synchronized Object[] save(Map<String, String> p, boolean save) {
		ChatGroup g = group(p.get("group_id"));
		JsonObject u = s.requester(p);
		Object[] refusal = checkMember(g, u);
		if (refusal != null) {
			return refusal;
		}
		if (save) {
			g.savedBy.add(SchoolServer.s(u, "id"));
			return SchoolServer.ok(SchoolServer.status("1", "已保存到通讯录"));
		}
		g.savedBy.remove(SchoolServer.s(u, "id"));
		return SchoolServer.ok(SchoolServer.status("1", "已从通讯录删除"));
	}

	// ------------------------------------------------------------------ helpers

	static List<String> split(String ids) {
		List<String> result = new ArrayList<String>();
		if (ids != null) {
			for (String id : ids.split("[,;]")) {
				if (!id.trim().isEmpty()) {
					result.add(id.trim());
				}
			}
		}
		return result;
	}

	private static boolean notEmpty(String v) {
		return v != null && !v.isEmpty();
	}

	private static long toLong(String v) {
		try {
			return v == null ? 0 : Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
