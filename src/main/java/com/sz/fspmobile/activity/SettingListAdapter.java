/*
 * Builds the settings menu from a language-specific XML resource and renders it for a ListView.
 * The constructor resolves the inflater, the row and header layout ids and the UserConfig
 * instance, then init parses each item element into a SettingItem in document order. getView picks
 * the header or row layout for each item. For the autoLogin and usePush rows it also binds a
 * checkbox that reads and writes UserConfig directly. Items are filtered while parsing, so list
 * positions count only the entries that were kept.
 */
package com.sz.fspmobile.activity;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.util.AppDataUtility;
import com.sz.fspmobile.util.ResourceHelper;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class SettingListAdapter extends BaseAdapter {

	protected Context context = null;
	protected LayoutInflater inflater = null;
	
	protected int rowLayoutId = -1;
	protected int headerLayoutId = -1;
	
	/**
	 * 設定項目一時保存用リスト
	 */
	private ArrayList<SettingItem> myItems = null;
	
	/**
	 * ＵｓｅｒＣｏｎｆｉｇオブジェクト
	 */
	private UserConfig userConfig = null;
	
	public SettingListAdapter(Context context) {
		
		this.context = context;
		
		//-- ＵＩオブジェクト生成
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		//-- レイアウトＩＤを取得する
		rowLayoutId = AppConfig.getSharedInstance().getLayoutId("setting_list_row");
		// Both ids must be set before the list is drawn, because getView inflates with them
		// unconditionally.
		headerLayoutId = AppConfig.getSharedInstance().getLayoutId("setting_list_header");
		
		//-- UserConfigのインスタンスを取得
		userConfig = UserConfig.getSharedInstance();
		//-- ＸＭＬを解析して設定項目リストを生成する
		init();
	}
	

	/**
	 * ＸＭＬから設定項目を生成する
	 */
	protected void init() {
		
		// The list is created first, so when the lookup below fails it is still empty rather than
		// null and getCount returns 0.
		myItems = new ArrayList<SettingItem>();
		Logger logger = Logger.getLogger();
		XmlResourceParser configParser = null;
		
		int id = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper().getXmlId("settings", AppConfig.getSharedInstance().getLang());
		// A value of zero or below means no settings XML was found for the current language; the
		// error is logged and the menu stays empty.
		if (id <= 0) {
			//-- メッセージログ：［設定画面］設定定義ＸＭＬのパースに失敗しました
			logger.write("FMSVC00018");
			return;
		}
		
		configParser = FSPGlobalApplication.getGlobalApplicationContext().getResources().getXml(id);
		
		boolean isUsePush = AppConfig.getSharedInstance().isAppUsePush();
		
		// Starts at -1, which matches no event, so the first pass skips the tag checks and only
		// advances the parser.
		int type = -1;
		
		while (type != XmlResourceParser.END_DOCUMENT) {
			if (type == XmlResourceParser.START_TAG) {
				if (configParser.getName().equals("item")) {
					
					// group defaults to false when the attribute is absent. Group items keep only
					// their id and name, with desc and icon left null.
					boolean isGroup = configParser.getAttributeBooleanValue(null, "group", false);
					
					String itemId = configParser.getAttributeValue(null, "id");
					
					//-- IDのない項目は読み飛ばす
					if (itemId != null && !itemId.equals("")) {
						
						String name = configParser.getAttributeValue(null, "name");
						String desc = null;
						String icon = null;
						
						if (!isGroup) {
							desc = configParser.getAttributeValue(null, "desc");
							icon = configParser.getAttributeValue(null, "icon");
						}
						
						// A projectInfo entry with a blank name is labelled with the project name
						// from the server configuration.
						if (itemId.equals("projectInfo") && (name == null || name.equals(""))) {
							//-- プロジェクト名を設定する
							name = FSPGlobalApplication.getGlobalApplicationContext().getServerConfig().getProjectName();
						}
						
						//-- プッシュを使用しない場合はプッシュ関連のメニューを出さない
						if (isUsePush || !itemId.toLowerCase().contains("push")) {
							SettingItem item = new SettingItem(isGroup,itemId,name,desc,icon);
							myItems.add(item);
						}
					}
				}
			}
			
			try {
				// Parse errors are only logged; the loop ends when next reports END_DOCUMENT.
				type = configParser.next();
			} catch (XmlPullParserException ex) {
				logger.writeException("SettingListAdapter#init()", ex);
			} catch (IOException ex) {
				logger.writeException("SettingListAdapter#init()", ex);
			}
		}
		// The early return above exits before any parser is opened, so the parser only needs
		// closing here.
		configParser.close();
		
		return;
	}
	
	public int getViewTypeCount() {
		// Declares two layouts, header and row. getView inflates a fresh view on every call and
		// never reuses convertView, so a recycled view of the other kind is never filled in.
		return 2;
	}
	
	public int getCount() {
		return myItems.size();
	}

	public Object getItem(int position) {
		return myItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * 設定項目オブジェクト格納用クラス
	 */
	public class SettingItem {
		/**
		 * 配列内の位置
		 */
		private int postion;
		/**
		 * グループ化フラグ
		 */
		private boolean group;
		/**
		 * コントロールID
		 */
		private String id;
		/**
		 * 名称
		 */
		private String name;
		/**
		 * 説明
		 */
		private String desc;
		/**
		 * アイコン
		 */
		private String icon;
		
		/**
		 * コンストラクタ
		 */
		private SettingItem(boolean isGroup, String id, String name, String desc, String icon) {
			this.group = isGroup;
			this.id = id;
			this.name = name;
			this.desc = desc;
			this.icon = icon;
		}

		/**
		 * @return postion
		 */
		public int getPostion() {
			return postion;
		}

		/**
		 * @param postion セットする postion
		 */
		public void setPostion(int postion) {
			this.postion = postion;
		}

		/**
		 * @return group
		 */
		public boolean isGroup() {
			return group;
		}

		/**
		 * @param group セットする group
		 */
		public void setGroup(boolean group) {
			this.group = group;
		}

		/**
		 * @return id
		 */
		public String getId() {
			return id;
		}

		/**
		 * @param id セットする id
		 */
		public void setId(String id) {
			this.id = id;
		}

		/**
		 * @return name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @param name セットする name
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * @return desc
		 */
		public String getDesc() {
			return desc;
		}

		/**
		 * @param desc セットする desc
		 */
		public void setDesc(String desc) {
			this.desc = desc;
		}

		/**
		 * @return icon
		 */
		public String getIcon() {
			return icon;
		}

		/**
		 * @param icon セットする icon
		 */
		public void setIcon(String icon) {
			this.icon = icon;
		}

}
	
	/**
	 * Searches by item id in order and returns the first match, or null if none matches; when the
	 * XML holds duplicate ids, only the earliest entry is found.
	 */
	public Object getItem(String key) {
		SettingItem item = null;
		
		for (SettingItem item0 : myItems) {
			if (item0.id != null && item0.id.equals(key)) {
				item = item0;
				break;
			}
		}
		
		return item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ResourceHelper helper = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();
		
		SettingItem item = myItems.get(position);
		
		if (item == null) {
			return convertView;
		}
		
		View row = null;
		
		if (item.isGroup())
			row = inflater.inflate(headerLayoutId, parent, false);
		else
			row = inflater.inflate(rowLayoutId, parent, false);
		
		if (item.isGroup()) {
			//-- ヘッダーセルの設定
			TextView txtGrpNm = (TextView)row.findViewById(helper.getItemId("txtGrpNm"));
			
			if (txtGrpNm != null)
				txtGrpNm.setText(item.name);
		}
		else {
			//-- 設定項目セルの設定
			TextView txtNm = (TextView)row.findViewById(helper.getItemId("txtNm"));
			ImageView imgIcon = (ImageView)row.findViewById(helper.getItemId("imgIcon"));
			TextView txtDesc = (TextView)row.findViewById(helper.getItemId("txtDesc"));
			CheckBox chkYn = (CheckBox)row.findViewById(helper.getItemId("chkYn"));
			ImageView imgArrow = (ImageView)row.findViewById(helper.getItemId("imgArrow"));
			
			if (txtNm != null)
				txtNm.setText(item.name);
			
			if (txtDesc != null)
				txtDesc.setText(item.desc);
			
			if (imgIcon != null) {
				// A missing drawable or any other lookup failure is swallowed, which leaves the
				// icon with whatever background the row layout gives it.
				if (AppDataUtility.isNotNull(item.icon)) {
					try {
						imgIcon.setBackgroundResource(FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper().getDrawableId(item.icon));
					} catch (Exception ex) {
						//-- なにもしない
					}
				}
			}
			
			// Only these two ids get an on/off checkbox bound to UserConfig; every other item
			// shows the arrow instead. item.id is never null here because init skips items without
			// one.
			if (item.id.equals("autoLogin") || item.id.equals("usePush")) {
				//-- チェックボックスを表示する
				if (chkYn != null) {
					chkYn.setVisibility(View.VISIBLE);
					// The tag holds the item id, so the listener below knows which UserConfig flag
					// to write.
					chkYn.setTag(item.id);
					// The stored value is set before the listener is attached, so showing it on
					// this newly inflated row does not write it back.
					if (item.id.equals("autoLogin"))
						chkYn.setChecked(userConfig.isUseAutoLogin());
					else
						chkYn.setChecked(userConfig.isUsePush());
					chkYn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton v, boolean isCheck) {
							// Any tag other than autoLogin, which here can only be usePush, sets
							// the push flag.
							if (v.getTag() != null) {
								if (v.getTag().toString().equals("autoLogin"))
									userConfig.setUseAutoLogin(isCheck);
								else
									userConfig.setUsePush(isCheck);
							}
						}
						
					});
				}
				//-- {＞}ボタンを非表示にする
				if (imgArrow != null)
					imgArrow.setVisibility(View.GONE);
			}
			else {
				//-- チェックボックスを非表示にする
				if (chkYn != null)
					chkYn.setVisibility(View.GONE);
				//-- {＞}ボタンを表示する
				if (imgArrow != null)
					imgArrow.setVisibility(View.VISIBLE);
			}
		}
		
		return row;
	}
	
}
