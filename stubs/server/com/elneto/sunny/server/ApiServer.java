/*
 * Stand-in for the app's API server, which can't be had: a small working replacement on the JDK's
 * com.sun.net.httpserver. It keeps its state in memory and the uploaded files in a temp folder, which it
 * serves back by URL (GET files/<name>). This file: start-up, routing, multipart parsing, the answer
 * envelope {"code","message","entity"} and the files. Accounts, Children, Growth and Misc hold the endpoints.
 *
 * One server per JVM: Robolectric loads the test classes (this package too) again in its sandbox class
 * loader. ensureStarted() therefore starts the server from the copy of this class that the system class
 * loader holds, and leaves a hook (a JDK BiFunction, visible to every loader) in System.getProperties();
 * the static test hooks below go through it, so every copy talks to the one running server.
 */
package com.elneto.sunny.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

public class ApiServer {

    static final String HOOK = "sunny.server.hook";

    interface Route {
        String handle(Req r) throws Exception;
    }

    /** One request: its multipart fields (the last value of a name wins, so the last "sid"), file parts and user. */
    static class Req {
        final Map<String, String> p = new HashMap<String, String>();
        final List<FileItem> files = new ArrayList<FileItem>();
        HttpExchange ex;
        String sid;
        Accounts.User user;

        /** The field's value; absent or the text "null" (how the app sends a Java null) give "". */
        String get(String k) {
            String v = p.get(k);
            return v == null || "null".equals(v) ? "" : v;
        }

        FileItem file(String name) {
            for (FileItem f : files)
                if (name == null || name.equals(f.getFieldName()))
                    return f;
            return null;
        }

        String cookie(String name) {
            String c = ex.getRequestHeaders().getFirst("Cookie");
            if (c != null)
                for (String kv : c.split(";"))
                    if (kv.trim().startsWith(name + "="))
                        return kv.trim().substring(name.length() + 1);
            return "";
        }
    }

    static String base;
    static File dir;
    static int fileCount;
    static final Map<String, Route> routes = new HashMap<String, Route>();
    static final Set<String> open = new HashSet<String>();

