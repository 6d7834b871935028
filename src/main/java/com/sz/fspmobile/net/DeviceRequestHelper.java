/*
 * Device-registration request whose successful reply updates the shared UserConfig before the base
 * helper signals success. A non-empty ReqNo is stored with device status Q, and a non-empty
 * DeviceID is stored with status A and logged. Returning null keeps the base behaviour of saving
 * the reply and sending the success code.
 */
package com.sz.fspmobile.net;

import android.os.Handler;
import android.os.Message;

import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.log.Logger;

import org.json.JSONObject;

public class DeviceRequestHelper extends DefaultRequestHelper {

	public DeviceRequestHelper(Handler handler) {
		super(handler);
	}

	/*
	 * @see com.sz.fspmobile.net.DefaultRequestHelper#afterResponse(org.json.JSONObject)
	 */
	@Override
	protected Message afterResponse(JSONObject response) {
		Logger logger = Logger.getLogger();
		String ReqNo = HttpMessageHelper.getString(response, "ReqNo");
		if (!ReqNo.equals("")) {
			// 요청
			UserConfig cfg = UserConfig.getSharedInstance();
			cfg.setDeviceRequestNo(ReqNo);
			cfg.setDeviceStatus("Q");
		}
		String deviceId = HttpMessageHelper.getString(response, "DeviceID");
		if (!deviceId.equals("")) {
			// 등록
			UserConfig cfg = UserConfig.getSharedInstance();
			cfg.setDeviceID(deviceId);
			// When both fields are present this branch runs second, so the status ends as A.
			cfg.setDeviceStatus("A");

			//登録, DeviceId=xxx
			logger.write("FMACT00015", deviceId);

		}
		return null;
	}

}
