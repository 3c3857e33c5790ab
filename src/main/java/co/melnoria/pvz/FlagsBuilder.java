/*
 * Builds one IndexFlags fluently: each with-method sets one field and returns this. getFlags hands
 * out that same instance, so calls made afterwards still change it.
 */
package co.melnoria.pvz;

public final class FlagsBuilder {
	private IndexFlags flags;
	
	public FlagsBuilder() {
		flags = new IndexFlags();
	}
	
	public final FlagsBuilder withStartOffset(boolean s) {
		flags.startOffset = s;
		return this;
	}
	
	public final FlagsBuilder withWrap(boolean w) {
		flags.wrap = w;
		return this;
	}
	
	public final FlagsBuilder withNorth(boolean n) {
		flags.north = n;
		return this;
	}
	
	public final FlagsBuilder withReverse(boolean r) {
		flags.reverse = r;
		return this;
	}
	
	public final IndexFlags getFlags() {
		return flags;
	}
}
