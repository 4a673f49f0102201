/*
 * Checks page access over HTTP. For admin, each listed page returns status 200 with a form posting
 * to its own path. A request with no credentials gets 401. A signed-in guest is redirected with
 * 302 to the login page on every listed path that needs a permission.
 */
package io.v.nutz;

import static io.v.nutz.Harness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nutz.http.Response;

class PagesTest {

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
    }

    @Test
    void eachPageOpensForAdmin() {
        for (String page : List.of("/platform/data/import", "/platform/data/user", "/platform/data/unit", "/platform/data/user/update")) {
            Response response = send(page, "admin", null);
            assertEquals(200, response.getStatus(), page);
            assertTrue(response.getContent().contains("<form action=\"" + page), page);
        }
    }

    @Test
    void requestWithoutSignInIsRefused() {
        // No Authorization header is sent here. The guest test does sign in, so it is redirected
        // rather than refused.
        assertEquals(401, send("/platform/data/unit/getUnit2", null, null).getStatus());
    }

    @Test
    void guestIsRefusedOnPagesAndChangesThatNeedPermission() {
        for (String path : List.of("unit", "import/importData", "user/pull", "user/delete", "user/deleteUser", "unit/dataUpdate",
                "unit/doAdd", "unit/doEdit", "unit/doDelete", "user/update/update", "user/update/updateBirthday", "user/update/clearHistory")) {
            Response response = send("/platform/data/" + path, "guest", null);
            assertEquals(302, response.getStatus(), path);
            assertTrue(response.getHeader().get("Location").endsWith("/user/login"), path);
        }
    }
}
