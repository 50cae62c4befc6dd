/*
 * Rebuilds per-operation summaries from .NET agent flow-trace entries and reports them per log
 * file. handle reads the event keyword passed in as the timestamp, slices a four-character op id
 * and fields from fixed offsets in the entry, and records them on one OpDiscovery per op id in
 * discoveries. When entries from a different file arrive, the collected map is stored in result
 * under the previous file name. Each OpDiscovery holds a linked chain of MetaDatas, one per
 * invocation, and a new node is started once the current one is marked over by a completion event.
 * outputResult writes every discovery to the scanner's result file, prints a few per file to the
 * console, then releases all state.
 */
package oracle.apmaas.agent.agtutil.cli.scanlog.dotnet;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import oracle.apmaas.agent.agtutil.cli.scanlog.ILogFlowHandler;

public class NetLogTraceFlowHandler implements ILogFlowHandler {

	/**
	 * Cap on how many discoveries per file are echoed to the console, while the result file gets
	 * all of them; the one-argument constructor sets it to 2.
	 */
	private int MaxOutputNumPerFile = 1;
	private PrintStream _out = System.out;
	/**
	 * Discoveries of the file currently being read, keyed by the four-character op id.
	 */
	private HashMap<String, OpDiscovery> discoveries = new HashMap<String, OpDiscovery>();
	private HashMap<String, HashMap<String, OpDiscovery>> result = new HashMap<String, HashMap<String, OpDiscovery>>();//key is file name, such as AgentFlowTrace21.log, value is the trace flow in the file
	/**
	 * Name of the file the pending discoveries belong to, used as their key in result; only Start
	 * events assign it.
	 */
	private String fileName = null;

	public void setResult(HashMap<String, HashMap<String, OpDiscovery>> result){
		this.result = result;
	}

	public HashMap<String, HashMap<String, OpDiscovery>> getResult(){
		return this.result;
	}

	public void setMaxOutputNumPerFile(int num){
		this.MaxOutputNumPerFile = num;
	}

	public int getMaxOutputNumPerFile(){
		return this.MaxOutputNumPerFile;
	}

	public void setFileName(String fileName){
		this.fileName = fileName;
	}

	public String getFileName(){
		return this.fileName;
	}
	public NetLogTraceFlowHandler(PrintStream out) {
		_out = out;
		this.MaxOutputNumPerFile =2;
	}

	public NetLogTraceFlowHandler(PrintStream out,int num) {
		_out = out;
		this.MaxOutputNumPerFile =num;
	}

	/**
	 * Returns the same OpDiscovery for a repeated op id within the current file, creating and
	 * registering one on first sight.
	 */
	public OpDiscovery findOrBuildDiscovery(String opid){
	   OpDiscovery dis= discoveries.get(opid);
	   if(dis==null){
		   dis= new OpDiscovery();
		   dis.setOpId(opid);
		   discoveries.put(opid, dis);
	   }
	   return dis;
	}

	/**
	 * Unlinks every MetaDatas chain in both stored and pending discoveries and empties those maps;
	 * result keeps its file keys, now mapped to empty maps.
	 */
	public void release(){

		//release every OpDiscovery data
		for (Map.Entry<String, HashMap<String, OpDiscovery>> e : result.entrySet()){

			HashMap<String, OpDiscovery> dis=e.getValue();
			for(Map.Entry<String, OpDiscovery> e1 : dis.entrySet()){
				e1.getValue().release();
			}
			dis.clear();
		}

		for(Map.Entry<String, OpDiscovery> e : discoveries.entrySet()){
			e.getValue().release();
		}
		discoveries.clear();

		this.fileName =null;
	}

