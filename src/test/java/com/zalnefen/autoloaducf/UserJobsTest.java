/*
 * Robolectric tests of a plain user's flows against ApiStub: login and remembered login, the
 * list's colours and buttons, the empty list, a stale token and a closed port, search, sort,
 * adding, editing and deleting a download, the https and debug settings, and logging out by menu
 * or by two presses of back. Items are seeded through add, all owned by user, and results are
 * checked on screen and in ApiStub's tokens and downloads maps.
 */
package com.zalnefen.autoloaducf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.preference.CheckBoxPreference;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apistub.ApiStub;

import com.zalnefen.autoloaducf.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Jobs 1-8 and 14-16 of a plain user, against the API stand-in. */
public class UserJobsTest extends StubTestBase {

    /**
     * Every item gets a file: URL and a description from its name, for example add("Foto", 1)
     * gives "desc Foto"; status is set afterwards since stub.add always starts at 1.
     */
    private ApiStub.Item add(String name, int status) {
        ApiStub.Item item = stub.add(stub.account("user"), name, "desc " + name, "file:///tmp/" + name);
        item.status = status;
        return item;
    }

    private static List<String> titles(MainActivity main) {
        return rows(main).stream().map(row -> text(row, R.id.item_title)).collect(Collectors.toList());
    }

    /**
     * The pressed button reloads the list; waiting for the spinner to stop means the next check
     * sees the new list.
     */
    private static void refresh(MainActivity main, int button) throws InterruptedException {
        main.findViewById(button).performClick();
        waitFor(() -> !main.refreshLayout.isRefreshing());
    }

    @Test
    public void loginWithRightPasswordShowsOwnList() throws Exception {
        add("Manual", 1);
        // An item owned by admin proves the list holds only the caller's items.
        stub.add(stub.account("admin"), "Ajena", "d", "file:///tmp/x");

        MainActivity main = startAndLogin("user", false);

        assertEquals(List.of("Manual"), titles(main));
        // One token means the app logged in exactly once.
        assertEquals(1, stub.tokens.size());
    }

    @Test
    public void wrongPasswordShowsIncorrectAndLeavingLoginClosesApp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // ApiStub answers 400 to the wrong password: the login screen stays open and shows the
        // incorrect-credentials toast.
        LoginActivity login = login(main, "user", "wrong", false);

        assertFalse(login.isFinishing());
        assertEquals(main.getString(R.string.username_or_password_incorrect), toast());

