/*
 * Robolectric tests that seed items straight into ApiStub, log in through StubTestBase and drive
 * MainActivity, then check both the screen and the server's in-memory items. They cover a finished
 * item's read-only dialog and its DownloadManager request, the admin list and its chosen fields,
 * the admin menu, approve, deny and retry, priority changes, and the JSON body of the edit call.
 * Status numbers are ApiStub's: 1 requested, 2 pending, 3 denied, 4 downloaded, 5 failed.
 */
package com.zalnefen.autoloaducf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.View;

import apistub.ApiStub;

import com.zalnefen.autoloaducf.models.Config;
import com.zalnefen.autoloaducf.services.MyApiAdapter;
import com.zalnefen.autoloaducf.utils.Constants;
import com.zalnefen.autoloaducf.utils.Preferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Set;

/** Jobs 7 and 9-13: finished files and the admin side, against the API stand-in. */
public class AdminJobsTest extends StubTestBase {

    /**
     * Status is set after stub.add, which always creates items at status 1; the owner is looked up
     * by username, so only admin and user give a non-null owner.
     */
    private ApiStub.Item add(String owner, String name, String url, int status) {
        ApiStub.Item item = stub.add(stub.account(owner), name, "desc", url);
        item.status = status;
        return item;
    }

    /**
     * Writes the content to a temporary file and returns its file: URI, which ApiStub's fetch
     * reads, so approve and retry get real bytes to store.
     */
    private static String fileUrl(String content) throws Exception {
        File file = File.createTempFile("src", ".txt");
        file.deleteOnExit();
        Files.writeString(file.toPath(), content);
        return file.toURI().toString();
    }

    /** Presses a row's button and confirms the dialog it opens. */
    private static void confirm(View row, int button) {
        row.findViewById(button).performClick();
        // The confirmation has to be the latest dialog, so the row button must open it before
        // anything else does.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
    }

    /**
     * A status 4 item with data and a filename opens read-only with no accept button; the first
     * download press only requests WRITE_EXTERNAL_STORAGE under REQUEST_DOWNLOAD, and after
     * granting it the second press queues exactly one request.
     */
    @Test
    public void finishedDownloadIsReadOnlyAndDownloadsAfterPermission() throws Exception {
        ApiStub.Item item = add("user", "Informe", "file:///tmp/informe.pdf", 4);
        item.data = "contenido".getBytes();
        item.filename = "informe.pdf";
        MainActivity main = startAndLogin("user", false);

        rows(main).get(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog.findViewById(R.id.tilName).isEnabled());
        assertEquals(View.GONE, dialog.findViewById(R.id.btnAccept).getVisibility());
        assertEquals("informe.pdf", ((TextInputLayout) dialog.findViewById(R.id.tilDownloadedFile)).getEditText().getText().toString());

        dialog.findViewById(R.id.btnDownload).performClick();
        assertEquals(Constants.REQUEST_DOWNLOAD, shadowOf(main).getLastRequestedPermission().requestCode);
        // Granting changes what permission checks return, but the activity hears of it only
        // through onRequestPermissionsResult, so both steps come before the second press.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(Constants.REQUEST_DOWNLOAD,
                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[]{ PackageManager.PERMISSION_GRANTED });
        dialog.findViewById(R.id.btnDownload).performClick();

        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        assertEquals(1, shadow.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(0));
        String url = request.getUri().toString();
        // This path matches ApiStub's /downloads/(\d+)/(download/)? with the second group set, the
        // branch that sends the file bytes.
        assertEquals(Preferences.BASE_URL(main) + "downloads/" + item.id + "/download/", url);
        assertTrue(request.getDestination().toString().endsWith("/informe.pdf"));
        Pair<String, String> header = request.getRequestHeaders().get(0);
        assertEquals("Authorization", header.first);

