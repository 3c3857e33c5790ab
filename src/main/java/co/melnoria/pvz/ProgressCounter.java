/*
 * Counts points without any locking, so concurrent callers must synchronize on it, as PvzExporter
 * does.
 */
package co.melnoria.pvz;

final class ProgressCounter {
	private int count;
	private PvzExporter owner;
	
	ProgressCounter(PvzExporter owner) {
		this.owner = owner;
	}
	
	public final void increment() {
		++this.count;
	}
	
	public final int getCount() {
		return count;
	}
}
