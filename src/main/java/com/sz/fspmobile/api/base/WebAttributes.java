package com.sz.fspmobile.api.base;

/**
 * Web screen attributes of a menu (ATTRS <code>key=value;...</code>, see
 * {@link WebViewUtility#parseAttributes(String)}). Values are lower case, "y" means yes:
 * <ul>
 * <li>menubar, titlebar, back: show the menu bar, the title bar, the back button</li>
 * <li>cache: "n" loads without the cache and clears it when the screen closes</li>
 * <li>viewport: wide view port and overview mode</li>
 * <li>zoom: zoom with the built-in controls</li>
 * </ul>
 * A raw value is null when its key is absent.
 */
public class WebAttributes {

	private String menubar = null;

	private String titlebar = null;

	private String back = null;

	private String cache = null;

	private String viewport = null;

	private String zoom = null;

	/**
	 * Sets a value; unknown keys are ignored.
	 */
	void put(String key, String value) {
		if (key.equals("menubar")) {
			menubar = value;
		} else if (key.equals("titlebar")) {
			titlebar = value;
		} else if (key.equals("back")) {
			back = value;
		} else if (key.equals("cache")) {
			cache = value;
		} else if (key.equals("viewport")) {
			viewport = value;
		} else if (key.equals("zoom")) {
			zoom = value;
		}
	}

	public String getMenubar() {
		return menubar;
	}

	public boolean isMenubar() {
		return "y".equals(menubar);
	}

	public String getTitlebar() {
		return titlebar;
	}

	public boolean isTitlebar() {
		return "y".equals(titlebar);
	}

	public String getBack() {
		return back;
	}

	public boolean isBack() {
		return "y".equals(back);
	}

	/**
	 * @return true when cache is "n": no cache, cleared on close
	 */
	public boolean isClearCache() {
		return "n".equals(cache);
	}

	String getViewport() {
		return viewport;
	}

	String getZoom() {
		return zoom;
	}
}
