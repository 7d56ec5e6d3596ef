/*
 * Stand-in for the app's API server, which can't be had (see ApiServer): accounts, sessions and
 * verification codes (SMS is an outside service: a code goes to the log and to ApiServer.lastCode).
 *
 * Codes the app reads are as it reads them. Chosen here, for the screens that read none:
 *   user/login        wrong phone or password: 10016. First login of an invited account: 10019 (it sets the
 *                     cookie sunny_first, by which user/resetUser knows the account).
 *   user/verify       code sent 10000; register: 10001 bad phone, 10002 already registered;
 *                     resetpwd=1: 10029 not registered.
 *   user/validateCaptcha  code right 10000 (not used up); 10011 wrong, 10012 expired, 10013 used.
 *   user/register     10000 + the user entity (no sid: log in next); 10001 / 10002 / 10011-10013 as above.
 *   user/isExistUser  10002 registered, 10000 not.
 *   user/resetUser    10050 when no first login is pending.
 *   user/put          21005 for another k or an empty value. user/upload: 21006 without a portrait part.
 *   user/logout       10000. user/resendInvite: 10000 sent, 10002 the person has already set a password,
 *                     20005 no such invitation.
 * A code lives 10 minutes; the invited account's initial password is such a code.
 */
package com.elneto.sunny.server;

import static com.elneto.sunny.server.ApiServer.answer;
import static com.elneto.sunny.server.ApiServer.obj;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

class Accounts {

    static class User {
        String id, phone, name = "", pwd, portrait = "";
        /** invited by another parent: its login answers 10019 until user/resetUser */
        boolean invited;
    }

    static class Code {
        String value;
        long time;
        boolean used;
    }

    static final String PHONE = "^1\\d{10}$";
    static final Map<String, User> users = new LinkedHashMap<String, User>();
    static final Map<String, String> sessions = new HashMap<String, String>();
    static final Map<String, String> newPhones = new HashMap<String, String>();
    static final Map<String, Code> codes = new HashMap<String, Code>();
    static final Random random = new Random();
    static int lastId = 10000;

    static void register() {
        ApiServer.route("user/login", false, Accounts::login);
        ApiServer.route("user/logout", false, r -> {
            sessions.remove(r.sid);
            return answer("10000", "已退出登录");
        });
        ApiServer.route("user/verify", false, Accounts::verify);
        ApiServer.route("user/validateCaptcha", false, r -> {
            String err = check(r.get("phone"), r.get("code"), false);
            return err != null ? err : answer("10000", "验证码正确");
        });
        ApiServer.route("user/register", false, Accounts::registerUser);
        ApiServer.route("user/isExistUser", false, r -> byPhone(r.get("phone_no")) != null
                ? answer("10002", "该手机号已注册") : answer("10000", "该手机号未注册"));
        ApiServer.route("user/validatePhone", false, r -> {
            String err = phone(r.get("phone"), true);
            return err != null ? err : answer("10002", "手机号已注册");
        });
        ApiServer.route("user/find_reset_pwd", false, Accounts::resetPwd);
        ApiServer.route("user/resetUser", false, Accounts::resetUser);
        ApiServer.route("User/requestVerify", true, Accounts::requestVerify);
        ApiServer.route("User/checkVerify", true, Accounts::checkVerify);
        ApiServer.route("user/put", true, Accounts::put);
        ApiServer.route("user/upload", true, r -> {
            File f = ApiServer.store(r.file("portrait"));
            if (f == null)
                return answer("21006", "图片上传失败");
            r.user.portrait = ApiServer.url(f);
            return answer("21000", "上传成功", entity(r.user, null));
        });
        ApiServer.route("user/resendInvite", true, Accounts::resendInvite);
    }

    static User byPhone(String phone) {
        for (User u : users.values())
            if (u.phone.equals(phone))
                return u;
        return null;
    }

    /** The user of a known session; null for an unknown sid or an invited account that has not set its password. */
    static User user(String sid) {
        User u = users.get(sessions.get(sid));
        return u == null || u.invited ? null : u;
    }

    static User add(String phone, String pwd, String name) {
        User u = new User();
        u.id = String.valueOf(++lastId);
        u.phone = phone;
        u.pwd = pwd;
        u.name = name == null ? "" : name;
        users.put(u.id, u);
        return u;
    }

    static String lastCode(String phone) {
        Code c = codes.get(phone);
        return c == null ? null : c.value;
    }

    /** Makes a new 6-digit code for the phone (the SMS goes to the log) and returns it. */
    static String send(String phone, String why) {
        Code c = new Code();
        c.value = String.format("%06d", random.nextInt(1000000));
        c.time = ApiServer.now();
        codes.put(phone, c);
        ApiServer.log("SMS to " + phone + ": " + why + " " + c.value);
        return c.value;
    }

