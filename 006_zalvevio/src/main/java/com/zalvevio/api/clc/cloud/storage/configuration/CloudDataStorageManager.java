package com.zalvevio.api.clc.cloud.storage.configuration;

import com.zalvevio.api.clc.base.transfer.cloud.s3.S3ClientProvider;
import com.zalvevio.api.clc.cloud.aws.AwsConfiguration;

import java.util.List;
import java.util.Optional;

/**
 * A CloudDataStorageManager keeps track of the cloud data storages which the user has configured. This configuration is used to determine how data is
 * transferred.
 */
public interface CloudDataStorageManager extends S3ClientProvider {

	/**
	 * The implementation class is found by name and its static getInstance is invoked
	 * reflectively. Any lookup or invocation failure, including a missing class, is rethrown as
	 * IllegalStateException.
	 */
	public static CloudDataStorageManager getInstance() {
		
		try {
			Class<?> clazz = Class.forName("com.zalvevio.cloud.storage.configuration.CloudDataStorageManagerImpl");
			return (CloudDataStorageManager)clazz.getMethod("getInstance").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
	
	List<AwsConfiguration> getAwsConfigurations();

	// Returns a configuration for bucket with name bucketName, if any
	Optional<AwsConfiguration> getConfigurationForBucket(String bucketName);

	void addListener(ConfigurationChangeListener listener);

	void removeListener(ConfigurationChangeListener listener);

	/**
	 * Listeners get no details of the change, so they must query the manager again to see the new
	 * state.
	 */
	@FunctionalInterface
	public interface ConfigurationChangeListener {
		void stateChanged();
	}
}
