/*
 * Stand-in for the app's API server, which can't be had (see ApiServer): children and their parents.
 *
 * Codes the app reads are as it reads them (child/getDetailed 20004/20005, child/get 12001 for none,
 * child/background 21000). Chosen here, for the screens that read none:
 *   child/post    10000 + the new child (the ChildInfo entity); 12003 without a name. relationship and
 *                 parent_relation are relation codes as utype: "1" father, "2" mother, "3"-"6" grandparents,
 *                 "7" other. With parent_phone (another number), that person becomes a parent of the child:
 *                 an unknown number gets an invited account, its password is sent by SMS (ApiServer.lastCode)
 *                 and its login answers 10019 until user/resetUser.
 *   child/get     10000 + array of children.
 *   child/put     k = name | birthday (yyyyMMdd) | gender ("1" boy, "2" girl, "3" unborn): 10000 + the child;
 *                 12003 for another k or an empty value.
 *   child/upload  21000 + the child (portrait part); 21006 without the part.
 *   child/del     10000; the creator deletes the child, another parent only leaves it.
 *   Any of them for a child that is not the user's: 20005.
 */
package com.elneto.sunny.server;

import static com.elneto.sunny.server.ApiServer.answer;
import static com.elneto.sunny.server.ApiServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

class Children {

    static class Child {
        String id, name, birthday = "", gender, portrait = "", background = "", creator;
        /** user_id -> relation code */
        final Map<String, String> parents = new LinkedHashMap<String, String>();
    }

    static final String[] RELATIONS = {"", "爸爸", "妈妈", "爷爷", "奶奶", "外公", "外婆", "亲人"};
    static final Map<String, Child> children = new LinkedHashMap<String, Child>();
    static int lastId = 100;

    static void register() {
        ApiServer.route("child/post", true, Children::post);
        ApiServer.route("child/get", true, r -> {
            JSONArray a = list(r.user);
            return a.length() == 0 ? answer("12001", "还没有宝宝", a) : answer("10000", "获取成功", a);
        });
        ApiServer.route("child/getDetailed", true, r -> {
            Child c = mine(r, r.get("child_id"));
            return c == null ? gone() : answer("20004", "获取成功", entity(c, r.user));
        });
        ApiServer.route("child/put", true, Children::put);
        ApiServer.route("child/upload", true, r -> image(r, "portrait"));
        ApiServer.route("child/background", true, r -> image(r, "background"));
        ApiServer.route("child/del", true, r -> {
            Child c = mine(r, r.get("child_id"));
            if (c == null)
                return gone();
            c.parents.remove(r.user.id);
            if (r.user.id.equals(c.creator) || c.parents.isEmpty())
                children.remove(c.id);
            return answer("10000", "删除成功");
        });
    }

    static String gone() throws Exception {
        return answer("20005", "未找到该宝宝");
    }

    /** The child if the request's user is one of its parents. */
    static Child mine(ApiServer.Req r, String id) {
        Child c = children.get(id);
        return c != null && c.parents.containsKey(r.user.id) ? c : null;
    }

    static Child add(Accounts.User u, String name, String birthday, String gender, String relation) {
        Child c = new Child();
        c.id = String.valueOf(++lastId);
        c.name = name;
        c.birthday = birthday == null ? "" : birthday.replaceAll("\\D", "");
        c.gender = gender == null || gender.isEmpty() ? "3" : gender;
        c.creator = u.id;
        c.parents.put(u.id, relation);
        children.put(c.id, c);
        return c;
    }

