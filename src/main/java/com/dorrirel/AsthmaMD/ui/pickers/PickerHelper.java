/*
 * Static helpers that push one picker fragment onto the back stack of a given FragmentManager,
 * inside the container whose id is layoutId. Each method builds its picker from the caller's
 * current value, delegate and fromModal flag. It then adds the picker with the same slide
 * animations and a tag that also names its back stack entry. Because the fragment is added rather
 * than replaced, the screen under it stays in the container, and popping the stack removes the
 * picker.
 */
package com.dorrirel.AsthmaMD.ui.pickers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.model.MDUser;

import java.util.Date;

public class PickerHelper
{
	public static final String DOB_PICKER_TAG="DOB_PICKER";
	public static final String HEIGHT_PICKER_TAG="HEIGHT_PICKER";
	public static final String PF_PICKER_TAG="PF_PICKER";
	public static final String FEV_PICKER_TAG="FEV_PICKER";
	public static final String SYMPTOM_PICKER_TAG="SYMPTOM_PICKER";
	public static final String ETHNICITY_PICKER_TAG="ETNICITY_PICKER";
    public static final String OXIMETRY_PICKER_TAG="OXIMETRY_PICKER";

    /**
     * Groups the tags of the date, height, peak flow, FEV and oximetry pickers; the symptom and
     * ethnicity tags are not in it.
     */
    public static final String[] LANDSCAPE_FRAGMENTS_TAGS={DOB_PICKER_TAG,HEIGHT_PICKER_TAG,PF_PICKER_TAG,FEV_PICKER_TAG,OXIMETRY_PICKER_TAG};
    
    /**
     * The date picker is always tagged DOB_PICKER_TAG whatever date it edits, so a lookup by that
     * tag finds any picker opened here.
     */
    public static void showDatePicker(FragmentManager fragmentManager, int layoutId, Date defaultDate,
                                      DatePickerFragment.DatePickerDelegate delegate, boolean fromModal, boolean showTimePicker)
    {
        Fragment datePickerFrag=new DatePickerFragment(defaultDate, delegate, fromModal, showTimePicker);
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        // The same enter and exit animations are also given for the pop direction, so they run
        // again when the transaction is popped from the back stack.
        fragmentTransaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_right, R.anim.frag_slide_out_left);
        // The back stack entry uses the same name as the tag so it can be popped by name; commit
        // only schedules the transaction, so the picker is not yet findable by tag when this
        // method returns.
        fragmentTransaction.add(layoutId, datePickerFrag, DOB_PICKER_TAG).addToBackStack(DOB_PICKER_TAG);
        fragmentTransaction.commit();
    }
    
    public static void showHeightPicker(FragmentManager fragmentManager, int layoutId, HeightPickerFragment.HeightSelectionFormat selectionFormat, int heightValue, HeightPickerFragment.HeightPickerDelegate delegate, boolean fromModal)
    {
        Fragment heightPickerFrag=new HeightPickerFragment(selectionFormat, heightValue, delegate, fromModal);
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_right, R.anim.frag_slide_out_left);
        fragmentTransaction.add(layoutId, heightPickerFrag, HEIGHT_PICKER_TAG).addToBackStack(HEIGHT_PICKER_TAG);
        fragmentTransaction.commit();
    }
    
    public static void showPFPicker(FragmentManager fragmentManager, int layoutId, int oldValue, PeakFlowPickerFragment.PFPickerDelegate delegate, boolean fromModal)
    {
        // The trailing true is passed to the picker as given; callers cannot change it through
        // this helper.
        Fragment pfPickerFrag=new PeakFlowPickerFragment(oldValue, delegate, fromModal, true);
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_right, R.anim.frag_slide_out_left);
        fragmentTransaction.add(layoutId, pfPickerFrag, PF_PICKER_TAG).addToBackStack(PF_PICKER_TAG);
        fragmentTransaction.commit();
    }
    
    public static void showFEVPicker(FragmentManager fragmentManager, int layoutId, float oldValue, FEVPickerFragment.FEVPickerDelegate delegate, boolean fromModal)
    {
        Fragment fevPickerFrag=new FEVPickerFragment(oldValue, delegate, fromModal, true);
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_right, R.anim.frag_slide_out_left);
        fragmentTransaction.add(layoutId, fevPickerFrag, FEV_PICKER_TAG).addToBackStack(FEV_PICKER_TAG);
        fragmentTransaction.commit();
    }

    /**
     * Same sequence as the other helpers under ETHNICITY_PICKER_TAG; oldValue is handed to the
     * picker unchanged.
     */
    public static void showEtnicityPicker(FragmentManager fragmentManager, int layoutId, MDUser.UserEthnicity oldValue, EthnicityPickerFragment.EthnicityPickerDelegate delegate, boolean fromModal)
    {
        Fragment etnPickerFrag=new EthnicityPickerFragment(oldValue, delegate, fromModal);
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_right, R.anim.frag_slide_out_left);
        fragmentTransaction.add(layoutId, etnPickerFrag, ETHNICITY_PICKER_TAG).addToBackStack(ETHNICITY_PICKER_TAG);
        fragmentTransaction.commit();
    }
}