    /** null if the code is right, else the answer for a wrong (10011), used (10013) or expired (10012) code. */
    static String check(String phone, String code, boolean use) throws Exception {
        Code c = codes.get(phone);
        if (c == null || !c.value.equals(code))
            return answer("10011", "验证码错误");
        if (c.used)
            return answer("10013", "验证码已使用");
        if (ApiServer.now() - c.time > 600)
            return answer("10012", "验证码已过期");
        c.used = use;
        return null;
    }

    /** The user entity the app's UserInfo.parse reads: with sid for a login, and the user's children in data. */
    static JSONObject entity(User u, String sid) throws Exception {
        String utype = Children.utype(u);
        JSONObject o = obj("user_id", u.id, "uid", u.phone, "phone", u.phone, "user_name", u.name, "portrait", u.portrait,
                "utype", utype, "gender", Children.female(utype) ? 1 : 0, "data", Children.list(u));
        if (sid != null)
            o.put("sid", sid);
        return o;
    }

    static String login(ApiServer.Req r) throws Exception {
        User u = byPhone(r.get("phone_no"));
        if (u == null || u.pwd == null || !u.pwd.equals(r.get("password")))
            return answer("10016", "手机号或密码错误");
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, u.id);
        if (u.invited) {
            r.ex.getResponseHeaders().add("Set-Cookie", "sunny_first=" + sid + "; Path=/");
            return answer("10019", "首次登录，请设置昵称和密码", obj("phone", u.phone));
        }
        return answer("10018", "登录成功", entity(u, sid));
    }

    /** null if the phone is well-formed and registered (known) or free (!known), else the answer 10001 / 10029 / 10002. */
    static String phone(String phone, boolean known) throws Exception {
        if (!phone.matches(PHONE))
            return answer("10001", "请输入正确的手机号");
        if (known != (byPhone(phone) != null))
            return known ? answer("10029", "该手机号尚未注册") : answer("10002", "手机号已被注册");
        return null;
    }

    static String verify(ApiServer.Req r) throws Exception {
        boolean reset = "1".equals(r.get("resetpwd"));
        String err = phone(r.get("phone_no"), reset);
        if (err != null)
            return err;
        send(r.get("phone_no"), reset ? "reset password code" : "register code");
        return answer("10000", "验证码已发送");
    }

    static String registerUser(ApiServer.Req r) throws Exception {
        String phone = r.get("phone_no"), err = phone(phone, false);
        if (err == null)
            err = check(phone, r.get("verify_code"), true);
        if (err != null)
            return err;
        return answer("10000", "注册成功", entity(add(phone, r.get("password"), r.get("nick")), null));
    }

    static String resetPwd(ApiServer.Req r) throws Exception {
        User u = byPhone(r.get("phone_no"));
        if (u == null)
            return answer("10029", "该手机号尚未注册");
        String err = check(u.phone, r.get("verify_code"), true);
        if (err != null)
            return err;
        u.pwd = r.get("password");
        u.invited = false;
        return answer("10020", "密码重置成功");
    }

    /** First login of an invited account: the account is the one of the sid, or of the cookie that the 10019 answer set. */
    static String resetUser(ApiServer.Req r) throws Exception {
        String sid = sessions.containsKey(r.sid) ? r.sid : r.cookie("sunny_first");
        User u = users.get(sessions.get(sid));
        if (u == null || !u.invited || r.get("password").isEmpty())
            return answer("10050", "请先用邀请密码登录");
        u.pwd = r.get("password");
        if (!r.get("name").isEmpty())
            u.name = r.get("name");
        u.invited = false;
        sessions.remove(sid);
        return answer("10049", "设置成功，请登录");
    }

    static String requestVerify(ApiServer.Req r) throws Exception {
        String phone = r.get("user_no"), err = phone(phone, false);
        if (err != null)
            return err;
        newPhones.put(r.sid, phone);
        send(phone, "bind phone code");
        return answer("10000", "验证码已发送");
    }

    static String checkVerify(ApiServer.Req r) throws Exception {
        String phone = newPhones.get(r.sid);
        if (phone == null || byPhone(phone) != null)
            return answer("10056", "绑定失败");
        String err = check(phone, r.get("verify"), true);
        if (err != null)
            return err;
        r.user.phone = phone;
        newPhones.remove(r.sid);
        return answer("10057", "绑定成功");
    }

    static String put(ApiServer.Req r) throws Exception {
        String v = r.get("v");
        if (v.isEmpty() || !("name".equals(r.get("k")) || "password".equals(r.get("k"))))
            return answer("21005", "修改失败");
        if ("name".equals(r.get("k")))
            r.user.name = v;
        else
            r.user.pwd = v;
        return answer("21004", "修改成功");
    }

    static String resendInvite(ApiServer.Req r) throws Exception {
        Children.Child c = Children.mine(r, r.get("child_id"));
        User u = byPhone(r.get("phone_no"));
        if (c == null || u == null || !c.parents.containsKey(u.id))
            return answer("20005", "没有找到该邀请");
        if (!u.invited)
            return answer("10002", "对方已经设置了密码");
        u.pwd = send(u.phone, "invitation from " + r.user.name + ", password");
        return answer("10000", "邀请已重新发送");
    }
}
