package io.v.nutz;

import io.v.nutz.data.constant.SourceData;

import java.util.Base64;
import java.util.Map;

import org.nutz.boot.AppContext;
import org.nutz.dao.Dao;
import org.nutz.http.Request;
import org.nutz.http.Response;
import org.nutz.http.Sender;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;

/**
 * Starts the program once, on test databases of its own, and calls its actions over HTTP.
 */
public class Harness {
    static Dao dao;
    static Dao source;

    static synchronized void start() throws Exception {
        if (dao != null) {
            return;
        }
        System.setProperty("jetty.port", "8089");
        System.setProperty("jdbc.url", "jdbc:mariadb://127.0.0.1:3306/vnutz_test?createDatabaseIfNotExist=true");
        System.setProperty("source.jdbc.url", "jdbc:mariadb://127.0.0.1:3306/vnutz_source_test?createDatabaseIfNotExist=true");
        Thread app = new Thread(() -> MainLauncher.main(new String[0]));
        app.setDaemon(true);
        app.start();
        // the schema is in place once its last view is listed
        while (!started()) {
            Thread.sleep(500);
        }
        dao = AppContext.getDefault().getIoc().get(Dao.class);
        source = SourceData.dao();
        MainLauncher.execute(source, "stubs/source.sql");
    }

    private static boolean started() {
        try {
            return send("/platform/data/import/tableNames", "admin", null).getContent().contains("user_history_latest");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * POST to path, signed in as user (whose password is the same name), or not signed in when user is null.
     */
    static Response send(String path, String user, Map<String, Object> params) {
        Request request = Request.create("http://127.0.0.1:8089" + path, Request.METHOD.POST, params == null ? NutMap.NEW() : params);
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes()));
        }
        return Sender.create(request).setFollowRedirects(false).send();
    }

    /**
     * Calls an action as admin, with the params that are not null, and returns its Result.
     */
    static NutMap call(String path, Object... params) {
        NutMap map = NutMap.NEW();
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] != null) {
                map.put((String) params[i], params[i + 1]);
            }
        }
        return Json.fromJson(NutMap.class, send(path, "admin", map).getContent());
    }
}
