package com.sz.fspmobile.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.sz.fspmobile.config.AppConfig;

/**
 * Looks up the application's resource ids by name.
 * A name is tried as given, then with the prefix ("fsp_name"). Missing names give -1, never 0.
 */
public class ResourceHelper {

	private String prefix;

	private Context context;

	public ResourceHelper(String prefix, Context context) {
		this.prefix = prefix;
		this.context = context;
	}

	public void dispose() {
		this.context = null;
		this.prefix = null;
	}

	/**
	 * @return the id of name (or prefix_name) of the given type, -1 if neither exists
	 */
	private int getId(String name, String type) {
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		int id = res.getIdentifier(name, type, packageName);
		if (id == 0 && prefix != null && prefix.length() > 0) {
			id = res.getIdentifier(prefix + "_" + name, type, packageName);
		}
		return id == 0 ? -1 : id;
	}

	/**
	 * Tries name_lang first, then name.
	 */
	private int getLocalizedId(String name, String type, String lang) {
		int id = -1;
		if (lang != null && lang.length() > 0) {
			id = getId(name + "_" + lang, type);
		}
		if (id == -1) {
			id = getId(name, type);
		}
		return id;
	}

	public int getItemId(String name) {
		return getId(name, "id");
	}

	public int getStringId(String name) {
		return getId(name, "string");
	}

	/**
	 * @param localized true to try the current language's form (name_lang) first
	 */
	public int getStringId(String name, boolean localized) {
		return localized ? getLocalizedId(name, "string", AppConfig.getSharedInstance().getLang()) : getId(name, "string");
	}

	public int getStringId(String name, boolean localized, String lang) {
		return localized ? getLocalizedId(name, "string", lang) : getId(name, "string");
	}

	public int getDrawableId(String name) {
		return getId(name, "drawable");
	}

	/**
	 * Full-screen window background drawable.
	 */
	public int getDrawableIdByWindow(String name) {
		return getId(name, "drawable");
	}

	/**
	 * Layout id, or the animation id of that name when there is no such layout.
	 */
	public int getLayoutId(String name) {
		int id = getId(name, "layout");
		if (id == -1) {
			id = getId(name, "anim");
		}
		return id;
	}

	public int getRawId(String name) {
		return getId(name, "raw");
	}

	public int getXmlId(String name) {
		return getId(name, "xml");
	}

	public int getXmlId(String name, String lang) {
		return getLocalizedId(name, "xml", lang);
	}

	public int getArrayId(String name) {
		return getId(name, "array");
	}

	/**
	 * @param type resource type, e.g. "string"
	 * @return the application's R class of that type, null if it cannot be loaded
	 */
	public Class<?> getResourceClass(String type) {
		try {
			return Class.forName(context.getPackageName() + ".R$" + type);
		} catch (Throwable e) {
			return null;
		}
	}

	public int getScreenWidth() {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * @return density bucket name: ldpi, mdpi, hdpi, xhdpi, xxhdpi or xxxhdpi
	 */
	public String getDensityType() {
		int dpi = context.getResources().getDisplayMetrics().densityDpi;
		if (dpi <= DisplayMetrics.DENSITY_LOW) {
			return "ldpi";
		} else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
			return "mdpi";
		} else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
			return "hdpi";
		} else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
			return "xhdpi";
		} else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
			return "xxhdpi";
		}
		return "xxxhdpi";
	}
}