	@Override
	public String handle(String fileName, String timestamp, String entry) {

		int index;
		String opid = null;

		// A file change is detected by name, ignoring case; the finished file's discoveries move
		// into result and a fresh map starts. If nothing was collected yet, the old name stays
		// until the next Start event sets it.
		if(this.fileName!=null && !this.fileName.equalsIgnoreCase(fileName)){
			if(!discoveries.isEmpty()){
				this.result.put(this.fileName, discoveries);
				this.fileName = fileName;
				discoveries = new HashMap<String, OpDiscovery>();
			}
		}

		// Skipped invocations, like InStartFoundReq events further down, record nothing and return
		// null.
		if(entry.contains("invocation skipped")){
			return opid;
		}else{
			// find opid start index
			index = entry.indexOf("OpId");
		}

		// The timestamp argument holds the event keyword from the flow-trace prefix. For
		// OpDiscovery, the op id lies in the seven characters before the first parenthesis and the
		// content lies between the keyword and that op id: with ( at index 40, the id comes from
		// indices 33 to 39 and the content ends at 33.
		if (timestamp.equalsIgnoreCase("OpDiscovery")) {

			int indexLeft = entry.indexOf("(");
			int startOfOpid=indexLeft - 7;
			opid = entry.substring(startOfOpid, indexLeft).trim();

			int indexOfts = entry.indexOf(timestamp);
			String content = entry.substring(indexOfts + timestamp.length(), startOfOpid).trim();

			OpDiscovery dis = findOrBuildDiscovery(opid);
			dis.setContent(content);

		} else if (timestamp.contains("End")) {

			// strictly check the opid location
			opid = entry.substring(index + 5, index + 9);
			// The op id is the four characters starting five past OpId, skipping the label and one
			// separator, so OpId:00a3 gives 00a3.
			OpDiscovery dis = findOrBuildDiscovery(opid);
			// InEnd and OutEnd only record the fault flag: the text after Fault and a
			// one-character separator, compared with true.
			if (timestamp.equalsIgnoreCase("InEnd") || timestamp.equalsIgnoreCase("OutEnd")) {
				int indexOfFlt = entry.indexOf("Fault");
				dis.insert("isFault",entry.substring(indexOfFlt + 6).trim().equalsIgnoreCase("true"));

			}else if (timestamp.equalsIgnoreCase("InEndDone") ||timestamp.equalsIgnoreCase("InEndReqDone")||timestamp.equalsIgnoreCase("OutEndRemote")) {

				// Completion events cut SelfTime up to Tier, Tier up to the next space, and Root
				// to the end, so the entry must list them in that order. Setting isOver closes the
				// current MetaDatas, so the next Start for this op id begins a new node, and count
				// tallies completed invocations.
				int indexOfST = entry.indexOf("SelfTime");
				int indexTier = entry.indexOf("Tier");
				int indexRoot = entry.indexOf("Root");
				int indexOfSpace=entry.indexOf(" ", indexTier);
				dis.insert("SelfTime", entry.substring(indexOfST + 9, indexTier).trim());
				dis.insert("Tier",entry.substring(indexTier + 5,  indexOfSpace).trim());
				dis.insert("isRoot",entry.substring(indexRoot + 5).trim().equalsIgnoreCase("true"));
				dis.insert("isOver", true);
				dis.increaseCount();
			}

		} else if (timestamp.contains("Start")) {

			if(timestamp.equalsIgnoreCase("InStartFoundReq")){
				return opid;
			}

			opid = entry.substring(index + 5, index + 9);
			OpDiscovery dis = findOrBuildDiscovery(opid);

			if (timestamp.equalsIgnoreCase("InStart")) {

				// AgId is read to the end of the entry and PC between PC and AgId, so PC must come
				// first. Inserting PC then overwrites AgId with the text after PC's first dot,
				// unless PC is the text null, and derives the caller id.
				int indexOfAgId = entry.indexOf("AgId");
				dis.insert("AgId",entry.substring(indexOfAgId + 5).trim());
				int indexOfPc = entry.indexOf("PC");
				dis.insert("PC", entry.substring(indexOfPc + 3,indexOfAgId).trim());

			} else if (timestamp.equalsIgnoreCase("OutStart")) {
				// Outbound starts carry only PC, read to the end of the entry.
				int indexOfPc = entry.indexOf("PC");
				dis.insert("PC", entry.substring(indexOfPc + 3).trim());

			} else if (timestamp.equalsIgnoreCase("InStartNewReq")) {
				// The flag follows the four-character op id, e.g. "OpId:00a3 true" gives true.
				dis.insert("isAsync",entry.substring(index + 9).trim().equalsIgnoreCase("true"));

			}

			// PsId is the flow-trace prefix before the keyword, e.g. 123.ab from 123.ab InStart,
			// which is why isEntryStart keeps the whole line for these files.
			dis.insert("PsId",entry.substring(0, entry.indexOf(timestamp)).trim());
			// Only Start events bind the pending discoveries to a file name.
			this.fileName =fileName;
		}else if(timestamp.equalsIgnoreCase("Mapping")){

			// mapping entries carry "opId:XXXX" followed later by "aliasId: <alias>"
			index = entry.indexOf("opId");
			// Mapping entries spell the label opId, so the index is looked up again before taking
			// the same four-character slice; the alias is stored on the OpDiscovery itself, not on
			// a MetaDatas node.
			opid = entry.substring(index + 5, index + 9);
			OpDiscovery dis = findOrBuildDiscovery(opid);
			int indexOfAlias = entry.indexOf("aliasId:");
			String AliasID =entry.substring(indexOfAlias + "aliasId:".length()).trim();
			dis.insert("aliasId", AliasID);
		}
		return opid;
	}

