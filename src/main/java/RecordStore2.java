import javax.microedition.rms.RecordStore;

/**
 * The game's records over javax.microedition.rms.RecordStore. Failures are swallowed: a store that
 * cannot be opened reads as empty and takes no record.
 */
public final class RecordStore2 {

	private RecordStore store;

	/**
	 * A missing store is created.
	 */
	public final void open(String name) {
		try {
			this.store = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			this.store = null;
		}
	}

	public final void close() {
		try {
			this.store.closeRecordStore();
		} catch (Exception e) {
		}
		this.store = null;
	}

	public final int getRecordCount() {
		try {
			return this.store.getNumRecords();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Records are numbered from 1.
	 */
	public final byte[] getRecord(int id) {
		try {
			return this.store.getRecord(id);
		} catch (Exception e) {
			return null;
		}
	}

	public final void addRecord(byte[] data) {
		try {
			this.store.addRecord(data, 0, data.length);
		} catch (Exception e) {
		}
	}

	public static void delete(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}
}
