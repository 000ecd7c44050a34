/*
 * Runs the main screen of the app, which lists download requests from a server and lets the user
 * add, view, edit and delete them, and lets an admin approve, deny, retry and reprioritize them.
 * On start it opens the login screen unless a remembered, non-empty token is stored, then loadData
 * picks the user list or the admin list. The fields sort, search and isAdminView hold the current
 * query, and refreshData reads them each time the list is fetched through Utils. inflateDownloads
 * and inflateDownloadsAdmin rebuild the visible list from a given list of items. The dialogs
 * collect user input and pass each action to a matching Utils helper.
 */
package com.zalnefen.autoloaducf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnefen.autoloaducf.enums.DownloadStatus;
import com.zalnefen.autoloaducf.models.Download;
import com.zalnefen.autoloaducf.models.DownloadAdmin;
import com.zalnefen.autoloaducf.models.Priority;
import com.zalnefen.autoloaducf.services.MyApiAdapter;
import com.zalnefen.autoloaducf.utils.Constants;
import com.zalnefen.autoloaducf.utils.Drawables;
import com.zalnefen.autoloaducf.utils.MyDialog;
import com.zalnefen.autoloaducf.utils.Preferences;
import com.zalnefen.autoloaducf.utils.Utils;

import java.util.List;
import java.util.Observable;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    /**
     * Container whose children are replaced on every inflate call, so it only ever holds the
     * current list or the empty-state view.
     */
    private LinearLayout linearToRemove;
    /**
     * Taken from the system service in onCreate and reused for every row inflated in the two
     * inflate methods.
     */
    private LayoutInflater mInflater;

    /**
     * Public, and its refresh listener is attached only in loadData, so a swipe does nothing until
     * a login or a remembered session has led to loadData.
     */
    public SwipeRefreshLayout refreshLayout;

    /**
     * Sort key sent with every list fetch. The sort dialog adds a "-" in front when the same field
     * is picked twice in a row, and cleanParams restores this default.
     */
    private String sort = "-created_at";
    /**
     * Search text sent with every list fetch. It changes only through the search button, the clear
     * button and cleanParams.
     */
    private String search = "";
    /**
     * Chooses which list refreshData fetches. It is set by loadData and by the two list menu
     * items, and stays unchanged across sort, search and swipe refreshes.
     */
    private boolean isAdminView = false;

    private TextView txtSearch;

    /**
     * Count of back presses inside the current 2.5 second window. onBackPressed reads and
     * increments it, and a delayed runnable sets it back to zero.
     */
    private int backpress = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or every lookup would return
        // null.
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        linearToRemove = (LinearLayout) findViewById(R.id.linearToRemove);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);

        ImageButton btnSearch = (ImageButton) findViewById(R.id.btnSearch);
        ImageButton btnClearSearch = (ImageButton) findViewById(R.id.btnClearSearch);
        txtSearch = (TextView) findViewById(R.id.txtSearch);

        // Shows the current search term, which is empty when the activity is first created.
        txtSearch.setText(search);

        // Clearing only reloads when a term is actually set, so tapping clear on an empty search
        // makes no extra request.
        btnClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( !search.equals("") ) {
                    search = "";
                    txtSearch.setText(search);
                    refreshData();
                }
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is taken exactly as typed, without trimming, and stored in search so
                // later sort changes and swipe refreshes keep using it.
                search = txtSearch.getText().toString();
                refreshData();
            }
        });

        // A remembered session with a stored token goes straight to the list. Otherwise the login
        // screen opens, and the list is loaded from onActivityResult after a successful login.
        if ( Preferences.remember(this) && !Preferences.TOKEN(this).equals("") ) {
            loadData();
        }
        else {
            // Request code REQUEST_LOGIN must match the check in onActivityResult.
            startActivityForResult(new Intent(".LOGIN"), Constants.REQUEST_LOGIN);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constants.REQUEST_LOGIN) {
            // REQUEST_LOGIN_OK is the result code taken as a successful login. Any other result
            // code from the login screen closes this activity.
            if (resultCode == Constants.REQUEST_LOGIN_OK) {
                // Rebuilds the menu so onCreateOptionsMenu checks IS_ADMIN again for the user who
                // just logged in, before the list is loaded.
                invalidateOptionsMenu();
                loadData();
            }
            else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first press shows a hint and the second press calls logout. Pressing at 0 s and
        // again at 1 s takes the count to 2 and logs out. Pressing at 0 s and again at 3 s finds
        // the count reset at 2.5 s, so only the hint shows again.
        backpress++;

        if ( backpress > 1 ) {
            logout();
        }
        else {
            Toast.makeText(this, R.string.touch_again, Toast.LENGTH_SHORT).show();
        }

        // Each press posts its own reset, 2500 ms after that press, on a Handler bound to the
        // calling thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                backpress = 0;
            }
        }, 2500);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Users who are not admins never see the admin list entry. The menu is built again after
        // login, so this check reflects the logged-in account.
        if ( !Preferences.IS_ADMIN(this) ) {
            menu.removeItem(R.id.action_admin_downloads);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch ( item.getItemId() ) {
            case R.id.action_settings:
                startActivity(new Intent(".SETTINGS"));
                result = true;
                break;
            case R.id.action_sort:
                showSortDialog();
                result = true;
                break;
            case R.id.action_add:
                showAddDialog();
                result = true;
                break;
            case R.id.action_downloads:
                // Switching lists drops the current sort and search through cleanParams before
                // fetching, so the new list starts from the default "-created_at" order with no
                // filter.
                isAdminView = false;
                cleanParams();
                Utils.listDownloads(this, sort, search);
                result = true;
                break;
            case R.id.action_admin_downloads:
                // Same reset as the user list, but with isAdminView set to true, so later
                // refreshData calls keep fetching the admin list.
                isAdminView = true;
                cleanParams();
                Utils.listDownloadsAdmin(this, sort, search);
                result = true;
                break;
            case R.id.action_logout:
                // This menu entry goes through Utils.logout. The back-press path uses the private
                // logout method below instead.
                Utils.logout(this);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch ( requestCode ) {
            case Constants.REQUEST_DOWNLOAD: {
                // REQUEST_DOWNLOAD is the code sent by downloadFile. The download that asked for the
                // permission is not started here, so the user has to tap it again.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(this, R.string.permission_accept, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    private void logout() {
        if ( !Preferences.remember(this) ) {
            // Not cancelable, so the user cannot dismiss it while the logout request is in flight.
            // Both callbacks dismiss it.
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.logout));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();

            // The stored token is sent with a "Token " prefix to the auth service's logout call.
            // The call runs asynchronously, and the callbacks finish the activity.
            Call<Observable> logoutCall = MyApiAdapter.getApiAuthService(this).logout("Token " + Preferences.TOKEN(this));
            logoutCall.enqueue(new Callback<Observable>() {
                @Override
                public void onResponse(Call<Observable> call, Response<Observable> response) {
                    // The local token is cleared only on a successful response. A failed or
                    // rejected request leaves it stored, but the activity closes in every case.
                    if (response.isSuccessful()) {
                        Preferences.clearToken(MainActivity.this);
                    }
                    dialog.dismiss();
                    MainActivity.this.finish();
                }

                @Override
                public void onFailure(Call<Observable> call, Throwable t) {
                    Utils.showErrorToast(MainActivity.this, t.getMessage());
                    dialog.dismiss();
                    MainActivity.this.finish();
                }
            });
        }
        else {
            // With "remember" set, the token stays stored and the activity just closes, so the
            // next start skips the login screen.
            finish();
        }
    }

    private void showAddDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_request_download);

        // Copies the window's attributes and sets full width and content height. These values are
        // applied after show() at the end of the method.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        final TextInputLayout tilName = (TextInputLayout) dialog.findViewById(R.id.tilName);
        final TextInputLayout tilDesc = (TextInputLayout) dialog.findViewById(R.id.tilDesc);
        final TextInputLayout tilUrl = (TextInputLayout) dialog.findViewById(R.id.tilUrl);
        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        btnAccept.setBackground(Drawables.createButtonBackgroundDrawable(
                        this, ContextCompat.getColor(this, R.color.blue_darken_3)));
        RelativeLayout relDownloadedFile = (RelativeLayout) dialog.findViewById(R.id.relDownloadedFile);
        TextInputLayout tilCreatedAt = (TextInputLayout) dialog.findViewById(R.id.tilCreatedAt);
        TextInputLayout tilStatus = (TextInputLayout) dialog.findViewById(R.id.tilStatus);

        // The same layout serves the edit dialog, so the rows for the downloaded file, the
        // creation date and the status are hidden for a new request.
        relDownloadedFile.setVisibility(View.GONE);
        tilCreatedAt.setVisibility(View.GONE);
        tilStatus.setVisibility(View.GONE);

        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each field is checked on its own, so all missing fields show their errors at
                // once. A field holding only spaces is not empty and passes.
                if ( tilName.getEditText().getText().toString().isEmpty() ) {
                    tilName.setError(MainActivity.this.getString(R.string.name_required));
                }
                else {
                    tilName.setErrorEnabled(false);
                }

                if ( tilDesc.getEditText().getText().toString().isEmpty() ) {
                    tilDesc.setError(MainActivity.this.getString(R.string.description_required));
                }
                else {
                    tilDesc.setErrorEnabled(false);
                }

                if ( tilUrl.getEditText().getText().toString().isEmpty() ) {
                    tilUrl.setError(MainActivity.this.getString(R.string.url_required));
                }
                else {
                    tilUrl.setErrorEnabled(false);
                }

                // The request is sent only when all three fields are filled. Otherwise the dialog
                // stays open with the errors shown.
                if ( !tilName.getEditText().getText().toString().isEmpty() &&
                     !tilDesc.getEditText().getText().toString().isEmpty() &&
                     !tilUrl.getEditText().getText().toString().isEmpty() ) {

                    Utils.addDownload(MainActivity.this,
                            tilName.getEditText().getText().toString(),
                            tilDesc.getEditText().getText().toString(),
                            tilUrl.getEditText().getText().toString());

                    dialog.dismiss();
                }
            }
        });

        dialog.show();
        // The full-width attributes are set on the window after show(), so the dialog is laid out
        // at screen width with height fitted to its content.
        dialog.getWindow().setAttributes(lp);
    }

    private void showEditDialog(final Download download) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_request_download);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        final Button btnSave = (Button) dialog.findViewById(R.id.btnAccept);
        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        final TextInputLayout tilName = (TextInputLayout) dialog.findViewById(R.id.tilName);
        final TextInputLayout tilDesc = (TextInputLayout) dialog.findViewById(R.id.tilDesc);
        final TextInputLayout tilUrl = (TextInputLayout) dialog.findViewById(R.id.tilUrl);
        TextInputLayout tilCreatedAt = (TextInputLayout) dialog.findViewById(R.id.tilCreatedAt);
        TextInputLayout tilStatus = (TextInputLayout) dialog.findViewById(R.id.tilStatus);

        // Prefills the form from the given download. The created_at value is shown through its
        // toString, and the status through its label.
        tilName.getEditText().setText(download.name);
        tilDesc.getEditText().setText(download.description);
        tilUrl.getEditText().setText(download.url);
        tilCreatedAt.getEditText().setText(download.created_at.toString());
        tilStatus.getEditText().setText(download.status.label);

        // Creation date and status are always read-only here, whatever the status.
        tilCreatedAt.setEnabled(false);
        tilStatus.setEnabled(false);

        btnSave.setBackground(Drawables.createButtonBackgroundDrawable(
                        this, ContextCompat.getColor(this, R.color.blue_darken_3)));

        // The file row is shown only when the status is Downloaded and a downloaded file is
        // attached. Otherwise the row is hidden.
        if ( download.downloaded_file != null && download.status.value == DownloadStatus.Downloaded ) {
            TextInputLayout tilDownload = (TextInputLayout) dialog.findViewById(R.id.tilDownloadedFile);
            ImageButton btnDownload = (ImageButton) dialog.findViewById(R.id.btnDownload);

            tilDownload.getEditText().setText(download.downloaded_file.filename);

            tilDownload.setEnabled(false);

            btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the file URL from the base URL and the download id. For id 42 it
                    // becomes BASE_URL + "downloads/42/download/", and the stored filename is
                    // passed along as the target name.
                    downloadFile(Preferences.BASE_URL(MainActivity.this) + "downloads/" + download.id + "/download/",
                                  download.downloaded_file.filename);
                }
            });
        }
        else {
            RelativeLayout relDownloadedFile = (RelativeLayout) dialog.findViewById(R.id.relDownloadedFile);
            relDownloadedFile.setVisibility(View.GONE);
        }

        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Only a Requested download can be edited. Every other status shows the fields disabled and
        // hides the save button.
        if ( download.status.value != DownloadStatus.Requested ) {
            txtTitle.setText(R.string.info_download);

            tilName.setEnabled(false);
            tilDesc.setEnabled(false);
            tilUrl.setEnabled(false);

            btnSave.setVisibility(View.GONE);
        }
        else {
            txtTitle.setText(R.string.edit_download);
            btnSave.setText(R.string.edit);
            btnSave.setBackground(Drawables.createButtonBackgroundDrawable(
                            MainActivity.this, ContextCompat.getColor(MainActivity.this, R.color.blue_darken_3)));
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( tilName.getEditText().getText().toString().isEmpty() ) {
                        tilName.setError(MainActivity.this.getString(R.string.name_required));
                    }
                    else {
                        tilName.setErrorEnabled(false);
                    }

                    if ( tilDesc.getEditText().getText().toString().isEmpty() ) {
                        tilDesc.setError(MainActivity.this.getString(R.string.description_required));
                    }
                    else {
                        tilDesc.setErrorEnabled(false);
                    }

                    if ( tilUrl.getEditText().getText().toString().isEmpty() ) {
                        tilUrl.setError(MainActivity.this.getString(R.string.url_required));
                    }
                    else {
                        tilUrl.setErrorEnabled(false);
                    }

                    if ( !tilName.getEditText().getText().toString().isEmpty() &&
                            !tilDesc.getEditText().getText().toString().isEmpty() &&
                            !tilUrl.getEditText().getText().toString().isEmpty() ) {

                        Utils.editDownload(MainActivity.this, download.id,
                                tilName.getEditText().getText().toString(),
                                tilDesc.getEditText().getText().toString(),
                                tilUrl.getEditText().getText().toString());

                        dialog.dismiss();
                    }
                }
            });
        }

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    private void showDeleteDialog(final int id) {
        // Confirmation before deleting. Only the positive action is wired here: it sends the
        // delete through Utils and closes the dialog.
        final MyDialog myDialog = new MyDialog(this);
        myDialog.setTitle(R.string.delete_download);
        myDialog.setContent(R.string.delete_download_question);
        myDialog.setType(MyDialog.TypeDialog.ERROR);
        myDialog.setPositiveText(R.string.delete);
        myDialog.setNegativeText(R.string.cancel);

        myDialog.setOnPositive(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.deleteDownload(MainActivity.this, id);
                myDialog.dismiss();
            }
        });

        myDialog.show();
    }

    private void showApproveDialog(final int id) {
        // Same confirmation pattern as delete, with the success style. Confirming sends the
        // approve for this id.
        final MyDialog myDialog = new MyDialog(this);
        myDialog.setTitle(R.string.approve_download);
        myDialog.setContent(R.string.approve_download_question);
        myDialog.setType(MyDialog.TypeDialog.SUCCESS);
        myDialog.setPositiveText(R.string.approve);
        myDialog.setNegativeText(R.string.cancel);

        myDialog.setOnPositive(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.approveDownload(MainActivity.this, id);
                myDialog.dismiss();
            }
        });

        myDialog.show();
    }

    private void showDenyDialog(final int id) {
        // Same pattern with the warning style. Confirming sends the deny for this id.
        final MyDialog myDialog = new MyDialog(this);
        myDialog.setTitle(R.string.deny_download);
        myDialog.setContent(R.string.deny_download_question);
        myDialog.setType(MyDialog.TypeDialog.WARNING);
        myDialog.setPositiveText(R.string.deny);
        myDialog.setNegativeText(R.string.cancel);

        myDialog.setOnPositive(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.denyDownload(MainActivity.this, id);
                myDialog.dismiss();
            }
        });

        myDialog.show();
    }

    private void showRetryDialog(final int id) {
        // Same pattern with the default style. Confirming sends the retry for this id.
        final MyDialog myDialog = new MyDialog(this);
        myDialog.setTitle(R.string.retry_download);
        myDialog.setContent(R.string.retry_download_question);
        myDialog.setType(MyDialog.TypeDialog.DEFAULT);
        myDialog.setPositiveText(R.string.retry);
        myDialog.setNegativeText(R.string.cancel);

        myDialog.setOnPositive(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.retryDownload(MainActivity.this, id);
                myDialog.dismiss();
            }
        });

        myDialog.show();
    }

    private void showInfoDialog( final DownloadAdmin download ) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_info_download);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        TextInputLayout tilName = (TextInputLayout) dialog.findViewById(R.id.tilName);
        TextInputLayout tilDesc = (TextInputLayout) dialog.findViewById(R.id.tilDesc);
        TextInputLayout tilUrl = (TextInputLayout) dialog.findViewById(R.id.tilUrl);
        TextInputLayout tilCreatedAt = (TextInputLayout) dialog.findViewById(R.id.tilCreatedAt);
        TextInputLayout tilStatus = (TextInputLayout) dialog.findViewById(R.id.tilStatus);
        final Button btnPriority = (Button) dialog.findViewById(R.id.btnPriority);
        TextInputLayout tilUsername = (TextInputLayout) dialog.findViewById(R.id.tilUsername);


        // Every text field in the admin info dialog is read-only. Only the priority button can
        // act, and only for the statuses checked below.
        tilName.setEnabled(false);
        tilDesc.setEnabled(false);
        tilUrl.setEnabled(false);
        tilCreatedAt.setEnabled(false);
        tilStatus.setEnabled(false);
        tilUsername.setEnabled(false);

        tilName.getEditText().setText(download.name);
        tilDesc.getEditText().setText(download.description);
        tilUrl.getEditText().setText(download.url);
        tilCreatedAt.getEditText().setText(download.created_at.toString());
        tilStatus.getEditText().setText(download.status.label);
        btnPriority.setText(download.priority.label);
        tilUsername.getEditText().setText(download.user.email);

        // Priority can be changed only for Requested, Pending and Failed. For any other status the
        // button stays disabled.
        if ( download.status.value != DownloadStatus.Pending && download.status.value != DownloadStatus.Requested
                && download.status.value != DownloadStatus.Failed )
            btnPriority.setEnabled(false);

        btnPriority.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checked row is priority.value minus one, so a value of 1 checks the first
                // entry. Picking index whichButton sends PriorityValues[whichButton] and shows
                // Priority[whichButton], so both arrays are read at the same index. The button
                // label changes at once and does not wait for the request to finish.
                AlertDialog alert = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.select_priority)
                        .setSingleChoiceItems(Priority.Priority, download.priority.value - 1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int whichButton) {
                                Utils.setPriorityDownload(MainActivity.this, download.id, Priority.PriorityValues[whichButton]);
                                btnPriority.setText(Priority.Priority[whichButton]);
                                d.dismiss();
                            }
                        })
                        .create();
                alert.show();
            }
        });

        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    private void showSortDialog() {
        // sorts and sortsLabel are parallel arrays. The label at index which maps to the key at
        // the same index, and the last key is empty.
        final String[] sorts = { "name", "priority", "created_at", "status", "" };
        final String[] sortsLabel = { "Nombre", "Prioridad", "Fecha de creaci\u00f3n", "Estado", "Ninguno" };
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.select_sort)
                .setItems(sortsLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking the field that is already the sort key prefixes it with "-", and
                        // any other pick sets the plain field name. From the default
                        // "-created_at", picking "created_at" gives "created_at", and picking it
                        // again gives "-created_at". So repeated picks of one field alternate
                        // between the two forms. The empty key ("Ninguno") stays empty.
                        sort = sort.equals(sorts[which]) && !sort.isEmpty() ? "-" + sorts[which] : sorts[which];
                        // Refetches at once with the new key, keeping the current search and the
                        // list view chosen by isAdminView.
                        refreshData();
                    }
                })
                .create();

        dialog.show();
    }

    public void inflateDownloads( List<Download> downloads ) {
        // Clears the old content first, so each call replaces the list instead of adding to it.
        linearToRemove.removeAllViews();
        LinearLayout item;
        // An empty list shows the no_item layout stretched to fill the container, in place of the
        // scroll view.
        if ( downloads.size() > 0 ) {
            NestedScrollView nsv = new NestedScrollView(this);
            LinearLayout linearLayout = new LinearLayout(this);

            linearLayout.setOrientation(LinearLayout.VERTICAL);

            for ( final Download download : downloads ) {
                // Inflated with no parent, so the layout params are set by hand right after. Each
                // row fills the width and wraps its content.
                item = (LinearLayout) mInflater.inflate(R.layout.item_download, null);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                item.setLayoutParams(layoutParams);

                // Tapping a row opens the edit dialog for that row's download. The dialog decides
                // from the status whether the form is editable.
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEditDialog(download);
                    }
                });

                // The fade-in runs on every row each time the list is rebuilt, including
                // refreshes.
                item.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));

                TextView item_title = (TextView) item.findViewById(R.id.item_title);
                TextView item_status = (TextView) item.findViewById(R.id.item_status);
                ImageButton btnDelete = (ImageButton) item.findViewById(R.id.btnDelete);
                ImageButton btnDownload = (ImageButton) item.findViewById(R.id.btnDownload);

                item_title.setText(download.name);
                item_status.setText(download.status.label);
                // The status text colour comes from Utils.color, keyed by the status value.
                item_status.setTextColor(Utils.color(this, download.status.value));

                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteDialog(download.id);
                    }
                });

                // The long press shows the button's label as a toast and returns true, which
                // consumes the event so it does not also count as a click.
                btnDelete.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Toast.makeText(MainActivity.this,
                                MainActivity.this.getString(R.string.delete), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });

                btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reachable only for Downloaded, since the button is hidden for every
                        // other status below.
                        downloadFile( Preferences.BASE_URL(MainActivity.this) + "downloads/" + download.id + "/download/",
                                download.downloaded_file.filename );
                    }
                });

                btnDownload.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Toast.makeText(MainActivity.this,
                                MainActivity.this.getString(R.string.download), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });


                // The download button is shown only for Downloaded. The delete button is shown
                // only for Requested and Pending.
                if ( download.status.value != DownloadStatus.Downloaded )
                    btnDownload.setVisibility(View.GONE);

                if ( download.status.value != DownloadStatus.Requested && download.status.value != DownloadStatus.Pending )
                    btnDelete.setVisibility(View.GONE);

                // Rows are added to a vertical LinearLayout that sits inside one NestedScrollView,
                // so the whole list scrolls as a single unit.
                linearLayout.addView(item);
            }
            nsv.addView(linearLayout);
            linearToRemove.addView(nsv);
        }
        else {
            item = (LinearLayout) mInflater.inflate(R.layout.no_item, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            item.setLayoutParams(layoutParams);
            linearToRemove.addView(item);
        }
    }

    public void inflateDownloadsAdmin( List<DownloadAdmin> downloads ) {
        linearToRemove.removeAllViews();

        LinearLayout item;

        if ( downloads.size() > 0 ) {
            NestedScrollView nsv = new NestedScrollView(this);
            LinearLayout linearLayout = new LinearLayout(this);

            linearLayout.setOrientation(LinearLayout.VERTICAL);

            // Read once per rebuild, so every row uses the same field settings. Only the keys
            // "priority", "created_at" and "email" are checked below.
            Set<String> fieldsSet = Preferences.SHOW_FIELDS(this);

            for ( final DownloadAdmin download : downloads ) {
                item = (LinearLayout) mInflater.inflate(R.layout.item_download_admin, null);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                item.setLayoutParams(layoutParams);

                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Admin rows open the read-only info dialog, not the edit dialog.
                        showInfoDialog(download);
                    }
                });

                item.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));

                TextView item_title = (TextView) item.findViewById(R.id.item_title);
                TextView item_status = (TextView) item.findViewById(R.id.item_status);
                TextView item_priority = (TextView) item.findViewById(R.id.item_priority);
                TextView item_email = (TextView) item.findViewById(R.id.item_email);
                TextView item_created_at = (TextView) item.findViewById(R.id.item_created_at);
                ImageButton btnApprove = (ImageButton) item.findViewById(R.id.btnApprove);
                ImageButton btnDeny = (ImageButton) item.findViewById(R.id.btnDeny);
                ImageButton btnRetry = (ImageButton) item.findViewById(R.id.btnRetry);

                // A field missing from the set is hidden, but its text is still filled in below.
                if (!fieldsSet.contains("priority"))
                    item_priority.setVisibility(View.GONE);

                if (!fieldsSet.contains("created_at"))
                    item_created_at.setVisibility(View.GONE);

                if (!fieldsSet.contains("email"))
                    item_email.setVisibility(View.GONE);

                item_title.setText(download.name);
                item_status.setText(download.status.label);
                item_status.setTextColor(Utils.color(this, download.status.value));
                // Each optional field is formatted through a string resource that takes the value
                // as its argument. created_at is passed as an object and formatted by the
                // resource.
                item_priority.setText(this.getString(R.string.priority, download.priority.label));
                item_email.setText(this.getString(R.string.email, download.user.email));
                item_created_at.setText(this.getString(R.string.created_at, download.created_at));

                btnApprove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showApproveDialog(download.id);
                    }
                });

                btnApprove.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Toast.makeText(MainActivity.this,
                                MainActivity.this.getString(R.string.approve), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });

                btnDeny.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDenyDialog(download.id);
                    }
                });

                btnDeny.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Toast.makeText(MainActivity.this,
                                MainActivity.this.getString(R.string.deny), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });

                btnRetry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRetryDialog(download.id);
                    }
                });

                btnRetry.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Toast.makeText(MainActivity.this,
                                MainActivity.this.getString(R.string.retry), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });

                // Retry is shown only for Failed. Approve and deny are shown only for
                // Requested.
                if ( download.status.value != DownloadStatus.Failed )
                    btnRetry.setVisibility(View.GONE);

                // Approve and deny are hidden together, so any status other than Requested shows
                // neither.
                if ( download.status.value != DownloadStatus.Requested ) {
                    btnApprove.setVisibility(View.GONE);
                    btnDeny.setVisibility(View.GONE);
                }

                linearLayout.addView(item);
            }
            nsv.addView(linearLayout);
            // Same structure as inflateDownloads: one scroll view holding a vertical list of rows.
            linearToRemove.addView(nsv);
        }
        else {
            item = (LinearLayout) mInflater.inflate(R.layout.no_item, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            item.setLayoutParams(layoutParams);
            linearToRemove.addView(item);
        }
    }

    /**
     * Without the storage permission this only requests it (REQUEST_DOWNLOAD) and returns. The download
     * runs only when the permission is already held.
     */
    private void downloadFile( String url, String filename ) {

        // Both callers build the URL the same way, so the permission check is the only gate before
        // Utils.executeDownload runs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    Constants.REQUEST_DOWNLOAD);
        }
        else {
            Utils.executeDownload(this, url, filename);
        }
    }

    /**
     * Resets only the local query state and the search box. It fetches nothing, so callers list
     * the downloads afterwards.
     */
    public void cleanParams() {
        sort = "-created_at";
        search = "";
        txtSearch.setText(search);
    }

    public void refreshData() {
        // Reuses the current sort and search, so a swipe, a sort pick or a search refetches
        // whichever list is currently shown.
        if ( isAdminView )
            Utils.listDownloadsAdmin(this, sort, search);
        else
            Utils.listDownloads(this, sort, search);
    }

    private void loadData() {
        // The swipe listener is attached here instead of in onCreate, so refreshing works only
        // once loadData has run after a login or a remembered session.
        refreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        // The admin list opens by default only when the user is an admin and the REQUIRE_ADMIN
        // preference is set. Otherwise the user list is shown, and an admin can still switch from
        // the menu.
        if ( Preferences.IS_ADMIN(this) && Preferences.REQUIRE_ADMIN(this) ) {
            isAdminView = true;
            Utils.listDownloadsAdmin(this, sort, search);
        }
        else {
            isAdminView = false;
            Utils.listDownloads(this, sort, search);
        }
    }
}