    static String post(ApiServer.Req r) throws Exception {
        if (r.get("name").isEmpty())
            return answer("12003", "请填写宝宝姓名");
        Child c = add(r.user, r.get("name"), r.get("birthday"), r.get("gender"), r.get("relationship"));
        c.portrait = ApiServer.url(ApiServer.store(r.file("portrait")));
        String phone = r.get("parent_phone");
        if (phone.matches(Accounts.PHONE) && !phone.equals(r.user.phone)) {
            Accounts.User p = Accounts.byPhone(phone);
            if (p == null) {
                p = Accounts.add(phone, null, "");
                p.invited = true;
                p.pwd = Accounts.send(phone, "invitation from " + r.user.name + " to " + c.name + "'s diary, password");
            }
            c.parents.put(p.id, r.get("parent_relation"));
        }
        return answer("10000", "创建成功", entity(c, r.user));
    }

    static String put(ApiServer.Req r) throws Exception {
        Child c = mine(r, r.get("child_id"));
        String k = r.get("k"), v = r.get("v");
        if (c == null)
            return gone();
        if (v.isEmpty() || !(k.equals("name") || k.equals("birthday") || k.equals("gender")))
            return answer("12003", "参数错误");
        if (k.equals("name"))
            c.name = v;
        else if (k.equals("birthday"))
            c.birthday = v.replaceAll("\\D", "");
        else
            c.gender = v;
        return answer("10000", "修改成功", entity(c, r.user));
    }

    static String image(ApiServer.Req r, String part) throws Exception {
        Child c = mine(r, r.get("child_id"));
        if (c == null)
            return gone();
        File f = ApiServer.store(r.file(part));
        if (f == null)
            return answer("21006", "图片上传失败");
        if (part.equals("portrait"))
            c.portrait = ApiServer.url(f);
        else
            c.background = ApiServer.url(f);
        return answer("21000", "更新成功", entity(c, r.user));
    }

    /** The user's children, as ChildInfo entities. */
    static JSONArray list(Accounts.User u) throws Exception {
        JSONArray a = new JSONArray();
        for (Child c : children.values())
            if (c.parents.containsKey(u.id))
                a.put(entity(c, u));
        return a;
    }

    /** utype of an account: its relation to its first child ("1" when it has none). */
    static String utype(Accounts.User u) {
        for (Child c : children.values())
            if (c.parents.containsKey(u.id))
                return code(c.parents.get(u.id));
        return "1";
    }

    static String code(String relation) {
        return relation != null && relation.matches("[1-7]") ? relation : "7";
    }

    static boolean female(String relation) {
        return "2".equals(relation) || "4".equals(relation) || "6".equals(relation);
    }

    static String relationName(String relation) {
        return RELATIONS[Integer.parseInt(code(relation))];
    }

    /** The ChildInfo entity; is_creator is seen from the viewer. */
    static JSONObject entity(Child c, Accounts.User viewer) throws Exception {
        int[] counts = Growth.counts(c.id);
        JSONObject o = obj("child_id", c.id, "child_name", c.name, "child_gender", c.gender, "child_portrait", c.portrait,
                "child_background", c.background, "is_creator", viewer.id.equals(c.creator) ? "1" : "0",
                "relation_count", c.parents.size(), "growth_count_vistor", counts[0], "growth_count_like", counts[1],
                "growth_count_discuss", counts[2]);
        if (c.birthday.length() == 8)
            o.put("child_birthday", c.birthday);
        JSONArray parents = new JSONArray();
        for (Map.Entry<String, String> e : c.parents.entrySet()) {
            Accounts.User p = Accounts.users.get(e.getKey());
            String rel = code(e.getValue());
            if (rel.equals("1") || rel.equals("2")) {
                String who = rel.equals("1") ? "father_" : "mother_";
                o.put(who + "name", p.name);
                o.put(who + "phone", p.phone);
                o.put(who + "portrait", p.portrait);
            }
            parents.put(obj("user_id", p.id, "name", p.name, "phone", p.phone, "portrait", p.portrait, "utype", rel,
                    "relation", Integer.parseInt(rel), "relation_name", relationName(rel), "gender", female(rel) ? 1 : 0,
                    "user_status", p.invited ? "0" : "1", "apply_status", "2"));
        }
        o.put("parent_info", parents);
        return o;
    }
}
