/*
 * Sends MT message packs to one host (gwHost) and runs every other remote operation against a
 * second host (wsHost), all through the single ProxyServer built in the constructor. Each remote
 * call wraps its ProxyServer request in an adaptor and passes it to mtHAInvokeAdapt (post) or
 * moHAInvokeAdapt (the rest), which records the account name and invokes against the current host.
 * On failure, if the static highAvailability flag is on and a static HAMonitor is set, the failed
 * host is marked crashed, a replacement is taken under this instance's lock, the matching pool is
 * rebuilt and the call is retried.
 */
package com.ixrenix.mos;

import com.ixrenix.mos.common.MOSupport;
import com.ixrenix.mos.common.MTSupport;
import com.ixrenix.mos.common.entity.Account;
import com.ixrenix.mos.common.entity.AccountInfo;
import com.ixrenix.mos.common.entity.BusinessType;
import com.ixrenix.mos.common.entity.GsmsResponse;
import com.ixrenix.mos.common.entity.MOMsg;
import com.ixrenix.mos.common.entity.MTPack;
import com.ixrenix.mos.common.entity.MTReport;
import com.ixrenix.mos.common.entity.MTResponse;
import com.ixrenix.mos.common.entity.TicketInfo;
import com.ixrenix.mos.common.log.PostMsgLogger;
import com.ixrenix.mos.common.util.CommonUtil;
import com.ixrenix.mos.common.util.Interceptor;
import com.ixrenix.mos.config.ConfigControlCenter;
import com.ixrenix.mos.ha.HAMonitor;
import com.ixrenix.mos.ha.MoInvokeAdaptor;
import com.ixrenix.mos.ha.MtInvokeAdaptor;
import com.ixrenix.mos.msggate.protobuf.CommonItem;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 短信发送接口PostMsg类的实现类。
 */
public class PostMsg {
	
	/**
	 * Start-up hosts, used until a failover switch replaces them; volatile so a host swapped in by
	 * one thread under the lock is seen by callers on other threads.
	 */
	private volatile HostInfo gwHost = new HostInfo("203.0.113.10", 9080);
	private volatile HostInfo wsHost = new HostInfo("203.0.113.10", 9070);

    /**
     * 连接代理
     */
    private ProxyServer proxy;
    
    /**
     * 是否自动确认
     */
    private boolean autoConfirm = true;

    /**
     * 是否启用高可用！
     */
    private static volatile boolean highAvailability = false;
    
    /**
     * Static and shared by every PostMsg instance, as is highAvailability; both adapters need it
     * non-null before any failover can happen.
     */
    private static volatile HAMonitor haMonitor;
    
    /**
     * Kept after construction because the switch methods read its connection settings when they
     * rebuild a pool, so builder changes made after build apply to rebuilt pools.
     */
    private PostMsgBuilder builder;
    
    protected PostMsg(PostMsgBuilder builder) {
        this.builder = builder;
        // The proxy is created before ConfigControlCenter.initialize, so getProxy already returns
        // it when initialize receives this.
        proxy = new ProxyServer(gwHost, wsHost, builder.shortConnMode, builder.soTimeout, builder.mtMaxConn, builder.moMaxConn);
        ConfigControlCenter.initialize(this);
    }
    
    public HostInfo getGwHost() {
    	return gwHost;
    }
    
    public HostInfo getWsHost() {
    	return wsHost;
    }
    
    public ProxyServer getProxy() {
    	return proxy;
    }
 
 	/**
     * 发送一批下行短信
     * @param account 发送账号
     * @param pack 短信包
     * @return
     * @throws Exception 
     */
    public GsmsResponse post(final Account account, final MTPack pack)
    	throws Exception {
       //验证信息
    	MTSupport.verifyPack(pack);
    	
    	//如果对方未指定批次号，则由我方自动生成
    	if(pack.getBatchID() == null){
    		// The ID is set on the caller's pack before the adaptor is built, so every retry,
    		// including ones against a switched host, resends the pack with the same batch ID.
    		pack.setBatchID(UUID.randomUUID());
    	}
    	//以下通过adapter进行高可用适配
    	return mtHAInvokeAdapt(new MtInvokeAdaptor(){
			@Override
			public GsmsResponse invoke() throws Exception {
				return proxy.sendMessage(account, pack);
			}
    	}, account, "post");   
    }
    
