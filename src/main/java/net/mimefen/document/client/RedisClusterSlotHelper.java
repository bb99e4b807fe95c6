package net.mimefen.document.client;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.mimefen.utils.redis.RedisSlotUtil;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.redisson.api.RedissonClient;
import org.redisson.api.redisnode.RedisCluster;
import org.redisson.api.redisnode.RedisClusterMaster;
import org.redisson.api.redisnode.RedisNodes;
import org.redisson.cluster.ClusterSlotRange;

/**
 * Describes which cluster master serves a key, for display. It computes the key's slot, asks each
 * master for its slot table, and returns the first inclusive range containing the slot. The text
 * is the node addresses joined by ';', the slot and the range, for example slot 5000 in range
 * 0-5460 gives "host:port (5000) 0-5460". Non-cluster clients, or a slot no range matches, give an
 * empty Optional.
 */
public final class RedisClusterSlotHelper {

    private RedisClusterSlotHelper() {
        // utility
    }

    public static Optional<String> getClusterNodeForKey(@NotNull RedissonClient client,
                                                        @NotNull String key) {
        if (!client.getConfig().isClusterConfig()) {
            return Optional.empty();
        }
        int slot = RedisSlotUtil.getSlot(key);
        RedisCluster nodes = client.getRedisNodes(RedisNodes.CLUSTER);
        Collection<RedisClusterMaster> masters = nodes.getMasters();
        for (RedisClusterMaster master: masters) {
            Map<ClusterSlotRange, Set<String>> rangeSetMap = master.clusterSlots();
            for (Map.Entry<ClusterSlotRange, Set<String>> entry: rangeSetMap.entrySet()) {
                // Both range bounds are inclusive, so the slot equal to getEndSlot() still
                // matches.
                if (slot >= entry.getKey().getStartSlot() && slot <= entry.getKey().getEndSlot()) {
                    return Optional.of(StringUtils.join(entry.getValue(), ";") + " (" + slot + ") " +
                                entry.getKey().getStartSlot() + "-" + entry.getKey().getEndSlot());
                }
            }
        }
        return Optional.empty();
    }
}
