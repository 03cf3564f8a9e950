/*
 * Collects connection settings and creates at most one PostMsg per builder instance. getInstance
 * returns one shared builder, while customNewInstance makes an independent builder with its own
 * PostMsg. setMaxPhoneSize writes straight to MTSupport rather than to a field.
 */
package com.ixrenix.mos;

import com.ixrenix.mos.common.MTSupport;

public class PostMsgBuilder {
	
	//短连接
	boolean shortConnMode = false;
	//默认20秒
	int soTimeout = 20 * 1000;
	//同时mt连接的数量，默认同时支持两个连接
	int mtMaxConn = 2;
	//同时mo连接的数量，默认同时支持两个连接
	int moMaxConn = 2;
	
	/**
	 * Upper bound for setMaxPhoneSize: 100000 passes and 100001 throws; zero or negative values
	 * are not checked here.
	 */
	final int phoneSizeMaxLimit = 100000;
	
	//只支持一个实例
	private volatile PostMsg postMsg;
	
	//默认构造方法不允许外部new
	private PostMsgBuilder(){
	}
	
    //单例
    private static final PostMsgBuilder INSTANCE = new PostMsgBuilder();

    public static PostMsgBuilder getInstance() {
        return INSTANCE;
    }
    
    @Deprecated
    public static PostMsgBuilder customNewInstance() {
        return new PostMsgBuilder();
    }
    
    /* ** ** **
     * 开始属性设置
     ** ** **/

    public PostMsgBuilder setShortConnMode(boolean shortConnMode){
    	this.shortConnMode = shortConnMode;
    	return this;
    }
    
    public PostMsgBuilder setSoTimeout(int soTimeout){
    	this.soTimeout = soTimeout;
    	return this;
    }
    
    public PostMsgBuilder setMaxConnForMT(int mtMaxConn){
    	this.mtMaxConn = mtMaxConn;
    	return this;
    }
    
    public PostMsgBuilder setMaxConnForMO(int moMaxConn){
    	this.moMaxConn = moMaxConn;
    	return this;
    }
    
    public PostMsgBuilder setMaxPhoneSize(int maxPhoneSize){
    	if(maxPhoneSize > phoneSizeMaxLimit){    	
    		throw new IllegalArgumentException("max phone size must be less than(or equal) " + phoneSizeMaxLimit);
    	}
    	MTSupport.setMaxPhoneSize(maxPhoneSize);
    	return this;
    }
    
    /**
     * Later calls return the cached instance. The PostMsg constructor reads the fields for the
     * initial pools, and failover rebuilds read them again.
     */
    public synchronized PostMsg build(){
    	if(postMsg == null)
    		postMsg = new PostMsg(this);
		return postMsg;
    }
}