	@Override
	public String outputResult() {
		// Needs NetLogScanner to have built the shared instance and opened the result file before
		// this runs.
		NetLogScanner.getInstance().appendToFile(".NET agent discoveries summarization:");
		_out.println();
		_out.println(".NET agent discoveries summarization:");

		// Stores the last file's discoveries, which no later file change moved into result.
		if (this.fileName != null && !discoveries.isEmpty()) {
			this.result.put(this.fileName, discoveries);
		}

		int index;
		for(Map.Entry<String, HashMap<String, OpDiscovery>> e : result.entrySet()){

			HashMap<String, OpDiscovery> dis=e.getValue();
			String keyName =e.getKey();

			NetLogScanner.getInstance().appendToFile("\n");
			NetLogScanner.getInstance().appendToFile(keyName+"\n");
			NetLogScanner.getInstance().appendToFile(dis.size() + " OpDiscoveries  summarization:");
			NetLogScanner.getInstance().appendToFile("\n");
	  		_out.println(".NET agent discoveries in the "+ keyName);
			index=0;
			for(Map.Entry<String, OpDiscovery> e1 : dis.entrySet()){
				//record opDiscovery items
				NetLogScanner.getInstance().appendToFile(e1.getValue().toString());
				NetLogScanner.getInstance().appendToFile("\n");
				NetLogScanner.getInstance().appendToFile("\n");
				// Every discovery goes to the file, but only the first MaxOutputNumPerFile in map
				// iteration order are printed: with the default of 2, a file holding five
				// discoveries prints two.
				if(index++ < this.MaxOutputNumPerFile){
					_out.print(e1.getValue().toConsole());
					_out.println();
				}
			}
		}
		// Clears the collected discoveries so a later scan starts without them.
		release();
		return null;
	}

	/**
	 * One node per invocation of an operation, linked through next; the first node belongs to the
	 * OpDiscovery itself.
	 */
	public class MetaDatas{

		/**
		 * Walks the chain and detaches each node from its successor, so the nodes no longer
		 * reference each other.
		 */
		public void release(){
			//release every sub metadatas
			MetaDatas cur= this;
			MetaDatas Next= this.next;
			while(Next!=null){
				cur.setNext(null);
				cur=Next;
				Next =Next.getNext();
			};

			cur=null;
		}

