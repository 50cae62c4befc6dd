/*
 * Collects the fixed identity strings for metrics in one nested enum per area. Each identity
 * starts with its enum's group name and a dot. Callers read it through getIdentity, since the
 * string can differ from the constant's name(); for example, the Map_ constants use '#' where the
 * constant uses '_'. Only Internal also carries a short name.
 */
package oracle.apmaas.agent.agtutil.metric.collector;

public class MetricNames {

	public static enum Internal {
		ActionInstrumentation("Internal.ActionInstrumentation"),
		ObjectSize("Internal.ObjectSize"),
		OutOfBandThread("Internal.OutOfBandThread"),
		Sender("Internal.Sender"),
		Map_SamplingProcessor_RequestSamples("Internal.Map_SamplingProcessor#RequestSamples", "SamplingProcessor#RequestSamples"),
		Map_MetricProcessor_Link("Internal.Map_MetricProcessor#Link", "MetricProcessor#Link"),
		/**
		 * The comma before the semicolon is legal Java and lets new constants be appended without
		 * touching the previous line.
		 */
		Map_MetricProcessor_RequestType("Internal.Map_MetricProcessor#RequestType", "MetricProcessor#RequestType"),;
		
		private final String identity;
		/**
		 * Stays null for constants built with the one-argument constructor, so getShortName
		 * returns null for the first four Internal constants.
		 */
		private final String shortName;
		
		Internal(String identity) {
			// Delegates with a null short name so that both constructors share one assignment
			// path.
			this(identity, null);
		}
		
		Internal(String identity, String shortName) {
			this.identity = identity;
			this.shortName = shortName;
		}
		
		public String getIdentity() {
			return identity;
		}
		
		public String getShortName() {
			return shortName;
		}
	}
	
	public static enum Jvm {
		System("Jvm.System"),
		Threads("Jvm.Threads"),
		GC("Jvm.GC"),
		Memory("Jvm.Memory")
		;

		private final String identity;

		Jvm(String identity) {
			this.identity = identity;
		}

		public String getIdentity() {
			return identity;
		}
	}

	public static enum AppServer {
		JVM("AppServer.JVM"),
		Host("AppServer.Host"),
		AppServer("AppServer.AppServer"),
		ThreadPool("AppServer.ThreadPool"),
		ConnectionPool("AppServer.ConnectionPool"),
		;

		private final String identity;

		AppServer(String identity) {
			this.identity = identity;
		}

		public String getIdentity() {
			return identity;
		}
	}
	
	public static enum Info {
		JVM("Info.JVM"),
		OS("Info.OS"),
		Weblogic("Info.Weblogic"),
		;

		private final String identity;

		Info(String identity) {
			this.identity = identity;
		}

		public String getIdentity() {
			return identity;
		}
	}
	
	public static enum Weblogic {
		ThreadPool("Weblogic.ThreadPool"),
		Health("Weblogic.Health"),
		DataSource("Weblogic.DataSource"),
		ServerChannel("Weblogic.ServerChannel"),
		;

		private final String identity;

		Weblogic(String identity) {
			this.identity = identity;
		}

		public String getIdentity() {
			return identity;
		}
	}
	
	public static enum Support {
		AgentStatus("Support.AgentStatus"),
		EMStatus("Support.EMStatus"),
		ActionDiagnostic("Support.ActionDiagnostic"),
		;

		private final String identity;

		Support(String identity) {
			this.identity = identity;
		}

		public String getIdentity() {
			return identity;
		}
	}

}
