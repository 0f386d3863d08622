/*
 * Lists the parent account and its child users, and lets the user switch to one of them, edit
 * them, add a user or log out. onCreateView inflates the layout once and keeps it, and onStart
 * refills the list shared with ChangeUserListAdapter from MDModel and resets edit mode. Row taps
 * come back through the adapter's listener: a plain tap calls userChanged, which may ask for
 * confirmation, then changeUser switches the model's user and runs a full sync behind a progress
 * gate. Every exit pops the back stack up to and including the "CHANGE_USER" entry, the tag also
 * used for the EditUserFragment screens opened from here.
 */
package com.dorrirel.AsthmaMD.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.APIException;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.model.OperationCallback;
import com.dorrirel.AsthmaMD.model.SyncOperation;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.modalViews.ProgressGateDelegate;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

public class ChangeUserFragment extends TabHostFragment implements View.OnClickListener, ChangeUserListAdapter.ChangeUserListener {

    /**
     * The adapter holds this same list object, so onStart's clear-and-refill is what the table
     * shows after reloadTable.
     */
    private List<MDUser> users;

    private ViewGroup v;

    private Button logoutBtn;
    private Button editBtn;
    private Button addUserBtn;

    private ChangeUserListAdapter userAdapter;
    private Button cancelButton;

    private boolean editMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated layout is built once and reused on later calls; the adapter and button
        // fields are bound to it only at that point.
        if (v == null) {
            v = (ViewGroup) inflater.inflate(R.layout.change_user, container, false);

            setupLogoutButton();

            setupAddUserButton();

            setupUsersTitle();

            users = new ArrayList<>();

            userAdapter = new ChangeUserListAdapter(inflater, v, R.id.change_user_table, users);

            userAdapter.setChangeUserListener(this);
        } else {
            // A view can have only one parent, so the cached layout is detached from its old
            // container before it is returned again.
            if (v.getParent() != null) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start because the nav bar buttons belong to the activity and may have been
        // set up by another screen.
        updateTopPanel();

        MDModel model = MDModel.getInstance(AppClass.applicationContext);

        users.clear();
        if (model.children != null) {
            users.addAll(model.children);
        }
        // The parent goes first, ahead of the children, so it is the top row.
        users.add(0, model.parent);

        userAdapter.setCurrentUser(model.user);

        // Each return to this screen leaves edit mode and re-enables the buttons that edit mode
        // disabled.
        editMode = false;
        userAdapter.setEditMode(editMode);
        userAdapter.reloadTable();

        logoutBtn.setEnabled(true);
        addUserBtn.setEnabled(true);
    }

    private void setupUsersTitle() {
        TextView usersTitle = (TextView) v.findViewById(R.id.users_title);
        usersTitle.setText(Lang.localizedStringForKey("Users"));
    }

    private void setupAddUserButton() {
        addUserBtn = (Button) v.findViewById(R.id.change_user_add_user_btn);
        addUserBtn.setText(Lang.localizedStringForKey("+   Add User"));
        addUserBtn.setOnClickListener(this);
    }

    private void setupLogoutButton() {
        logoutBtn = (Button) v.findViewById(R.id.change_user_logout_btn);
        logoutBtn.setText(Lang.localizedStringForKey("LOG OUT"));
        logoutBtn.setOnClickListener(this);
    }

    @Override
    protected void updateTopPanel() {
        // Skipped when the fragment is detached or hosted by another activity type.
        if (getActivity() != null && getActivity() instanceof TabHostActivity) {
            TabHostActivity a = (TabHostActivity) getActivity();
            setupLeftNavButton(a);
            setupRightNavButton(a);
            a.updateUsername();
        }
    }

    private void setupRightNavButton(TabHostActivity a) {
        // The activity's right nav button serves as Edit/Done here.
        editBtn = a.rightNavBarButton;

        editBtn.setEnabled(true);
        editBtn.setText(Lang.localizedStringForKey("Edit"));
        editBtn.setOnClickListener(this);
        editBtn.setVisibility(View.VISIBLE);
    }

