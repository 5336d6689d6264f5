/*
 * Persists a resource cache and per-id mailboxes in one named record store, while account fields
 * are read and saved through the midlet instead. The store has fixed records read by id: record 3
 * is the mailbox directory, record 4 a table of ids and sizes, and resRecordId an index from
 * resource keys to record ids and lengths. Each mailbox and each mail list is a record of its own.
 * Most methods open the store, copy a record into the static buffer, edit it and write it back.
 * loadRecords must run first, and selectMailBox must run before any mail call that uses
 * mailBoxRid.
 */
package unnamed;

public class RmsStore {
	private Camera store;
	public RmsStore(String name,MainCanvas game) {
		super();
		this.storeName = name;
		this.game = game;
	}

	private Camera getStore(){
		return store;
	}
	/**
	 * Exceptions from opening are swallowed, and success is judged only by store being non-null.
	 */
	private boolean openStore() {
		try{
			store = Camera.open(storeName,false);
		}catch(Exception ex){
			
		}
		return store!=null;
	}
	
	/**
	 * 当前消息盒子ID
	 */
	private int mailBoxId;
	/**
	 * 消息盒子对应的rms ID
	 */
	private int mailBoxRid;
	/**
	 * 记录表条目数
	 */
	private int recordCount;
	String userName = "";
	String userPassword = "";
	String userNick = "";
	byte level;
	byte serverId=2;

	private String storeName;
	/**
	 * Holds at most 100 entries. A record 4 listing more than that throws inside loadRecords,
	 * whose catch swallows the error.
	 */
	private short recordIds[] = new short[100];
	private int recordSizes[] = new int[100];
	private SpriteGroup groups[] = new SpriteGroup[10];
	private int groupCount = 0;

	/**
	 * Shared by all instances and methods, so every record read or written through it must fit in
	 * 5120 bytes.
	 */
	public static byte buffer [] = new byte[5*1024]; 
	/**
	 * createStore replaces this with the id it gets for the index record; an existing store keeps
	 * this default.
	 */
	int resRecordId = 5;
	private MainCanvas game;

	/**
	 * These three arrays run in parallel and are filled by loadResources and grown together by
	 * addResource; index i of each describes the same resource.
	 */
	String[] resKeys;
	short[] resRids;
	int[] resLengths;
	

