/*
 * Hosts the app's main five-tab screen and the overlays drawn on top of it. On creation it loads
 * the stored account and either opens the first-start modal or starts a full sync behind a
 * progress gate; it then builds the tabs and styles their titles. Each later start checks whether
 * the session has expired and whether the action plan tab should be brought forward. Fragments can
 * be pushed into the content frame or a modal frame, which slides in and out while touches are
 * turned off. Back presses go first to an optional delegate, then to the fragment back stack, then
 * to an exit dialog.
 */
package com.dorrirel.AsthmaMD.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.apptentive.android.sdk.Apptentive;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.APIException;
import com.dorrirel.AsthmaMD.model.DBException;
import com.dorrirel.AsthmaMD.model.MDActionPlanItem;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.model.OperationCallback;
import com.dorrirel.AsthmaMD.model.SyncOperation;
import com.dorrirel.AsthmaMD.services.ReminderService;
import com.dorrirel.AsthmaMD.ui.fragments.ActionPlanTabFragment;
import com.dorrirel.AsthmaMD.ui.fragments.DiaryChartTabFragment;
import com.dorrirel.AsthmaMD.ui.fragments.EnterDataFragment;
import com.dorrirel.AsthmaMD.ui.fragments.EnterDataTabFragment;
import com.dorrirel.AsthmaMD.ui.fragments.ReminderTabFragment;
import com.dorrirel.AsthmaMD.ui.fragments.SettingsTabFragment;
import com.dorrirel.AsthmaMD.ui.modalViews.ModalActivity;
import com.dorrirel.AsthmaMD.ui.modalViews.ProgressGateDelegate;
import com.dorrirel.AsthmaMD.ui.modalViews.ProgressGateFragment;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.Date;

public class TabHostActivity extends AsthmaMDActivity {

    private static final String TAB_HOST_ACTIVITY_LOG_TAG = "TabHostActivity";
    /**
     * Arguments for the enterData tab's fragment. This is non-null only when the launching intent
     * asked for the medication list, and it must be set before the tabs are added in onCreate.
     */
    public Bundle enterDataArgs;

    private BackStackChangedListener backStackChangedListener;
    private FrameLayout modalFragmentLayout;

    private FragmentTabHost mTabHost;
    public Button leftNavBarButton;
    public Button rightNavBarButton;

	/**
	 * False right after onCreate, so the first onStart skips the session-expiry check. onStart
	 * then sets it to true, so any later start, such as a return from the background, checks the
	 * session.
	 */
	private boolean needCheckSessionNextOnStartInvoking;

    /**
     * The gate currently on screen, or null. It is set by showProgressGate and cleared only when
     * the hide animation ends, so at most one gate is added at a time.
     */
    private ProgressGateFragment progressGate;

    /**
     * When set, this takes over every back press ahead of the back stack and the exit dialog.
     */
    private IBackPressedDelegate backPressedDelegate;

    private LinearLayout usernameLayout;
    private TextView usernameTextView;

