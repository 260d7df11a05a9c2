/*
 * Holds command and argument names for command-line tool invocations and builds the argument
 * string for the AWS log reading command.
 */
package com.zalvevio.api.clc.commands.direct.model.cloud;

public class CGCDirectCommands {

	public final static String CGC_READ_AWS_LOGS_CLT_COMMAND_NAME = "cgc_read_aws_logs";

	public final static String CGC_READ_AWS_LOGS_CLT_ARG_NAME_0 = "cgc-aws-access-key-id";
	public final static String CGC_READ_AWS_LOGS_CLT_ARG_NAME_1 = "log-group-name";
	public final static String CGC_READ_AWS_LOGS_CLT_ARG_NAME_2 = "log-stream-name";

	/**
	 * For example, ("K", null, "S") gives -A cgc_read_aws_logs --cgc-aws-access-key-id K
	 * --log-group-name "" --log-stream-name S; non-blank values are inserted without quoting or
	 * escaping.
	 */
	public static String createCLTLogCommand(String cgcAwsAccessKeyId, String logGroupName, String logStreamName) {
		return "-A " +
				CGC_READ_AWS_LOGS_CLT_COMMAND_NAME +
				" --" +
				CGC_READ_AWS_LOGS_CLT_ARG_NAME_0 +
				" " +
				getArg(cgcAwsAccessKeyId) +
				" --" +
				CGC_READ_AWS_LOGS_CLT_ARG_NAME_1 +
				" " +
				getArg(logGroupName) +
				" --" +
				CGC_READ_AWS_LOGS_CLT_ARG_NAME_2 +
				" " +
				getArg(logStreamName);
	}

	/**
	 * Null or blank values become a pair of double quotes, so each option still has a value token.
	 */
	private static String getArg(String option) {
		return (option == null || option.isBlank()) ? "\"\"" : option;
	}

	public final static String CGC_CLOUD_PRESET_TEST_CLT_COMMAND_NAME = "cgc_cloud_preset_test";

	public final static String CGC_CLOUD_PRESET_TEST_CLT_ARG_NAME_0 = "cloud-preset-name";
	public final static String CGC_CLOUD_PRESET_TEST_CLT_ARG_NAME_1 = "cloud-folder-destination-url";
}