    private void setupLeftNavButton(TabHostActivity a) {
        cancelButton = a.leftNavBarButton;
        cancelButton.setText(Lang.localizedStringForKey("Cancel"));
        a.setCancelStyleForButton(a.leftNavBarButton);
        cancelButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();

        final MDModel model = MDModel.getInstance(AppClass.applicationContext);
        // The view id is compared against the logout button, then edit, add user and cancel; the
        // last two are nav bar buttons owned by the activity.
        if (id == logoutBtn.getId()) {
            DialogUtils.createActionAlertDialog(getActivity(), Lang.localizedStringForKey("Are you sure you want to log out?"), Lang.localizedStringForKey("Yes"),
                    Lang.localizedStringForKey("No"), new DialogUtils.ActionDialogDelegate() {
                        @Override
                        public void actionButtonPressed() {
                            // Reminder reloading after a reboot is switched off before logging
                            // out.
                            PreferencesManager.getInstance(AppClass.applicationContext).setNeedLoadRemindersAfterReboot(false);

                            model.logout();
                            // Inclusive pop removes this screen and any user editor pushed on top
                            // of it, before the first-start view is shown.
                            ChangeUserFragment.this.getFragmentManager().popBackStackImmediate("CHANGE_USER", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            ((TabHostActivity) ChangeUserFragment.this.getActivity()).showFirstStartView();

                        }

                        @Override
                        public void cancelButtonPressed() {
                        }
                    }
            ).show();
        } else if (id == editBtn.getId()) {
            // Edit mode changes what a row tap does in the adapter, and while it is on, logout and
            // add user are disabled.
            editMode = !editMode;
            userAdapter.setEditMode(editMode);
            userAdapter.reloadTable();
            if (editMode) {
                editBtn.setText(Lang.localizedStringForKey("Done"));
            } else {
                editBtn.setText(Lang.localizedStringForKey("Edit"));
            }

            logoutBtn.setEnabled(!editMode);
            addUserBtn.setEnabled(!editMode);
        } else if (id == addUserBtn.getId()) {
            ((TabHostActivity) getActivity()).showFragmentAnimated(new EditUserFragment(new MDUser()), "CHANGE_USER");
        } else if (id == cancelButton.getId()) {
            if(getActivity() != null) {
                // Leaving uses the activity's back handling, not a direct pop.
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void userChanged(final MDUser user) {
        MDModel model = MDModel.getInstance(AppClass.applicationContext);

        // A pending data-entry record needs confirmation, because switching user could discard it.
        if (model.dataEntryRecord(AppClass.applicationContext) != null) {

            DialogUtils.createActionAlertDialog(getActivity(), Lang.localizedStringForKey("Unsaved record detected! Do you want to switch user?"), Lang.localizedStringForKey("Yes"),
                    Lang.localizedStringForKey("Cancel"), new DialogUtils.ActionDialogDelegate() {
                        @Override
                        public void actionButtonPressed() {
                            changeUser(user);
                        }

                        @Override
                        public void cancelButtonPressed() {

                        }
                    }
            ).show();
        } else {
            changeUser(user);
        }
    }

    @Override
    public void userEditingSelected(MDUser user) {
        ((TabHostActivity) getActivity()).showFragmentAnimated(new EditUserFragment(user), "CHANGE_USER");
    }


    /**
     * Switches the model's current user, then starts a full sync and shows a progress gate whose
     * skip button cancels that sync. If switchUser or the sync start throws, the error is logged
     * and shown in a dialog and no gate appears.
     */
    private void changeUser(final MDUser user){

        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        try {
            model.switchUser(user);

            // Kept in a final local so that the skip handler below can cancel it.
            final SyncOperation sync = MDModel.getInstance(AppClass.applicationContext).syncFull(new OperationCallback() {
                @Override
                public void operationCompleted(boolean cancelled, APIException e) {
                    ((TabHostActivity)getActivity()).hideProgressGate();
                    // Settings' working copy follows the new user before its screen comes back.
                    Fragment settings = getActivity().getSupportFragmentManager().findFragmentByTag("settings");
                    // Settings is reloaded whether the sync finished, failed or was cancelled.
                    if (settings != null) {
                        ((SettingsTabFragment) settings).reloadData();
                    }
                    // The change-user screens are closed in every outcome; only a completed,
                    // error-free sync saves the last user id and reloads the data-entry tab.
                    ChangeUserFragment.this.getFragmentManager().popBackStackImmediate("CHANGE_USER", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    if (!cancelled) {
                        if(e != null){
                            Log.e("AsthmaMD", "Error changing user", e);

                            DialogUtils.createOkAlertDialog(ChangeUserFragment.this.getActivity(), e.getMessage()).show();
                        }else {
                            PreferencesManager.getInstance(AppClass.applicationContext).saveLastUserID(user.dbId);

                            Fragment f = ChangeUserFragment.this.getActivity().getSupportFragmentManager().findFragmentByTag("enterData");
                            if(f != null){
                                ((EnterDataTabFragment)f).reloadData();
                            }
                        }
                    }
                }
            });

            ((TabHostActivity)getActivity()).showProgressGate(new ProgressGateDelegate() {
                @Override
                public void skipPressed() {
                    // Cancelling still reaches operationCompleted with cancelled set, which hides
                    // the gate and pops the screens.
                    sync.cancel(true);
                }
            });
        }catch(Exception e){
            Log.e("AsthmaMD", "Error changing user", e);

            DialogUtils.createOkAlertDialog(getActivity(), e.getMessage()).show();
        }

    }
}