		@Override
		public String toString() {
			return "AgId: " + this.AgId + "; PsId: " + this.PsId + "; selfTime: " + this.selfTime
					+ "; ROOT: " + this.isRoot + "; callerID: " + this.callerID
					+ "; Fault: " +this.isFault+ "; Async: " +this.isAsync+ "; PC: " + this.PC
					+ " ";
		}

		/**
		 * Prints this node and every node after it, one per line.
		 */
		public void print(PrintStream out) {
			MetaDatas ptr = this.next;
			out.println(this.toString());
			while (ptr != null) {
				out.println(ptr.toString());
				ptr = ptr.getNext();
			}

		}

		/**
		 * Keys are matched ignoring case and unknown keys are ignored. Setting PC also derives
		 * AgId and, if still unset, callerID, so a PC value must be a non-null string.
		 */
		public void insert(String key,String value){
			if(key.equalsIgnoreCase("AgId")){
				AgId =value;
			}else if(key.equalsIgnoreCase("PsId")){
				PsId =value;
			}else if(key.equalsIgnoreCase("selfTime")){
				selfTime =value;
			}else if(key.equalsIgnoreCase("PC")){
				PC=value;
				this.setAgidFromPc();
				this.setCallerIDFrmPC();
			}else if(key.equalsIgnoreCase("callerID")){
				callerID =value;
			}
		}

		public void insert(String key, boolean value){

			if(key.equalsIgnoreCase("isFault")){
				isFault =value;
			}else if(key.equalsIgnoreCase("isOver")){
				isOver =value;
			}else if(key.equalsIgnoreCase("isAsync")){
				isAsync =value;
			}else if(key.equalsIgnoreCase("isRoot")){
    		   isRoot=value;
    	    }
		}

		private String AgId = null;
		private String PsId = null;
		private boolean isFault = false;
		private String selfTime = null;
		private String PC = null;
		private String callerID = null;
		private boolean isOver = false;
		private boolean isAsync=false;
	    private boolean isRoot;
		private MetaDatas next = null;

		public String getAgId() {
			return AgId;
		}

		public void setAgId(String agId) {
			AgId = agId;
		}

		public String getPsId() {
			return PsId;
		}

		public void setPsId(String psId) {
			PsId = psId;
		}

		public boolean isFault() {
			return isFault;
		}

		public void setFault(boolean isFault) {
			this.isFault = isFault;
		}

		public String getSelfTime() {
			return selfTime;
		}

		public void setSelfTime(String selfTime) {
			this.selfTime = selfTime;
		}

		public String getPC() {
			return PC;
		}

		public void setPC(String pC) {
			PC = pC;
		}

		public String getCallerID() {
			return callerID;
		}

		public void setCallerID(String callerID) {
			this.callerID = callerID;
		}

		public boolean getIsOver() {
			return isOver;
		}

		public void setIsOver(boolean isOver) {
			this.isOver = isOver;
		}

		public MetaDatas getNext() {
			return next;
		}

		public void setNext(MetaDatas next) {
			this.next = next;
		}

		/**
		 * Takes everything after PC's first dot as the agent id; with no dot, indexOf gives -1 and
		 * the whole PC is used. A PC of the text null leaves AgId unchanged.
		 */
		public void setAgidFromPc() {
			if(!PC.equalsIgnoreCase("null")){
				int index = PC.indexOf(".");
				AgId = PC.substring(index + 1).trim();
			}
		}

		public void setCallerIDFrmPC() {
			if (this.callerID == null) {
				this.callerID = findCaller();
			}
		}

		/**
		 * Takes the four characters that end five positions before PC's first dot as the caller's
		 * op id; a PC of the text null gives null, which marks a root operation.
		 */
		private String findCaller() {
			String _OpId = null;// if _OpId==null means this OpDiscovery is root
			if(!PC.equalsIgnoreCase("null")){
				int index = PC.indexOf(".");
				index-=5;//assume its opId is four length format such as 00a3
				if (index != -1) {
					return PC.substring(index-4, index);
				}
			}

			return _OpId;

		}

	}

