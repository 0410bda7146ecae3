/*
 * Stand-in for org.jivesoftware.smack.AndroidConnectionConfiguration of aSmack (the Android build of Smack), which
 * the served smack 3.2.1 lacks. Only what XmppConnectTool calls: the (host, port, serviceName) constructor of a
 * ConnectionConfiguration, with the certificate checks of smack's trust manager turned on (smack 3.2.1 has them
 * off by default): chain, root in the trust store, expiry and host name. The trust store comes from these system
 * properties when set, else it is smack's default (the JVM's cacerts):
 *   clover.xmpp.truststore           path of the trust store (stubs/xmpp/start-prosody.sh prints it)
 *   clover.xmpp.truststore.password  its password (default "changeit")
 *   clover.xmpp.truststore.type      its type (default "JKS")
 * A trust store smack cannot read makes it skip the root check, so one named here that cannot be read fails the
 * constructor instead.
 */
package org.jivesoftware.smack;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

public class AndroidConnectionConfiguration extends ConnectionConfiguration {

    public static final String TRUSTSTORE_PATH_PROPERTY = "clover.xmpp.truststore";
    public static final String TRUSTSTORE_PASSWORD_PROPERTY = "clover.xmpp.truststore.password";
    public static final String TRUSTSTORE_TYPE_PROPERTY = "clover.xmpp.truststore.type";

    public AndroidConnectionConfiguration(String host, int port, String serviceName) throws XMPPException {
        super(host, port, serviceName);
        setVerifyChainEnabled(true);
        setVerifyRootCAEnabled(true);
        setExpiredCertificatesCheckEnabled(true);
        setNotMatchingDomainCheckEnabled(true);
        setSelfSignedCertificateEnabled(false);
        String path = System.getProperty(TRUSTSTORE_PATH_PROPERTY);
        if (path != null && path.length() > 0) {
            setTruststorePath(path);
            setTruststorePassword(System.getProperty(TRUSTSTORE_PASSWORD_PROPERTY, "changeit"));
            setTruststoreType(System.getProperty(TRUSTSTORE_TYPE_PROPERTY, "JKS"));
            checkTruststore();
        }
    }

    private void checkTruststore() throws XMPPException {
        InputStream in = null;
        try {
            in = new FileInputStream(getTruststorePath());
            KeyStore.getInstance(getTruststoreType()).load(in, getTruststorePassword().toCharArray());
        } catch (Exception e) {
            throw new XMPPException("trust store " + getTruststorePath() + " cannot be read", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
