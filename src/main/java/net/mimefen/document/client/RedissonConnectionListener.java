package net.mimefen.document.client;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.mimefen.health.HealthState;
import net.mimefen.server.status.HealthStatus;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.redisson.api.RedissonClient;
import org.redisson.api.redisnode.RedisCluster;
import org.redisson.api.redisnode.RedisClusterMaster;
import org.redisson.api.redisnode.RedisNodes;
import org.redisson.cluster.ClusterSlotRange;
import org.redisson.connection.ConnectionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection listener for Redisson clients that tracks connection state changes.
 * Pings cluster master nodes to validate the real health state.
 */
public class RedissonConnectionListener implements ConnectionListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(RedissonConnectionListener.class);

    /**
     * Redis Cluster has 16384 hash slots (0..16383); the cluster counts as UP only when every one
     * is covered.
     */
    private static final int REDIS_CLUSTER_SLOTS = 16384;

    private RedisClient redisClient;
    /**
     * Stays DOWN until the first connect or update. Volatile because connection callbacks write it
     * while health checks read it on other threads.
     */
    private volatile HealthStatus healthStatus = HealthStatus.createDown();
    /**
     * Concurrent set so callbacks and status reads need no extra locking.
     */
    private final Set<InetSocketAddress> activeConnections = ConcurrentHashMap.newKeySet();

    public void onConnect(InetSocketAddress addr) {
        activeConnections.add(addr);
        // No address is passed on connect; only a disconnect can name a lost node.
        updateHealthStatus(null);
    }

    public void onDisconnect(InetSocketAddress addr) {
        activeConnections.remove(addr);
        updateHealthStatus(addr);
    }

    public void setRedisClient(@Nullable RedisClient redisClient) {
        this.redisClient = redisClient;
    }

    @NotNull
    public HealthStatus getHealthStatus() {
        return this.healthStatus;
    }

    /**
     * Updates health status based on cluster state or connection state.
     * For cluster configurations, validates that all 16.384 slots are covered.
     * For single-server, checks if active connections exist.
     */
    public void updateHealthStatus(@Nullable InetSocketAddress addr) {
        // Before setRedisClient is called the listener cannot query the cluster and falls back to
        // counting connections.
        if (redisClient != null && redisClient.isClusterMode()) {
            ClusterHealthInfo clusterHealth = checkClusterHealth();

            if (clusterHealth.allSlotsCovered()) {
                String message = String.format(
                    "Cluster operational: %d master node(s) covering all %d slots",
                    clusterHealth.availableMasters(), REDIS_CLUSTER_SLOTS
                );
                this.healthStatus = HealthStatus.create(HealthState.UP, message);
            } else {
                String message = String.format(
                    "Cluster degraded: Only %d of %d slots covered by %d master node(s)",
                    clusterHealth.coveredSlots(), REDIS_CLUSTER_SLOTS, clusterHealth.availableMasters()
                );
                this.healthStatus = HealthStatus.createDown(message);
            }
        } else {
            int connectionCount = activeConnections.size();
            if (connectionCount > 0) {
                String nodes = StringUtils.join(activeConnections, ";");
                String message = "Connection to " + connectionCount + " node(s) established (" + nodes + ")";
                this.healthStatus = HealthStatus.create(HealthState.UP, message);
            } else {
                this.healthStatus = HealthStatus.createDown(
                    addr == null ? "Connection to all nodes lost" : "Connection to '" + addr + "' lost"
                );
            }
        }

        // Pushes the new status to the client so both report the same state.
        if (redisClient != null) {
            redisClient.setHealthState(healthStatus);
        }
    }

    /**
     * Checks cluster health by pinging master nodes and validating slot coverage.
     * Queries master nodes directly for slot information.
     *
     * @return ClusterHealthInfo containing number of available masters and covered slots
     */
    private ClusterHealthInfo checkClusterHealth() {
        // Any unexpected failure yields (0, 0), which reports the cluster as DOWN.
        try {
            RedissonClient client = redisClient.getClient();
            RedisCluster clusterNodes = client.getRedisNodes(RedisNodes.CLUSTER);
            Collection<RedisClusterMaster> masters = clusterNodes.getMasters();

            Set<String> reachableMasterAddresses = ConcurrentHashMap.newKeySet();
            Set<Integer> reachableMasterPorts = ConcurrentHashMap.newKeySet();
            // Ports shared by several masters make a port-only match ambiguous; this count decides
            // when that fallback is allowed.
            Map<Integer, Integer> portUsageCount = new ConcurrentHashMap<>();
            RedisClusterMaster anyReachableMaster = null;

            LOGGER.debug("Checking cluster health: found {} master nodes", masters.size());

            // First pass: Count port usage across all masters
            for (RedisClusterMaster master : masters) {
                try {
                    int port = master.getAddr().getPort();
                    portUsageCount.merge(port, 1, Integer::sum);
                } catch (Exception ex) {
                    LOGGER.debug("Could not get address from master: {}", ex.getMessage());
                }
            }

            // Second pass: Check reachability and track by address and port
            for (RedisClusterMaster master : masters) {
                try {
                    InetSocketAddress addr = master.getAddr();
                    int port = addr.getPort();
                    String host = addr.getAddress().getHostAddress();
                    String fullAddress = host + ":" + port;

                    // Masters are pinged one after another with a 2 s timeout each, so a check can
                    // take up to 2 s per unreachable master.
                    boolean pingResult = master.ping(2000, TimeUnit.MILLISECONDS);
                    LOGGER.debug("Master at {} ping result: {}", fullAddress, pingResult);

                    if (pingResult) {
                        reachableMasterAddresses.add(fullAddress);
                        reachableMasterPorts.add(port);

                        // The first reachable master is used later to read the cluster topology.
                        if (anyReachableMaster == null) {
                            anyReachableMaster = master;
                        }
                    }
                } catch (Exception ex) {
                    LOGGER.debug("Master node unreachable during ping: {}", ex.getMessage());
                }
            }

            LOGGER.debug("Reachable masters: {} addresses, {} unique ports",
                    reachableMasterAddresses.size(), reachableMasterPorts.size());
            LOGGER.debug("Port usage distribution: {}", portUsageCount);

            // No masters reachable = cluster is down
            if (anyReachableMaster == null) {
                LOGGER.debug("{}: No reachable masters found, cluster is maybe down", redisClient.getName());
                return new ClusterHealthInfo(0, 0);
            }

            // Slot coverage is judged from this one master's view of the topology.
            Map<ClusterSlotRange, Set<String>> clusterTopology = anyReachableMaster.clusterSlots();

            // No ranges means zero covered slots, so the status is DOWN even with reachable
            // masters.
            if (clusterTopology == null || clusterTopology.isEmpty()) {
                LOGGER.debug("{}: Cluster topology is empty or null", redisClient.getName());
                return new ClusterHealthInfo(reachableMasterAddresses.size(), 0);
            }

            LOGGER.debug("Cluster topology has {} slot ranges", clusterTopology.size());

            // Check which slot ranges are covered by reachable masters
            boolean[] slotsCovered = new boolean[REDIS_CLUSTER_SLOTS];
            // Use Set to count each unique master address only once
            Set<String> countedMasterAddresses = ConcurrentHashMap.newKeySet();

            // Check each master node address from the topology against reachable masters
            for (Map.Entry<ClusterSlotRange, Set<String>> entry : clusterTopology.entrySet()) {
                ClusterSlotRange range = entry.getKey();
                Set<String> nodeAddresses = entry.getValue();

                LOGGER.debug("Slot range {}-{} served by addresses: {}",
                        range.getStartSlot(), range.getEndSlot(), nodeAddresses);

                boolean rangeIsCovered = false;

                // Check if any of the addresses serving this range are reachable
                for (String nodeAddress : nodeAddresses) {
                    // First try exact address match
                    if (reachableMasterAddresses.contains(nodeAddress)) {
                        rangeIsCovered = true;
                        countedMasterAddresses.add(nodeAddress);
                        LOGGER.debug("Range {}-{} is covered by reachable master at {} (exact address match)",
                                range.getStartSlot(), range.getEndSlot(), nodeAddress);
                        break;
                    }

                    // Fallback: match by port,
                    // but only if that port is NOT used by multiple masters
                    try {
                        // lastIndexOf takes the text after the last colon, so hosts with colons
                        // still yield the port; index 0 means no host part and is skipped.
                        int colonIndex = nodeAddress.lastIndexOf(':');
                        if (colonIndex > 0) {
                            int port = Integer.parseInt(nodeAddress.substring(colonIndex + 1));

                            // Check if this port is unique (not shared by multiple masters)
                            Integer usageCount = portUsageCount.get(port);
                            // Port-only matching needs exactly one master on that port, e.g. two
                            // masters both on 6379 give a count of 2 and no match.
                            if (usageCount != null && usageCount == 1 && reachableMasterPorts.contains(port)) {
                                rangeIsCovered = true;
                                countedMasterAddresses.add(nodeAddress);
                                LOGGER.debug("Range {}-{} is covered by reachable master at port {} (port-only match, Docker NAT mode)",
                                        range.getStartSlot(), range.getEndSlot(), port);
                                break;
                            } else if (usageCount != null && usageCount > 1) {
                                LOGGER.debug("Port {} is shared by {} masters, skipping port-only match for range {}-{}",
                                        port, usageCount, range.getStartSlot(), range.getEndSlot());
                            }
                        }
                    } catch (NumberFormatException ex) {
                        // Could not parse port, skip this address
                        LOGGER.debug("Could not parse port from address: {}", nodeAddress);
                    }
                }

                if (!rangeIsCovered) {
                    LOGGER.warn("{}: Slot range {}-{} is NOT covered by any reachable master (addresses: {})",
                            redisClient.getName(), range.getStartSlot(), range.getEndSlot(), nodeAddresses);
                }

                // If this slot range is covered, mark its slots
                if (rangeIsCovered) {
                    // The upper bound keeps an out-of-range end slot from indexing past the array.
                    for (int slot = range.getStartSlot(); slot <= range.getEndSlot() && slot < REDIS_CLUSTER_SLOTS; slot++) {
                        slotsCovered[slot] = true;
                    }
                }
            }

            // Count total covered slots
            int coveredCount = 0;
            for (boolean covered : slotsCovered) {
                if (covered) {
                    coveredCount++;
                }
            }

            LOGGER.debug("Cluster health check complete: {} unique masters serving slots, {} of {} slots covered",
                    countedMasterAddresses.size(), coveredCount, REDIS_CLUSTER_SLOTS);
            // availableMasters counts distinct topology addresses that matched a reachable master,
            // not every reachable master.
            return new ClusterHealthInfo(countedMasterAddresses.size(), coveredCount);
        } catch (Exception ex) {
            LOGGER.error("Failed to check cluster health: {}", ex.getMessage());
            return new ClusterHealthInfo(0, 0);
        }
    }

    /**
     * Record to hold cluster health information.
     */
    private record ClusterHealthInfo(int availableMasters, int coveredSlots) {
        boolean allSlotsCovered() {
            // Exactly 16384 covered slots is required; one missing slot marks the cluster
            // degraded.
            return coveredSlots == REDIS_CLUSTER_SLOTS;
        }
    }

}
