package com.zalvevio.api.clc.base.algo.destination;

public interface DestinationAccessorSource {

	public DestinationAccessor getDestinationAccessor();

	/**
	 * A destination accessor source that throws an exception when getting the accessor.
	 * This is useful when calculate has finished and you want to stop accessing destinations, yet you don't want all the objects to null check.
	 */
	public static DestinationAccessorSource TOO_LATE = DestinationAccessorSource.failing("Cannot access destinations after calculate has finished");

	/**
	 * Its accessor reports every channel unavailable and throws on lookup.
	 */
	public static DestinationAccessorSource NULL_ACCESSOR = DestinationAccessorSource.of(NullDestinationAccessor.NULL_INSTANCE);


	public static DestinationAccessorSource of(DestinationAccessor destinationAccessor) {
		return new GivenDestinationAccessorSource(destinationAccessor);
	}

	/**
	 * Each call makes a new source, and message becomes the IllegalStateException text.
	 */
	public static DestinationAccessorSource failing(String message) {
		return new FailingDestinationAccessorSource(message);
	}

	/**
	 * Returns exactly the accessor it was given, null included.
	 */
	public static class GivenDestinationAccessorSource implements DestinationAccessorSource {

		private final DestinationAccessor destinationAccessor;

		public GivenDestinationAccessorSource(DestinationAccessor destinationAccessor) {
			this.destinationAccessor = destinationAccessor;
		}

		@Override
		public DestinationAccessor getDestinationAccessor() {
			return this.destinationAccessor;
		}

	}

	public static class FailingDestinationAccessorSource implements DestinationAccessorSource {

		private final String message;

		public FailingDestinationAccessorSource(String message) {
			this.message = message;
		}

		@Override
		public DestinationAccessor getDestinationAccessor() {
			// Fails on every call, not only the first.
			throw new IllegalStateException(message);
		}

	}

}
