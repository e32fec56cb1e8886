package com.fenlerel.pdf.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A menu shown in a PopupWindow at a point of its anchor view, as a row of its visible items;
 * each item's view has the item's id.
 */
public class PopupMenu
{
	public interface OnMenuItemClickListener
	{
		boolean onMenuItemClick(MenuItem item);
	}

	private final Context mContext;
	private final View mAnchor;
	private final Menu mMenu;
	private final PopupWindow mPopupWindow;
	private final LinearLayout mItems;
	private OnMenuItemClickListener mListener;

	public PopupMenu(Context context, View anchor)
	{
		mContext = context;
		mAnchor = anchor;
		// The platform's menu model; only its items are used.
		mMenu = new android.widget.PopupMenu(context, anchor).getMenu();
		mItems = new LinearLayout(context);
		mItems.setOrientation(LinearLayout.HORIZONTAL);
		mPopupWindow = new PopupWindow(mItems, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0xFF424242));
	}

	public void inflate(int menuRes)
	{
		new MenuInflater(mContext).inflate(menuRes, mMenu);
	}

	public Menu getMenu()
	{
		return mMenu;
	}

	public PopupWindow getPopupWindow()
	{
		return mPopupWindow;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener)
	{
		mListener = listener;
	}

	/**
	 * Shows the visible items at (x, y) of the anchor view.
	 */
	public void show(int x, int y)
	{
		// Rebuilt on every show, so visibility changes made since the last show take effect.
		mItems.removeAllViews();
		for (int i = 0; i < mMenu.size(); i++)
		{
			final MenuItem item = mMenu.getItem(i);
			if (!item.isVisible())
				continue;
			TextView view = new TextView(mContext);
			// Gives each item view its menu item's id, so it can be looked up by that id.
			view.setId(item.getItemId());
			view.setText(item.getTitle());
			view.setTextColor(0xFFFFFFFF);
			view.setPadding(24, 16, 24, 16);
			// The listener is read at click time, so a listener set after show still applies; its
			// return value is ignored.
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mListener != null)
						mListener.onMenuItemClick(item);
				}
			});
			mItems.addView(view);
		}
		int[] location = new int[2];
		mAnchor.getLocationInWindow(location);
		// x and y are relative to the anchor; adding the anchor's window position gives the window
		// coordinates showAtLocation takes.
		mPopupWindow.showAtLocation(mAnchor, Gravity.LEFT | Gravity.TOP, location[0] + x, location[1] + y);
	}

	public void dismiss()
	{
		mPopupWindow.dismiss();
	}
}
