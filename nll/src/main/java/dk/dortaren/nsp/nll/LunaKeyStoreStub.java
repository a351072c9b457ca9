/*
 * Serves keys and certificates from a static map of alias to FIFO queue, filled by init; each
 * lookup removes the next object queued for that alias and casts it to the requested type.
 */
package dk.dortaren.nsp.nll;

import com.safenetinc.luna.provider.LunaKeyStoreSIM;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class LunaKeyStoreStub extends LunaKeyStoreSIM {

    /**
     * Shared by every instance and replaced on each init call, so entries from earlier setups are
     * discarded.
     */
    private static Map<String, Queue<Object>> entries;

    public static void init(List<Map.Entry<String, Object>> input) {
        entries = new HashMap<>();

        // Null input leaves an empty map, so every lookup returns null.
        if (input == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : input) {
            add(entry.getKey(), entry.getValue());
        }
    }

    private static void add(String alias, Object obj) {
        // Entries with the same alias pile up in one queue in input order, e.g. key then
        // certificate.
        Queue<Object> queue = entries.get(alias);
        if (queue == null) {
            queue = new LinkedList<Object>();
            entries.put(alias, queue);
        }
        queue.add(obj);
    }

    @Override
    public synchronized Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        Queue<Object> queue = entries.get(alias);
        if (queue == null) {
            return null;
        } else {
            // Order matters: a certificate at the head of the queue makes this cast throw
            // ClassCastException.
            return queue.isEmpty() ? null : (Key) queue.remove();
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        Queue<Object> queue = entries.get(alias);
        if (queue == null) {
            return null;
        } else {
            // Removes the entry too, so a second call for the same alias gets the next object or
            // null.
            return queue.isEmpty() ? null : (Certificate) queue.remove();
        }
    }
}
