/*
 * Stand-in for the app's API server, which can't be had (see ApiServer): version/getSunny, feedback/post,
 * message/get and the Find tab's Discover/getDizi.
 *
 * Codes the app reads are as it reads them (version 10000, feedback 21000 / 21001 / 28004). Chosen here:
 *   feedback/post   21001 for empty content, 28004 within 60 s of the user's last feedback.
 *   message/get     10000 + array, newest first, 20 a page (field page, default 1). Each message:
 *                   {"message_id", "type": "1" like | "2" comment, "growth_id", "title" (the record's note),
 *                    "user_id", "name", "portrait" (who liked or commented), "content" (the comment, "" for a
 *                    like), "time" (seconds)}. A message goes to the record's sender and to the replied-to user.
 *   Discover/getDizi  10000 + the "entries" array in dizigui.json next to this file ({"id","title","content"}, read from
 *                   the source tree, relative to the working directory); 20005 + [] when it can't be read.
 */
package com.elneto.sunny.server;

import static com.elneto.sunny.server.ApiServer.answer;
import static com.elneto.sunny.server.ApiServer.obj;

import org.apache.commons.fileupload.FileItem;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Misc {

    static int versionCode = 1;
    static String versionName = "1.0", remark = "0", info = "";
    static File apk;

    static final Map<String, Long> lastFeedback = new HashMap<String, Long>();
    /** user_id -> messages, newest first */
    static final Map<String, List<JSONObject>> messages = new HashMap<String, List<JSONObject>>();
    static int lastId;

    static void register() {
        ApiServer.route("version/getSunny", false, r -> answer("10000", "获取成功", obj("version_code", versionCode,
                "version", versionName, "remark", remark, "info", info, "size", apk == null ? 0 : apk.length(),
                "download", apk == null ? "" : ApiServer.url(apk))));
        ApiServer.route("feedback/post", true, Misc::feedback);
        ApiServer.route("message/get", true, r -> {
            List<JSONObject> mine = messages.containsKey(r.user.id) ? messages.get(r.user.id) : new ArrayList<JSONObject>();
            return answer("10000", "获取成功", new JSONArray(ApiServer.slice(mine, Growth.page(r), 20)));
        });
        ApiServer.route("Discover/getDizi", false, r -> {
            try {
                String s = new String(Files.readAllBytes(Paths.get("stubs/server/com/elneto/sunny/server/dizigui.json")), "UTF-8");
                return answer("10000", "获取成功", new JSONObject(s).getJSONArray("entries"));
            } catch (Exception e) {
                ApiServer.log("dizigui.json: " + e);
                return answer("20005", "暂无数据", new JSONArray());
            }
        });
    }

    static void setVersion(int code, String name, String remark, String info, File apk) {
        versionCode = code;
        versionName = name;
        Misc.remark = remark;
        Misc.info = info;
        Misc.apk = apk == null ? null : new File(ApiServer.dir, "sunny-" + code + ".apk");
        try {
            if (apk != null)
                Files.copy(apk.toPath(), Misc.apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String feedback(ApiServer.Req r) throws Exception {
        if (r.get("content").trim().isEmpty())
            return answer("21001", "请填写反馈内容");
        Long last = lastFeedback.get(r.user.id);
        if (last != null && ApiServer.now() - last < 60)
            return answer("28004", "反馈太频繁，请稍后再试");
        JSONArray images = new JSONArray();
        for (FileItem f : r.files)
            images.put(ApiServer.url(ApiServer.store(f)));
        JSONObject o = obj("user_id", r.user.id, "contact", r.get("contact"), "content", r.get("content"),
                "images", images, "time", ApiServer.now());
        lastFeedback.put(r.user.id, ApiServer.now());
        ApiServer.log("feedback " + o);
        return answer("21000", "发送成功");
    }

    /** A like ("1") or comment ("2") on record g by from, for the user to (not for oneself). */
    static void message(String to, String type, Growth.Record g, Accounts.User from, String content) throws Exception {
        if (to.equals(from.id) || !Accounts.users.containsKey(to))
            return;
        if (!messages.containsKey(to))
            messages.put(to, new ArrayList<JSONObject>());
        messages.get(to).add(0, obj("message_id", String.valueOf(++lastId), "type", type, "growth_id", g.id,
                "title", g.title, "user_id", from.id, "name", from.name, "portrait", from.portrait, "content", content,
                "time", ApiServer.now()));
    }
}