        // With the server stopped the same press can't connect and shows the network error
        // instead.
        stub.stop();
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> login.findViewById(R.id.btnLogin).isEnabled());
        assertEquals(main.getString(R.string.error_network), toast());

        // A cancelled login result makes MainActivity finish.
        shadowOf(main).receiveResult(new android.content.Intent(".LOGIN"), Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void rememberedStartSkipsLogin() throws Exception {
        add("Manual", 1);
        startAndLogin("user", true);

        // The remembered token lets a new MainActivity load the list with no login request;
        // preferences persist across activities within one test.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !again.refreshLayout.isRefreshing());

        assertNull(shadowOf(again).getNextStartedActivityForResult());
        assertEquals(List.of("Manual"), titles(again));
    }

    @Test
    public void listShowsStatusColoursAndButtonsPerStatus() throws Exception {
        // Among these three, status 1 is blue, 3 red and 4 green; delete shows only on the status
        // 1 row and download only on the status 4 row.
        add("Pedida", 1);
        add("Denegada", 3);
        ApiStub.Item done = add("Lista", 4);
        // ApiStub reports downloaded_file only when data is set, so a status 4 row needs data and
        // a filename.
        done.data = new byte[]{ 1 };
        done.filename = "Lista";

        MainActivity main = startAndLogin("user", false);

        Map<String, Integer> colours = Map.of(
                "Pedida", R.color.blue_darken_3, "Denegada", R.color.red_darken_2, "Lista", R.color.green_darken_2);
        for (View row : rows(main)) {
            String title = text(row, R.id.item_title);
            assertEquals(main.getResources().getColor(colours.get(title)),
                    ((TextView) row.findViewById(R.id.item_status)).getCurrentTextColor());
            assertEquals(title.equals("Pedida"), row.findViewById(R.id.btnDelete).getVisibility() == View.VISIBLE);
            assertEquals(title.equals("Lista"), row.findViewById(R.id.btnDownload).getVisibility() == View.VISIBLE);
        }
        // Counted after the loop so a missing row can't pass unnoticed.
        assertEquals(3, rows(main).size());
    }

    @Test
    public void emptyListStaleTokenAndClosedPort() throws Exception {
        MainActivity main = startAndLogin("user", false);
        assertTrue(rows(main).isEmpty());
        View noItem = ((ViewGroup) main.findViewById(R.id.linearToRemove)).getChildAt(0);
        // An empty list shows the no_downloads text in place of the rows.
        assertEquals(main.getString(R.string.no_downloads), ((TextView) ((ViewGroup) noItem).getChildAt(0)).getText());

        // With no tokens left ApiStub answers 401, and the app asks for login again through the
        // .LOGIN action.
        stub.tokens.clear();
        refresh(main, R.id.btnSearch);
        assertEquals(".LOGIN", shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        // A stopped server refuses the connection, which shows as the network error.
        stub.stop();
        refresh(main, R.id.btnSearch);
        assertEquals(main.getString(R.string.error_network), toast());
    }

    @Test
    public void searchAndClearSearch() throws Exception {
        add("Manual de Java", 1);
        add("Foto", 1);
        MainActivity main = startAndLogin("user", false);

        ((TextView) main.findViewById(R.id.txtSearch)).setText("java");
        refresh(main, R.id.btnSearch);
        assertEquals(List.of("Manual de Java"), titles(main));

        // Clearing the search empties the field and lists both items again.
        refresh(main, R.id.btnClearSearch);
        assertEquals(2, titles(main).size());
        assertEquals("", text(main.getWindow().getDecorView(), R.id.txtSearch));
    }

    @Test
    public void sortPickedTwiceTogglesDescending() throws Exception {
        add("B", 1);
        add("A", 1);
        add("C", 1);
        MainActivity main = startAndLogin("user", false);

        // Items were added B, A, C, so A, B, C shows option 0 sorts by name rather than by id;
        // picking it again reverses, through ApiStub's leading '-' on sort.
        for (List<String> expected : List.of(List.of("A", "B", "C"), List.of("C", "B", "A"))) {
            shadowOf(main).clickMenuItem(R.id.action_sort);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            waitFor(() -> !main.refreshLayout.isRefreshing());
            assertEquals(expected, titles(main));
        }
    }

    @Test
    public void requestDownloadMarksEmptyFieldsThenSends() throws Exception {
        MainActivity main = startAndLogin("user", false);
        shadowOf(main).clickMenuItem(R.id.action_add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextInputLayout tilName = dialog.findViewById(R.id.tilName);
        TextInputLayout tilDesc = dialog.findViewById(R.id.tilDesc);
        TextInputLayout tilUrl = dialog.findViewById(R.id.tilUrl);
        tilName.getEditText().setText("Libro");
        tilDesc.getEditText().setText("Un libro");

        // An empty URL sets url_required on tilUrl only and keeps the dialog open.
        dialog.findViewById(R.id.btnAccept).performClick();
        assertEquals(main.getString(R.string.url_required), tilUrl.getError());
        assertNull(tilName.getError());
        assertTrue(dialog.isShowing());

        tilUrl.getEditText().setText("http://localhost/libro.pdf");
        dialog.findViewById(R.id.btnAccept).performClick();
        waitFor(() -> rows(main).size() == 1);
        // The list's single row comes from stub.downloads, which holds only the item just posted.
        ApiStub.Item item = stub.downloads.values().iterator().next();
        assertEquals("Un libro", item.description);
        assertEquals("http://localhost/libro.pdf", item.url);
        assertEquals(main.getString(R.string.download_requested), toast());
    }

    @Test
    public void editRequestedDownload() throws Exception {
        ApiStub.Item item = add("Viejo", 1);
        MainActivity main = startAndLogin("user", false);

        // A status 1 row opens the edit dialog; the PUT replaces name, description and url, and
        // the list reloads with the new name.
        rows(main).get(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.edit_download), text(dialog.getWindow().getDecorView(), R.id.txtTitle));
        ((TextInputLayout) dialog.findViewById(R.id.tilName)).getEditText().setText("Nuevo");
        dialog.findViewById(R.id.btnAccept).performClick();

        waitFor(() -> titles(main).equals(List.of("Nuevo")));
        assertEquals("Nuevo", item.name);
    }

    @Test
    public void deleteDownload() throws Exception {
        add("Borrar", 2);
        MainActivity main = startAndLogin("user", false);

        // Status 2 rows can be deleted too; the confirmed DELETE removes the item from the server
        // and the list.
        rows(main).get(0).findViewById(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();

        waitFor(() -> stub.downloads.isEmpty() && rows(main).isEmpty());
        assertEquals(main.getString(R.string.download_deleted), toast());
    }

    @Test
    public void settingsHttpsAndDebugModeShowRawError() throws Exception {
        MainActivity main = startAndLogin("user", false);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("pref_no_use_http")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("pref_debug_mode")).setChecked(true);

        assertEquals("https://localhost:" + stub.port() + "/", Preferences.BASE_URL(main));
        stub.stop();
        refresh(main, R.id.btnSearch);
        // In debug mode the error toast carries the raw error text, which here includes the port.
        assertTrue(toast(), toast().contains(":" + stub.port()));
    }

    @Test
    public void logoutFromMenuForgetsTokenAndOpensLogin() throws Exception {
        MainActivity main = startAndLogin("user", false);

        shadowOf(main).clickMenuItem(R.id.action_logout);
        // Logout has finished once the login screen is requested; ApiStub's logout removed the
        // token and TOKEN is stored as an empty string.
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);

        assertTrue(stub.tokens.isEmpty());
        assertEquals("", Preferences.TOKEN(main));
    }

    @Test
    public void backTwiceLogsOutOnlyWithinTheWindow() throws Exception {
        MainActivity main = startAndLogin("user", false);

        main.onBackPressed();
        assertEquals(main.getString(R.string.touch_again), ShadowToast.getTextOfLatestToast());
        // 3000 ms of looper time ends the window, so the second press only opens a new one, and
        // the third, within it, finishes the activity and logs out.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        main.onBackPressed();
        assertFalse(main.isFinishing());

        main.onBackPressed();
        waitFor(main::isFinishing);
        assertTrue(stub.tokens.isEmpty());
    }

    @Test
    public void backTwiceWithRememberKeepsToken() throws Exception {
        // With remember on, two quick presses finish the activity but the token stays on the
        // server.
        MainActivity main = startAndLogin("user", true);

        main.onBackPressed();
        main.onBackPressed();

        assertTrue(main.isFinishing());
        assertEquals(1, stub.tokens.size());
    }
}