    /**
     * Watches the back stack for the modal shown most recently. Any earlier one is removed first,
     * so only one such listener is registered at a time.
     */
    private FragmentManager.OnBackStackChangedListener modalCallbackListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAB_HOST_ACTIVITY_LOG_TAG, "onCreate");

        Crashlytics.start(this);

        setContentView(R.layout.main);

        // Runs after setContentView, because it may add the progress gate fragment into a
        // container from the layout. It also runs before updateUsername, so the name shown comes
        // from the user just loaded.
        loadUserFromDB();

		// Counts app opens in this activity's private preferences. The engage call below fires
		// only when the count becomes exactly 5; for example, a stored 4 becomes 5 and fires,
		// while later opens (6, 7, and so on) do not.
		getPreferences(Context.MODE_PRIVATE).edit().putInt("OPENS_COUNT", getPreferences(Context.MODE_PRIVATE).getInt("OPENS_COUNT", 0) + 1).commit();
		if(getPreferences(Context.MODE_PRIVATE).getInt("OPENS_COUNT", 0)==5)
			Apptentive.engage(this,"main_activity_opens_5_times");
		Apptentive.engage(this,"main_activity_opens");

        if (getIntent() != null) {
            String intentAction = getIntent().getAction();
            if(intentAction != null && intentAction.equals(ReminderService.ACTION_SHOW_SELECTED_MEDICATION_LIST)) {
                Log.d("MEDICATION_LIST", "SHOW MEDICATION LIST");

                // Tells the enterData tab to open its medication list. The bundle is handed to
                // that tab's fragment by the addTab call below.
                enterDataArgs = new Bundle();
                enterDataArgs.putString(EnterDataFragment.ARG_ACTION, EnterDataFragment.ACTION_OPEN_MEDICATIONS);
            }
        }

        modalFragmentLayout = (FrameLayout) this.findViewById(R.id.modalFragmentContainer);

        setupInterceptTouchLayout(R.id.tabHostInterceptTouchView);

        setupLoadingLayout();

    	// Get the density of the screen
    	DisplayMetrics metrics = getResources().getDisplayMetrics();
    	Log.d("density", String.valueOf(metrics.density));

    	// Get the width and height
    	Log.d("width x height", metrics.widthPixels + "x" + metrics.heightPixels);

        leftNavBarButton = (Button) this.findViewById(R.id.navigationButtonLeft);
        rightNavBarButton = (Button) this.findViewById(R.id.navigationButtonRight);

        this.usernameLayout = (LinearLayout) this.findViewById(R.id.usernameLayout);
        this.usernameTextView = (TextView) this.findViewById(R.id.navigationUsernameText);

        updateUsername();

        mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        

        // The tab tags are looked up elsewhere: "enterData" in the sync callback and "actionPlan"
        // in switchToActionPlanTab. hideTabs and showTabs also assume exactly these five tabs at
        // indices 0 to 4.
        mTabHost.addTab(mTabHost.newTabSpec("enterData").setIndicator(Lang.localizedStringForKey("Enter Data"),
        		getResources().getDrawable(R.drawable.tab_enter_data_selector)), EnterDataTabFragment.class, enterDataArgs);
        mTabHost.addTab(mTabHost.newTabSpec("diaryChart").setIndicator(Lang.localizedStringForKey("Diary-chart"),
        		getResources().getDrawable(R.drawable.tab_diary_chart_selector)), DiaryChartTabFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("reminders").setIndicator(Lang.localizedStringForKey("Reminders"),
        		getResources().getDrawable(R.drawable.tab_reminders_selector)), ReminderTabFragment.class, null);
         mTabHost.addTab(mTabHost.newTabSpec("actionPlan").setIndicator(Lang.localizedStringForKey("Action Plan"),
        		getResources().getDrawable(R.drawable.tab_action_plan_selector)), ActionPlanTabFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("settings").setIndicator(Lang.localizedStringForKey("Settings"),
        		getResources().getDrawable(R.drawable.tab_settings_selector)), SettingsTabFragment.class, null);

        // Keeps each tab title on a single line that scrolls as a marquee instead of wrapping when
        // it is too long.
        for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
        	TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
        	tv.setTextSize(getResources().getInteger(R.integer.tab_title_text_size));
            tv.setHorizontallyScrolling(true);
            tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            tv.setMaxLines(1);
		}


        // Must run after all tabs are added, since it colours every child of the tab widget and
        // the current tab.
        tabHostDefine();
        
        // The listener must exist before setFragmentTagCallback or setEmptyStackCallback is
        // called, because both forward to it.
        backStackChangedListener = new BackStackChangedListener(getSupportFragmentManager());
        getSupportFragmentManager().addOnBackStackChangedListener(backStackChangedListener);

		needCheckSessionNextOnStartInvoking = false;
	}

	/**
	 * Returns true when the intent action is the reminder's show-action-plan action. Otherwise it
	 * returns true only if the user's current action plan item, at index actionPlanStage, is a
	 * CHECK item, or is a WAIT item whose wait has run out. A missing model, user, item list or
	 * started time, or a stage outside the list, gives false.
	 */
	private boolean needShowActionPlanScreen(String intentAction) {

		if (intentAction == null || !intentAction.equals(ReminderService.ACTION_SHOW_ACTION_PLAN)) {
			MDModel model = MDModel.getInstance(AppClass.applicationContext);

			if (model != null) {
				MDUser user = model.user;

				if (user != null && user.actionPlanItems != null) {
					int activeRow = user.actionPlanStage;

					if(user.actionPlanItems != null && activeRow >= 0 &&
                            activeRow < user.actionPlanItems.size()) {

						MDActionPlanItem nextItem = user.actionPlanItems.get(activeRow);

						if(nextItem.itemType == MDActionPlanItem.Type.CHECK) {
							return true;
						}
						else if(nextItem.itemType == MDActionPlanItem.Type.WAIT) {
							if(nextItem.startedAt != null) {
								Date now = new Date();
								// Integer division drops the milliseconds. For example, 59,999 ms
								// elapsed gives 59 seconds, so a 60-second wait is not yet over;
								// after 90 seconds elapsed with waitForSeconds of 60, 90 >= 60 and
								// the method returns true.
								long secs = (now.getTime() - nextItem.startedAt.getTime()) / 1000;

								if (secs >= nextItem.waitForSeconds) {
									return true;
								}
							}
						}
					}
				}
			}

			return false;
		}
		return true;
	}

    private void loadUserFromDB() {
        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        MDUser user = new MDUser();

        // With no stored account, the first-start modal opens and no sync is started.
        if (model.loadAccount(user)) {

            // A failed local login is only printed. It then shows up as a null model.user, which
            // also leads to the first-start modal.
            try {
                model.loginLocallyUser(user);
            }
            catch (DBException e) {
                e.printStackTrace();
            }

            if (model.user == null) {
                showFirstStartView();
            }
            else {
                // When the sync completes, whether it finished or was cancelled, the gate is
                // hidden and the enterData tab, found by its tab tag, reloads if its fragment
                // exists.
                final SyncOperation op = model.syncFull(new OperationCallback() {
                    @Override
                    public void operationCompleted(boolean cancelled, APIException exception) {
                        hideProgressGate();
                        Fragment f = getSupportFragmentManager().findFragmentByTag("enterData");
                        if (f != null) {
                            ((EnterDataTabFragment)f).reloadData();
                        }
                    }
                });

                // Pressing skip on the gate cancels the running sync. That leads to the completion
                // callback above, which hides the gate.
                showProgressGate(new ProgressGateDelegate() {
                    @Override
                    public void skipPressed() {
                        op.cancel(true);
                    }
                });
            }
        }
        else {
            showFirstStartView();
        }
    }

	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.logEvent("APP_START");

		Apptentive.onStart(this);

		if (needCheckSessionNextOnStartInvoking) {
			MDModel model = MDModel.getInstance(AppClass.applicationContext);

			// On an expired session the first-start modal opens and the action plan check is
			// skipped for this start. The flag stays true, so the next start checks again.
			if (model.isSessionExpired()) {
				showFirstStartView();
				needCheckSessionNextOnStartInvoking = true;
				return;
			}
		}

		needCheckSessionNextOnStartInvoking = true;

		// Reads the intent action before the null check on the next line.
		if (needShowActionPlanScreen(getIntent().getAction())) {
				if (getIntent() != null) {
					// Clears the action so that later starts do not jump to the action plan again
					// because of the same intent. An empty action falls through to the action plan
					// state checks in needShowActionPlanScreen.
					getIntent().setAction("");
				}

				switchToActionPlanTab();
		}
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	Log.d(TAB_HOST_ACTIVITY_LOG_TAG, "onRestoreInstanceState");
    	
    }


	@Override
	protected void onResume() {
		super.onResume();

    	Log.d(TAB_HOST_ACTIVITY_LOG_TAG, "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
    	Log.d(TAB_HOST_ACTIVITY_LOG_TAG, "onPause");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The request code is the one showFirstStartView uses. RESULT_OPEN from that modal closes
		// this activity as well.
		if (requestCode == ModalActivity.SHOW_MODAL_REQUEST_CODE && resultCode == ModalActivity.RESULT_OPEN)
			finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop() {
        Log.d(TAB_HOST_ACTIVITY_LOG_TAG, "onStop");
        // Logs the quit event before the superclass stop runs; the Apptentive stop call runs after
        // it.
        FlurryAgent.logEvent("APP_QUIT");
        super.onStop();
		Apptentive.onStop(this);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAB_HOST_ACTIVITY_LOG_TAG, "onSaveInstanceState");
	}

    @Nullable
    public IBackPressedDelegate getBackPressedDelegate() {
        return backPressedDelegate;
    }

    public void setBackPressedDelegate(@Nullable IBackPressedDelegate backPressedDelegate) {
        this.backPressedDelegate = backPressedDelegate;
    }

    public void setPrimaryStyleForButton(@NonNull Button button) {
        setupButtonStyle(button, R.drawable.primary_button, R.color.white_button_color);
    }

    public void setCancelStyleForButton(@NonNull Button button) {
        setupButtonStyle(button, R.drawable.cancel_button_selector, R.color.white_button_color);
    }

    public void setSecondaryButtonStyleForButton(@NonNull Button button) {
        setupButtonStyle(button, R.drawable.secondary_button, R.color.blue_text_color);
    }

    /**
     * Sets the text colour and background from resource ids and makes the button visible. On API
     * 16 and up it uses setBackground; older versions use the deprecated setBackgroundDrawable,
     * which does the same job.
     */
    protected void setupButtonStyle(@NonNull Button button, int backgroundId, int textColorId) {
        button.setTextColor(getResources().getColor(textColorId));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(getResources().getDrawable(backgroundId));
        } else {
            //noinspection deprecation
            button.setBackgroundDrawable(getResources().getDrawable(backgroundId));
        }
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Paints every tab with the widget background and the unselected title colour, then gives the
     * current tab the selected colour. The listener repeats this reset-then-highlight on every tab
     * change, so exactly one title is in the selected colour.
     */
    private void tabHostDefine() {
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			mTabHost.getTabWidget().
				getChildAt(i).
				setBackgroundColor(getResources().getColor(R.color.tabwidget_background));
			TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextColor(getResources().getColor(R.color.tab_title_color_unselected));
		}
		
	    TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(
	      mTabHost.getCurrentTab()).findViewById(android.R.id.title);
	    tv.setTextColor(getResources().getColor(R.color.tab_title_color_selected));
	  
	    mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
	      @Override
	      public void onTabChanged(String tabId) {
	    	  for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
	  			TextView tv = (TextView) mTabHost.getTabWidget().
	  					getChildAt(i).findViewById(android.R.id.title);
	  				tv.setTextColor(getResources().getColor(R.color.tab_title_color_unselected));
	  			}
	  		
	  	    	TextView tv = (TextView) mTabHost.getCurrentTabView().
	  				findViewById(android.R.id.title);
	  			tv.setTextColor(getResources().getColor(R.color.tab_title_color_selected));
	      }
	    });
	}

    @Override
    public void onBackPressed() {

        // The delegate replaces all default handling. A fragment that sets it must clear it again,
        // or back presses never reach the back stack.
        if (backPressedDelegate != null) {
            backPressedDelegate.doBack();
        }
        else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            showCloseAppConfirmationDialog();
        }
        else {
            // Any exception from the default back handling is reported to Crashlytics, so the
            // press is dropped instead of crashing the app.
            try {
                super.onBackPressed();
            }
            catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }
    }

    private void showCloseAppConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the user must pick Yes, which finishes this activity,
        // or No, which just closes the dialog.
        builder.setMessage(Lang.localizedStringForKey("Are you sure you want to exit from the app?"))
                .setCancelable(false)
                .setPositiveButton(Lang.localizedStringForKey("Yes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        TabHostActivity.this.finish();
                    }
                })
                .setNegativeButton(Lang.localizedStringForKey("No"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

	public void showFirstStartView() {
		Intent i = new Intent();
		i.setClass(this, ModalActivity.class);
		i.putExtra(ModalActivity.MODAL_VIEW_KEY, ModalActivity.FIRST_START_VIEW);
		// Started for a result with the request code that onActivityResult checks.
		startActivityForResult(i, ModalActivity.SHOW_MODAL_REQUEST_CODE);
	}

    @Override
    public void showProgressGate(ProgressGateDelegate delegate) {

        // A second call while a gate is shown does nothing, so the new delegate is ignored and the
        // first gate keeps its own.
        if (progressGate == null) {
            progressGate = ProgressGateFragment.getInstance(delegate);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Zero animations make the gate appear at once, while hideProgressGate animates it
            // out.
            fragmentTransaction.setCustomAnimations(0, 0);
            fragmentTransaction.add(R.id.gateFragmentContainer, progressGate, PROGRESS_GATE_FRAGMENT_TAG);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void hideProgressGate() {
        // Touches stay disabled until the slide-out animation ends and the gate fragment has been
        // removed. With no gate shown, nothing happens.
        if (progressGate == null) {
            return;
        }
        setTouchesEnabled(false);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.frag_slide_out_to_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                // A failed removal is only printed. The field is still cleared and touches are
                // turned back on, so a later showProgressGate can add a new gate.
                try {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.remove(progressGate);
                    ft.commit();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                progressGate = null;

                setTouchesEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) { }

            @Override
            public void onAnimationStart(Animation arg0) { }
        });

        progressGate.startRemoveAnimation(animation);
    }

    /**
     * Both setters forward to the listener created in onCreate, so they can only be used after
     * onCreate has run.
     */
    public void setFragmentTagCallback(String tag, Runnable callback) {
        backStackChangedListener.setCallbackForTag(tag, callback);
    }

    public void setEmptyStackCallback(Runnable callback) {
        backStackChangedListener.setEmptyStackCallback(callback);
    }

	/**
	 * Swaps the content frame without adding to the back stack, so back does not return to the
	 * earlier fragment. It commits even if the state has already been saved.
	 */
	public void showFragment(Fragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();

		ft.replace(R.id.frameContainer, fragment);
		ft.commitAllowingStateLoss();
	}

	/**
	 * The key serves as both the fragment tag and the back stack entry name. The same slide pair
	 * is used for entering and for popping.
	 */
	public void showFragmentAnimated(Fragment fragment, String key) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left,
								  R.anim.frag_slide_in_right, R.anim.frag_slide_out_left);
		fragmentTransaction.replace(R.id.frameContainer, fragment, key).addToBackStack(key);
		fragmentTransaction.commitAllowingStateLoss();
	}

    public void showModalFragment(final Fragment fragment) {
        // Touches stay off while the modal slides in. hideModalViewFromFragment turns them back on
        // once the modal has slid out.
        setTouchesEnabled(false);

        FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.frag_slide_in_from_top, R.anim.frag_slide_out_to_top);
        fragmentTransaction.replace(R.id.modalFragmentContainer, fragment);
        fragmentTransaction.addToBackStack("MODAL");

        if (modalCallbackListener != null) {
            getSupportFragmentManager().removeOnBackStackChangedListener(modalCallbackListener);
        }

        // The first change is the modal being added; the second one means it was popped
        modalCallbackListener = new FragmentManager.OnBackStackChangedListener() {

            private int callCount;

            @Override
            public void onBackStackChanged() {
                if (callCount == 1) {
                    hideModalViewFromFragment(fragment);
                }

                callCount++;
            }
        };

        getSupportFragmentManager().addOnBackStackChangedListener(modalCallbackListener);

        fragmentTransaction.commit();
    }


    /**
     * Removes the modal listener before popping. Otherwise the pop below would be one more back
     * stack change seen by that listener, which would call this method again. After the slide-out
     * animation on the modal container ends, it pops the "MODAL" entry inclusively and removes the
     * fragment, printing any failure.
     */
    public void hideModalViewFromFragment(final Fragment fragment) {

        if (modalCallbackListener != null) {
            getSupportFragmentManager().removeOnBackStackChangedListener(modalCallbackListener);
        }

        setTouchesEnabled(false);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.frag_slide_out_to_top);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                // Touches come back before the pop, so a failed pop does not leave the screen
                // blocked.
                setTouchesEnabled(true);

                FragmentManager fragmentManager = getSupportFragmentManager();
                try {
                    fragmentManager.popBackStackImmediate("MODAL", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fragmentManager.beginTransaction().remove(fragment).commit();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animation arg0) { }

            @Override
            public void onAnimationStart(Animation arg0) { }
        });

        modalFragmentLayout.startAnimation(animation);
    }
	
	/**
	 * Hides the five tab indicators by fixed index. This depends on exactly the five tabs added in
	 * onCreate, so changing the tab count means changing these indices.
	 */
	public void hideTabs() {
		TabHost tabHost = (TabHost) getWindow().getDecorView().findViewById(android.R.id.tabhost);
		tabHost.getTabWidget().getChildAt(0).setVisibility(View.GONE);
		tabHost.getTabWidget().getChildAt(1).setVisibility(View.GONE);
		tabHost.getTabWidget().getChildAt(2).setVisibility(View.GONE);
		tabHost.getTabWidget().getChildAt(3).setVisibility(View.GONE);
		tabHost.getTabWidget().getChildAt(4).setVisibility(View.GONE);
	}
	
	/**
	 * Mirrors hideTabs with the same fixed indices 0 to 4.
	 */
	public void showTabs() {
		TabHost tabHost = (TabHost) getWindow().getDecorView().findViewById(android.R.id.tabhost);
		tabHost.getTabWidget().getChildAt(0).setVisibility(View.VISIBLE);
		tabHost.getTabWidget().getChildAt(1).setVisibility(View.VISIBLE);
		tabHost.getTabWidget().getChildAt(2).setVisibility(View.VISIBLE);
		tabHost.getTabWidget().getChildAt(3).setVisibility(View.VISIBLE);
		tabHost.getTabWidget().getChildAt(4).setVisibility(View.VISIBLE);
	}
	
	public void showNavBar() {
		getWindow().getDecorView().findViewById(R.id.navigationBar).setVisibility(View.VISIBLE);
	}

	public void hideNavBar() {
		getWindow().getDecorView().findViewById(R.id.navigationBar).setVisibility(View.GONE);
	}
	
	/**
	 * Hides the tabs and the navigation bar together; showServiceElements restores both.
	 */
	public void hideServiceElements() {
		hideTabs();
		hideNavBar();
	}

	public void showServiceElements() {
		showTabs();
		showNavBar();
	}

	public void switchToActionPlanTab() {
		// The tag must match the one given to addTab in onCreate.
		mTabHost.setCurrentTabByTag("actionPlan");
	}

    /**
     * Implemented by screens that want to handle back presses themselves. It is installed through
     * setBackPressedDelegate.
     */
    public interface IBackPressedDelegate {
        void doBack();
    }

    /**
     * Shows the user's first name when there is a logged-in user whose first name is non-empty.
     * Otherwise the layout becomes INVISIBLE rather than GONE, so it keeps its space, and the text
     * is cleared. getFirstName must not return null here.
     */
    public void updateUsername() {
        MDModel model = MDModel.getInstance(AppClass.applicationContext);

        if (model.user != null && !model.user.getFirstName().isEmpty()) {
            setVisibilityUsernameLayout(View.VISIBLE);
            setUsername(model.user.getFirstName());
        }
        else {
            setVisibilityUsernameLayout(View.INVISIBLE);
            setUsername("");
        }
    }

    public void setUsername(@NonNull String username) {
        // Makes the text view visible on every call. Its parent layout's visibility is set
        // separately by setVisibilityUsernameLayout.
        this.usernameTextView.setVisibility(View.VISIBLE);
        this.usernameTextView.setText(username);
    }

    public void setVisibilityUsernameLayout(int visibilityMode) {
        this.usernameLayout.setVisibility(visibilityMode);
    }
}
