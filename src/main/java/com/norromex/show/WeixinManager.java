/*
 * Wraps the WeChat SDK's IWXAPI in a lazily created singleton registered with APP_ID. sendGif
 * pushes a GIF to a chat session as an emoji message. answerGif replies to a request that WeChat
 * made, and the static helpers read such a request from activity extras.
 */
package com.norromex.show;

import android.os.Bundle;

import com.norromex.show.dal.GifInfo;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** Sending GIFs to WeChat, and answering WeChat's request for one, through its SDK. */
public class WeixinManager {
	public static final String APP_ID = "wx0000000000000000";
	private static WeixinManager instance = null;
	private final IWXAPI api;

	private WeixinManager() {
		// Needs UIApplication to have been created first, since it supplies the context.
		api = WXAPIFactory.createWXAPI(UIApplication.getApp(), APP_ID, false);
		api.registerApp(APP_ID);
	}

	public static WeixinManager sharedManager() {
		if (instance == null)
			instance = new WeixinManager();
		return instance;
	}

	public boolean isWeixinInstalled() {
		return api.isWXAppInstalled();
	}

	/** Whether the extras are WeChat's request for a message. */
	public static boolean isWeixinRequest(Bundle bundle) {
		return bundle != null && bundle.getInt("_wxapi_command_type") == ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX;
	}

	/** The transaction of WeChat's request in the extras. */
	public static String transactionOf(Bundle bundle) {
		// Builds the request from the bundle to read its transaction. answerGif must echo this
		// value so WeChat can pair the reply with its request.
		return new GetMessageFromWX.Req(bundle).transaction;
	}

	public boolean sendGif(GifInfo info) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Gives each send a transaction label based on the current time.
		req.transaction = "emoji" + System.currentTimeMillis();
		req.message = messageOf(info);
		req.scene = SendMessageToWX.Req.WXSceneSession;
		return api.sendReq(req);
	}

	public boolean answerGif(GifInfo info, String transaction) {
		GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
		resp.transaction = transaction;
		resp.message = messageOf(info);
		return api.sendResp(resp);
	}

	private static WXMediaMessage messageOf(GifInfo info) {
		// The GIF bytes become the emoji payload, and the thumb bytes become its preview.
		WXMediaMessage msg = new WXMediaMessage(new WXEmojiObject(info.gif));
		msg.thumbData = info.thumb;
		return msg;
	}
}
