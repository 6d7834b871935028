/*
 * Device-status request that turns the StatusInfo object of a successful reply into a Handler
 * message, with its fields in a Bundle, and updates the shared UserConfig on the way.
 */
package com.sz.fspmobile.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.util.AppDataUtility;
import com.sz.fspmobile.util.AppHelper;

import org.json.JSONObject;

public class DeviceRequestStatusHelper extends DefaultRequestHelper {

	public DeviceRequestStatusHelper(Handler handler) {
		super(handler);
	}

	/*
	 * @see com.sz.fspmobile.net.DefaultRequestHelper#afterResponse(org.json.JSONObject)
	 */
	@Override
	protected Message afterResponse(JSONObject response) {
		// Always returns a message whose what is MSG_HTTP_END_REQUEST, whatever
		// getSuccessMessageCode says. The base helper therefore sends this message instead of the
		// empty success code and never stores the reply.
		JSONObject statusInfo = HttpMessageHelper.getJSONObject(response, "StatusInfo");

		Message msg = this.handler.obtainMessage();
		msg.what = AppHelper.MSG_HTTP_END_REQUEST;
		Bundle bd = new Bundle();

		// Without StatusInfo the message still goes out, with an empty Bundle.
		if (statusInfo != null) {
			String stat = HttpMessageHelper.getString(statusInfo, "STAT");
			String deviceId = HttpMessageHelper.getString(statusInfo, "DEVICE_ID");

			// A STAT starting with A is accepted only with a DEVICE_ID that passes isNotNull,
			// while one starting with R is stored even with an empty DEVICE_ID. Any other STAT
			// leaves UserConfig unchanged but is still reported in the Bundle.
			if (stat.startsWith("A") && AppDataUtility.isNotNull(deviceId)) {
				// 등록
				UserConfig cfg = UserConfig.getSharedInstance();
				cfg.setDeviceStatus("A");
				cfg.setDeviceID(HttpMessageHelper.getString(statusInfo, "DEVICE_ID"));
			} else if (stat.startsWith("R")) {
				// 거부
				UserConfig cfg = UserConfig.getSharedInstance();
				cfg.setDeviceStatus("R");
				cfg.setDeviceID(deviceId);
			}
			bd.putString("STAT", stat);
			bd.putString("DEVICE_ID", deviceId);
			bd.putString("STAT_DT", HttpMessageHelper.getString(statusInfo, "STAT_DT"));
			bd.putString("REJECT_REASON", HttpMessageHelper.getString(statusInfo, "REJECT_REASON"));
		}
		msg.setData(bd);

		return msg;
	}

}
