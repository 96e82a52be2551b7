package com.valrivel.common.galleryfinal;

/** What one opening of the gallery allows: how many photos may be picked at most. */
public class FunctionConfig {

	private final int mutiSelectMaxSize;

	private FunctionConfig(Builder builder) {
		this.mutiSelectMaxSize = builder.mutiSelectMaxSize;
	}

	/** At most this many photos are handed back (at least 1). */
	public int getMutiSelectMaxSize() {
		return mutiSelectMaxSize;
	}

	public static class Builder {
		private int mutiSelectMaxSize = 9;

		public Builder setMutiSelectMaxSize(int maxSize) {
			this.mutiSelectMaxSize = Math.max(1, maxSize);
			return this;
		}

		public FunctionConfig build() {
			return new FunctionConfig(this);
		}
	}
}
