/*
 * Shows the configured menu-bar items as a single row of image buttons inside a horizontally
 * scrolling strip, with arrow images painted over whichever edge still hides content. init reads
 * the icon sizes from the app config, resolves drawables through the global resource helper,
 * builds one TableRow from the menu config's menu-bar iterator, and decodes the two arrow bitmaps
 * that dispatchDraw later paints. Each button reports clicks to this view, which passes the
 * button's tag to AppHelper.moveByMenuID. changeMenuItem reruns init to rebuild the row.
 */
package com.sz.fspmobile.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.config.MenuConfig;
import com.sz.fspmobile.config.MenuItem;
import com.sz.fspmobile.util.AppHelper;
import com.sz.fspmobile.util.ResourceHelper;

import java.util.Iterator;

public class MenuBarView extends HorizontalScrollView implements View.OnClickListener {
	private boolean init = false;
	/**
	 * Placeholder sizes; init replaces both with the sizes from the app config before any button
	 * is created.
	 */
	private int iconWidth = 98;// 工具栏图标的默认宽度
	private int iconHeight = 82;// 工具栏图标的默认高度

	/**
	 * Decoded at the end of init and read only in dispatchDraw.
	 */
	private Bitmap larrowBitmap = null;
	private Bitmap rarrowBitmap = null;

	public MenuBarView(Context context) {
		this(context, null);
	}

	public MenuBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// init runs from the constructor, so the button row and arrow bitmaps exist before the
		// first layout or draw.
		if (!init)
			init();
	}

	public MenuBarView(final Context context, final AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public void moveFirst() {
		scrollTo(0, 0);
	}

	private void init() {
		init = true;
		iconWidth = AppConfig.getSharedInstance().getMyAppConfig().getMenubarIconWidth(getContext());
		iconHeight = AppConfig.getSharedInstance().getMyAppConfig().getMenubarIconHeight(getContext());
		ResourceHelper resourceHelper = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();

		this.setClickable(true);
		this.setBackgroundColor(Color.TRANSPARENT);

		// A negative id counts as no drawable, which leaves the transparent background set just
		// above.
		final int item = resourceHelper.getDrawableId("menubar_bg");
		if (item >= 0)
			this.setBackgroundResource(item);

		this.removeAllViews();

		MenuConfig menuConfig = FSPGlobalApplication.getGlobalApplicationContext().getMenuConfig();
		TableLayout table = new TableLayout(getContext());
		TableRow tr = new TableRow(getContext());
		// One LayoutParams instance is shared by every button; each wraps its content but is no
		// smaller than the configured icon size.
		TableRow.LayoutParams lp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		if (menuConfig != null) {
			Iterator<MenuItem> it = menuConfig.menuBarIterator();
			while (it.hasNext()) {
				final MenuItem menu = it.next();
				// The view's context is cast to Activity, so this view must be created with an
				// Activity context.
				ImageButton imgbtn = menu.getDrawableButton((Activity) getContext());
				imgbtn.setClickable(true);
				imgbtn.setOnClickListener(this);
				imgbtn.setMinimumWidth(iconWidth);
				imgbtn.setMinimumHeight(iconHeight);
				tr.addView(imgbtn, lp);
			}
		}
		table.addView(tr);
		this.addView(table);

		larrowBitmap = BitmapFactory.decodeResource(getResources(), resourceHelper.getDrawableId("menubar_prev"));
		rarrowBitmap = BitmapFactory.decodeResource(getResources(), resourceHelper.getDrawableId("menubar_next"));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The buttons are drawn first and the arrows over them, at the scroll offset, so they stay
		// at the visible edges. Each arrow appears only when more than 20 px is hidden on its side.
		super.dispatchDraw(canvas);
		int pos = computeHorizontalScrollOffset();
		int range = computeHorizontalScrollRange();
		int width = getWidth();
		// Width still hidden to the right: with range 1000, width 400 and pos 100, rpos is 500, so
		// both arrows are drawn.
		int rpos = range - (width + pos);
		if (20 < pos) {
			canvas.drawBitmap(larrowBitmap, pos, 0, null);
		}
		if (20 < rpos) {
			canvas.drawBitmap(rarrowBitmap, pos + width - rarrowBitmap.getWidth(), 0, null);
		}
	}

	@Override
	public void onClick(final View v) {

		String id = (String) v.getTag();
		AppHelper.moveByMenuID((Activity) this.getContext(), id, true, false);

	}

	/*
	 * 菜单重新载入
	 */
	public void changeMenuItem() { 
		// init clears the children again itself, then rebuilds the row from the current menu
		// config and decodes the arrow bitmaps afresh.
		this.removeAllViews();
		init(); 
	} 

}
