/*
 * Non-cancelable dialog offering "all", girls, boys and close buttons. Any choice dismisses the
 * dialog and then reports Gender.UNKNOWN, FEMALE or MALE to every registered callback, while close
 * only dismisses. Callbacks live in a copy-on-write set, so adding one twice registers it once,
 * and a callback may add or remove callbacks while being notified.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.module.user.domain.Gender;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * @brief 选择性别筛选器
 * 
 */
public class GenderSelectionDialog extends Dialog implements
        View.OnClickListener
{
    
    public static interface GenderSelectionCallback{
        public void genderSelected(Gender gender);
    }

    /**
     * Iteration works on a snapshot, so changes made during fireGenderSelected affect only later
     * notifications.
     */
    private CopyOnWriteArraySet<GenderSelectionCallback> mGenderSelectionCallbacks = new CopyOnWriteArraySet<GenderSelectionCallback>();

    public GenderSelectionDialog(Context context)
    {
        super(context, R.style.AlertDialogStyle);

        setContentView(R.layout.gender_filter_menu);

        // The back key cannot dismiss the dialog; it closes only through one of the buttons wired
        // in init.
        setCancelable(false);
        init();
    }
    
    public void addGenderSelectionCallback(GenderSelectionCallback callback)
    {
        mGenderSelectionCallbacks.add(callback);
    }
    
    public void removeGenderSelectionCallback(GenderSelectionCallback callback)
    {
        mGenderSelectionCallbacks.remove(callback);
    }

    private void init()
    {
        this.findViewById(R.id.close).setOnClickListener(this);
        this.findViewById(R.id.all).setOnClickListener(this);
        this.findViewById(R.id.filter_girl).setOnClickListener(this);
        this.findViewById(R.id.filter_boy).setOnClickListener(this);
    }
    
    private void fireGenderSelected(final Gender gender){
        
        for (GenderSelectionCallback callback : mGenderSelectionCallbacks)
        {
            callback.genderSelected(gender);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        // The dialog is dismissed before callbacks run, so they see it already closed; "all" is
        // reported as Gender.UNKNOWN.
        case R.id.all:
            dismiss();
            fireGenderSelected(Gender.UNKNOWN);
            break;
        case R.id.filter_boy:
            dismiss();
            fireGenderSelected(Gender.MALE);
            break;
        case R.id.filter_girl:
            dismiss();
            fireGenderSelected(Gender.FEMALE);
            break;
        // Close reports nothing to the callbacks.
        case R.id.close:
            dismiss();
            break;
        default:
        }
    }

}