    /**
     * 指定加解密器，提供对象以实现对消息体加解密
     * 
     * @param interceptor
     */
    public void setInterceptor(Interceptor interceptor) {
        proxy.setInterceptor(interceptor);
    }
    
    /**
     * 获得账号信息
     * @param account 账号
     * @return
     * @throws Exception 
     */
    public AccountInfo getAccountInfo(final Account account) throws Exception {
    	return moHAInvokeAdapt(new MoInvokeAdaptor<AccountInfo>(){
			@Override
			public AccountInfo invoke() throws Exception {
				return proxy.getAccountInfo(account);
			}
    	}, account, "getAccountInfo");
    }


    /**
     * 获得上行消息,拉取一批达到之后再进行业务处理
     * 
     * @return 上行消息列表
     * @throws Exception 
     */
    public List<MOMsg> getMOMsgs(final Account account, final int fetchSize) throws Exception {
    	// A non-positive fetchSize returns an immutable empty list without contacting the server
    	// or recording the account name.
    	if(fetchSize <= 0)
    		return Collections.emptyList();
    	return moHAInvokeAdapt(new MoInvokeAdaptor<List<MOMsg>>(){
    		@Override
    		public List<MOMsg> invoke() throws Exception {
    			return proxy.getMOMsgs(account, fetchSize);
    		}
    	}, account, "getMOMsgs");        
    }

    /**
     * 接收一批响应，达到一批之后再进行业务处理
     * 
     * @return 响应数组，fetchSize不大于0时返回null
     * @throws Exception
     */
    public MTResponse[] getResps(final Account account, final int fetchSize) throws Exception {
    	// Same guard as getMOMsgs, but the result here is null rather than an empty list, so
    	// callers must check for null.
    	if(fetchSize <= 0)
    		return null;
    	return moHAInvokeAdapt(new MoInvokeAdaptor<MTResponse[]>(){
    		@Override
    		public MTResponse[] invoke() throws Exception {
    			return proxy.getResps(account, fetchSize, 3);
    		}
    	}, account, "getResps");    
    }
    
    /**
     * 查询消息处理状态
     * @param account
     * @param pageIndex
     * @param batchID
     * @param phone
     * @param method
     * @return
     * @throws Exception
     */
    @Deprecated
    public MTResponse[] findResps(final Account account, final int pageIndex, 
    		final UUID batchID, final String phone, final int method) throws Exception {
    	// The page check runs first, so pageIndex 0 returns null even when batchID and phone are
    	// both blank; only a positive page reaches the argument check.
    	if(pageIndex <= 0)
    		return null;
    	//如果批次号为null且手机号码为空，直接抛异常
    	if(batchID == null && CommonUtil.isBlank(phone)){
    		throw new IllegalArgumentException("参数无效（批次ID和手机号码其中一项不能为空）");
    	}
    	return moHAInvokeAdapt(new MoInvokeAdaptor<MTResponse[]>(){
    		@Override
    		public MTResponse[] invoke() throws Exception {
    			//method不为1时传true
        		return proxy.findResps(account, pageIndex, batchID, phone, method != 1) ;
            }
    	}, account, "findResps");
    }

    /**
     * 查询工单
     * @param account
     * @param phone
     * @param startTime
     * @param endTime
     * @param userName
     * @param pageIndex
     * @return
     * @throws Exception 
     */
    @Deprecated
    public TicketInfo findTickets(final Account account, final String phone, 
    		final Date startTime, final Date endTime, 
    		final String userName, final int pageIndex) throws Exception {
    	// Only pageIndex is checked here; phone, dates and userName go to the proxy as given,
    	// nulls included.
    	if(pageIndex <= 0)
    		return null;
    	
    	return moHAInvokeAdapt(new MoInvokeAdaptor<TicketInfo>(){
    		@Override
    		public TicketInfo invoke() throws Exception {
    			return proxy.findTickets(account, phone, 
    					startTime, endTime, userName, pageIndex); 
            }
    	}, account, "findTickets");
    }
    
    /**
     * 获取一批状态报告
     * @param account
     * @param fetchSize
     * @return
     * @throws Exception
     */
    public List<MTReport> getReports(final Account account, final int fetchSize) throws Exception {
    	if(fetchSize <= 0)
    		return Collections.emptyList();
    	
    	return moHAInvokeAdapt(new MoInvokeAdaptor<List<MTReport>>(){
    		@Override
    		public List<MTReport> invoke() throws Exception {
        		return proxy.getReports(account, fetchSize, 3); 
            }
    	}, account, "getReports");
    }

