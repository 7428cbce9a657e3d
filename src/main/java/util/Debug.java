package util;

/**
 * class for debug session
 *
 */
public final class Debug {
	private static Option opt = null;
	
	public static void setOption(Option opt){
		Debug.opt = opt;
	}
	
	/**
	 * debug output for optional stream.
	 * 
	 * @param obj : the output object
	 */
	public static void out(Object obj){
		// setOption must be called first, otherwise opt is null and this throws.
		if(opt.isDebug()){
			
			StackTraceElement[] traces = new Throwable().getStackTrace();
			if(traces.length>=2){
				// Index 1 is the caller of out, so the prefix shows where the debug call was made.
				StackTraceElement trace=traces[1];
				opt.getDebug().format("[%s:%s] ", trace.getClassName(), trace.getLineNumber());
			}
			
	        opt.getDebug().println(obj);
		}
	}
}