	/**
	 * Returns true only when the store already existed. Otherwise a new store is created and false
	 * is returned, though user info and the resource index are still loaded.
	 */
	public boolean loadRecords() {
		boolean value = false;
		try{
			if (openStore()==true) {
				// Record 4 holds a short count followed by one 6-byte entry each: a short id and
				// an int size.
				int len = getStore().getRecord(4,buffer,0);
				Tools.logDebug("<RmsOperate>load:");
				Tools.dumpBytes(buffer,len);
				recordCount = Tools.readShort(buffer,0);
				int index =2 ;
				for(int i=0;i<recordCount;i++){
					recordIds[i] = Tools.readShort(buffer, index);
					index+=2;
					recordSizes[i] = Tools.readInt(buffer,index);
					index+=4;
				}
				value = true;
			}else {
				createStore(); 
			}
			loadUserInfo();
			
		 loadResources();
			closeStore();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return value;
	}

	/**
	 * Adds five records in a fixed order. Later code reads records 3 and 4 by fixed id and the
	 * fifth through the returned id, so this order must stay.
	 */
	public boolean createStore() throws NetworkException {
		boolean value = false;
		try{
			store = Camera.open(storeName,true);
		}catch(Exception ex){
			
		}
		if( store!=null) {
			value = true;	
			buffer[0] = 0;
			buffer[1] = 0;
			buffer[2] = 0;
			buffer[3] = 0;
			buffer[4] = 0;
			buffer[5] = 0;
			
			buffer[6] = 0;
			buffer[7] = 0;
			buffer[8] = 0;
			buffer[9] = 0;
			buffer[10] = 0;
			
			store.addRecord(buffer, 0, 4);
			store.addRecord(buffer, 0, 2);
			// The third record is 6 bytes: the int marker 235 (0xeb) that loadMailBox checks, then
			// a zero mailbox count.
			Tools.writeInt(buffer, 0, 235);
			store.addRecord(buffer, 0, 2+4);
			
			// Only the first two bytes are cleared, which the next two records read as a count of
			// 0.
			buffer[0] = 0;
			buffer[1] = 0;
			store.addRecord(buffer, 0, 2+2);
			
			buffer[0] = 0;
			buffer[1] = 0;
			this.resRecordId = store.addRecord(buffer, 0, 2);
		}
		return value;
	}

	public void closeStore() {
		if (store != null) {
			try{
				store.close();
			}catch(Exception ex){
				
			}
		}
	}
	/**
	 * userNick is filled from getSavedServer and level from getSavedSoundOn. pushUserInfo writes
	 * the same fields back through saveUser.
	 */
	public void loadUserInfo() {
		userName = game.midlet.getSavedUser();
		userPassword = game.midlet.getSavedPass();
		userNick = game.midlet.getSavedServer();
		level = game.midlet.getSavedSoundOn();
		serverId = game.midlet.getAccountType();
		Tools.logDebug("main load loadUserNew, name = " + userName );
		
	}

	private synchronized void pushUserInfo() {
			game.midlet.saveUser(userName,userPassword,userNick,level,serverId);
	}
	
	public void setUserInfo(String name, String pw , String nickName ,int level,byte serverId) {
		this.userName = name ;
		this.userPassword = pw;
		Tools.logDebug("rms saveUser-----m_name = "+userName);
		this.userNick = nickName ;
		this.level = (byte)level;
		this.serverId = serverId;
		pushUserInfo();
	}

	public synchronized void saveResource(String key, byte [] data ,int offset,int len)
	{
			try{
				openStore();
				
				synchronized(buffer){
					Tools.logDebug("rms save res , key = " + key +  ", len = " +len );
					// An existing key has its record overwritten in place and the index rewritten.
					// A new key gets a new record and an index entry through addResource.
					if(hasResource(key)){
						int num = getStore().getNumRecords();
						int index =0;
						index = indexOfKey(key);
							short rid = resRids[index];
							Tools.logDebug("rms save res , already has key " + key + ", rid = " +rid+ ", total : " + num );
							getStore().setRecord(rid, data, offset, len);
							// The length is stored in an int slot.
							resLengths[index] = len;
							saveResources();
							return;
					}else{
						int rid = getStore().addRecord(data, offset, len);
						addResource(key, rid,len);
					}
				}
				closeStore();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        } 
	
	}

	/** The bytes that saveResource stored under the key, or null. */
	public synchronized byte[] loadResource(String key) {
		int index = resKeys == null ? -1 : indexOfKey(key);
		if (index == -1) {
			return null;
		}
		byte[] data = new byte[resLengths[index]];
		try {
			openStore();
			getStore().getRecord(resRids[index], data, 0);
			closeStore();
		} catch (Exception e) {
			return null;
		}
		return data;
	}

	/**
	 * mailBoxId is updated even when loading fails, since errors are swallowed.
	 */
	public void selectMailBox(int mbId) {
		try{
			openStore();
			loadMailBox(mbId);
			closeStore();
		}catch(Exception ex){
			
		}
		mailBoxId = mbId;

	}
	/**
	 * Record 3 holds an int marker 0xeb at offset 0 and a short count at 4, then from offset 6 the
	 * count of pairs, each an int mailbox id and an int record id.
	 */
	private void loadMailBox(int cid) {
		
		try{
			int start = 2;
			
			//加载邮箱列表
			int len = getStore().getRecord(3,buffer,0);
			// Without the marker, a 2-byte empty mailbox record is added, cid and its id are
			// written at offsets 6 and 10 of the buffer, and 14 bytes are stored as record 3.
			if(Tools.readInt(buffer , 0)!= 0xeb){
				//datePool没有建立
				byte [] data = new byte[20];
				
				Tools.writeInt(data, 0, 0xeb);
				byte [] empty = {0,0};

				int rid = getStore().addRecord(empty, 0, 2);
				mailBoxRid = rid;
				Tools.writeShort(data, 4, 1);
				Tools.writeInt(buffer, 6, cid);
				Tools.writeInt(buffer, 10, rid);
				getStore().setRecord(3,buffer,0,14);
				return;
			}else{
				
				//有ed rms 表，需要查找可用接口，
				short num = Tools.readShort(buffer,0+4);
				Tools.logDebug("rms load1   num = " + num);
				int id = 0;
				int rid = -1;
				start += 4;
				// On a match rid keeps the found id; otherwise it resets to -1. So rid <= 0 after
				// the loop means no match, including when num is 0.
				for(int i=0;i<num;i++){
					id = Tools.readInt(buffer,start);
					start+=4;
					rid = Tools.readInt(buffer,start);
					start+=4;
					Tools.logDebug("rms loadMailBox , id:" + id + ", rid:" + rid + ", wanted_cid = " + cid );
					if(id == cid){
						Tools.logDebug("<RmsOperate>loadMailBox: find mailbox " + cid + " " + rid  );
						break;
					}
					// 不是要找的邮箱
					rid = -1;
				}
				
				//没有找到，修改 rms RID 为3 。并添加id
				if(rid <=0 ){
					byte [] data= {0,0};

					rid = getStore().addRecord(data , 0 , 2);
					mailBoxRid = rid;
					num ++;
					Tools.logDebug("rms load2   num = " + num);
					Tools.writeShort(buffer, 0+4,num);
					Tools.writeInt(buffer, len,cid);
					start = len+4;
					Tools.writeInt(buffer, start,rid);
					getStore().setRecord(3,buffer,0,start+4);
				}else{
					Tools.logDebug("rms loadmailbox find : " + rid);
					mailBoxRid = rid;
					
					//加载信件
					getStore().getRecord(mailBoxRid,buffer,0);

					num = Tools.readShort(buffer, 0);
					Tools.logDebug("rms load box mail num = " + num);
					start = 2;
					for(int i=0;i<num;i++){
						id = Tools.readInt(buffer,start);
						start+=4;
						int length = Tools.readShort(buffer,start);
						start+=2;
						String body = Tools.readString(buffer, start, length);
						start+=length;
						boolean isHonour = buffer[start++] == 1;
						boolean unread  = buffer[start++] == 1;
						short honourId = Tools.readShort(buffer,start);
						start+=2;
						int sendId = Tools.readInt(buffer,start);
						start+=4;

						game.sendRequest(id,body, isHonour,honourId, unread, sendId);
					}
				}
			}
		}catch(Exception ex){
			Tools.logDebug(ex.toString());
		}
	}
	/**
	 * Reads the mail list whose record id is owner.total: a short count, then for each mail a
	 * short length, the text and six one-byte fields, all passed to addEntry.
	 */
	public void loadMails(SpriteGroup owner) {
		try{
			openStore();
			getStore().getRecord(owner.total,buffer,0);
			short num = Tools.readShort(buffer, 0);
			int start=2;
			byte b ;
			for(int i=0;i<num;i++){
					int length = Tools.readShort(buffer,start);
					start+=2;
					String body = Tools.readString(buffer, start, length);
					start+=length;
					
					byte status =buffer[start++];
					byte nickNum =buffer[start++];
					b = buffer[start++];
					byte badge = buffer[start++];
					boolean isRead = buffer[start++]==1;
					boolean isHonour = buffer[start++]==1;
					owner.addEntry(body, status, nickNum, b, badge, isRead, isHonour);
			}
			closeStore();
		}catch(Exception ex){
			Tools.logDebug(ex.toString());
		}
		
	}

	public boolean hasUserName() {
		return userName != null && userName.length() != 0;
	}
	/**
	 * Linear search; resKeys must already be filled, as loadRecords does.
	 */
	int indexOfKey(String key) {
		for(int i = 0;i<resKeys.length;i++){
			if(key.equals(resKeys[i])){
				return i;
			}
		}
		return -1;
	}
	boolean hasResource(String key) {
		return indexOfKey(key)!=-1;
	}
	/**
	 * Grows the three arrays by one through copies, appends the entry and persists the whole index
	 * at once.
	 */
	boolean addResource(String key, int rid,int len) throws NetworkException {
		openStore();
		int num = resKeys.length;
		
		if (num != resRids.length) {
			Tools.logDebug("rms res error!!");
		}
		Tools.logDebug("rms add res key : " + key + ", rid " + rid);
		
		String[]keys = new String[num+1];
		short [] rids = new short[num+1];
		int[] lens = new int[num+1];
		
		System.arraycopy(resKeys, 0, keys, 0, num);
		System.arraycopy(resRids, 0, rids, 0, num);
		System.arraycopy(resLengths, 0, lens, 0, num);
		
		keys[num] = key;
		rids[num] = (short)rid;
		lens[num] = len;
		
		resKeys=keys;
		resRids = rids;
		resLengths = lens;
		saveResources();
		
		closeStore();
		return true;
	}

	/**
	 * The index record holds a short count, then for each key a short byte length, the key bytes,
	 * a short record id and an int data length. The caller must already have the store open.
	 */
	private void loadResources()  throws NetworkException{
		byte dataBytes[] = new byte[8120];
	
		getStore().getRecord(resRecordId,dataBytes,0);
		int num = Tools.readShort(dataBytes, 0);
		int start = 2;
		Tools.logDebug("rms init res , num:"+num);
		resKeys = new String[num];
		resRids = new short[num];
		resLengths = new int[num];
		for(int i=0;i<num;i++)
		{
			int l = Tools.readShort(dataBytes,start);
			start+=2;
			String key = Tools.readString(dataBytes,start,l);
			start+=l;
			short rid= (short)(Tools.readShort(dataBytes,start));
			start+=2;
			int len = Tools.readInt(dataBytes,start);
			start+=4;
			resKeys[i] = key;
			resRids[i] = rid;
			resLengths[i] = len;
			Tools.logDebug("rms init res , rid:"+(int)resRids[i]+", key:"+resKeys[i]+", length ; "+len);
		}	
	
	}
	private void saveResources()throws NetworkException {
		//resources
		byte dataBytes[] = new byte[8*1024+4];
		getStore().getRecord(resRecordId,dataBytes,0);
		int num = resKeys.length;

		Tools.writeShort(dataBytes, 0, num);
		
		int start = 0+2;
		for(int i=0;i<num;i++){
			//key
			int len = resKeys[i].length()*2;
			Tools.writeShort(dataBytes, start, len);
			start+=2;
			Tools.writeStringRaw(dataBytes, start, resKeys[i]);

			start+=len;
			
			//rid;
			Tools.writeShort(dataBytes,  start,resRids[i]);
			start+=2;
			
			Tools.writeInt(dataBytes, start, resLengths[i]);
			start+=4;
			
		}	
		getStore().setRecord(resRecordId,dataBytes,0,start);
	}
	/**
	 * 保存新信件记录并添加到当前邮箱，返回记录ID
	 */
	public int createMailBox(int id,String _name, String _member, int pub_msg,int next_friend,int next_guild,int next_badge,boolean is_pub, boolean is_add) {
		int rid = 0;
		try{
			openStore();
			
			// The new mail list starts with count 1, then the text's length and bytes, then six
			// one-byte fields.
			Tools.writeShort(buffer, 0,1);
			int len = _member.length()*2;
			Tools.writeShort(buffer, 0+2, len);
			Tools.writeStringRaw(buffer,  0+4,_member );
			len += 4;
			buffer[len+0] = (byte)pub_msg;
			buffer[len+1] = (byte)next_friend;
			buffer[len+2] = (byte)next_guild;
			buffer[len+3] = (byte)next_badge;
			buffer[len+4] = (byte)(is_pub?1:0);
			if(is_add){
				buffer[len+5] = 1;
			}else{
				buffer[len+5] = 0;
			}
			len += 6;
			rid = getStore().addRecord(buffer,0,len);
			
			//加载邮箱列表
			int num = getStore().getRecord(mailBoxRid,buffer,0);
			short recordNum = Tools.readShort(buffer, 0);
			recordNum++;
			Tools.writeShort(buffer,0,recordNum);
			
			//添加id
			Tools.writeInt(buffer,num,id);
			num+=4;

			len = _name.length()*2;
			Tools.writeShort(buffer, num,len);
			num+=2;
			Tools.writeStringRaw(buffer,num,_name);
			num+=len;
			buffer[num++] = (byte)(is_pub?1:0);
			buffer[num++] = (byte)0;
			//生成数据记录ID;
			Tools.writeShort(buffer, num, 1);
			num+=2;
			Tools.writeInt(buffer, num, rid);
			num+=4;
			getStore().setRecord(mailBoxRid,buffer, 0,num);
			closeStore();
		}catch(Exception ex){
		}
		// Stays 0 only if the mail record was never added.
		return rid;
	}
	public void clearMailBoxes() {
		try{
			openStore();
			
			//清除信件表
			//加载列表
			getStore().getRecord(mailBoxRid,buffer,0);
			//删除所有的信件表
			short num = Tools.readShort(buffer, 0);
			int pos =2;
			// Skips the id, length, name, both flags and the honour short to reach each entry's
			// mail record id, which is then deleted.
			for(int i=0;i<num;i++){
				pos+=4;
				int l = Tools.readShort(buffer, pos);
				pos+=2+l+1+3;
				//删除信件
				int rid = Tools.readInt(buffer, pos);
				pos+=4;
				getStore().deleteRecord(rid);
			}
			
			//清楚邮箱记录
			buffer[0] = 0;
			buffer[1] = 0;
			getStore().setRecord(mailBoxRid,buffer, 0,2);
			
			closeStore();
		}catch(Exception ex){
			
		}
	
	}
	public void appendMail(int rid, String msg, int type, int next_friend, int next_guild, int next_badge,boolean is_pub, boolean is) {
		try{
			openStore();
			int len = getStore().getRecord(rid, buffer, 0);
			int num = Tools.readShort(buffer, 0);
			num++;
			Tools.writeShort(buffer, 0, num);
			int pos = len;
			int l = msg.length()*2;
			Tools.writeShort(buffer, pos, l);
			pos+=2;
			Tools.writeStringRaw(buffer ,pos,msg);
			pos+=l;
			buffer[pos++] = (byte)type;
			buffer[pos++] = (byte)next_friend;
			buffer[pos++] = (byte)next_guild;
			buffer[pos++] = (byte)next_badge;
			buffer[pos++] = (byte)(is_pub?1:0);
			buffer[pos++] = (byte)(is?1:0);
			getStore().setRecord(rid, buffer, 0, pos);
			closeStore();
		}catch(Exception ex){
			
		}
	}
	public void deleteMail(int id,int rid) {
		try{
			//遍历定位
			openStore();
			int len = getStore().getRecord(mailBoxRid,buffer, 0);
			Tools.dumpBytes(buffer, len);
			int num = Tools.readShort(buffer, 0);
			int start = 2;
			for(int i=0;i<num;i++){
				int _id = Tools.readInt(buffer, start);
				start+=4;
				int l = Tools.readShort(buffer, start);
				// start now points past the whole entry (l+14 bytes), and ll is the entry's first
				// byte.
				start+=2+8+l;
				if(_id == id){
					// finded , delete here
					int ll = start-4-2-l-8;
					// Later entries slide down over the match and the record shrinks by its size;
					// with l = 4, that is 18 bytes.
					System.arraycopy(buffer, start, buffer, ll, len-start);
					Tools.writeShort(buffer, 0, num-1);
					getStore().setRecord(mailBoxRid, buffer, 0 , len-14 - l);
					break;
				}
			}
			//delete record rid;
			getStore().deleteRecord(rid);
			closeStore();
		}catch(Exception ex){
			
		}
		
	}
	
	
	/**
	 * Stops on the matching id, then clears the unread mark after the first flag and writes the
	 * honour short. The record is rewritten at its original length.
	 */
	public void updateMail(int id, boolean unread, int honour){
		try
		{
			openStore();
			int mailBuffLen = getStore().getRecord(mailBoxRid,buffer,0);
			int num = Tools.readShort(buffer, 0);
			int offset =2;
			// A non-matching entry is skipped by its id, length and name, the first flag, then 7
			// more bytes.
			for(int i=0;i<num;i++){
				int _id = Tools.readInt(buffer, offset);
				offset+=4;
				int l = Tools.readShort(buffer, offset);
				offset+=2;
				Tools.readString(buffer, offset, l);
				offset+=l;
				offset++;
				if(_id == id){
					break;
				}
				offset+= 7;
			}
			buffer[offset] = 0;
			offset++;
			Tools.writeShort(buffer, offset, honour);
			getStore().setRecord(mailBoxRid, buffer, 0,mailBuffLen);
			closeStore();
		}catch(Exception ex)
		{	
		}
	}
}