    /**
     * 查询状态报告
     * @param account
     * @param pageIndex
     * @param batchID
     * @param phone
     * @param method
     * @return
     * @throws Exception
     */
    @Deprecated
    public List<MTReport> findReports(final Account account, final int pageIndex,
    		final UUID batchID, final String phone, final int method) throws Exception {
    	// Same check order as findResps, but a non-positive page yields an immutable empty list
    	// instead of null.
    	if(pageIndex <= 0)
    		return Collections.emptyList();
    	//如果批次号为null且手机号码为空，直接抛异常
    	if(batchID == null && CommonUtil.isBlank(phone)){
    		throw new IllegalArgumentException("参数无效（批次ID和手机号码其中一项不能为空）");
    	}
    	return moHAInvokeAdapt(new MoInvokeAdaptor<List<MTReport>>(){
    		@Override
    		public List<MTReport> invoke() throws Exception {
    			//method不为1时传true
        		return proxy.findReports(account, pageIndex, batchID, phone, method != 1); 
            }
    	}, account, "findReports");
    }

    /**
     * 修改账号的密码
     * @return 服务端返回的结果标识
     * @throws Exception 
     */
    public int modifyPassword(final Account account, final String newPwd) throws Exception {
    	//密码不能为空
    	if(CommonUtil.isBlank(newPwd)){
    		// Thrown before the account name is recorded or any host is contacted.
    		throw new IllegalArgumentException("新密码不能为空)");
    	}
    	return moHAInvokeAdapt(new MoInvokeAdaptor<Integer>(){
    		@Override
    		public Integer invoke() throws Exception {
    			return proxy.modifyPassword(account, newPwd);
            }
    	}, account, "modifyPassword");
    }

    /**
     * 获得业务列表 
     * @param account 账号
     * @return
     * @throws Exception 
     */
    public List<BusinessType> getBizTypes(final Account account) throws Exception {
    	return moHAInvokeAdapt(new MoInvokeAdaptor<List<BusinessType>>(){
			@Override
			public List<BusinessType> invoke() throws Exception {
				return proxy.getBizTypes(account);
			}
    	}, account, "getBizTypes");        
    }

    
    /**
     * 手工确认MT响应信息
     * 
     * @param confirmId 需要确认消息的id
     * @return
     * @throws Exception 
     */
    public boolean confirmRespRequest(final Account account, final String confirmId)
        throws Exception {
    	// The three confirm methods differ only in the OMsgType passed to confirmRequest; all take
    	// the MO path, so they use wsHost and the MO switch count.
    	return moHAInvokeAdapt(new MoInvokeAdaptor<Boolean>(){
			@Override
			public Boolean invoke() throws Exception {
				return proxy.confirmRequest(account, CommonItem.OMsgType.RESP, confirmId);
			}
    	}, account, "confirmRespRequest"); 
    }

    /**
     * 手工确认MT状态报告
     * 
     * @param confirmId 需要确认消息的id
     * @return
     * @throws Exception 
     */
    public boolean confirmReportRequest(final Account account, final String confirmId)
        throws Exception {
    	return moHAInvokeAdapt(new MoInvokeAdaptor<Boolean>(){
			@Override
			public Boolean invoke() throws Exception {
				return proxy.confirmRequest(account, CommonItem.OMsgType.REPORT, confirmId);
			}
    	}, account, "confirmReportRequest"); 
    }

    /**
     * 手工确认MO上行信息
     * 
     * @param confirmId
     * @return
     * @throws Exception 
     */
    public boolean confirmMoRequest(final Account account, final String confirmId)
        throws Exception {
    	return moHAInvokeAdapt(new MoInvokeAdaptor<Boolean>(){
			@Override
			public Boolean invoke() throws Exception {
				return proxy.confirmRequest(account, CommonItem.OMsgType.MO, confirmId);
			}
    	}, account, "confirmMoRequest"); 
    }
    
     
    /**
     * 设置自动确认：当获取到对方请求时是否自动尝试发送确认包。
     * 
     * @param autoConfirm the autoConfirm to set
     */
    public void setAutoConfirm(boolean autoConfirm) {
    	// Updates three places: this field, read by isAutoConfirm, the class-level setting in
    	// MOSupport, and the proxy.
    	this.autoConfirm = autoConfirm;
    	MOSupport.setAutoConfirm(autoConfirm);
    	proxy.setAutoConfirm(autoConfirm);
    }

