package com.zalvevio.api.free.util;

/**
 * Class to wrap simple debug print print-outs. Can not be initiated.
 * All methods are static.
 */
public final class DebugUtil {

	private DebugUtil(){

	}

	/**
	 * Convenience method for a single object
	 * See debugPrinter(Object[] items, String[] strings)
	 */
	public static void debugPrint(Object item, String description){
		// A null description becomes a null array, so the item is labelled "Object 0".
		debugPrinter(new Object[]{item}, (description==null ? null : new String[]{description}));
	}

	/**
	 * Used for debugging. Collects information used to show where it is called from.
	 * Lines are differentiated by "#"-signs. Also a description (if any) is printed.
	 */
	public static void debugPrint(Object[] items, String[] descriptions)
	{				
		debugPrinter(items, descriptions);
	}

	/**
	 * Prints the caller location followed by every item with its description
	 */
	private static void debugPrinter(Object[] items, String[] descriptions)
	{
		System.out.println("##### <debugPrint> #####");

		String errorClass = "";
		String errorMethod = "";
		// The empty names and -1 are printed when the stack trace is too short to hold the caller.
		int errorLine = -1;

		StackTraceElement[] elements = new Throwable().getStackTrace();
		// Index 3 is the caller's caller, printed further down. getStackTrace may return fewer
		// frames, which is why both lookups check the length.
		int desiredElementIndex = 2;// 2 skips this method and debugPrint in the stacktrace

		if(elements.length > desiredElementIndex)
		{
			StackTraceElement element = elements[desiredElementIndex];
			errorClass = element.getClassName();
			errorMethod = element.getMethodName();
			errorLine = element.getLineNumber();
		}
		System.out.println("CLASS: " + errorClass );
		System.out.println("LINENUMBER: " + errorLine);
		System.out.println("METHOD: " + errorMethod);
		if(elements.length > desiredElementIndex+1)
		{
			StackTraceElement element = elements[desiredElementIndex+1];
			errorClass = element.getClassName();
			errorMethod = element.getMethodName();
			System.out.println("Called from method: " + errorMethod + " in class: " + errorClass );
		}
		// items must be non-null.
		for(int i = 0; i < items.length; i++){
			StringBuffer message = new StringBuffer("");
			// Descriptions are used only when there is exactly one per item. Otherwise every item
			// gets a numbered label such as "Object 0".
			if(descriptions!=null && (descriptions.length==items.length)){
				message.append(descriptions[i] + ": ");
			}else{
				message.append("Object "+i+": ");
			}
			message.append(items[i]);

			System.out.println(message);
		}
		System.out.println("##### </debugPrint> #####");
	}
}