	/**
	 * Summary of one op id in one file: header fields set directly, plus a MetaDatas chain holding
	 * per-invocation details.
	 */
	public class OpDiscovery {

		private String OpId = "null";
		private String content = "null";
		private String Tier = "null";
	    /**
	     * Completed invocations, raised by InEndDone, InEndReqDone and OutEndRemote events in
	     * handle.
	     */
	    private long count=0;
	    public String aliasId=null;//used for OpId mapping to spw name or agent name for App

		private MetaDatas datas;

		public void setMapping(String mapping){
			aliasId = mapping;
		}

		public String getMapping(){
			return aliasId;
		}
		public void increaseCount(){
			++count;
		}

		public void release(){
    	   this.datas.release();
    	   this.datas=null;
        }

    	public MetaDatas getDatas() {
			return datas;
		}

		public void setDatas(MetaDatas datas) {
			this.datas = datas;
		}

    	public String toConsole(){
    		return this.toString();
    	}

        /**
         * The header followed by one numbered line per MetaDatas node, starting at No.1 for the
         * OpDiscovery's own node.
         */
        @Override
		public String toString(){
    	   StringBuilder sb =new StringBuilder();
    	   sb.append(this.getHeader());

    	   MetaDatas ptr =this.datas;
    	   int index=1;
    	   while(ptr !=null){
    		   sb.append("No."+index+"   " + ptr.toString()+"\n");
    		   ptr =ptr.getNext();
    		   index++;
    	   }

    	   return sb.toString();
       }

       public String getHeader(){
    	   return "OpDiscovery-->  OpId :"+OpId +"; aliasId: "+aliasId +"; Tier: "+ Tier + "; Content:" + content+ "; Count: "+this.count +"\n";
       }

       //print full entry
		public void print(PrintStream out) {
			out.println(this.getHeader());
			out.println("Its Details Info:");
			datas.print(out);
		}

		/**
		 * Returns the first node of dis's chain not yet marked over, and appends a new node when
		 * all are over. It relies on the chain being non-empty, which the constructor ensures
		 * until release.
		 */
		public MetaDatas findOrBuildMetaDatas(OpDiscovery dis) {
			if (dis == null) {
				return null;
			}

			MetaDatas ptr = dis.getDatas();
			MetaDatas pre = ptr;

			while (ptr != null && ptr.getIsOver()) {// find first not over data
				pre = ptr;
				ptr = ptr.getNext();
			}

			if (ptr == null) {
				// find a new metadata
				ptr = new MetaDatas();
				pre.setNext(ptr);
			}

			return ptr;
		}


		/**
		 * Boolean flags go to the first open node and also to the first node, so the first node
		 * shows the latest flags; once it receives isOver, it counts as over for every later
		 * lookup.
		 */
		public void insert(String key, boolean value){
			if(this.datas != null)
			{
				MetaDatas ptr = findOrBuildMetaDatas(this);
				ptr.insert(key, value);
				datas.insert(key, value);//for the first MetaData, meta in OpDiscovery
			}

		}

		/**
		 * Header keys set fields on the OpDiscovery; any other key goes to the first open node in
		 * the chain.
		 */
		public void insert(String key,String value){
			if(key.equalsIgnoreCase("OpId")){
				this.OpId=value;
			}else if(key.equalsIgnoreCase("content")){
				this.content =value;
			}else if(key.equalsIgnoreCase("Tier")){
				this.Tier =value;
			}else if(key.equalsIgnoreCase("aliasId")){
				this.aliasId =value;
			}else{
				MetaDatas ptr = findOrBuildMetaDatas(this);
				ptr.insert(key, value);
			}
		}

		public OpDiscovery() {
			datas = new MetaDatas();//init the root OpDiscovery itself
		}

		public String getTier() {
			return Tier;
		}

		public void setTier(String tier) {
			Tier = tier;
		}

		public String getOpId() {
			return OpId;
		}

		public void setOpId(String opId) {
			OpId = opId;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

	}

	@Override
	public void parseLinks() {

	}




}
