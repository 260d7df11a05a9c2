package com.zalvevio.client.thin.helper;

import com.zalvevio.client.thin.model.CommonBeanSerialization;
import com.zalvevio.client.thin.model.PostParameters;
import com.zalvevio.client.thin.model.exceptions.DeserializedException;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Basic helper class for dealing with the handling of POST based GUI forms.
 *
 */
public class PostResultHelper {
 private static final String[] stripPatterns = new String[]{decode(""),decode("")};

	//Stored strings are XOR-obfuscated with a repeating five-value key
	private static String decode(String encoded){
		char[] chars = encoded.toCharArray();
		for(int i = 0; i < chars.length; i++){
			int key;
			switch(i % 5){
				case 0: key = 69; break;
				case 1: key = 57; break;
				case 2: key = 106; break;
				case 3: key = 110; break;
				default: key = 59; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Checks whether the result contains the start marker of a serialized exception.
	 */
	public static boolean httpResultHasServerExceptions(String result){
			return result.indexOf(PostParameters.ERROR_KEY_EXCEPTION_SERIALIZED_BEGIN)>-1; 
	}
	
	/**
	 * Method will load an exception (serialized as a String) from the given String
	 * and have the server de-serialize it. The resulting exception is wrapped and passed
	 * to the callback; a failure of the decoding call is passed on to the callback's onFailure.
	 */
	public static void createExceptionFrom(String httpResult, final AsyncCallback<DeserializedException> callBack){
		String exceptionAsXML = httpResult.substring(httpResult.indexOf(PostParameters.ERROR_KEY_EXCEPTION_SERIALIZED_BEGIN)+PostParameters.ERROR_KEY_EXCEPTION_SERIALIZED_BEGIN.length()
				,httpResult.indexOf(PostParameters.ERROR_KEY_EXCEPTION_SERIALIZED_END));
		String clean = exceptionAsXML
			.replaceAll(stripPatterns[0],"")
			.replaceAll(stripPatterns[1],"")
			;
		
		ServiceLocator.getAdminService()
			.javaBeanXMLDecode(LoginManager.getManager().getSessionID(), clean,new AsyncCallback<CommonBeanSerialization>(){

				public void onSuccess(CommonBeanSerialization result) {
					DeserializedException ex = new DeserializedException((ThinException) result);
					callBack.onSuccess(ex);
				}

				public void onFailure(Throwable caught) {
					callBack.onFailure(caught);
				}
				
			});
	}
	
	public static void handleException(String httpResult,final String headline){
		createExceptionFrom(httpResult, new AsyncCallback<DeserializedException>(){
			public void onFailure(Throwable caught) {
				ExceptionHelper.dealWithThrowable(headline, caught);
			}
			public void onSuccess(DeserializedException result) {
				ExceptionHelper.dealWithThrowable(headline, result);
			}
		});
	}
	public static void handleExceptionNoReport(String httpResult,final String headline){
		createExceptionFrom(httpResult, new AsyncCallback<DeserializedException>(){
			public void onFailure(Throwable caught) {
				ExceptionHelper.dealWithThrowableNoReport(headline, caught);
			}
			public void onSuccess(DeserializedException result) {
				ExceptionHelper.dealWithThrowableNoReport(headline, result);
			}
		});
	}

}
