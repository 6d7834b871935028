package com.sz.fspmobile.activity;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.db.PushMessageMgr;
import com.sz.fspmobile.util.ResourceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class PushMessageCursorAdapter extends SimpleCursorAdapter {
	private ResourceHelper resMgr = null;
	private int layoutId = -1;
	private PushMessageMgr pushMsgDb = null;

	private boolean isDelete = false;
	/**
	 * Maps a row _id to "1" for checked or "0" for unchecked. It exists only in delete mode, which
	 * is why every method checks isDelete first.
	 */
	private HashMap<Long, String> deleteCheck = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application context.
	 * @param layout
	 *            List view layout id.
	 * @param c
	 *            Cursor.
	 * @param from
	 *            Column names.
	 * @param to
	 *            View ids.
	 */
	public PushMessageCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		this(context, layout, c, from, to, false);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param layout
	 * @param c
	 * @param from
	 * @param to
	 * @param isDelete
	 */
	public PushMessageCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, boolean isDelete) {
		super(context, layout, c, from, to);
		this.resMgr = FSPGlobalApplication.getGlobalApplicationContext()
				.getResourceHelper();
		this.layoutId = layout;
		this.pushMsgDb = PushMessageMgr.getSharedInstance();

		this.isDelete = isDelete;
		if (this.isDelete) {
			deleteCheck = new HashMap<Long, String>();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.CursorAdapter#newView(android.content.Context, android.
	 * database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(this.layoutId, parent,
				false);

		if (this.isDelete) {
			CheckBox chk = (CheckBox) view
					.findViewById(this.resMgr.getItemId("chkDelete"));
			if (chk != null) {
				// The checkbox neither takes focus nor handles clicks, so row clicks reach the
				// list. Check state is driven through setChecked.
				chk.setFocusable(false);
				chk.setClickable(false);
			}

			// An id enters the map as "0" when a view is first created for its row; a mark it already
			// has stays. setAllCheck marks every row of the cursor.
			long id = c.getLong(c.getColumnIndex("_id"));
			if (!deleteCheck.containsKey(id)) {
				deleteCheck.put(id, "0");
			}
		}

		return view;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.SimpleCursorAdapter#bindView(android.view.View,
	 * android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View view, Context context, Cursor c) {
		ImageView nImg = (ImageView) view.findViewById(this.resMgr
				.getItemId("imgNew"));
		String readYn = c.getString(c.getColumnIndex("read_yn"));
		// "N" in any case shows the new-message badge; null counts as read.
		if (readYn != null && readYn.equalsIgnoreCase("N")) {
			nImg.setVisibility(View.VISIBLE);
		} else {
			nImg.setVisibility(View.INVISIBLE);
		}

		ImageView mImg = (ImageView) view.findViewById(this.resMgr
				.getItemId("imgPushMsgType"));
		String msgType = c.getString(c.getColumnIndex("msg_type"));
		if (msgType != null) {
			// The drawable name comes from the message type. For example, type "A" looks up
			// push_msg_type_a, and a negative id leaves the image unchanged.
			String drawableName = "push_msg_type_" + msgType.toLowerCase();
			int drawableId = this.resMgr.getDrawableId(drawableName);
			if (drawableId >= 0) {
				mImg.setImageResource(drawableId);
			}
		}

		TextView tvMsg = (TextView) view.findViewById(this.resMgr
				.getItemId("txtMsg"));
		String strMsg = c.getString(c.getColumnIndex("title"));
		if (strMsg != null) {
			// Titles may contain HTML markup and are shown as styled text.
			tvMsg.setText(Html.fromHtml(strMsg), TextView.BufferType.SPANNABLE);
		} else {
			tvMsg.setText("");
		}

		TextView sTime = (TextView) view.findViewById(this.resMgr
				.getItemId("txtSendTime"));

		String send_time = c.getString(c.getColumnIndex("recv_time"));
		sTime.setText(this.pushMsgDb.getDisplayCreateTime(send_time));

		TextView sName = (TextView) view.findViewById(this.resMgr
				.getItemId("txtSendName"));
		String create_nm = c.getString(c.getColumnIndex("create_nm"));
		sName.setText(create_nm);

		if (this.isDelete) {
			CheckBox chk = (CheckBox) view
					.findViewById(this.resMgr.getItemId("chkDelete"));
			if (chk != null) {
				String dKey = this.deleteCheck.get(c.getLong(c
						.getColumnIndex("_id")));
				if (dKey != null && dKey.equals("1")) {
					chk.setChecked(true);
				} else {
					chk.setChecked(false);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.SimpleCursorAdapter#notifyDataSetChanged()
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		if (this.isDelete) {
			// An external data change drops every check mark. The adapter's own methods call super
			// directly so that marks survive the refresh.
			this.deleteCheck.clear();
		}
	}

	/**
	 * Delete Check List 초기화
	 */
	public void clearData() {
		if (this.isDelete) {
			Iterator<Long> iter = this.deleteCheck.keySet().iterator();
			while (iter.hasNext()) {
				this.deleteCheck.put(iter.next(), "0");
			}

			// super is used to redraw the rows without clearing the map.
			super.notifyDataSetChanged();
		}
	}

	/**
	 * 모든 목록 체크 / 언체크
	 * 
	 * @param check
	 *            Whether you want to check or not.
	 */
	public void setAllCheck(boolean check) {
		if (this.isDelete) {
			// Every row of the cursor, also those that never got a view of their own.
			Cursor c = getCursor();
			for (c.moveToPosition(-1); c.moveToNext();) {
				this.deleteCheck.put(c.getLong(c.getColumnIndex("_id")), (check ? "1" : "0"));
			}

			super.notifyDataSetChanged();
		}
	}

	/**
	 * 지정 목록 체크 / 언체크
	 * 
	 * @param id
	 *            database id.
	 * @param check
	 *            Whether you want to check or not.
	 */
	public void setChecked(long id, boolean check) {
		if (this.isDelete) {
			this.deleteCheck.put(id, (check ? "1" : "0"));
			super.notifyDataSetChanged();
		}
	}

	/**
	 * 지정 목록이 체크 상태인지 아닌지 여부
	 * 
	 * @param id
	 *            database id.
	 * @return Whether or not the index value is checked.
	 */
	public boolean isChecked(long id) {
		if (this.isDelete) {
			String dKey = this.deleteCheck.get(id);
			return dKey != null && dKey.equals("1");
		}
		return false;
	}

	/**
	 * 체크 상태인 메시지의 ID를 반환
	 * 
	 * @return IDs of checked messages.
	 */
	public ArrayList<String> getDeleteIDs() {
		// Returns null outside delete mode. In delete mode it returns the checked ids as strings.
		ArrayList<String> idList = null;
		if (this.isDelete) {
			idList = new ArrayList<String>();

			Set<Long> deleteList = this.deleteCheck.keySet();
			for (Long id : deleteList) {
				// Values are only ever "0" or "1", so equals is never called on null here.
				if (this.deleteCheck.get(id).equals("1")) {
					idList.add(String.valueOf(id));
				}
			}
		}
		return idList;
	}
}