    /**
     * @return the autoConfirm
     */
    public boolean isAutoConfirm() {
        return autoConfirm;
    }
    
    /*
     * 以下开始增加高可用相关的流程！
     */
    public static void setHighAvailability(boolean highAvailability) {
    	// Setting this true is not enough on its own: both adapters also need a non-null monitor
    	// from setHaMonitor, or they rethrow the first failure.
    	PostMsg.highAvailability = highAvailability;
	}

	public static boolean isHighAvailability() {
		return highAvailability;
	}

	public static void setHaMonitor(HAMonitor haMonitor) {
		PostMsg.haMonitor = haMonitor;
	}

	/**
     * 禁用高可用功能
     */
    public synchronized void disableHighAvailability() {
    	// Clears the flag before closing the monitor, so adapters that catch a failure afterwards
    	// rethrow instead of switching; the lock is this instance although both fields are static.
    	PostMsgLogger.logInfo("Starting disable high availability function ...");
    	//disable开关
    	highAvailability = false;
    	//停掉监控任务
    	if(haMonitor != null)
    		haMonitor.closeMonitor();
    	haMonitor = null;
    	PostMsgLogger.logInfo("High availability function disabled");
    }
    
    public void disableRetryWhenEOFException(){
    	// Static on MtInvokeAdaptor, so it affects every PostMsg; nothing here sets it back to
    	// true.
    	MtInvokeAdaptor.retryWhenEOFException = false;
    }
    
    /**
     * 执行MT调用，启用高可用时失败后切换服务器重试
     * @param invokeAdaptor
     * @param method
     * @return
     * @throws Exception
     */
    private GsmsResponse mtHAInvokeAdapt(MtInvokeAdaptor invokeAdaptor, 
    		Account account, String method) throws Exception{
    	// Written before every MT call, so it holds the account name of the most recent call from
    	// any thread.
    	ConfigControlCenter.accountName = account.getName();
    	//记录发送前使用的服务器
    	HostInfo beforeSendMtServer = gwHost;
    	// The host captured just above lets trySwitchMtServer tell whether another thread has
    	// already replaced it.
    	try {
    		return invokeAdaptor.invokeWithInternalRetry(beforeSendMtServer, method);
		} catch (Exception e) {
			// Read once: disableHighAvailability may set the static field to null meanwhile.
			HAMonitor monitor = haMonitor;
			//若没有启高可用、或者监控类还没有初始化
			if(!highAvailability || monitor == null){
				throw e;
			}
			//看一下重试次数
			int trySwitchTimes = monitor.getMtTrySwitchTimes();
			Exception e1 = e;
			// Each round marks the host, switches and retries once. With 2 switches and hosts A,
			// B, C all failing: i=0 marks A, moves to B, B fails and is marked; i=1 marks B again,
			// moves to C, C fails and is marked, and because i is 1 its exception is thrown, for 3
			// invokeWithInternalRetry calls in all.
			for(int i=0; i<trySwitchTimes; i++){
				PostMsgLogger.logCommError(method, "Sent error, before send server:" 
    					+ beforeSendMtServer + ", caused by:" + e1.getMessage());
				//标记该服务器故障
				monitor.markCrashMtServer(beforeSendMtServer);
				//找一个可用节点替换之！
				if(!trySwitchMtServer(beforeSendMtServer)){
					// A false switch means no replacement host; after the first round the
					// exception thrown is the latest retry's, not the original one.
					throw e1;
				}
				beforeSendMtServer = gwHost;
				PostMsgLogger.logCommError(method,"Retry using server:" + beforeSendMtServer);
				try{
					return invokeAdaptor.invokeWithInternalRetry(beforeSendMtServer, method);
				}catch(Exception e2){
					PostMsgLogger.logCommError(method, "Sent error, before send server:" 
	    					+ beforeSendMtServer + ", current switch times:" + (i+1)
	    					+ ", total switch times:" + trySwitchTimes
	    					+ ", caused by:" + e2.getMessage());
    				//重试之后依然没有成功发出
    				monitor.markCrashMtServer(beforeSendMtServer);
    				//把原始异常换成最新异常
    				e1 = e2;
    				if(i >= trySwitchTimes -1){
    					//已经是最后一轮循环
    					throw e2;
    				}
				}
			}
			// Reached only when trySwitchTimes is 0 or less, because every loop round either
			// returns or throws on its last pass.
			throw e1;
		}
    }
    
