/*
 * Command-line demo of the client. It builds a PostMsg with a 10-second socket timeout and posts
 * one MASS SMS pack, with one message per comma-separated phone; the text is every argument from
 * the fourth on, joined by spaces. Only when the post's result is 0 does it go on to print what
 * the gateway returns for responses, reports, MO messages, account info and business types.
 */
package com.ixrenix.mos.example;

import com.ixrenix.mos.MessageData;
import com.ixrenix.mos.PostMsg;
import com.ixrenix.mos.PostMsgBuilder;
import com.ixrenix.mos.common.entity.Account;
import com.ixrenix.mos.common.entity.GsmsResponse;
import com.ixrenix.mos.common.entity.MTPack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Posts one MASS pack, then fetches what the gateway has for the account.
 * Arguments: ACCOUNT PASSWORD PHONE[,PHONE...] TEXT... ; the gateway addresses come from
 * -Dpostmsg.mt.servers and -Dpostmsg.mo.servers.
 */
public class SendExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: SendExample ACCOUNT PASSWORD PHONE[,PHONE...] TEXT...");
			System.exit(2);
		}
		PostMsg postMsg = PostMsgBuilder.getInstance().setSoTimeout(10 * 1000).build();
		Account account = new Account(args[0], args[1]);

		MTPack pack = new MTPack();
		pack.setSendType(MTPack.SendType.MASS);
		pack.setMsgType(MTPack.MsgType.SMS);
		// Example: arguments A P 111,222 hello world give the text "hello world" for both phones
		// 111 and 222.
		String text = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
		List<MessageData> msgs = new ArrayList<MessageData>();
		for (String phone : args[2].split(",")) {
			msgs.add(new MessageData(phone, text));
		}
		pack.setMsgs(msgs);

		GsmsResponse resp = postMsg.post(account, pack);
		System.out.println("post: " + resp);
		// A nonzero result ends the run here, so nothing is fetched after a failed post.
		if (resp.getResult() != 0) {
			return;
		}
		// The 100 passed to each fetch is the most items asked for in one call.
		System.out.println("responses: " + Arrays.toString(postMsg.getResps(account, 100)));
		System.out.println("reports: " + postMsg.getReports(account, 100));
		System.out.println("MO messages: " + postMsg.getMOMsgs(account, 100));
		System.out.println("account info: " + postMsg.getAccountInfo(account));
		System.out.println("business types: " + postMsg.getBizTypes(account));
	}
}
