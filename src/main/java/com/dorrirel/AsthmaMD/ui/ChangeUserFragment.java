/*
 * Shows the parent user and any child users so the active user can be switched, along with log-out
 * and add-user buttons. The view is inflated once and then reused: later onCreateView calls detach
 * it from its old container and return it. Each time the fragment becomes visible, onStart refills
 * the shared users list from MDModel with the parent first, and the adapter, which holds that same
 * list, redraws. Picking a row reaches userChanged, which asks for confirmation when an unsaved
 * data entry record exists before handing the switch to TabHostActivity.
 */
package com.dorrirel.AsthmaMD.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.services.ReminderService;
import com.dorrirel.AsthmaMD.ui.adapters.ChangeUserListAdapter;
import com.dorrirel.AsthmaMD.ui.interfaces.ChangeUserListener;
import com.dorrirel.AsthmaMD.ui.tabs.enter_data.EnterDataPickerFragment;
import com.dorrirel.AsthmaMD.utils.DialogUtils;
import com.dorrirel.AsthmaMD.utils.Lang;
import com.dorrirel.AsthmaMD.utils.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

public class ChangeUserFragment extends EnterDataPickerFragment implements View.OnClickListener, ChangeUserListener {

    public static final String CHANGE_USER_TAG = "change_user_tag";

    private ChangeUserListAdapter userAdapter;
    private ViewGroup rootView;
    private Button logoutBtn;
    private Button addUserBtn;

    /**
     * The adapter receives this same list instance, and onStart mutates it in place rather than
     * replacing it, so the adapter always sees the current users.
     */
    private List<MDUser> users;

    /**
     * This overrides the inherited method without calling super and is empty, so the screen adds
     * no menu items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and adapter are built only on the first call. Later calls reuse them, so button
        // listeners and the adapter are set up once.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.change_user, container, false);
            setupLogoutButton();
            setupAddUserButton();
            setupUsersTitle();
            users = new ArrayList<>();
            userAdapter = new ChangeUserListAdapter(inflater, rootView, R.id.change_user_table, users);
            userAdapter.setChangeUserListener(this);
        } else {
            // A View can have only one parent, and returning a view that is still attached would
            // make the framework throw when it is added again.
            if (rootView.getParent() != null) {
                ((ViewGroup)rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        MDModel model = MDModel.getInstance(AppClass.applicationContext);

        // Clearing first stops repeated onStart calls from adding users twice.
        users.clear();
        if (model.children != null)
            users.addAll(model.children);

        // Inserting at index 0 puts the parent ahead of all children.
        users.add(0,model.parent);

        userAdapter.setCurrentUser(model.user);
        userAdapter.setEditMode(false);
        userAdapter.reloadTable();

        logoutBtn.setEnabled(true);
        addUserBtn.setEnabled(true);
    }

    private void setupUsersTitle(){
        TextView usersTitle = (TextView) rootView.findViewById(R.id.users_title);
        usersTitle.setText(Lang.localizedStringForKey("Users"));
    }

    private void setupAddUserButton(){
        addUserBtn = (Button)rootView.findViewById(R.id.change_user_add_user_btn);
        addUserBtn.setText(Lang.localizedStringForKey("+   Add User"));
        addUserBtn.setOnClickListener(this);
    }

    private void setupLogoutButton(){
        logoutBtn = (Button)rootView.findViewById(R.id.change_user_logout_btn);
        logoutBtn.setText(Lang.localizedStringForKey("LOG OUT"));
        logoutBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        final MDModel model = MDModel.getInstance(AppClass.applicationContext);

        // The clicked view is matched by id against the two buttons that registered this listener.
        if (id == logoutBtn.getId()){
            DialogUtils.createActionAlertDialog(getActivity(),
                    Lang.localizedStringForKey("Are you sure you want to log out?"),
                    Lang.localizedStringForKey("Yes"),
                    Lang.localizedStringForKey("No"),
                    new DialogUtils.ActionDialogDelegate() {
                        @Override
                        public void actionButtonPressed() {
                            // Logging out runs in this order: stop reloading reminders after
                            // reboot, hide the action plan notification, log out the model, then
                            // reset navigation to the first-start screen.
                            PreferencesManager.getInstance(AppClass.applicationContext).setNeedLoadRemindersAfterReboot(false);
                            ReminderService.hideActionPlanNotification(getActivity());
                            model.logout();
                            ((TabHostActivity) getActivity()).clearBackStacks();
                            ((TabHostActivity) getActivity()).showFirstStartView();
                        }

                        @Override
                        public void cancelButtonPressed() {

                        }
                    }).show();
        } else if (id == addUserBtn.getId()) {
            ((TabHostActivity) getActivity()).startAddNewUserFragment();
        }
    }

    @Override
    public void userChanged(@NonNull final MDUser user) {
        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        // A non-null data entry record means an entry is unsaved, which switching users would
        // leave behind, so the user is asked to confirm first.
        if (model.dataEntryRecord(AppClass.applicationContext) != null){
            DialogUtils.createActionAlertDialog(getActivity(),
                    Lang.localizedStringForKey("Unsaved record detected! Do you want to switch user?"),
                    Lang.localizedStringForKey("Yes"),
                    Lang.localizedStringForKey("Cancel"),
                    new DialogUtils.ActionDialogDelegate() {
                        @Override
                        public void actionButtonPressed() {
                            changeUser(user);
                        }

                        @Override
                        public void cancelButtonPressed() {

                        }
                    }).show();

        } else {

            changeUser(user);
        }
    }

    /**
     * Edit selection is ignored on this screen.
     */
    @Override
    public void userEditingSelected(MDUser user) {

    }

    private void changeUser(MDUser user){
        ((TabHostActivity)getActivity()).tryChangeUser(user, false);
    }

    @Override
    protected void setupNavigationBar() {
        super.setupNavigationBar();
        getNavigationBarController().setToolbarTitle(Lang.localizedStringForKey("Change user"));
    }
}
