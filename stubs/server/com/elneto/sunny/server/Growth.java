/*
 * Stand-in for the app's API server, which can't be had (see ApiServer): growth records, likes, replies,
 * and the publishing pipeline (growth/new, addImage, addVideo, end).
 *
 * Codes the app reads are as it reads them. Chosen here, for the screens that read none:
 *   growth/new        15001 when children_ids names no child of the user. It answers 15009 (nothing left to
 *                     upload: go to end) when every image is already on the server (exist_image) or there is none.
 *   growth/addImage, growth/addVideo, growth/end   15008 for an unknown item_id/batch_id; 21006 for a missing file.
 *   growth/like       16005 when the user already liked it. growth/reply: 14002 for an empty reply.
 *   growth/delete     16002 when the user is not the sender. growth/deleteReply: 21003 when not allowed or gone.
 *   growth/getReply   10000 + array. growth/share: 10000 + the link (a string).
 *   Any of them for a record the user can't see: 16020.
 * A record shows on its children's timelines after growth/end; comments come newest first, 10 a page.
 */
package com.elneto.sunny.server;

import static com.elneto.sunny.server.ApiServer.answer;
import static com.elneto.sunny.server.ApiServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Growth {

    static class Record {
        String id, batch, user, title, height, weight, publicTime, open, position, videoUrl = "", coverUrl = "";
        long time;
        boolean video, ended;
        final List<String> kids = new ArrayList<String>();
        /** declared images: {name, md5, url}; url is filled by addImage */
        final List<String[]> images = new ArrayList<String[]>();
        final JSONArray audio = new JSONArray();
        final List<String> likes = new ArrayList<String>();
        final List<Reply> replies = new ArrayList<Reply>();
        int visits;
    }

    static class Reply {
        String id, from, to, content;
        long time;
    }

    static final int PAGE = 10;
    static final Map<String, Record> records = new LinkedHashMap<String, Record>();
    /** md5 -> url of every image the server holds */
    static final Map<String, String> stored = new HashMap<String, String>();
    static int lastId = 1000;

    static void register() {
        ApiServer.route("growth/new", true, Growth::newRecord);
        ApiServer.route("growth/addImage", true, Growth::addImage);
        ApiServer.route("growth/addVideo", true, Growth::addVideo);
        ApiServer.route("growth/end", true, r -> {
            Record g = batch(r);
            if (g == null)
                return answer("15008", "上传批次不存在");
            if (g.ended)
                return answer("15007", "成长记已发布", obj("growth_id", g.id, "batch_id", g.batch));
            g.ended = true;
            g.time = ApiServer.now();
            records.put(g.id, records.remove(g.id)); // records stay in the order they were published
            return answer("15000", "发布成功", obj("growth_id", g.id, "batch_id", g.batch));
        });
        ApiServer.route("growth/get", true, Growth::get);
        ApiServer.route("growth/getDetailed", true, r -> {
            Record g = visible(r, r.get("growth_id"));
            if (g == null)
                return answer("16020", "该成长记不存在");
            g.visits++;
            return answer("20004", "获取成功", entity(g, r.user).put("reply", replies(g, 1)));
        });
        ApiServer.route("growth/getReply", true, r -> {
            Record g = visible(r, r.get("growth_id"));
            return g == null ? answer("16020", "该成长记不存在", new JSONArray())
                    : answer("10000", "获取成功", replies(g, page(r)));
        });
        ApiServer.route("growth/like", true, Growth::like);
        ApiServer.route("growth/reply", true, Growth::reply);
        ApiServer.route("growth/deleteReply", true, r -> {
            for (Record g : records.values())
                for (Reply c : g.replies)
                    if (c.id.equals(r.get("reply_id")) && (c.from.equals(r.user.id) || g.user.equals(r.user.id))) {
                        g.replies.remove(c);
                        return answer("21002", "删除成功");
                    }
            return answer("21003", "无法删除该评论");
        });
        ApiServer.route("growth/delete", true, r -> {
            Record g = visible(r, r.get("growth_id"));
            if (g == null)
                return answer("16020", "该成长记不存在");
            if (!g.user.equals(r.user.id))
                return answer("16002", "只能删除自己发的成长记");
            records.remove(g.id);
            return answer("16001", "删除成功");
        });
        ApiServer.route("growth/share", true, r -> {
            Record g = visible(r, r.get("growth_id"));
            return g == null ? answer("16020", "该成长记不存在", "") : answer("10000", "分享链接", ApiServer.base + "share/" + g.id);
        });
    }

    static int page(ApiServer.Req r) {
        return r.get("page").matches("\\d+") ? Math.max(1, Integer.parseInt(r.get("page"))) : 1;
    }

    /** A published record that the user may see: one of its children is the user's, or it is the user's or public. */
    static Record visible(ApiServer.Req r, String id) {
        Record g = records.get(id);
        if (g == null || !g.ended)
            return null;
        for (String k : g.kids)
            if (Children.mine(r, k) != null)
                return g;
        return g.user.equals(r.user.id) || "1".equals(g.open) ? g : null;
    }

    static Record batch(ApiServer.Req r) {
        Record g = records.get(r.get("item_id"));
        return g != null && g.user.equals(r.user.id) && g.batch.equals(r.get("batch_id")) ? g : null;
    }

    static String newRecord(ApiServer.Req r) throws Exception {
        Record g = new Record();
        try {
            JSONArray ids = new JSONArray(r.get("children_ids"));
            for (int i = 0; i < ids.length(); i++)
                if (Children.mine(r, ids.getString(i)) != null)
                    g.kids.add(ids.getString(i));
        } catch (Exception e) {
            // not a JSON array: no children
        }
        if (g.kids.isEmpty())
            return answer("15001", "请选择宝宝");
        g.id = String.valueOf(++lastId);
        g.batch = "b" + g.id;
        g.user = r.user.id;
        g.title = r.get("title");
        g.height = r.get("height");
        g.weight = r.get("weight");
        g.publicTime = r.get("public_time");
        g.open = r.get("is_open");
        g.position = r.get("position");
        g.video = "1".equals(r.get("is_video"));
        g.time = ApiServer.now();
        JSONArray audios = r.get("audios").isEmpty() ? new JSONArray() : new JSONArray(r.get("audios"));
        for (int i = 0; i < audios.length(); i++) {
            JSONObject a = audios.getJSONObject(i);
            File f = ApiServer.store(r.file(a.getString("name")));
            if (f != null)
                g.audio.put(obj("audio_url", ApiServer.url(f), "length", a.optInt("length"), "size", (int) f.length()));
        }
        JSONArray exist = new JSONArray();
        JSONArray images = g.video || r.get("images").isEmpty() ? new JSONArray() : new JSONArray(r.get("images"));
        for (int i = 0; i < images.length(); i++) {
            JSONObject m = images.getJSONObject(i);
            String md5 = m.optString("md5").toLowerCase();
            g.images.add(new String[] {m.optString("name"), md5, stored.get(md5)});
            if (stored.containsKey(md5))
                exist.put(obj("md5", md5));
        }
        records.put(g.id, g);
        JSONObject ids = obj("growth_id", g.id, "batch_id", g.batch);
        if (!g.video && exist.length() == images.length())
            return answer("15009", "成长记已创建", ids);
        if (exist.length() > 0)
            ids.put("exist_image", exist);
        return answer("15013", "成长记已创建，请上传文件", ids);
    }

    static String addImage(ApiServer.Req r) throws Exception {
        Record g = batch(r);
        if (g == null)
            return answer("15008", "上传批次不存在");
        File f = ApiServer.store(r.file(null)); // its one file part, named after the image
        if (f == null)
            return answer("21006", "图片上传失败");
        String md5 = ApiServer.md5(f), url = ApiServer.url(f);
        stored.put(md5, url);
        String[] slot = null;
        for (String[] m : g.images)
            if (m[2] == null && (m[1].equals(md5) || slot == null && m[0].equals(r.get("name"))))
                slot = m;
        if (slot == null)
            g.images.add(slot = new String[] {r.get("name"), md5, null});
        slot[2] = url;
        return answer("21000", "上传成功");
    }

    static String addVideo(ApiServer.Req r) throws Exception {
        Record g = batch(r);
        if (g == null)
            return answer("15008", "上传批次不存在");
        File video = ApiServer.store(r.file("video1")), cover = ApiServer.store(r.file("image1"));
        if (video == null)
            return answer("21006", "视频上传失败");
        g.video = true;
        g.videoUrl = ApiServer.url(video);
        g.coverUrl = ApiServer.url(cover);
        return answer("21000", "上传成功");
    }

    static String get(ApiServer.Req r) throws Exception {
        String kid = r.get("child_id");
        List<Record> list = new ArrayList<Record>();
        if (Children.mine(r, kid) != null)
            for (Record g : records.values())
                if (g.ended && g.kids.contains(kid))
                    list.add(0, g);
        if (list.isEmpty())
            return answer("20005", "还没有成长记", new JSONArray());
        JSONArray a = new JSONArray();
        for (Record g : ApiServer.slice(list, page(r), PAGE))
            a.put(entity(g, r.user));
        return answer("16000", "获取成功", a);
    }

    static String like(ApiServer.Req r) throws Exception {
        Record g = visible(r, r.get("growth_id"));
        if (g == null)
            return answer("16020", "该成长记不存在");
        if (g.likes.contains(r.user.id))
            return answer("16005", "您已赞过");
        g.likes.add(r.user.id);
        Misc.message(g.user, "1", g, r.user, "");
        return answer("16004", "点赞成功", obj("like", likes(g), "count", g.likes.size()));
    }

    static String reply(ApiServer.Req r) throws Exception {
        Record g = visible(r, r.get("growth_id"));
        if (g == null)
            return answer("16020", "该成长记不存在");
        if (r.get("content").trim().isEmpty())
            return answer("14002", "评论内容不能为空");
        Reply c = new Reply();
        c.id = String.valueOf(++lastId);
        c.from = r.user.id;
        c.to = Accounts.users.containsKey(r.get("user_id_reply")) ? r.get("user_id_reply") : "0";
        c.content = r.get("content");
        c.time = ApiServer.now();
        g.replies.add(0, c);
        Misc.message(g.user, "2", g, r.user, c.content);
        if (!c.to.equals(g.user))
            Misc.message(c.to, "2", g, r.user, c.content);
        return answer("14001", "评论成功", c.id);
    }

    static JSONArray likes(Record g) throws Exception {
        JSONArray a = new JSONArray();
        for (String id : g.likes) {
            Accounts.User u = Accounts.users.get(id);
            a.put(obj("user_id", u.id, "name", u.name, "user_portrait", u.portrait));
        }
        return a;
    }

    static JSONArray replies(Record g, int page) throws Exception {
        JSONArray a = new JSONArray();
        for (Reply c : ApiServer.slice(g.replies, page, PAGE)) {
            Accounts.User from = Accounts.users.get(c.from), to = Accounts.users.get(c.to);
            a.put(obj("reply_id", c.id, "content", c.content, "time", c.time, "user_id_send", from.id,
                    "user_name_send", from.name, "send_portrait", from.portrait, "user_id_reply", c.to,
                    "user_name_reply", to == null ? "0" : to.name));
        }
        return a;
    }

    /** The GrowDetail entity (without reply), seen by the viewer. */
    static JSONObject entity(Record g, Accounts.User viewer) throws Exception {
        Accounts.User s = Accounts.users.get(g.user);
        JSONArray kids = new JSONArray(), images = new JSONArray(), video = new JSONArray();
        String childName = "", relation = "";
        for (String k : g.kids) {
            Children.Child c = Children.children.get(k);
            if (c == null)
                continue;
            if (kids.length() == 0) {
                childName = c.name;
                relation = Children.code(c.parents.get(g.user));
            }
            kids.put(Children.entity(c, viewer));
        }
        for (String[] m : g.images)
            if (m[2] != null)
                images.put(m[2]);
        if (g.video)
            video.put(obj("oss_url", g.videoUrl, "img_oss_url", g.coverUrl));
        return obj("growth_id", g.id, "time", g.time, "title", g.title, "user_id", s.id, "send_name", s.name,
                "send_gender", Children.female(Children.utype(s)) ? 1 : 0, "user_portrait", s.portrait,
                "child_name", childName, "relation", relation, "relation_name", relation.isEmpty() ? "" : Children.relationName(relation),
                "weight", g.weight, "height", g.height, "public_time", g.publicTime, "position", g.position,
                "is_open", "1".equals(g.open) ? "1" : "0", "count_like", g.likes.size(), "count_vistor", g.visits,
                "reply_count", g.replies.size(), "is_zan", g.likes.contains(viewer.id) ? "1" : "0", "image", images,
                "like", likes(g), "audio", g.audio, "is_video", g.video ? 1 : 0, "video", video, "child", kids);
    }

    /** visits, likes and replies over a child's published records */
    static int[] counts(String kid) {
        int[] n = new int[3];
        for (Record g : records.values())
            if (g.ended && g.kids.contains(kid)) {
                n[0] += g.visits;
                n[1] += g.likes.size();
                n[2] += g.replies.size();
            }
        return n;
    }
}