        // Robolectric's DownloadManager fetches nothing, so the request is replayed by hand with
        // its Authorization header; ApiStub serves the bytes only to the item's owner and only at
        // status 4.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty(header.first, header.second);
        try (InputStream in = connection.getInputStream()) {
            assertEquals("contenido", new String(in.readAllBytes()));
        }
    }

    /**
     * With fields_admin_view set to email alone, the admin's first list shows another user's item
     * with its owner's email while priority and creation date are hidden.
     */
    @Test
    public void adminStartsInAdminListWithChosenFields() throws Exception {
        add("user", "De usuario", "file:///tmp/a", 1);
        // commit writes synchronously, so the value is stored before the activity is built and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("fields_admin_view", Set.of("email")).commit();
        MainActivity main = startAndLogin("admin", false);

        View row = rows(main).get(0);
        assertEquals("De usuario", text(row, R.id.item_title));
        assertEquals(main.getString(R.string.email, "user@example.com"), text(row, R.id.item_email));
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_email).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.item_priority).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.item_created_at).getVisibility());
    }

    /**
     * With pref_require_admin false the admin sees its own list, empty because the only item
     * belongs to user; the admin menu entry is still there for the admin.
     */
    @Test
    public void adminMenuOnlyForAdminsAndOwnListWithoutRequireAdmin() throws Exception {
        add("user", "De usuario", "file:///tmp/a", 1);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_require_admin", false).commit();
        MainActivity admin = startAndLogin("admin", false);
        assertTrue(rows(admin).isEmpty());
        assertNotNull(((Toolbar) admin.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_admin_downloads));

        // Same preferences, other account: ApiStub's login answer for user carries is_admin false,
        // and the entry is absent.
        MainActivity user = startAndLogin("user", false);
        assertNull(((Toolbar) user.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_admin_downloads));
    }

    @Test
    public void approveFetchesTheFileAndDenyDenies() throws Exception {
        // Approve of a local file should end at 4 with its bytes, deny at 3, and an http URL to a
        // host that is not localhost, 127.x or [::1] at 5, since ApiStub's fetch leaves data null
        // for it.
        ApiStub.Item approved = add("user", "Aprobar", fileUrl("datos"), 1);
        ApiStub.Item denied = add("user", "Denegar", "file:///tmp/d", 1);
        ApiStub.Item remote = add("user", "Remota", "http://example.com/f.pdf", 1);
        MainActivity main = startAndLogin("admin", false);

        for (View row : rows(main)) {
            // Row order isn't assumed; each row's title chooses its button.
            confirm(row, text(row, R.id.item_title).equals("Denegar") ? R.id.btnDeny : R.id.btnApprove);
        }
        // Approve sets status 2 and fetches on ApiStub's background thread, so the test polls
        // until all three reach their final status.
        waitFor(() -> approved.status == 4 && denied.status == 3 && remote.status == 5);
        assertArrayEquals("datos".getBytes(), approved.data);
        // The filename is the URL path's last segment, for example a temp file src123.txt is
        // stored as src123.txt.
        assertEquals(approved.url.substring(approved.url.lastIndexOf('/') + 1), approved.filename);
    }

    /**
     * A status 5 row offers retry instead of approve; retry runs the same fetch as approve, so the
     * bytes arrive and the status becomes 4.
     */
    @Test
    public void retryFailedDownload() throws Exception {
        ApiStub.Item failed = add("user", "Fallida", fileUrl("otra vez"), 5);
        MainActivity main = startAndLogin("admin", false);

        View row = rows(main).get(0);
        assertEquals(View.GONE, row.findViewById(R.id.btnApprove).getVisibility());
        confirm(row, R.id.btnRetry);

        waitFor(() -> failed.status == 4);
        assertArrayEquals("otra vez".getBytes(), failed.data);
    }

    /**
     * Only the status 2 row has an enabled priority button; choosing list position 1 in the
     * priority dialog is expected to set priority 2 on the server.
     */
    @Test
    public void infoDialogChangesPriorityOnlyForOpenStatuses() throws Exception {
        ApiStub.Item open = add("user", "Abierta", "file:///tmp/a", 2);
        add("user", "Denegada", "file:///tmp/b", 3);
        MainActivity main = startAndLogin("admin", false);

        for (View row : rows(main)) {
            row.performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("user@example.com",
                    ((TextInputLayout) dialog.findViewById(R.id.tilUsername)).getEditText().getText().toString());
            assertEquals(text(row, R.id.item_title).equals("Abierta"), dialog.findViewById(R.id.btnPriority).isEnabled());
            if (text(row, R.id.item_title).equals("Abierta")) {
                dialog.findViewById(R.id.btnPriority).performClick();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            }
            // Dismissed so the next row's click leaves a fresh latest dialog.
            dialog.dismiss();
        }
        waitFor(() -> open.priority == 2);
    }

    /**
     * Builds the call without sending it and serializes its body, checking that Config goes out as
     * JSON with both values as strings and no other fields.
     */
    @Test
    public void userSettingsEditSendsPriorityAndApproval() throws Exception {
        Config config = new Config();
        config.priority = "3";
        config.needs_approval = "false";
        okio.Buffer body = new okio.Buffer();
        MyApiAdapter.getApiAuthService(RuntimeEnvironment.getApplication())
                .edit("Token t", 2, config).request().body().writeTo(body);

        assertEquals("{\"priority\":\"3\",\"needs_approval\":\"false\"}", body.readUtf8());
    }
}
