package com.callevex.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lime.video.player.R;

import java.util.ArrayList;

/**
 * List dialog with one checked row and two optional buttons.
 */
public class SingleChoiceDialog extends Dialog {
    private OnClickListener rightListener;
    private OnClickListener leftListener;
    /**
     * -1 means no text was set. The button is then made INVISIBLE, which still keeps its space.
     */
    private int rightText = -1;
    private int leftText = -1;
    private String title;
    private ArrayList<String> items;
    private ChoiceListener choiceListener;
    private int selectedIndex;

    /**
     * Class constructor specifying the activity context
     *
     * @param activity
     */
    public SingleChoiceDialog(Activity activity) {
        super(activity, R.style.customPickerDialog);
    }

    /**
     * Method that is called when the left button is clicked
     *
     * @param view
     */
    private void onLeftClick(View view) {
        if (leftListener != null) {
            // Always passes 1 as which, whichever button was pressed.
            leftListener.onClick(this, 1);
        }
        dismiss();
    }

    /**
     * Method that is called when the right button is clicked
     *
     * @param view
     */
    private void onRightClick(View view) {
        if (rightListener != null) {
            rightListener.onClick(this, 1);
        }
        dismiss();
    }

    /**
     * Sets the appearance and behavior for the right button
     *
     * @param resId
     * @param listener
     */
    public void setRightButton(int resId, OnClickListener listener) {
        rightText = resId;
        this.rightListener = listener;
    }

    /**
     * Sets the appearance and behavior for the left button
     *
     * @param resId
     * @param listener
     */
    public void setLeftButton(int resId, OnClickListener listener) {
        leftText = resId;
        this.leftListener = listener;
    }

    /**
     * Sets the dialog title
     *
     * @param title
     */
    public void setDialogTitle(String title) {
        this.title = title;
    }

    /**
     * Sets the data used to generate the rows of the list
     * <p>
     * Also sets the current selection and a listener that should be notified when the user expresses their choice
     *
     * @param items
     * @param curIndex
     * @param listener
     */
    public void setChoices(ArrayList<String> items, int curIndex, ChoiceListener listener) {
        // Must be called before show. An index outside the list leaves no row checked.
        this.items = items;
        this.selectedIndex = curIndex;
        this.choiceListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_picker);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().getAttributes().dimAmount = 0.75F;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new ChoiceAdapter(getContext()));
        findViewById(R.id.right).setOnClickListener(v -> onRightClick(v));
        findViewById(R.id.left).setOnClickListener(v -> onLeftClick(v));

        if (rightText != -1) {
            findViewById(R.id.right).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.right)).setText(rightText);
        } else {
            findViewById(R.id.right).setVisibility(View.INVISIBLE);
        }

        if (leftText != -1) {
            findViewById(R.id.left).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.left)).setText(leftText);
        } else {
            findViewById(R.id.left).setVisibility(View.INVISIBLE);
        }
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    public interface ChoiceListener {
        void onItemSelected(int index);

    }

    private class ChoiceAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;

        public ChoiceAdapter(Context context) {
            super(context, -1);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Called when one of the items is clicked which will notify the choiceListener the user has made their selection
         *
         * @param index
         * @param view
         */
        private void onItemClick(int index, View view) {
            // Only notifies. The dialog stays open and the checked row stays at selectedIndex.
            if (choiceListener != null) {
                choiceListener.onItemSelected(index);
            }
        }

        /**
         * Same as onItemClick except that this is used to listen to the item's checkbox to trigger a user selection action
         *
         * @param index
         * @param view
         */
        private void onCheckClick(int index, View view) {
            if (choiceListener != null) {
                choiceListener.onItemSelected(index);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // A new row is inflated for every position, so no state carries over between rows.
            v = inflater.inflate(R.layout.item_picker_check, null);
            ((TextView) v.findViewById(R.id.name)).setText(items.get(position));
            ((CheckBox) v.findViewById(R.id.check)).setChecked(selectedIndex == position);
            v.findViewById(R.id.check).setOnClickListener(view -> onCheckClick(position, view));
            v.setOnClickListener(view -> onItemClick(position, view));
            return v;
        }
    }
}
