/*
 * Shows an editable note filled with the text passed in, and reports the full text to the delegate
 * after every edit. The fill runs from a posted Runnable, so it also passes through the text
 * watcher and is reported once. While shown, the fragment turns the host's nav bar into a Cancel
 * button. Cancel hides the keyboard, reports the original text and pops the back stack. On resume
 * the field takes focus, and gaining focus forces the soft keyboard open.
 */
package com.dorrirel.AsthmaMD.ui.pickers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.R;
import com.dorrirel.AsthmaMD.ui.TabHostActivity;
import com.dorrirel.AsthmaMD.utils.Lang;

@SuppressLint("ValidFragment")
public class NotesFragment extends Fragment implements
    OnEditorActionListener, OnClickListener,
    OnFocusChangeListener{

    /**
     * Called with the whole note after each edit, and with the original note on cancel.
     */
    public interface NotesDelegate {
        public void noteSelected(String value);
    }
    
    /**
     * Latest text of the field, kept current by the text watcher.
     */
    private String noteValue;
    private EditText noteText;
    private NotesDelegate delegate;
    /**
     * Note given at construction; it fills the field and is reported back on cancel.
     */
    private String oldValue;
    private Button cancelBtn;
    private ImageButton keyboardBack;
    
    private boolean fromModal;
    
    /**
     * The given note goes only into oldValue; noteValue stays null until the field's first text
     * change.
     */
    public NotesFragment(String noteValue, NotesDelegate notesDelegate, boolean fromModal) {
        this.delegate = notesDelegate;
        this.oldValue = noteValue;
        this.fromModal = fromModal;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.notes, container, false);
        
        this.noteText = (EditText)v.findViewById(R.id.notesText);
        // Reports the whole text rather than the change, so the delegate always holds the complete
        // note.
        this.noteText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                NotesFragment.this.noteValue = NotesFragment.this.noteText.getText().toString();
                if (NotesFragment.this.delegate != null) {
                    NotesFragment.this.delegate.noteSelected(NotesFragment.this.noteValue);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
            
        });
        // Runs on the UI thread after this method returns, so the watcher added above sees the
        // fill and reports the original note to the delegate.
        this.noteText.post(new Runnable() {
            
            @Override
            public void run() {
                NotesFragment.this.noteText.setText(NotesFragment.this.oldValue);
            }
        });
        return v;
    }
    
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Forces the keyboard open when focus arrives, for example after the requestFocus call in
        // onResume.
        if (hasFocus) {
                InputMethodManager imm = (InputMethodManager) AppClass.applicationContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(this.noteText,
                        InputMethodManager.SHOW_FORCED);

        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Returning false leaves the editor action to the default handling.
        return false;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, so the nav bar is set up again whenever the fragment returns;
        // it relies on noteText created in onCreateView.
        updateTopButtons();
        this.noteText.setHint(Lang.localizedStringForKey("Notes"));
        this.noteText.setOnFocusChangeListener(this);
        this.noteText.setOnEditorActionListener(this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        this.noteText.setFocusableInTouchMode(true);
        this.noteText.setFocusable(true);
        this.noteText.requestFocus();
    }
    
    private void updateTopButtons() {
        TabHostActivity activity = (TabHostActivity)this.getActivity();
        cancelBtn = activity.rightNavBarButton;
        cancelBtn.setText(Lang.localizedStringForKey("Cancel"));
        cancelBtn.setOnClickListener(this);
        cancelBtn.setVisibility(View.VISIBLE);
        activity.leftNavBarButton.setVisibility(View.INVISIBLE);
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == this.cancelBtn.getId()) {
            this.onCancelled();
            getFragmentManager().popBackStack();
        }
    }
    
    /**
     * Needs the fragment's view to still exist for its window token, then reports the original
     * note through the delegate.
     */
    protected void onCancelled() {
         InputMethodManager imm =(InputMethodManager) AppClass.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);

          imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
          
        if (this.delegate != null) {
            this.delegate.noteSelected(oldValue);
        }
    }
}
