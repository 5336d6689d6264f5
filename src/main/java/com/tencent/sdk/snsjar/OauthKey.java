/*
 * Mutable holder of OAuth consumer and token credentials plus per-request parameters, with no
 * validation or logic beyond plain get and set. Every field starts as null until it is set.
 * Sdk2OpenSns copies appId, the consumer and token pairs, platformId, game type, ext params and
 * channel ids into request intents. After a successful login reply it writes token, token secret,
 * oid, open_id, open key, proxy list and download URL back into the same object. Sdk2OpenSns holds
 * one instance statically, so those writes are visible to every holder of the reference.
 */
package com.tencent.sdk.snsjar;

public class OauthKey {
	/**
	 * Consumer pair and token pair: requestPayProxy rejects the request if any of these or appId
	 * is null or blank, while requestLogin checks appId alone.
	 */
	private String consumerKey=null;
	private String consumerScrect=null;
	private String tokenKey=null;
	private String tokenSecrect=null;
	private String verify=null;
	private String callbackUrl=null;
	private String oidKey=null;
	private String open_id=null;
	private String termialType=null;
	private String appId=null;
	private String platformId=null;
	
	/**
	 * These have no initializers but still default to null like the fields above; gameType is sent
	 * under the short key gt.
	 */
	private String channelId;
	private String chId;
	private String extParam;
	private String extParam2;
	private String gameType;
	private String proxy_ip;
	private String openKey;
	private String loggerVer;
	private String downLoggerUrl;
	private String callbackAction=null;
	
	public String getChannelId() {
		return channelId;
	}
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	public String getChId() {
		return chId;
	}
	public void setChId(String chId) {
		this.chId = chId;
	}
	public String getExtParam() {
		return extParam;
	}
	public void setExtParam(String extParam) {
		this.extParam = extParam;
	}
	public String getExtParam2() {
		return extParam2;
	}
	public void setExtParam2(String extParam2) {
		this.extParam2 = extParam2;
	}
	public String getGameType() {
		return gameType;
	}
	public void setGameType(String gameType) {
		this.gameType = gameType;
	}
	public String getProxy_ip() {
		return proxy_ip;
	}
	/**
	 * Stores the reply's proxy_ip value as one unparsed string.
	 */
	public void setProxy_ip(String proxy_ip) {
		this.proxy_ip = proxy_ip;
	}
	public String getOpenKey() {
		return openKey;
	}
	public void setOpenKey(String openKey) {
		this.openKey = openKey;
	}
	public String getLoggerVer() {
		return loggerVer;
	}
	public void setLoggerVer(String loggerVer) {
		this.loggerVer = loggerVer;
	}
	public String getDownLoggerUrl() {
		return downLoggerUrl;
	}
	public void setDownLoggerUrl(String downLoggerUrl) {
		this.downLoggerUrl = downLoggerUrl;
	}
	public String getCallbackAction() {
		return callbackAction;
	}
	public void setCallbackAction(String callbackAction) {
		this.callbackAction = callbackAction;
	}
	
	public String getConsumerKey() {
		return consumerKey;
	}
	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}
	public String getConsumerScrect() {
		return consumerScrect;
	}
	public void setConsumerScrect(String consumerScrect) {
		this.consumerScrect = consumerScrect;
	}
	public String getTokenKey() {
		return tokenKey;
	}
	/**
	 * Overwritten by setTokenAndTokenSecret and by each SUCC_GET_TOKEN_SECRET reply, where an
	 * absent extra stores null.
	 */
	public void setTokenKey(String tokenKey) {
		this.tokenKey = tokenKey;
	}
	public String getTokenSecrect() {
		return tokenSecrect;
	}
	public void setTokenSecrect(String tokenSecrect) {
		this.tokenSecrect = tokenSecrect;
	}
	public String getVerify() {
		return verify;
	}
	public void setVerify(String verify) {
		this.verify = verify;
	}
	public String getCallbackUrl() {
		return callbackUrl;
	}
	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}
	public String getTermialType() {
		return termialType;
	}
	public void setTermialType(String termialType) {
		this.termialType = termialType;
	}
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getPlatformId() {
		return platformId;
	}
	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}
	
	public String getOidKey() {
		return oidKey;
	}
	public void setOidKey(String oidKey) {
		this.oidKey = oidKey;
	}
	
	public String getOpen_id() {
		return open_id;
	}
	public void setOpen_id(String open_id) {
		this.open_id = open_id;
	}
}
