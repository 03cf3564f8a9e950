/*
 * Relays MT (sending) and MO (query) requests for accounts over two socket pools, one per remote
 * host. Each pool is keyed by account name, so an account reuses only its own connections. Each
 * public call borrows a socket from the current pool and logs the account in on it when the
 * socket's login flag is clear. It then exchanges length-prefixed frames through transfer,
 * converts the reply with MTSupport or MOSupport, and returns or invalidates the socket.
 * createNewMtPool and createNewMoPool can swap a pool at any time. ApiInvokeCollector,
 * BizDataCollector and NetworkCollector record outcomes, costs and traffic.
 */
package com.ixrenix.mos;

import com.ixrenix.mos.ams.ApiInvokeCollector;
import com.ixrenix.mos.ams.BizDataCollector;
import com.ixrenix.mos.ams.MonitorSecurity;
import com.ixrenix.mos.ams.MonitorService;
import com.ixrenix.mos.ams.NetworkCollector;
import com.ixrenix.mos.common.MOSupport;
import com.ixrenix.mos.common.MTSupport;
import com.ixrenix.mos.common.entity.Account;
import com.ixrenix.mos.common.entity.AccountInfo;
import com.ixrenix.mos.common.entity.BusinessType;
import com.ixrenix.mos.common.entity.GsmsResponse;
import com.ixrenix.mos.common.entity.MOLoginResponse;
import com.ixrenix.mos.common.entity.MOMsg;
import com.ixrenix.mos.common.entity.MTPack;
import com.ixrenix.mos.common.entity.MTReport;
import com.ixrenix.mos.common.entity.MTResponse;
import com.ixrenix.mos.common.entity.TicketInfo;
import com.ixrenix.mos.common.log.PostMsgLogger;
import com.ixrenix.mos.common.pool.SocketObject;
import com.ixrenix.mos.common.pool.SocketObjectFactory;
import com.ixrenix.mos.common.util.DigestUtils;
import com.ixrenix.mos.common.util.Interceptor;
import com.ixrenix.mos.common.util.StringUtils;
import com.ixrenix.mos.msggate.protobuf.CommonItem;
import com.ixrenix.mos.msggate.protobuf.mo.MOResponse;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Msg-Proxy server for MT & MO.
 */
public class ProxyServer {
    /**
     * Passed to the socket factory of every pool built by newPool; getProxyHost exposes this same
     * instance.
     */
    private HostInfo proxyHost = new HostInfo("192.168.0.1", 0);    
    /**
     * Largest reply length, in bytes, that transfer accepts. It is static, so every ProxyServer
     * instance shares the same limit.
     */
    private static int maxFrameLen = 10485760;    
    /**
     * When true, getMOMsgs, getResps and getReports acknowledge a non-empty fetch on the same
     * socket before returning it.
     */
    private boolean autoConfirm = true;
    /**
     * Optional hook called by sendMessage just before the payload is sent; null disables it.
     */
    private Interceptor interceptor;
    /**
     * The result value that marks a GsmsResponse as successful, for both the MT login and the MT
     * send.
     */
    public static final int SUCCESS_FLAG = 0;
    private HostInfo mtHost;
    private HostInfo moHost;
    /**
     * Both pool fields are replaced wholesale by createNewMtPool and createNewMoPool; methods read
     * them once into a local, so a call works on a single pool throughout.
     */
    private GenericKeyedObjectPool mtPool;
    private GenericKeyedObjectPool moPool;

    /**
     * Each limit must be at least 1, because it becomes the per-account active and idle cap in
     * newPool; 0 would leave no socket to borrow. Only the MT host is reported to MonitorService.
     */
    public ProxyServer(HostInfo mtHost, HostInfo moHost, boolean shortConnMode, int soTimeout, int mtMaxConns, int moMaxConns) {
        if (mtMaxConns < 1) {
            throw new IllegalArgumentException("Max connection invalid: " + mtMaxConns);
        }
        if (moMaxConns < 1) {
            throw new IllegalArgumentException("Max connection invalid: " + moMaxConns);
        }
        this.mtHost = mtHost;
        this.moHost = moHost;
        mtPool = newPool(mtHost, shortConnMode, soTimeout, mtMaxConns);
        moPool = newPool(moHost, shortConnMode, soTimeout, moMaxConns);
        MonitorService.setMtHost(mtHost);
    }
    
