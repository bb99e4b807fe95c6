package net.mimefen.document.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.mimefen.document.DocumentInfo;
import net.mimefen.document.DocumentKey;

import org.redisson.api.map.event.EntryEvent;
import org.redisson.api.map.event.EntryRemovedListener;

/**
 * Listener for removed documents
 */
public class RedisDocumentRemovedListener implements EntryRemovedListener<DocumentKey, DocumentInfo> {

	/**
	 * Remote document values that were removed
	 */
	private final ConcurrentHashMap<DocumentKey, DocumentInfo> remoteDocuments
			= new ConcurrentHashMap<>();

	/**
	 * Only removals that carry an old value are kept. A later removal of the same key replaces the
	 * earlier entry.
	 */
	@Override
	public void onRemoved(EntryEvent<DocumentKey, DocumentInfo> event) {
		DocumentInfo info = event.getOldValue();
		if (info != null) {
			this.remoteDocuments.put(event.getKey(), info);
		}
	}

	/**
	 * Fetch and clear remote documents that were removed
	 *
	 * @return list of remote documents
	 */
	public synchronized List<DocumentInfo> getRemoteDocuments() {
		// Takes each entry out on its own, so each collected removal is returned once, and one
		// recorded meanwhile is kept for the next call.
		List<DocumentInfo> expired = new ArrayList<>();
		this.remoteDocuments.keySet().forEach(key -> expired.add(this.remoteDocuments.remove(key)));
		return expired;
	}

}
