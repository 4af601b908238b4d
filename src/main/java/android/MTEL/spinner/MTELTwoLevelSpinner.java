/*
 * A button that, when clicked with a non-empty list, opens a single-choice dialog of the top-level
 * values. Picking a value that has children closes that dialog and opens a second one titled with
 * that value; either dialog ends in setSelected. setSelected is the one place that writes the text
 * and both indexes and calls the listener, so a selection made in code and a pick by the user
 * behave the same. The alert field holds the dialog shown last.
 */
package android.MTEL.spinner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.brilalix.mortgage.android.hk.applynow.ApplyNowActivity;

import java.util.ArrayList;

/**
 * Custom spinner with a two-level choice list: a first choice dialog lists the top-level options,
 * and an option that has children opens a second dialog listing them.<br>
 * Selected indexes are -1 when nothing is chosen; the second-level index is -1 when a top-level
 * option without children was chosen.
 */
public class MTELTwoLevelSpinner extends Button implements View.OnClickListener {

	// Contents of the first level; each option's children are the second level
	ArrayList<ApplyNowActivity.CategoryOption> contentList = null;
	int selectedIndexLevel1 = -1;
	int selectedIndexLevel2 = -1;

	// Selected listener to notify that a content is selected in the dialogs
	public interface MTELTwoLevelSpinnerSelcetedListener {
		/**
		 * Called after the text and both indexes are written, so the getters already return the
		 * new selection inside it; it is never called when the selection is cleared.
		 */
		public void selceted(MTELTwoLevelSpinner spinner, int index, int subIndex);
	}
	MTELTwoLevelSpinnerSelcetedListener selectedListener = null;

	/**
	 * Reassigned by each dialog shown; the item handlers dismiss whatever it holds when they run.
	 */
	public AlertDialog alert;

	/**
	 * The only constructor is the one used for XML inflation; the spinner is its own click
	 * listener and shows its text on one line ending in an ellipsis.
	 */
	public MTELTwoLevelSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		setEllipsize(TextUtils.TruncateAt.END);
		setSingleLine(true);
	}

	/**
	 * Show the first level choice dialog if there are some contents in the list
	 */
	private void showChoiceDialog() {
		// Items keep list order, so a dialog position is a contentList index; the current level-1
		// index pre-checks its row, and -1 checks none.
		String[] items = new String[contentList.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = contentList.get(i).value;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setSingleChoiceItems(items, selectedIndexLevel1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int index) {
						// The first dialog is closed before any second one opens; a childless
						// option is selected at once with level 2 = -1.
						alert.dismiss();
						ApplyNowActivity.CategoryOption option = contentList.get(index);
						if (option.children != null && option.children.size() > 0) {
							showSubChoiceDialog(index);
						} else {
							MTELTwoLevelSpinner.this.setSelected(index, -1);
						}
					}
				}
		);
		alert = builder.create();
		alert.show();
	}

	/**
	 * Show the second level choice dialog of the first level option at index
	 */
	private void showSubChoiceDialog(final int index) {
		final ApplyNowActivity.CategoryOption option = contentList.get(index);
		String[] items = new String[option.children.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = option.children.get(i).value;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(option.value);
		// The previous child is pre-checked only under the same parent: with (2, 1) selected,
		// option 2's list checks row 1 and option 0's list checks none.
		builder.setSingleChoiceItems(items, index == selectedIndexLevel1 ? selectedIndexLevel2 : -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int subIndex) {
						MTELTwoLevelSpinner.this.setSelected(index, subIndex);
						alert.dismiss();
					}
				}
		);
		alert = builder.create();
		alert.show();
	}

	@Override
	public void onClick(View v) {
		// An unset or empty list makes the click do nothing, which is why showChoiceDialog reads
		// contentList without a null check.
		if (contentList != null && contentList.size() > 0) {
			showChoiceDialog();
		}
	}

	/**
	 * Set content list; the selection is cleared
	 * @param contentList
	 */
	public void setContentList(ArrayList<ApplyNowActivity.CategoryOption> contentList) {
		this.contentList = contentList;
		// Clearing through setSelected(-1, -1) resets the text and indexes without calling the
		// listener, so replacing the list never reports a pick.
		setSelected(-1, -1);
	}

	public int getSelectedIndexLevel1() {
		return this.selectedIndexLevel1;
	}

	public int getSelectedIndexLevel2() {
		return this.selectedIndexLevel2;
	}

	/**
	 * Set selected content
	 * @param level1 index of the first level option, negative to clear the selection
	 * @param level2 index of its child, -1 for an option without children
	 */
	public void setSelected(int level1, int level2) {
		// Any negative first-level index clears the selection without notifying the listener.
		if (level1 < 0) {
			setText("");
			this.selectedIndexLevel1 = -1;
			this.selectedIndexLevel2 = -1;
			return;
		}

		// A level-1 index out of range, or a level 2 for an option whose children list is null,
		// throws before anything is written; the exception is printed and the old text and indexes
		// stay.
		try {
			// With no list set, a non-negative selection changes nothing and notifies no one.
			if (contentList != null) {
				ApplyNowActivity.CategoryOption option = contentList.get(level1);
				if (level2 < 0) {
					setText(option.value);
				} else {
					setText(option.children.get(level2).value);
				}
				this.selectedIndexLevel1 = level1;
				// Any negative level 2 is stored as -1: setSelected(3, -7) shows option 3's own
				// value and keeps (3, -1).
				this.selectedIndexLevel2 = level2 < 0 ? -1 : level2;
				if (selectedListener != null)
					selectedListener.selceted(this, this.selectedIndexLevel1, this.selectedIndexLevel2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set selected listener
	 * @param selectedListener
	 */
	public void setMTELTwoLevelSpinnerSelectedListener(MTELTwoLevelSpinnerSelcetedListener selectedListener) {
		this.selectedListener = selectedListener;
	}

}
