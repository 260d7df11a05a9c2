package com.zalvevio.baseimplementation.license;

import com.zalvevio.api.base.license.LicensablePlugin;
import com.xformation.lmx.LmxException;

import java.util.Set;
import java.util.StringTokenizer;

public class ConsoleLicenseEventHandler extends ConsoleLicenseHandler{
	// Decodes this class's string constants.
	private static final String[] strings;
	static {
		final  String[] strings_xyzzy = new String[11];
		String[] obfuscation_xyzzy = strings_xyzzy;
		String string_to_decode_xyzzy = "";
		int obfuscation_index_xyzzy = -1;
		decoding:
		while(true)  {
			int next_obfuscation_index_xyzzy = obfuscation_index_xyzzy;
			// Decode the next string
			char[] char_array_xyzzy = string_to_decode_xyzzy.toCharArray();
			char[] new_char_array_xyzzy = char_array_xyzzy;
			int array_length_xyzzy = char_array_xyzzy.length;
			int i = 0;
			int internal_end_decode_flag_xyzzy = array_length_xyzzy;
			boolean condition_xyzzy = (array_length_xyzzy > 1);
			while(true)  {
				if(!condition_xyzzy) {
					int index_xyzzy = i;
					while(true) {
						char a_char_xyzzy = new_char_array_xyzzy[index_xyzzy];
						char a_char_new_unicode_value_xyzzy;
						switch(i % 5)  {
							case 0: a_char_new_unicode_value_xyzzy = (char) (a_char_xyzzy ^ '^'); break;
							case 1: a_char_new_unicode_value_xyzzy = (char) (a_char_xyzzy ^ 'l'); break;
							case 2: a_char_new_unicode_value_xyzzy = (char) (a_char_xyzzy ^ 'X'); break;
							case 3: a_char_new_unicode_value_xyzzy = (char) (a_char_xyzzy ^ 'e'); break;
							default: a_char_new_unicode_value_xyzzy = (char) (a_char_xyzzy ^ '<');
						}
						new_char_array_xyzzy[index_xyzzy] = a_char_new_unicode_value_xyzzy;
						++i;
						if(internal_end_decode_flag_xyzzy != 0){
							break;
						}
						index_xyzzy = internal_end_decode_flag_xyzzy;
					}
					condition_xyzzy = true;
				}
				else {
					if(internal_end_decode_flag_xyzzy > i)  {
						condition_xyzzy = false;
						continue;
					}
					String base_string_decoded_xyzzy = new String(new_char_array_xyzzy).intern();
					switch(next_obfuscation_index_xyzzy)  {
						case 0: obfuscation_xyzzy[1] = base_string_decoded_xyzzy;
							obfuscation_xyzzy = strings_xyzzy;
							obfuscation_index_xyzzy = 1;
							string_to_decode_xyzzy = "";
							continue decoding;

						case 1: obfuscation_xyzzy[2] = base_string_decoded_xyzzy;
							obfuscation_xyzzy = strings_xyzzy;
							obfuscation_index_xyzzy = 2;
							string_to_decode_xyzzy = "";
							continue decoding;

						case 2: obfuscation_xyzzy[3] = base_string_decoded_xyzzy;
							obfuscation_xyzzy = strings_xyzzy;
							obfuscation_index_xyzzy = 3;
							string_to_decode_xyzzy = "";
							continue decoding;

						case 3: obfuscation_xyzzy[4] = base_string_decoded_xyzzy;
							obfuscation_xyzzy = strings_xyzzy;
							obfuscation_index_xyzzy = 4;
							string_to_decode_xyzzy = "";
							continue decoding;

						case 4: obfuscation_xyzzy[5] = base_string_decoded_xyzzy;
							obfuscation_xyzzy = strings_xyzzy;
							obfuscation_index_xyzzy = 5;
							string_to_decode_xyzzy = "";
							continue decoding;

						case 5: obfuscation_xyzzy[6] = base_string_decoded_xyzzy;
							obfuscation_xyzzy = strings_xyzzy;
							obfuscation_index_xyzzy = 6;
							string_to_decode_xyzzy = "";
							continue decoding;

						case 6: obfuscation_xyzzy[7] = base_string_decoded_xyzzy;
							obfuscation_xyzzy = strings_xyzzy;
							obfuscation_index_xyzzy = 7;
							string_to_decode_xyzzy = "";
							continue decoding;

						case 7: obfuscation_xyzzy[8] = base_string_decoded_xyzzy;
							obfuscation_xyzzy = strings_xyzzy;
							obfuscation_index_xyzzy = 8;
							string_to_decode_xyzzy = "";
							continue decoding;

						case 8: obfuscation_xyzzy[9] = base_string_decoded_xyzzy;
							obfuscation_xyzzy = strings_xyzzy;
							obfuscation_index_xyzzy = 9;
							string_to_decode_xyzzy = "";
							continue decoding;

						case 9: obfuscation_xyzzy[10] = base_string_decoded_xyzzy;
							break decoding;

					default: obfuscation_xyzzy[0] = base_string_decoded_xyzzy;
							obfuscation_xyzzy = strings_xyzzy;
							obfuscation_index_xyzzy = 0;
							string_to_decode_xyzzy = "";
							continue decoding;

					}
				}
			}
		}
		strings = strings_xyzzy;
	}

	public ConsoleLicenseEventHandler(LmxCenter manager){
		super(manager);
	}

	public void initialize(){
	}

	@Override
	public int handleApplicationFeatureException(String productName, int edition, int category, Exception e){
		System.err.println(strings[2]);
		System.err.println(strings[1]);
		try {
			String msg = e.getMessage();
			if(e instanceof LmxException)
				msg = ((LmxException)e).getErrorStr();
			StringTokenizer stk = new StringTokenizer(msg, "\n");
			boolean good = false;
			while(stk.hasMoreTokens()){
				String tmp = stk.nextToken();
				boolean skip = tmp.equals(strings[3]);
				// marker lines and empty lines are not printed
				skip = skip ? skip : tmp.equals(strings[0]);
				skip = skip ? skip : tmp.equals("");
				if (!skip) {
					good = true;
					System.err.println(tmp);
				}
			}
			if (!good) System.err.println(strings[4]);
		}
		catch(Exception e2){
			e2.printStackTrace();
		}
		System.err.println(strings[1]);
		return LicenseEventHandler.ACTION_SKIP;
	}
	@Override
	public int handlePluginFeatureException(LicensablePlugin plugin, Exception e){

		String msg = e.getMessage();
		boolean good = e instanceof LmxException;

		if(good)
			msg = ((LmxException)e).getErrorStr();
		System.err.println(strings[8]);
		System.err.println(strings[1]);
		System.err.println(msg);
		System.err.println(strings[1]);
		System.err.println(strings[7]);
		return LicenseEventHandler.ACTION_SKIP;
	}
	@Override
	public void handleLicenseServerConnectionLost(){
		System.err.println(strings[5]);

	}

	@Override
	public int handleExpiredFeatures(Set expiredFeatures){
		System.err.println(strings[6]);
		return LicenseEventHandler.ACTION_SKIP;
	}
	@Override
	public void handleServerCheckoutBegin(){
		System.out.println(strings[10]);
	}
	@Override
	public void handleServerCheckoutDone(){
		System.out.println(strings[9]);
	}

}
