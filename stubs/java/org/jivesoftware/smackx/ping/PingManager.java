/*
 * Stand-in for org.jivesoftware.smackx.ping.PingManager of aSmack (the Android build of Smack); the served
 * smack/smackx 3.2.1 has no ping package. A XEP-0199 ping over smack's IQ API, with the members LoginTask and
 * PingServerThread call: pings to the own server (on demand and every ping interval), answers to pings the server
 * or others send (with an optional minimum gap between answers), and PingFailedListeners told when a ping to the
 * server got no answer.
 */
package org.jivesoftware.smackx.ping;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class PingManager {

    public static final String ELEMENT = "ping";
    public static final String NAMESPACE = "urn:xmpp:ping";

    private static final Map<Connection, PingManager> INSTANCES = new WeakHashMap<Connection, PingManager>();

    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "Smack Ping Scheduler");
                    t.setDaemon(true);
                    return t;
                }
            });

    private final Connection connection;
    private final List<PingFailedListener> pingFailedListeners = new CopyOnWriteArrayList<PingFailedListener>();
    /** Minimum time in ms between two answered pings; not above 0 answers every ping. */
    private volatile long pingMinDelta = 100;
    private long lastPingAnswered;
    /** Seconds between the pings to the server; not above 0 sends none. */
    private int pingInterval;
    private ScheduledFuture<?> periodicPing;

    /**
     * Sets up only the answering of incoming pings and the reconnect hooks; Smack's PingManager
     * also adds urn:xmpp:ping to the connection's service discovery features, which this stub does
     * not do.
     */
    private PingManager(Connection connection) {
        this.connection = connection;
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                answerPing((IQ) packet);
            }
        }, new AndFilter(new PacketTypeFilter(Ping.class), new IQTypeFilter(IQ.Type.GET)));
        connection.addConnectionListener(new ConnectionListener() {
            @Override
            public void connectionClosed() {
                cancelPeriodicPing();
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                cancelPeriodicPing();
            }

            @Override
            public void reconnectingIn(int seconds) {
            }

            @Override
            public void reconnectionSuccessful() {
                schedulePeriodicPing();
            }

            @Override
            public void reconnectionFailed(Exception e) {
            }
        });
    }

    public static synchronized PingManager getInstanceFor(XMPPConnection connection) {
        PingManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new PingManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    public void disablePingFloodProtection() {
        pingMinDelta = -1;
    }

    public void setPingMinimumInterval(long pingMinDelta) {
        this.pingMinDelta = pingMinDelta;
    }

    public void setPingIntervall(int pingInterval) {
        this.pingInterval = pingInterval;
        schedulePeriodicPing();
    }

    public void registerPingFailedListener(PingFailedListener listener) {
        if (!pingFailedListeners.contains(listener)) {
            pingFailedListeners.add(listener);
        }
    }

    public void unregisterPingFailedListener(PingFailedListener listener) {
        pingFailedListeners.remove(listener);
    }

    /**
     * Pings the connection's server and waits for the answer (smack's packet reply timeout). Any answer, also an
     * error one, shows the server is there. Without a connection or an answer the listeners are told.
     */
    public boolean pingMyServer() {
        boolean answered = false;
        if (connection.isConnected()) {
            Ping ping = new Ping();
            ping.setTo(connection.getServiceName());
            PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
            try {
                connection.sendPacket(ping);
                answered = collector.nextResult(SmackConfiguration.getPacketReplyTimeout()) != null;
            } catch (IllegalStateException notConnected) {
                answered = false;
            } finally {
                collector.cancel();
            }
        }
        if (!answered) {
            for (PingFailedListener listener : pingFailedListeners) {
                listener.pingFailed();
            }
        }
        return answered;
    }

    private void answerPing(IQ ping) {
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (pingMinDelta > 0 && now - lastPingAnswered < pingMinDelta) {
                return;
            }
            lastPingAnswered = now;
        }
        IQ pong = IQ.createResultIQ(ping);
        connection.sendPacket(pong);
    }

    private synchronized void schedulePeriodicPing() {
        cancelPeriodicPing();
        if (pingInterval > 0) {
            periodicPing = SCHEDULER.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    if (connection.isAuthenticated()) {
                        pingMyServer();
                    }
                }
            }, pingInterval, pingInterval, TimeUnit.SECONDS);
        }
    }

    private synchronized void cancelPeriodicPing() {
        if (periodicPing != null) {
            periodicPing.cancel(false);
            periodicPing = null;
        }
    }

    /**
     * The ping IQ, {@code <ping xmlns='urn:xmpp:ping'/>}.
     */
    public static class Ping extends IQ {

        public Ping() {
            setType(IQ.Type.GET);
        }

        @Override
        public String getChildElementXML() {
            return "<" + ELEMENT + " xmlns='" + NAMESPACE + "'/>";
        }
    }

    /**
     * Reads an incoming ping (registered by ConfigureProviderManager).
     */
    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            return new Ping();
        }
    }
}