    /**
     * The pool limits apply per key, that is per account name. With maxConns 4, each account can
     * hold 4 active sockets, and setMaxTotal(-1) leaves the sum across accounts unbounded. When an
     * account already has maxConns sockets out, borrowObject blocks rather than failing, because
     * of WHEN_EXHAUSTED_BLOCK. Sockets pass the factory's validation on borrow, on return and
     * while idle. Every 10 seconds the evictor examines 3 idle sockets and drops those idle longer
     * than SocketObjectFactory.MAX_IDLE_TIME.
     */
    private GenericKeyedObjectPool newPool(HostInfo host,
            boolean shortConnMode, int soTimeout, int maxConns) {
        SocketObjectFactory factory = new SocketObjectFactory();
        factory.setProxyHost(proxyHost);
        factory.setHost(host);
        factory.setShortConnMode(shortConnMode);
        factory.setSoTimeout(soTimeout);

        GenericKeyedObjectPool pool = new GenericKeyedObjectPool(factory);
        pool.setTestOnBorrow(true);
        pool.setTestOnReturn(true);
        pool.setTestWhileIdle(true);
        pool.setMaxActive(maxConns);
        pool.setMaxIdle(maxConns);
        pool.setMaxTotal(-1);
        pool.setMinEvictableIdleTimeMillis(SocketObjectFactory.MAX_IDLE_TIME);
        pool.setTimeBetweenEvictionRunsMillis(TimeUnit.SECONDS.toMillis(10));
        pool.setNumTestsPerEvictionRun(3);
        pool.setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK);
        return pool;
    }

    /**
     * Does nothing when the host is null or equals the current one, so a call with the same host
     * but other settings leaves the existing pool unchanged. The new pool is installed before the
     * old one is cleared, so new callers never reach the old pool. Sockets still borrowed from the
     * old pool are handed back to it by their callers.
     */
    public synchronized void createNewMtPool(HostInfo mtHost,
            boolean shortConnMode, int soTimeout, int maxConns) {
        if (mtHost == null) {
            return;
        }
        if (mtHost.equals(this.mtHost)) {
            return;
        }
        this.mtHost = mtHost;
        GenericKeyedObjectPool oldMtPool = this.mtPool;
        this.mtPool = newPool(mtHost, shortConnMode, soTimeout, maxConns);
        
        try {
            // clear drops the idle sockets of the old pool. Setting the eviction interval to -1
            // stops its evictor from running again.
            oldMtPool.clear();
            oldMtPool.setTimeBetweenEvictionRunsMillis(-1);
        }
        catch (Exception ex) {
            // It's not necessary to output error message for this.
        }
        // Keeps the monitor's MT host in step with the pool swap; the MO variant below has no such
        // call.
        MonitorService.setMtHost(mtHost);
    }
    
    /**
     * Same swap as createNewMtPool, applied to the MO pool: no change for a null or equal host,
     * and the new pool goes live before the old one is cleared.
     */
    public synchronized void createNewMoPool(HostInfo moHost,
            boolean shortConnMode, int soTimeout, int maxConns) {
        if (moHost == null) {
            return;
        }
        if (moHost.equals(this.moHost)) {
            return;
        }
        this.moHost = moHost;
        GenericKeyedObjectPool oldMoPool = this.moPool;
        this.moPool = newPool(moHost, shortConnMode, soTimeout, maxConns);
        
        try {
            oldMoPool.clear();
            oldMoPool.setTimeBetweenEvictionRunsMillis(-1);
        }
        catch (Exception ex) {
            // It's not necessary to output error message for this.
        }
    }
    
    public HostInfo getProxyHost() {
        return proxyHost;
    }

    /**
     * Sends MT messages.
     * 
     * @param account Account related to.
     * @param pack MT messages waitting to send.
     * @return GsmsResponse GSMS data response.
     */
    public GsmsResponse sendMessage(final Account account, final MTPack pack) throws Exception {
        // The account name is the pool key, so a null account is rejected before any socket is
        // borrowed.
        if (account == null) {
            throw new NullPointerException("account");
        }
        
        long begin = System.currentTimeMillis();
        GsmsResponse resp = null;
        SocketObject sockObj;
        // Every call returns its socket to the pool it came from, even when createNewMtPool or
        // createNewMoPool replaces that pool meanwhile.
        GenericKeyedObjectPool pool = mtPool;
        try {
            // A failed borrow counts as an MT failure but has no socket to invalidate, so it is
            // rethrown before the try that manages the socket.
            sockObj = (SocketObject)pool.borrowObject(account.getName());
        }
        catch (Exception e) {
            ApiInvokeCollector.incrMtFailure(account);
            throw e;
        }
        
        long beforeLogin = System.currentTimeMillis();
        long loginInnerCostTime = 0;
        try {
            // The login runs only on a socket not yet logged in. When the login reply is not
            // SUCCESS_FLAG, that reply is returned as the result, and the finally block below
            // invalidates the socket.
            if (!sockObj.isLogin()) {
                resp = this.doMTLogin(sockObj, account);
                if (resp.getResult() != SUCCESS_FLAG) {
                    return resp;
                }
                // Kept so the recorded inner cost covers the login plus the send; it stays 0 when
                // the socket was already logged in.
                loginInnerCostTime = resp.getInnerCostTime();
            }
            
            if (interceptor != null) {
                long end = System.currentTimeMillis();
                // The interceptor receives the borrow wait and the login time as separate spans.
                // With begin 1000, beforeLogin 1030 and end 1080, it gets 30 and 50.
                interceptor.beforeMtSend(beforeLogin - begin, end - beforeLogin, pack);
            }
            
            resp = MTSupport.getResponse(this.transfer(sockObj,
                    MTSupport.getSendBytes(account, pack), account));
        }
        finally {
            // The decision rests on the last response stored in resp. If an exception leaves resp
            // null, the socket is invalidated and a failure is counted. Only a SUCCESS_FLAG result
            // returns the socket and records the cost and the message count of the pack.
            if ((resp != null)&&(resp.getResult() == SUCCESS_FLAG)) {
                pool.returnObject(account.getName(), sockObj);
                ApiInvokeCollector.incrMtSuccessAndCostTime(account, beforeLogin,
                        System.currentTimeMillis(), resp.getInnerCostTime() + loginInnerCostTime);
                BizDataCollector.mtMsgCount(account, pack.getMsgs().size());
            }
            else {
                pool.invalidateObject(account.getName(), sockObj);
                if (resp != null) {
                    PostMsgLogger.logBizError("post", "Response with code: " + resp.getResult());
                }
                ApiInvokeCollector.incrMtFailure(account);
            }
        }
        return resp;
    }

    /**
     * Gets account info.
     * 
     * @param account Account related to.
     * @return AccountInfo Account info.
     */
    public AccountInfo getAccountInfo(final Account account) throws Exception {
        // The MO query methods share one pattern: ensure a login, make one request/reply exchange,
        // convert it, then keep the socket only if its login flag is still set. A failed login
        // never sets the flag, so that socket is invalidated.
        GenericKeyedObjectPool pool = moPool;
        // Unlike sendMessage, this method does not null-check the account; a null account fails on
        // getName here.
        SocketObject sockObj = (SocketObject)pool.borrowObject(account.getName());
        try {
            this.doMoLogin(sockObj, account);
            return MOSupport.toAcInfo(account, this.transfer(sockObj,
                    MOSupport.getAcInfoReq(), account));
        }
        finally {
            if (!sockObj.isLogin()) {
                pool.invalidateObject(account.getName(), sockObj);
            }
            else {
                pool.returnObject(account.getName(), sockObj);
            }
        }
    }

    /**
     * Gets business types.
     * 
     * @param account Account related to.
     * @return List<BusinessType> list of business type.
     */
    public List<BusinessType> getBizTypes(final Account account) throws Exception {
        GenericKeyedObjectPool pool = moPool;
        SocketObject sockObj = (SocketObject)pool.borrowObject(account.getName());
        try {
            this.doMoLogin(sockObj, account);
            return MOSupport.toBizType(account, this.transfer(sockObj,
                    MOSupport.getBizTypeReq(), account));
        }
        finally {
            if (!sockObj.isLogin()) {
                pool.invalidateObject(account.getName(), sockObj);
            }
            else {
                pool.returnObject(account.getName(), sockObj);
            }
        }
    }

    /**
     * Gets MO messages.
     * 
     * @param account Account related to.
     * @param fetchSize Max number of MO messages to fetch at a time.
     * @return List<MOMsg> List of MO messages.
     */
    public List<MOMsg> getMOMsgs(final Account account, int fetchSize) throws Exception {
        // Borrow failures and failures inside the exchange are both counted as MO failures, each
        // exactly once, before being rethrown.
        SocketObject sockObj;
        GenericKeyedObjectPool pool = moPool;
        try {
            sockObj = (SocketObject)pool.borrowObject(account.getName());
        }
        catch (Exception e) {
            ApiInvokeCollector.incrMoFailure(account);
            throw e;
        }
        
        try {
            try {
                long beforeLogin = System.currentTimeMillis();
                // Returns 0 when the socket was already logged in, so the recorded inner cost
                // below is the fetch cost alone.
                long loginInnerCostTime = this.doMoLogin(sockObj, account);
                MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(this.transfer(sockObj, MOSupport.getMOReq(fetchSize), account));
                List<MOMsg> mos = MOSupport.toMos(account, resp);
                if (autoConfirm && (mos != null) && (mos.size() > 0)) {
                    // The confirmation is built from the fetch response and sent on the same
                    // socket. Its reply is discarded, and an empty or null fetch sends nothing.
                    this.transfer(sockObj, MOSupport.getConfirmBytes(resp), account);
                }
                
                ApiInvokeCollector.incrMoSuccessAndCostTime(account, beforeLogin,
                        System.currentTimeMillis(), resp.getInnerCostTime() + loginInnerCostTime);
                // The message count is recorded only for a non-empty list; a null list is returned
                // as is.
                if (mos != null&&mos.size()>0) {
                	BizDataCollector.moMsgCount(account, mos.size());
                }
                return mos;
            }
            catch (Exception e) {
                ApiInvokeCollector.incrMoFailure(account);
                throw e;
            }
        }
        finally {
            if (!sockObj.isLogin()) {
                pool.invalidateObject(account.getName(), sockObj);
            }
            else {
                pool.returnObject(account.getName(), sockObj);
            }
        }
    }

    /**
     * Gets MT responses.
     * 
     * @param account Account related to.
     * @param fetchSize Max number of MT messages to fetch at a time.
     * @param limitDays Time limit on MT messages to fetch, unit as day.
     * @return MTResponse[] List of MT responses.
     */
    public MTResponse[] getResps(final Account account, int fetchSize, int limitDays) throws Exception {
        // Fetches MT responses from the last limitDays days, at most fetchSize per call, and
        // records no invoke metrics. With autoConfirm set, a non-empty batch is acknowledged
        // before it is returned.
        GenericKeyedObjectPool pool = moPool;
        SocketObject sockObj = (SocketObject)pool.borrowObject(account.getName());
        try {
            this.doMoLogin(sockObj, account);
            MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(this.transfer(sockObj, MOSupport.getRespReq(limitDays, fetchSize), account));
            MTResponse[] resps = MOSupport.toResps(account, resp);
            if (autoConfirm && (resps != null) && (resps.length > 0)) {
                this.transfer(sockObj, MOSupport.getConfirmBytes(resp), account);
            }
            return resps;
        }
        finally {
            if (!sockObj.isLogin()) {
                pool.invalidateObject(account.getName(), sockObj);
            }
            else {
                pool.returnObject(account.getName(), sockObj);
            }
        }
    }

    /**
     * Finds MT responses.
     * 
     * @param account Account related to.
     * @param pageIndex Index of page.
     * @param batchID Batch ID of MT Messages.
     * @param phone Mobile phone number.
     * @param isSimple True for simple search compared with more complicated usage.
     * @return MTResponse[] List of MT response.
     */
    public MTResponse[] findResps(final Account account, int pageIndex, UUID batchID, String phone,
            boolean isSimple) throws Exception {
        // A paged lookup by batch ID and phone. It sends no confirmation, so repeating it with the
        // same arguments does not acknowledge anything.
        GenericKeyedObjectPool pool = moPool;
        SocketObject sockObj = (SocketObject)pool.borrowObject(account.getName());
        try {
            this.doMoLogin(sockObj, account);
            MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(this.transfer(sockObj, MOSupport.getFindRespReq(batchID, phone,
                    pageIndex, isSimple), account));
            return MOSupport.toResps(account, resp);
        }
        finally {
            if (!sockObj.isLogin()) {
                pool.invalidateObject(account.getName(), sockObj);
            }
            else {
                pool.returnObject(account.getName(), sockObj);
            }
        }
    }

    /**
     * Finds tickets.
     * 
     * @param account Account related to.
     * @param phone Mobile phone number.
     * @param startTime Start time.
     * @param endTime End time.
     * @param userName User name.
     * @param pageIndex Index of page number.
     * @return TicketInfo Ticket info.
     */
    public TicketInfo findTickets(final Account account, String phone, Date startTime, Date endTime,
            String userName, int pageIndex) throws Exception {
        // A paged ticket lookup bounded by startTime and endTime. The decoding of the result is
        // left entirely to MOSupport.toTickets.
        GenericKeyedObjectPool pool = moPool;
        SocketObject sockObj = (SocketObject)pool.borrowObject(account.getName());
        try {
            this.doMoLogin(sockObj, account);
            MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(this.transfer(sockObj,
                    MOSupport.findTicketReq(phone, startTime, endTime, userName, pageIndex), account));
            return MOSupport.toTickets(resp);
        }
        finally {
            if (!sockObj.isLogin()) {
                pool.invalidateObject(account.getName(), sockObj);
            }
            else {
                pool.returnObject(account.getName(), sockObj);
            }
        }
    }

    /**
     * Gets MT reports.
     * 
     * @param account Account related to.
     * @param fetchSize Max number of MT reports to fetch at a time.
     * @param limitDays Time limit on MT reports to fetch, unit as day.
     * @return List<MTReport> List of MT reports.
     */
    public List<MTReport> getReports(final Account account, int fetchSize, int limitDays) throws Exception {
        // Mirrors getMOMsgs but uses the report counters, and the catch and finally share a single
        // try. As a result, the failure count happens before the socket is returned or
        // invalidated.
        SocketObject sockObj;
        GenericKeyedObjectPool pool = moPool;
        try {
            sockObj = (SocketObject)pool.borrowObject(account.getName());
        }
        catch (Exception e) {
            ApiInvokeCollector.incrReportFailure(account);
            throw e;
        }
        
        try {
            long beforeLogin = System.currentTimeMillis();
            long loginInnerCostTime = this.doMoLogin(sockObj, account);
            MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(this.transfer(sockObj, MOSupport.getReportReq(limitDays, fetchSize), account));
            List<MTReport> reports = MOSupport.toReports(account, resp);
            // Acknowledges a non-empty report batch, and only when autoConfirm is set; the reply
            // to the confirmation is ignored.
            if (autoConfirm && (reports != null) && (reports.size() > 0)) {
                this.transfer(sockObj, MOSupport.getConfirmBytes(resp), account);
            }
            if (reports != null&&reports.size()>0) {
            	BizDataCollector.reportMsgCount(account, reports.size());
            }
            
            ApiInvokeCollector.incrReportSuccessAndCostTime(account, beforeLogin,
                    System.currentTimeMillis(), resp.getInnerCostTime() + loginInnerCostTime);
            return reports;
        }
        catch (Exception e) {
            ApiInvokeCollector.incrReportFailure(account);
            throw e;
        }
        finally {
            if (!sockObj.isLogin()) {
                pool.invalidateObject(account.getName(), sockObj);
            }
            else {
                pool.returnObject(account.getName(), sockObj);
            }
        }
    }

    /**
     * Finds MT reports.
     * 
     * @param account Account related to.
     * @param pageIndex Index of page.
     * @param batchID Batch ID of MT Messages.
     * @param phone Mobile phone number.
     * @param isSimple True for simple search compared with more complicated usage.
     * @return List<MTReport> List of MT reports.
     */
    public List<MTReport> findReports(final Account account, int pageIndex, UUID batchID, String phone,
            boolean isSimple) throws Exception {
        // The report counterpart of findResps: paged, with no confirmation and no metrics.
        GenericKeyedObjectPool pool = moPool;
        SocketObject sockObj = (SocketObject)pool.borrowObject(account.getName());
        try {
            this.doMoLogin(sockObj, account);
            MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(this.transfer(sockObj, MOSupport.getFindReportReq(batchID, phone,
                    pageIndex, isSimple), account));
            return MOSupport.toReports(account, resp);
        }
        finally {
            if (!sockObj.isLogin()) {
                pool.invalidateObject(account.getName(), sockObj);
            }
            else {
                pool.returnObject(account.getName(), sockObj);
            }
        }
    }

    /**
     * Modifies the account password.
     * 
     * @param account Account related to.
     * @param newPwd New password. It will be hashed with MD5.
     * @return int Result code of the modification.
     */
    public int modifyPassword(final Account account, final String newPwd) throws Exception {
        // Only the new password is hashed, and that happens before any socket is borrowed. The
        // login still uses the credentials already held by the account.
        String md5Pwd = DigestUtils.md5Hex(newPwd);
        GenericKeyedObjectPool pool = moPool;
        SocketObject sockObj = (SocketObject)pool.borrowObject(account.getName());
        try {
            this.doMoLogin(sockObj, account);
            return MOSupport.toModifyPwdResult(this.transfer(sockObj, MOSupport.getModifyPwdReq(account, 
                    md5Pwd), account));
        }
        finally {
            if (!sockObj.isLogin()) {
                pool.invalidateObject(account.getName(), sockObj);
            }
            else {
                pool.returnObject(account.getName(), sockObj);
            }
        }
    }

    /**
     * Confirms received data.
     * 
     * @param account Account related to.
     * @param msgType Type of message.
     * @param confirmId ID to confirm.
     * @return boolean true if the confirmation succeeded.
     */
    public boolean confirmRequest(final Account account, final CommonItem.OMsgType msgType,
                String confirmId) throws Exception {
        // Missing input yields false without borrowing a socket, so a false result does not by
        // itself mean the server was contacted.
        if((account == null) || (msgType == null) || StringUtils.isBlank(confirmId)) {
            return  false;
        }
        GenericKeyedObjectPool pool = moPool;
        SocketObject sockObj = (SocketObject)pool.borrowObject(account.getName());
        try {
            this.doMoLogin(sockObj, account);
            MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(this.transfer(sockObj,
                    MOSupport.getConfirmBytes(msgType, confirmId), account));
            // True only for a SUCCESS result; any other result code returns false rather than
            // throwing.
            return resp.getResult() == CommonItem.Result.SUCCESS;
        }
        finally {
            if (!sockObj.isLogin()) {
                pool.invalidateObject(account.getName(), sockObj);
            }
            else {
                pool.returnObject(account.getName(), sockObj);
            }
        }
    }

    /**
     * The login flag is set only on SUCCESS_FLAG. Any other result is handed back to the caller,
     * which must treat it as a failed login and must not keep the socket.
     */
    private GsmsResponse doMTLogin(final SocketObject sockObj, final Account account) throws Exception {
        GsmsResponse resp = MTSupport.getResponse(this.transfer(sockObj, 
                MTSupport.getLoginBytes(account), account));
        if (resp.getResult() != SUCCESS_FLAG) {
            return resp;
        }
        sockObj.setLogin(true);
        MonitorSecurity.processMtAccountToken(account, resp);
        return resp;
    }

    /**
     * Returns the server-side login cost so callers can add it to the cost of the request. It
     * returns 0 when the socket is already logged in and nothing is sent.
     */
    private long doMoLogin(final SocketObject sockObj, final Account account) throws Exception {
        if (account == null) {
            throw new NullPointerException("account");
        }
        if (sockObj.isLogin()) {
            return 0;
        }

        MOLoginResponse resp = MOSupport.getMOLoginResponse(this.transfer(sockObj,
                MOSupport.getLoginBytes(account), account));
        // Both the message type and the result must match. A SUCCESS reply of any other type is
        // still treated as a failure.
        if ((resp.getType() == CommonItem.OMsgType.LOGIN) && (resp.getResult() == CommonItem.Result.SUCCESS)) {
            sockObj.setLogin(true);
            MonitorSecurity.processMoAccountToken(account, resp);
            return resp.getInnerCostTime();
        }
        else {
            // The message joins the numeric result, its enum name and the server message,
            // separated by commas.
            throw new RuntimeException(resp.getResult().getNumber() + ", "
                    + resp.getResult().name() + ", " + resp.getMessage());
        }
    }

    /**
     * Makes one blocking request/reply exchange. The request is written with writeInt of its
     * length and then its bytes; the reply is read back the same way.
     */
    private final byte[] transfer(final SocketObject sockObj, final byte[] sendBytes, 
            final Account account) throws IOException {
        if (sendBytes == null) {
            throw new NullPointerException("sendBytes");
        }
        
        // Frames are prefixed with their length.
        final boolean isLogin = sockObj.isLogin();
        NetworkCollector.writeCount(isLogin, account, sendBytes.length);
        
        try {
            sockObj.getDos().writeInt(sendBytes.length);
            sockObj.getDos().write(sendBytes);
            sockObj.getDos().flush();

            int recvLength = sockObj.getDis().readInt();
            // A negative length, or one above maxFrameLen, destroys the socket before any buffer
            // is allocated. A length equal to maxFrameLen is still accepted. The RuntimeException
            // thrown here is not an IOException, so the catch below does not count it as a network
            // error.
            if ((recvLength > maxFrameLen) || (recvLength < 0)) {
                sockObj.destory();
                throw new RuntimeException("Adjusted frame length exceeds " + maxFrameLen + ": " + recvLength);
            }

            byte[] recvBytes = new byte[recvLength];
            // readFully keeps reading until the whole buffer is filled, so a reply split across
            // several TCP segments is still read completely.
            sockObj.getDis().readFully(recvBytes);
            NetworkCollector.readCount(isLogin, account, recvBytes.length);
            return recvBytes;
        }
        catch (IOException e) {
            // Any I/O failure counts one error and destroys the socket before rethrowing, since
            // its stream may be left partway through a frame.
            NetworkCollector.errorCount(isLogin, account, 1L);
            sockObj.destory();
            throw e;
        }
    }
    
    /**
     * 检测MT通道是否正常
     */
    public boolean checkMTSocketIsValid(Account account) throws Exception {
    	// The borrowed socket goes back to the pool even when isValid is false; the pool's
    	// return-time validation then decides whether it is kept. A borrow failure counts an MT
    	// failure and yields false instead of throwing.
    	SocketObject sockObj = null;
    	GenericKeyedObjectPool pool = mtPool;
        try {
            sockObj = (SocketObject)pool.borrowObject(account.getName());
            return sockObj.isValid();
        }
        catch (Exception e) {
            ApiInvokeCollector.incrMtFailure(account);
            return false;
        }
        finally {
            if (sockObj != null) {
                pool.returnObject(account.getName(), sockObj);
            }
        }
    }
    
    /**
     * 尝试mt登录
     * @return GsmsResponse
     */
    public GsmsResponse innerTryMTLogin(Account account) throws Exception {
    	// Always sends a login, even on a socket already logged in, because it calls doMTLogin
    	// directly. Only the login's inner cost is recorded.
    	SocketObject sockObj = null;
    	GenericKeyedObjectPool pool = mtPool;
        GsmsResponse resp = null;
        try {
            sockObj = (SocketObject)pool.borrowObject(account.getName());
        }
        catch (Exception e) {
            ApiInvokeCollector.incrMtFailure(account);
            throw e;
        }
        
        long beforeLogin = System.currentTimeMillis();
        long loginInnerCostTime = 0;
        try {
        	resp = this.doMTLogin(sockObj, account);
            loginInnerCostTime = resp.getInnerCostTime();
            
            return resp;
        }
        finally {
            // An exception inside doMTLogin leaves resp null, so the socket is invalidated and an
            // MT failure is counted.
            if ((resp != null)&&(resp.getResult() == SUCCESS_FLAG)) {
                pool.returnObject(account.getName(), sockObj);
                ApiInvokeCollector.incrMtSuccessAndCostTime(account, beforeLogin,
                        System.currentTimeMillis(), loginInnerCostTime);
            }
            else {
                pool.invalidateObject(account.getName(), sockObj);
                if (resp != null) {
                    PostMsgLogger.logBizError("post", "Response with code: " + resp.getResult());
                }
                ApiInvokeCollector.incrMtFailure(account);
            }
        }
    }

    /**
     * Set auto-confirm on getting responses or reports.
     * 
     * @param autoConfirm true or false
     */
    public void setAutoConfirm(boolean autoConfirm) {
        // Read on every fetch, so a change takes effect on the next call to getMOMsgs, getResps or
        // getReports.
        this.autoConfirm = autoConfirm;
    }

    /**
     * Set interceptor for message post
     * 
     * @param interceptor to set
     */
    public void setInterceptor(final Interceptor interceptor) {
        // Passing null turns the hook off; sendMessage checks for null before calling it.
        this.interceptor = interceptor;
    }
}