    /**
     * Mirrors mtHAInvokeAdapt for wsHost, using the MO switch count, markCrashMoServer and
     * trySwitchMoServer; the type parameter gives each caller its own result type.
     */
    private <T> T moHAInvokeAdapt(MoInvokeAdaptor<T> invokeAdaptor, 
    		Account account, String method) throws Exception{
    	ConfigControlCenter.accountName = account.getName();
    	//记录发送前使用的服务器
    	HostInfo beforeSendMoServer = wsHost;
    	try {
    		return invokeAdaptor.invokeWithInternalRetry(beforeSendMoServer, method);
    	} catch (Exception e1) {
			// Read once: disableHighAvailability may set the static field to null meanwhile.
			HAMonitor monitor = haMonitor;
			//若没有启高可用、或者监控类还没有初始化
			if(!highAvailability || monitor == null){
				throw e1;
			}
			//看一下重试次数
			int trySwitchTimes = monitor.getMoTrySwitchTimes();
			// Same round structure as the MT loop: a failed retry marks its host in the catch and
			// again at the top of the next round before the next switch.
			for(int i=0; i<trySwitchTimes; i++){
				PostMsgLogger.logCommError(method, "Sent error, before send server:" 
    					+ beforeSendMoServer + ", caused by:" + e1.getMessage());
				monitor.markCrashMoServer(beforeSendMoServer);
				if(!trySwitchMoServer(beforeSendMoServer)){
					throw e1;
				}
				beforeSendMoServer = wsHost;
				PostMsgLogger.logCommError(method,"Retry using server:" + beforeSendMoServer);
				try{
					return invokeAdaptor.invokeWithInternalRetry(beforeSendMoServer, method);
				}catch(Exception e2){
					PostMsgLogger.logCommError(method, "Sent error, before send server:" 
	    					+ beforeSendMoServer + ", current switch times:" + (i+1)
	    					+ ", total switch times:" + trySwitchTimes
	    					+ ", caused by:" + e2.getMessage());
    				//重试之后依然没有成功发出
    				monitor.markCrashMoServer(beforeSendMoServer);
    				//把原始异常换成最新异常
    				e1 = e2;
    				if(i >= trySwitchTimes -1){
    					//已经是最后一轮循环
    					throw e2;
    				}
				}
			}
			throw e1;
		}
    }
    
    /**
     * Synchronized on this instance, so threads that failed on the same host take one replacement
     * between them: the first swaps gwHost, and later ones see it differs by ip and port from
     * their captured host, return true and retry on the new host. The new pool uses the builder's
     * current shortConnMode, soTimeout and mtMaxConn.
     */
    private synchronized boolean trySwitchMtServer(HostInfo beforeSendMtServer){
    	if(!gwHost.equals(beforeSendMtServer)){
    		//已经被其他线程替换过了，不要把已经可用的踢走
    		return true;
    	}
    	// A null result, or high availability disabled meanwhile, means no host is available. The
    	// method returns false and the caller throws its latest exception.
    	HAMonitor monitor = haMonitor;
    	HostInfo newMtServer = (monitor == null) ? null : monitor.takeOneMtServer();
		//没有可用节点
		if(newMtServer == null){
			return false;
		}
		//赋值使用切换后的server
		gwHost = newMtServer;
        //重建MT连接池
        proxy.createNewMtPool(newMtServer, builder.shortConnMode, builder.soTimeout, builder.mtMaxConn);
		return true;
    }
    
    /**
     * Same lock and check as trySwitchMtServer, applied to wsHost; the rebuilt MO pool takes
     * moMaxConn from the builder.
     */
    private synchronized boolean trySwitchMoServer(HostInfo beforeSendMoServer){
    	if(!wsHost.equals(beforeSendMoServer)){
    		//已经被其他线程替换过了，不要把已经可用的踢走
    		return true;
    	}
    	HAMonitor monitor = haMonitor;
    	HostInfo newMoServer = (monitor == null) ? null : monitor.takeOneMoServer();
		//没有可用节点
		if(newMoServer == null){
			return false;
		}
		//赋值使用切换后的server
		wsHost = newMoServer;
        //重建MO连接池
        proxy.createNewMoPool(newMoServer, builder.shortConnMode, builder.soTimeout, builder.moMaxConn);
		return true;
    }
}
