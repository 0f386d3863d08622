/*
 * Lists the user's custom triggers followed by the static ones, each with a checkmark when
 * selected, and reports the whole selection to the delegate after each row tap. Custom rows can be
 * swiped away, which deletes the trigger from the user, saves and redraws. The add button opens a
 * modal whose new trigger is saved and then drawn. createTriggerArrayList rebuilds triggersList
 * from the model and drawTable rebuilds every row from it, so the two run as a pair whenever the
 * trigger set changes. The host's right nav bar button acts as Cancel, sending back the caller's
 * original list and popping the fragment.
 */
package com.dorrirel.AsthmaMD.ui.pickers;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.APIException;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDStaticTriggers;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.ui.customViews.SwipeDismissTouchListener;
import com.dorrirel.AsthmaMD.ui.modalViews.AddTriggerFragment;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class TriggersPickerFragment extends Fragment implements View.OnClickListener{

    /**
     * Display order of all triggers, rebuilt from the model by createTriggerArrayList and edited
     * in place only on a swipe delete.
     */
    private ArrayList<String> triggersList;
    private List<String> triggersValue;
    /**
     * Working selection, a copy of the constructor's list; handed live to the delegate and to the
     * add modal.
     */
    private ArrayList<String> selectedTriggers;
    private ArrayList<String> oldValue;
    private TriggersPickerDelegate delegate;
    private Button cancelBtn;
    private boolean fromModal;
    private TableLayout tableLayout;
    private Button addTriggerButton;
    private LayoutInflater inflater;
    private ViewGroup container;
    /**
     * The caller's original list, untouched by taps and returned on Cancel.
     */
    private ArrayList<String> oldSelectedTrigger;
    
    
    public TriggersPickerFragment(ArrayList<String> selectedTriggers, TriggersPickerDelegate delegate, boolean fromModal)
    {
        this.delegate=delegate;
        // The copy lets taps change the selection without altering the list the caller passed in,
        // which Cancel sends back.
        this.selectedTriggers=new ArrayList<String>(selectedTriggers.size());
        for(String item: selectedTriggers)
            this.selectedTriggers.add(item);
        
        this.oldSelectedTrigger = selectedTriggers;
        this.fromModal=fromModal;
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // Unlike SymptomPickerFragment, the view is inflated anew on each call and the table
        // rebuilt from the model.
        final View v= inflater.inflate(R.layout.pick_triggers, container, false);

        tableLayout=(TableLayout)v.findViewById(R.id.triggers_table_layout);
        
        createTriggerArrayList();
        drawTable(inflater, container, tableLayout);
        
        addTriggerButton = (Button)v.findViewById(R.id.trigger_add_button);
        addTriggerButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                TabHostActivity activity=(TabHostActivity) getActivity();
                activity.showModalFragment(new AddTriggerFragment(selectedTriggers, new AddTriggerFragment.AddTriggerDelegate()
                {
                    @Override
                    public void closeFragment(Fragment fragment)
                    {
                        TabHostActivity activity=(TabHostActivity) getActivity();
                        activity.hideModalViewFromFragment(fragment);
                    }
                    
                    @Override
                    public void addNewTrigger(String trigger)
                    {
                        // Null or empty input adds nothing; a save failure is only logged, so the
                        // trigger stays in memory and on screen though not saved.
                        if(trigger!=null && !trigger.isEmpty())
                        {
                            MDModel model = MDModel.getInstance(AppClass.applicationContext);
                            MDUser user = model.user;
                            user.customTriggers.add(trigger);
                            try
                            {
                                model.saveUser(user);
                            } catch (APIException e)
                            {
                                e.printStackTrace();
                            }

                            // Rebuilding with the inflater and container of the onCreateView call
                            // that created this listener places the new trigger after the other
                            // custom triggers, before the static ones.
                            createTriggerArrayList();
                            drawTable(inflater, container, tableLayout);
                        }
                    }
                }, false));
            }
        });

        return v ;
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        updateTopButtons();
    }

    /**
     * Custom triggers come first in the user's stored order, then every entry of STATIC_TRIGGERS;
     * a fresh list is built each time so removed triggers disappear.
     */
    private void createTriggerArrayList() {
        triggersList = new ArrayList<String>();

        MDModel model = MDModel.getInstance(AppClass.applicationContext);
        MDUser user = model.user;
        if (!user.customTriggers.isEmpty()) {
            for (String item : user.customTriggers) {
                triggersList.add(item);
            }
        }
        for (String item : MDStaticTriggers.STATIC_TRIGGERS) {
            triggersList.add(item);
        }
    }

    /**
     * Runs from onStart so the shared nav bar buttons are claimed again whenever this fragment
     * becomes visible; the host must be a TabHostActivity.
     */
    private void updateTopButtons()
    {
        TabHostActivity activity=(TabHostActivity) getActivity();

        cancelBtn=activity.rightNavBarButton;
        cancelBtn.setText(Lang.localizedStringForKey("Cancel"));
        cancelBtn.setOnClickListener(this);
        cancelBtn.setVisibility(View.VISIBLE);

        activity.leftNavBarButton.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("NewApi")
	public void drawTable(final LayoutInflater inflater, final ViewGroup container, final TableLayout tableLayout)
    {
        // Clearing first lets drawTable be called again after any change without duplicating rows.
        tableLayout.removeAllViews();

        // Row index, used to give the first and last rows their own backgrounds.
        int i = 0;

        for (String trigger: triggersList) {

            final View tableRowView = inflater.inflate(R.layout.pick_triggers_tablerow, container, false);

            if(i == 0) {
                // setBackground exists only from API 16 (JELLY_BEAN), hence the branch and the
                // NewApi suppression; older devices use setBackgroundDrawable.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    tableRowView.setBackground(getResources().getDrawable(R.drawable.trigger_list_first_white_bg));
                } else {
                    tableRowView.setBackgroundDrawable(getResources().getDrawable(R.drawable.trigger_list_first_white_bg));
                }
            }

            // The tag holds the trigger key while the title shows its localized text, so selection
            // and deletion work on keys.
            tableRowView.setTag(trigger);
            tableRowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle runs only while the row is still in this table, so a row already
                    // removed by a swipe or a redraw does nothing.
                    if (v.getParent() == tableLayout) {
                        String trigger = (String) v.getTag();

                        if (selectedTriggers.contains(trigger)) {
                            selectedTriggers.remove(trigger);
                            v.findViewById(R.id.trigger_table_checkmark).setVisibility(View.INVISIBLE);
                        } else {
                            selectedTriggers.add(trigger);
                            v.findViewById(R.id.trigger_table_checkmark).setVisibility(View.VISIBLE);
                        }
                        // The delegate gets the same live list on every tap, not a copy.
                        delegate.triggersSelected(selectedTriggers);
                    }
                }
            });

            TextView triggerTitle = (TextView) tableRowView.findViewById(R.id.trigger_table_trigger_description);
            triggerTitle.setText(Lang.localizedStringForKey(trigger));

            TextView deleteMessage = (TextView) tableRowView.findViewById(R.id.triggerDeleteMessage);
            deleteMessage.setText(Lang.localizedStringForKey("Delete"));

            if (selectedTriggers.contains(trigger))
                tableRowView.findViewById(R.id.trigger_table_checkmark).setVisibility(View.VISIBLE);
            else
                tableRowView.findViewById(R.id.trigger_table_checkmark).setVisibility(View.INVISIBLE);

            // Only called inside the loop, so triggersList is non-empty here; the last row hides
            // its separator.
            if (isLast(trigger, triggersList))
                tableRowView.findViewById(R.id.trigger_separator).setVisibility(View.INVISIBLE);

            ViewGroup triggerLayout = (ViewGroup) tableRowView.findViewById(R.id.triggerInfoLayout);
            triggerLayout.setTag(trigger);

            // With a single trigger both branches run, and the last-row drawables set afterwards
            // win on triggerLayout and deleteMessage, while the row itself keeps the first-row
            // background.
            if(i == 0) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    triggerLayout.setBackground(getResources().getDrawable(R.drawable.trigger_list_first_white_bg));
                    deleteMessage.setBackground(getResources().getDrawable(R.drawable.trigger_remove_first_white_bg));
                } else {
                    triggerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.trigger_list_first_white_bg));
                    deleteMessage.setBackgroundDrawable(getResources().getDrawable(R.drawable.trigger_remove_first_white_bg));
                }
            }

            if(i == triggersList.size() - 1) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    triggerLayout.setBackground(getResources().getDrawable(R.drawable.trigger_list_last_white_bg));
                    deleteMessage.setBackground(getResources().getDrawable(R.drawable.trigger_remove_last_white_bg));
                } else {
                    triggerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.trigger_list_last_white_bg));
                    deleteMessage.setBackgroundDrawable(getResources().getDrawable(R.drawable.trigger_remove_last_white_bg));
                }
            }

            MDModel model = MDModel.getInstance(AppClass.applicationContext);
            MDUser user = model.user;
            // Only custom triggers get the swipe-to-delete listener; static rows can be toggled
            // but not removed.
            if(user.customTriggers.contains(trigger)) {
                tableRowView.setOnTouchListener(new SwipeDismissTouchListener(triggerLayout, null, new SwipeDismissTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(Object token) {
                        return true;
                    }

                    @Override
                    public void onDismiss(View view, Object token) {
                        // The trigger is read from the tag of the view passed back, which is why
                        // triggerLayout carries the same tag as the row.
                        String trigger = (String)view.getTag();
                        tableLayout.removeView(tableRowView);
                        triggersList.remove(trigger);
                        // Dropping a deleted trigger from the selection keeps selectedTriggers
                        // limited to triggers that still exist.
                        if(selectedTriggers.contains(trigger)) {
                            selectedTriggers.remove(trigger);
                        }
                        MDModel model = MDModel.getInstance(AppClass.applicationContext);
                        MDUser user = model.user;
                        user.customTriggers.remove(trigger);
                        try {
                            MDModel.getInstance(AppClass.applicationContext).saveUser(user);
                        } catch (APIException e) {
                            e.printStackTrace();
                            user.customTriggers.add(trigger);
                            createTriggerArrayList();
                        }
                        // Redrawing in both cases recomputes the first and last row backgrounds
                        // and the separator after a row disappears.
                        drawTable(inflater, container, tableLayout);
                    }
                }));
            }

            tableLayout.addView(tableRowView);
            i++;
        }
    }

    protected void updateTable()
    {
        createTriggerArrayList();
        drawTable(inflater, container, tableLayout);
    }

    private static boolean isLast(Object o, List<String> array)
    {
        return o.equals(array.get(array.size() - 1));
    }

    @Override
    public void onClick(View v)
    {
        int id=v.getId();
        
        // Only the Cancel button is handled here; row taps use their own listeners set in
        // drawTable.
        if(v.getId()==cancelBtn.getId())
        {
            // Sending the original list undoes the selections the delegate already received from
            // taps.
            delegate.triggersSelected(oldSelectedTrigger);
            getFragmentManager().popBackStack();
        }
    }
    
    public interface TriggersPickerDelegate
    {
        /**
         * Receives the live selectedTriggers list after each row tap, and the original list on
         * Cancel.
         */
        public void triggersSelected(ArrayList<String> triggers);
    }
}
