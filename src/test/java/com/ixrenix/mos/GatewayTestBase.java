/*
 * Gives every test a fresh GatewayStub on free loopback ports, holding the accounts demo and corp,
 * plus a PostMsg pointed at it. After each test it closes the stub and restores the static
 * settings that tests change. mass and pack build the MT packs the tests send.
 */
package com.ixrenix.mos;

import com.ixrenix.mos.common.MOSupport;
import com.ixrenix.mos.common.MTSupport;
import com.ixrenix.mos.common.entity.Account;
import com.ixrenix.mos.common.entity.MTPack;
import com.ixrenix.mos.ha.MtInvokeAdaptor;
import com.ixrenix.mos.stub.GatewayStub;

import org.junit.After;
import org.junit.Before;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the gateway stand-in on free ports of 127.0.0.1 for each test and points a PostMsg at it.
 */
public abstract class GatewayTestBase {

	protected GatewayStub gateway;
	protected PostMsg postMsg;
	protected final Account demo = new Account("demo", "secret");

	@Before
	public void startGateway() throws IOException {
		gateway = new GatewayStub(0, 0, "demo:secret", "corp:secret2:key123");
		postMsg = connect(gateway, false);
	}

	@After
	public void stopGateway() throws IOException {
		gateway.close();
		// static settings shared by every PostMsg
		MOSupport.setAutoConfirm(true);
		// Reset here because PostMsg.disableRetryWhenEOFException switches this shared flag off.
		MtInvokeAdaptor.retryWhenEOFException = true;
		MTSupport.setMaxPhoneSize(20000);
	}

	@SuppressWarnings("deprecation")
	static PostMsg connect(GatewayStub gateway, boolean shortConnMode) {
		// customNewInstance builds a client of its own. getInstance().build() hands back one
		// shared client, as JobsTest shows.
		PostMsg postMsg = PostMsgBuilder.customNewInstance().setShortConnMode(shortConnMode).setSoTimeout(5000).build();
		postMsg.getGwHost().setHost("127.0.0.1", gateway.getMtPort());
		postMsg.getWsHost().setHost("127.0.0.1", gateway.getMoPort());
		return postMsg;
	}

	/** A MASS pack: one content for every phone. */
	static MTPack mass(String content, String... phones) {
		// One MessageData per phone, all with the same content.
		List<MessageData> msgs = new ArrayList<MessageData>();
		for (String phone : phones) {
			msgs.add(new MessageData(phone, content));
		}
		return pack(MTPack.SendType.MASS, msgs);
	}

	static MTPack pack(MTPack.SendType sendType, List<MessageData> msgs) {
		MTPack pack = new MTPack();
		pack.setSendType(sendType);
		pack.setMsgType(MTPack.MsgType.SMS);
		pack.setMsgs(msgs);
		return pack;
	}
}