    /** Starts the server once per JVM (see the top), sets the system property sunny.api and returns that base URL (http://127.0.0.1:PORT/api/). */
    public static String ensureStarted() {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(HOOK) == null) {
                try {
                    Class<?> c = ClassLoader.getSystemClassLoader().loadClass(ApiServer.class.getName());
                    if (c != ApiServer.class)
                        return (String) c.getMethod("ensureStarted").invoke(null);
                } catch (ClassNotFoundException e) {
                    // not on the system class path: this copy runs it
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                try {
                    start();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            return System.getProperty("sunny.api");
        }
    }

    /** The last verification code (or invitation password) sent to that phone, null if none. */
    public static String lastCode(String phone) {
        return (String) call("lastCode", phone);
    }

    /** Creates a child of that account (relation "1" father .. "7", birthday yyyyMMdd); returns its child_id. */
    public static String addChild(String phone, String name, String birthday, String gender, String relation) {
        return (String) call("addChild", phone, name, birthday, gender, relation);
    }

    /** What version/getSunny answers; apk (may be null) is served by URL and gives the size. */
    public static void setVersion(int code, String name, String remark, String info, File apk) {
        call("setVersion", code, name, remark, info, apk);
    }

    @SuppressWarnings("unchecked")
    private static Object call(String name, Object... args) {
        ensureStarted();
        return ((BiFunction<String, Object[], Object>) System.getProperties().get(HOOK)).apply(name, args);
    }

    private static Object hook(String name, Object[] a) {
        synchronized (ApiServer.class) {
            if (name.equals("lastCode"))
                return Accounts.lastCode((String) a[0]);
            if (name.equals("addChild"))
                return Children.add(Accounts.byPhone((String) a[0]), (String) a[1], (String) a[2], (String) a[3], (String) a[4]).id;
            Misc.setVersion((Integer) a[0], (String) a[1], (String) a[2], (String) a[3], (File) a[4]);
            return null;
        }
    }

    private static void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The base has a path: the JDK server rejects a request path that starts with "//", which the app's
        // Discover/getDizi URL (base + "/Discover/getDizi") would be with a bare "http://127.0.0.1:PORT/".
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
        dir = Files.createTempDirectory("sunny-server").toFile();
        Accounts.register();
        Children.register();
        Growth.register();
        Misc.register();
        server.createContext("/", ApiServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sunny-api");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.getProperties().put(HOOK, (BiFunction<String, Object[], Object>) ApiServer::hook);
        System.setProperty("sunny.api", base);
        log("listening on " + base + ", files in " + dir);
    }

    /** A route is relative to the base URL, matched without case; session routes answer 10031 to an unknown sid. */
    static void route(String path, boolean session, Route r) {
        routes.put(path.toLowerCase(Locale.ROOT), r);
        if (!session)
            open.add(path.toLowerCase(Locale.ROOT));
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/(api/)?|/$", "");
        String key = path.toLowerCase(Locale.ROOT), name = path.substring(Math.min(6, path.length()));
        String type = "application/json; charset=UTF-8";
        byte[] body = null;
        int status = 200;
        try {
            Route route = routes.get(key);
            if (key.startsWith("files/") && name.matches("[\\w.-]+") && new File(dir, name).isFile()) {
                body = Files.readAllBytes(new File(dir, name).toPath());
                type = URLConnection.guessContentTypeFromName(name);
            } else if (route != null) {
                Req r = parse(ex);
                String answer;
                synchronized (ApiServer.class) {
                    r.user = Accounts.user(r.sid);
                    answer = r.user == null && !open.contains(key) ? answer("10031", "登录已失效，请重新登录") : route.handle(r);
                }
                for (FileItem f : r.files)
                    f.delete();
                log(path + " -> " + answer.substring(0, Math.min(answer.length(), 160)));
                body = answer.getBytes(StandardCharsets.UTF_8);
            }
            if (body == null) {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static Req parse(final HttpExchange ex) throws Exception {
        Req r = new Req();
        r.ex = ex;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            // parseParameterMap: parseRequest is overloaded with a servlet type that isn't on the class path
            Map<String, List<FileItem>> items = new FileUpload(new DiskFileItemFactory()).parseParameterMap(new UploadContext() {
                public String getCharacterEncoding() {
                    return "UTF-8";
                }

                public String getContentType() {
                    return ex.getRequestHeaders().getFirst("Content-Type");
                }

                public int getContentLength() {
                    return (int) contentLength();
                }

                public long contentLength() {
                    String l = ex.getRequestHeaders().getFirst("Content-Length");
                    return l == null ? -1 : Long.parseLong(l);
                }

                public InputStream getInputStream() {
                    return ex.getRequestBody();
                }
            });
            for (List<FileItem> named : items.values())
                for (FileItem it : named) {
                    if (it.isFormField())
                        r.p.put(it.getFieldName(), it.getString("UTF-8"));
                    else
                        r.files.add(it);
                }
        }
        r.sid = r.get("sid");
        return r;
    }

    /** The envelope every endpoint answers with (HTTP 200); the entity is {} when not given. */
    static String answer(String code, String message, Object entity) throws Exception {
        return obj("code", code, "message", message, "entity", entity).toString();
    }

    static String answer(String code, String message) throws Exception {
        return answer(code, message, new JSONObject());
    }

    static JSONObject obj(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2)
            o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** Keeps an uploaded part in the files folder; null when there is no such part. */
    static File store(FileItem it) throws Exception {
        if (it == null)
            return null;
        String n = it.getName() == null ? "" : new File(it.getName()).getName();
        String ext = n.lastIndexOf('.') >= 0 ? n.substring(n.lastIndexOf('.')).replaceAll("[^\\w.]", "") : "";
        File f = new File(dir, (++fileCount) + ext);
        it.write(f);
        return f;
    }

    static String url(File f) {
        return f == null ? "" : base + "files/" + f.getName();
    }

    static String md5(File f) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())))
            s.append(String.format("%02x", b));
        return s.toString();
    }

    /** Page n (from 1) of the list, size items a page; empty past the end. */
    static <T> List<T> slice(List<T> list, int n, int size) {
        return list.subList(Math.min(list.size(), (n - 1) * size), Math.min(list.size(), n * size));
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static void log(String s) {
        System.out.println("[sunny-api] " + s);
    }
}
